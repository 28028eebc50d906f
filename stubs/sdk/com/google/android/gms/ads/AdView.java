// Stand-in for Google Mobile Ads' banner AdView (the ad service is not rebuilt): each request
// with an ad unit is filled, on the main thread, with a plain test ad that names the unit;
// without a unit it fails as an invalid request. Nothing is fetched.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener = new AdListener();

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty() || adSize == null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    return;
                }
                removeAllViews();
                TextView ad = new TextView(getContext());
                ad.setText("Test ad " + adUnitId + " " + adSize.getWidth() + "x" + adSize.getHeight());
                ad.setGravity(Gravity.CENTER);
                ad.setBackgroundColor(Color.rgb(255, 243, 224));
                ad.setTextColor(Color.BLACK);
                addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                adListener.onAdLoaded();
            }
        });
    }
}
