// Stand-in for Google Mobile Ads' NativeAdOptions (the ad service is not rebuilt): the options
// only shape real ads, so nothing is kept.
package com.google.android.gms.ads.formats;

public class NativeAdOptions {

    public static final int ORIENTATION_LANDSCAPE = 2;
    public static final int ADCHOICES_TOP_LEFT = 0;
    public static final int ADCHOICES_TOP_RIGHT = 1;

    public static class Builder {
        public Builder setImageOrientation(int orientation) {
            return this;
        }

        public Builder setAdChoicesPlacement(int placement) {
            return this;
        }

        public Builder setReturnUrlsForImageAssets(boolean returnUrls) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
