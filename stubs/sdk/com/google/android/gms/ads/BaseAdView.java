// Stand-in for Google Mobile Ads' BaseAdView (the ad service is not rebuilt): the banner and
// native express views. Each request with an ad unit is filled, on the main thread, with a plain
// test ad that names the unit (standin.TestAds); a tap on it counts as a click that leaves the
// app. Without a unit the request fails as an invalid one. Nothing is fetched.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import standin.TestAds;

public class BaseAdView extends FrameLayout {

    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener = new AdListener();
    private boolean loading;

    public BaseAdView(Context context) {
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

    public boolean isLoading() {
        return loading;
    }

    public void destroy() {
        loading = false;
        removeAllViews();
    }

    public void loadAd(AdRequest request) {
        loading = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!loading) {
                    return;
                }
                loading = false;
                // A missing unit or size fails through the listener here; Google Mobile Ads throws
                // IllegalStateException when loadAd comes before both are set.
                if (adUnitId == null || adUnitId.isEmpty() || adSize == null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    return;
                }
                removeAllViews();
                TextView ad = TestAds.label(getContext(), "Test ad " + adUnitId + " " + adSize.getWidth() + "x"
                        + adSize.getHeight(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                adListener.onAdLeftApplication();
                            }
                        });
                addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                adListener.onAdLoaded();
            }
        });
    }
}
