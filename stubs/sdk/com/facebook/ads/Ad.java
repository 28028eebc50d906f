// Stand-in for Audience Network's Ad (no registry serves the Facebook ads SDK): one ad request.
package com.facebook.ads;

/**
 * Has none of Audience Network's Ad methods, such as loadAd and destroy.
 */
public interface Ad {
}
