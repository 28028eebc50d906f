/*
 * Loads an AdMob native express ad with a fixed width and height given at construction. Each load
 * builds a fresh NativeExpressAdView, destroying the previous one, and requests an ad. The shared
 * adListener sets loaded and loadedTime and forwards results to the notify methods and target.
 * isLoading and isReady read the view and the loaded flag, and destroyAd releases the view so the
 * next load starts over.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import co.mellevel.lib.ad.util.AdConfigUtils;
import co.mellevel.lib.stat.EventTracker;
import co.mellevel.lib.util.AccountHelper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.HashMap;
import java.util.List;

public class InterstitialAd extends BaseAd {
    private NativeExpressAdView adView = null;
    private String adUnitId = null;
    private boolean loaded = false;
    /**
     * Passed unchanged to AdSize for every view created.
     */
    private int adWidth;
    private int adHeight;

    public InterstitialAd(Context context, String adUnitId, int adWidth, int adHeight) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.adWidth = adWidth;
        this.adHeight = adHeight;
    }

    /**
     * Destroys any prior view so only one stays alive, and attaches the shared adListener to the
     * new view.
     */
    private void createAdView() {
        if (adView != null) {
            adView.destroy();
        }

        adView = new NativeExpressAdView(this.context);
        this.adView.setAdSize(new AdSize(this.adWidth, this.adHeight));
        this.adView.setAdUnitId(this.adUnitId);
        this.adView.setAdListener(this.adListener);
    }

    /**
     * Only reports an impression; the passed views are not used.
     */
    @Override
    public void registerView(View rootView) {
        notifyShown(this);
    }

    @Override
    public void registerView(View rootView, List<View> clickableViews) {
        notifyShown(this);
    }

    @Override
    public void release() {

    }

    @Override
    public void reload() {
        // Skips the call while the current view is still fetching, so a new view does not replace
        // it mid-request.
        if (!isLoading()) {
            load();
        }
    }

    public void destroyAd() {
        // Clearing loaded lets the next load pass its guard and create a new view.
        if (adView != null) {
            adView.destroy();
            adView = null;
            loaded = false;
        }
    }

    @Override
    public String getType() {
        return "native_admob";
    }

    @Override
    public String getId() {
        return adUnitId;
    }

    @Override
    public void load() {
        // Once an ad has loaded, further calls do nothing until destroyAd clears the flag. Until
        // then, each call replaces the view.
        if (!loaded) {
            try {
                createAdView();
                this.adView.loadAd(new AdRequest.Builder().build());
                AdConfigUtils.logAdEvent(context, "sdk100_load_", getPlacement(), getType());
                HashMap<String, String> paramsMap = new HashMap<>();
                paramsMap.put("country", AccountHelper.getCountry(context));
                EventTracker.logEventWithParams(context, "sdk100_ad_user", paramsMap);
                AdConfigUtils.recordAdRequest(context);

                startTime = System.currentTimeMillis();
                loadedTime = 0;
            } catch (Exception e) {
                if (!TextUtils.isEmpty(e.getMessage())) {
                    EventTracker.logEventWithValue(context, "sdk100_admob_native_ad_load_exception", e.getMessage());
                }
            }
        }
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isReady() {
        // Needs a view, a completed load and an unexpired cache.
        return adView != null && loaded && !isCacheExpired();
    }

    @Override
    public boolean isLoading() {
        return adView != null && adView.isLoading();
    }

    private AdListener adListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            notifyFailed(InterstitialAd.this, errorCode);
            loaded = false;
            if (target != null) {
                target.onAdFailed();
            }
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
            notifyClicked(InterstitialAd.this);

            if (target != null) {
                target.onAdClicked();
            }
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            loadedTime = System.currentTimeMillis();
            notifyLoaded(InterstitialAd.this, -1L);
            // Set after notifyLoaded returns, so isReady turns true only from this point on.
            loaded = true;

            if (target != null) {
                target.onAdLoaded();
            }
        }
    };
}
