// Stand-in for Google Mobile Ads' app-install native ad (the ad service is not rebuilt): the test
// ad of NativeAd with an icon and a rating.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

public class NativeAppInstallAd extends NativeAd {

    private final Image icon;

    public NativeAppInstallAd(String adUnitId, Image icon, Image image, AdListener adListener) {
        super(adUnitId, image, adListener);
        this.icon = icon;
    }

    public Image getIcon() {
        return icon;
    }

    /**
     * Always 4.5 here; Google Mobile Ads gives the store rating or null.
     */
    public Double getStarRating() {
        return 4.5;
    }

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
