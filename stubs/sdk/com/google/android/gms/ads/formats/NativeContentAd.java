// Stand-in for Google Mobile Ads' content native ad (the ad service is not rebuilt): the test ad
// of NativeAd with a logo.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

public class NativeContentAd extends NativeAd {

    private final Image logo;

    public NativeContentAd(String adUnitId, Image logo, Image image, AdListener adListener) {
        super(adUnitId, image, adListener);
        this.logo = logo;
    }

    public Image getLogo() {
        return logo;
    }

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
