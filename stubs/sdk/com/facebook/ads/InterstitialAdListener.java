// Stand-in for Audience Network's InterstitialAdListener (no registry serves the Facebook ads
// SDK).
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
