// Stand-in for Google Mobile Ads' native AdLoader (the ad service is not rebuilt): a request with
// an ad unit is filled on the main thread with a plain test ad of the format asked for, whose
// texts name the unit and whose icon and image are local pictures (standin.TestAds); without a
// unit it fails as an invalid request. Nothing is fetched.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import standin.TestAds;

public class AdLoader {

    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String unit = builder.adUnitId;
                if (unit == null || unit.isEmpty()) {
                    builder.adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    return;
                }
                NativeAd.Image icon = new NativeAd.Image(Uri.parse(
                        TestAds.imageUrl(builder.context, "admob-icon", 64, 64, Color.rgb(25, 118, 210))));
                NativeAd.Image image = new NativeAd.Image(Uri.parse(
                        TestAds.imageUrl(builder.context, "admob-image", 320, 180, Color.rgb(56, 142, 60))));
                // When both formats are asked for, this stub always fills the app-install one; the
                // real loader gives whichever format is filled.
                if (builder.installListener != null) {
                    builder.installListener.onAppInstallAdLoaded(
                            new NativeAppInstallAd(unit, icon, image, builder.adListener));
                } else if (builder.contentListener != null) {
                    builder.contentListener.onContentAdLoaded(
                            new NativeContentAd(unit, icon, image, builder.adListener));
                }
                builder.adListener.onAdLoaded();
            }
        });
    }

    public static class Builder {
        private final Context context;
        private final String adUnitId;
        private AdListener adListener = new AdListener();
        private NativeAppInstallAd.OnAppInstallAdLoadedListener installListener;
        private NativeContentAd.OnContentAdLoadedListener contentListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder withAdListener(AdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        /** The options only shape real ads. */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            this.installListener = listener;
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            this.contentListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
