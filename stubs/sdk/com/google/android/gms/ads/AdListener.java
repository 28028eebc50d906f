// Stand-in for Google Mobile Ads' AdListener (no registry serves the ads SDK): hears an ad's
// load; does nothing unless overridden.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
