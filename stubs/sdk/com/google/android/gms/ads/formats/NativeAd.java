// Stand-in for Google Mobile Ads' native ad formats' base (the ad service is not rebuilt): a test
// ad's texts, which name its unit, its pictures and the listener its clicks go to.
package com.google.android.gms.ads.formats;

import android.net.Uri;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.VideoController;

import java.util.Collections;
import java.util.List;

public abstract class NativeAd {

    private final String adUnitId;
    private final List<Image> images;
    private final AdListener adListener;

    NativeAd(String adUnitId, Image image, AdListener adListener) {
        this.adUnitId = adUnitId;
        this.images = Collections.singletonList(image);
        this.adListener = adListener;
    }

    public CharSequence getHeadline() {
        return "Test ad " + adUnitId;
    }

    public CharSequence getBody() {
        return "A test ad of unit " + adUnitId;
    }

    public CharSequence getCallToAction() {
        return "Open";
    }

    public List<Image> getImages() {
        return images;
    }

    public VideoController getVideoController() {
        return new VideoController();
    }

    public void destroy() {
    }

    /** A tap on a bound view of the ad leaves the app. */
    void click() {
        adListener.onAdLeftApplication();
    }

    public static class Image {
        private final Uri uri;

        public Image(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
