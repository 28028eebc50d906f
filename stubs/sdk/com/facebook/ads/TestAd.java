// Part of the Audience Network stand-in (the ad service is not rebuilt): what its interstitial
// and native ads share. A request with a placement id is filled on the main thread; without one
// there is no fill. Nothing is fetched.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

abstract class TestAd implements Ad {

    final Context context;
    final String placementId;
    AdListener listener;
    boolean loaded;

    TestAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (placementId == null || placementId.isEmpty()) {
                    listener.onError(TestAd.this, new AdError(AdError.NO_FILL_ERROR_CODE));
                    return;
                }
                loaded = true;
                listener.onAdLoaded(TestAd.this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }
}
