// Stand-in for Audience Network's InterstitialAd (the ad service is not rebuilt): a filled request
// (TestAd) is a plain test ad naming the placement, which show() opens as the test ad page
// (standin.TestAds).
package com.facebook.ads;

import android.content.Context;

import standin.TestAds;

public class InterstitialAd extends TestAd {

    public InterstitialAd(Context context, String placementId) {
        super(context, placementId);
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /** A loaded ad shows once; false when none is loaded. */
    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        TestAds.show(context, "Test ad " + placementId, new TestAds.FullScreen() {
            @Override
            public void onClicked() {
                listener.onAdClicked(InterstitialAd.this);
            }

            @Override
            public void onClosed() {
                ((InterstitialAdListener) listener).onInterstitialDismissed(InterstitialAd.this);
            }
        });
        ((InterstitialAdListener) listener).onInterstitialDisplayed(InterstitialAd.this);
        listener.onLoggingImpression(this);
        return true;
    }

    public void destroy() {
        loaded = false;
    }
}
