// Stand-in for Google Mobile Ads' AdListener (no registry serves the ads SDK): hears an ad's
// load, its full-screen page opening and closing and a click that leaves the app; does nothing
// unless overridden.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
