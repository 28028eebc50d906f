/*
 * Wraps one Audience Network interstitial in the AdBase lifecycle. load creates the InterstitialAd
 * and requests it, and the listener routes the result to loadSucceeded or loadFailed. release
 * destroys the ad object and clears the reference, and both reload and dismissal go through it.
 * The impression event is logged from onLoggingImpression, while the target hears show when the
 * page is displayed and hide when it is dismissed.
 */
package co.mellevel.lib.ad.full;

import android.content.Context;

import co.mellevel.lib.ad.base.AdBase;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

/**
 * Full-screen Audience Network ad. With auto reload, a new one is requested as soon as a shown ad
 * is dismissed.
 */
public class FullFbAd extends AdBase {
    private final String placementId;
    private final boolean autoReload;
    private InterstitialAd interstitialAd;
    private boolean loading = false;

    public FullFbAd(Context context, String placementId, boolean autoReload) {
        this.context = context;
        this.placementId = placementId;
        this.autoReload = autoReload;
    }

    @Override
    public String getType() {
        return "full_fb";
    }

    @Override
    public String getId() {
        return placementId;
    }

    @Override
    public void load() {
        // An expired cached ad goes through reload, which destroys it and zeroes loadedTime before
        // coming back here.
        if (isCacheExpired()) {
            reload();
            return;
        }
        // No second request while one is pending or an unexpired ad is loaded.
        if (loading || isReady()) {
            return;
        }
        interstitialAd = new InterstitialAd(context, placementId);
        interstitialAd.setAdListener(adListener);
        interstitialAd.loadAd();
        requestSent();
        loading = true;
    }

    @Override
    public void reload() {
        // The old ad is destroyed before a new one is made, and zeroing loadedTime keeps the
        // following load from seeing the cache as expired and calling reload again.
        release();
        loading = false;
        loadedTime = 0;
        load();
    }

    @Override
    public boolean isReady() {
        return interstitialAd != null && interstitialAd.isAdLoaded() && !isCacheExpired();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public void release() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    /** Shows a ready ad; false when none is ready. */
    public boolean show() {
        // The short-circuit keeps interstitialAd.show from running on a null or unloaded ad;
        // otherwise the SDK's own return value is passed on.
        return isReady() && interstitialAd.show();
    }

    private InterstitialAdListener adListener = new InterstitialAdListener() {
        @Override
        public void onAdLoaded(Ad ad) {
            loading = false;
            loadSucceeded();
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            loading = false;
            // The SDK's error code is the value notifyFailed logs under the load error event.
            loadFailed(adError.getErrorCode());
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            if (target != null) {
                target.show();
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            notifyShown(FullFbAd.this);
        }

        @Override
        public void onAdClicked(Ad ad) {
            clicked();
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            // The dismissed ad is destroyed and nulled so isReady turns false, and with auto
            // reload the load call sends a fresh request instead of returning early.
            release();
            if (target != null) {
                target.hide();
            }
            if (autoReload) {
                load();
            }
        }
    };
}
