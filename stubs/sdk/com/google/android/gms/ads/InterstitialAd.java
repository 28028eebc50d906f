// Stand-in for Google Mobile Ads' InterstitialAd (the ad service is not rebuilt): a request with
// an ad unit is filled on the main thread with a plain test ad naming the unit; show() opens the
// test ad page (standin.TestAds), whose tap leaves the app and whose close closes the ad. Without
// a unit the request fails as an invalid one. Nothing is fetched.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import standin.TestAds;

public class InterstitialAd {

    private final Context context;
    private String adUnitId;
    private AdListener adListener = new AdListener();
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Without a unit this fails through the listener; Google Mobile Ads throws
                // IllegalStateException when loadAd comes before setAdUnitId.
                if (adUnitId == null || adUnitId.isEmpty()) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    return;
                }
                loaded = true;
                adListener.onAdLoaded();
            }
        });
    }

    /** A loaded ad shows once. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        TestAds.show(context, "Test ad " + adUnitId, new TestAds.FullScreen() {
            @Override
            public void onClicked() {
                adListener.onAdLeftApplication();
            }

            @Override
            public void onClosed() {
                adListener.onAdClosed();
            }
        });
        adListener.onAdOpened();
    }
}
