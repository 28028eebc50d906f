/*
 * Wraps one AdMob interstitial in the AdBase lifecycle. load builds a fresh InterstitialAd and
 * request, and the listener clears the loading flag and hands the outcome to loadSucceeded or
 * loadFailed. show plays the ad only while isReady holds. The loading flag and the interstitialAd
 * reference are the shared state that stops load from sending a second request while one is
 * pending or an unexpired ad is waiting.
 */
package co.mellevel.lib.ad.full;

import android.content.Context;

import co.mellevel.lib.ad.base.AdBase;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Full-screen AdMob ad. With auto reload, a new one is requested as soon as a shown ad is closed.
 */
public class FullAdmobAd extends AdBase {
    private final String adUnitId;
    private final boolean autoReload;
    private InterstitialAd interstitialAd;
    private boolean loading = false;

    public FullAdmobAd(Context context, String adUnitId, boolean autoReload) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.autoReload = autoReload;
    }

    @Override
    public String getType() {
        return "full_admob";
    }

    @Override
    public String getId() {
        return adUnitId;
    }

    @Override
    public void load() {
        // An expired cached ad is requested anew through reload, which zeroes loadedTime before
        // calling back into load, so the second pass finds the cache not expired and goes on.
        if (isCacheExpired()) {
            reload();
            return;
        }
        // Nothing is sent while a request is pending or an unexpired ad is loaded.
        if (loading || isReady()) {
            return;
        }
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(adListener);
        interstitialAd.loadAd(new AdRequest.Builder().build());
        // requestSent zeroes loadedTime and stamps startTime, which notifyLoaded later subtracts
        // from loadedTime to report the load cost.
        requestSent();
        loading = true;
    }

    @Override
    public void reload() {
        // Zeroing loadedTime before load matters: with the old stamp isCacheExpired would stay
        // true and load would call reload again.
        interstitialAd = null;
        loading = false;
        loadedTime = 0;
        load();
    }

    @Override
    public boolean isReady() {
        return interstitialAd != null && interstitialAd.isLoaded() && !isCacheExpired();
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
    }

    /** Shows a ready ad; false when none is ready. */
    public boolean show() {
        if (!isReady()) {
            return false;
        }
        interstitialAd.show();
        return true;
    }

    private AdListener adListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            loading = false;
            loadSucceeded();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            loading = false;
            loadFailed(errorCode);
        }

        @Override
        public void onAdOpened() {
            notifyShown(FullAdmobAd.this);
            if (target != null) {
                target.show();
            }
        }

        @Override
        public void onAdLeftApplication() {
            clicked();
        }

        @Override
        public void onAdClosed() {
            // The shown ad is dropped so isReady reports false, and a later load sends a new
            // request instead of returning early.
            interstitialAd = null;
            if (target != null) {
                target.hide();
            }
            if (autoReload) {
                load();
            }
        }
    };
}
