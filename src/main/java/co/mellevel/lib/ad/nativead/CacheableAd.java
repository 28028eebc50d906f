/*
 * Loads one Audience Network native ad. On success it copies the title, body, call to action and
 * image URLs into the BaseAd fields, calls loadIcon and loadImage, and only then reports success.
 * On error, retry chooses between a second request, which is only logged as a failure, and
 * loadFailed, which hands over to the placement's next ad; subclasses override retry to change
 * that choice. registerView attaches the loaded ad to a layout and logs a show.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.view.View;


import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

import java.util.List;

/**
 * Audience Network native ad, kept until its cache lifetime ends. A failed load is tried once
 * more when needRetry is set, then the placement moves on.
 */
public class CacheableAd extends BaseAd {
    protected String placementId;
    private final boolean needRetry;
    private boolean retried = false;
    private NativeAd nativeAd;
    private boolean loading = false;

    public CacheableAd(Context context, String placementId, boolean needRetry) {
        this.context = context;
        this.placementId = placementId;
        this.needRetry = needRetry;
    }

    @Override
    public String getType() {
        return "native_fb";
    }

    @Override
    public String getId() {
        return placementId;
    }

    @Override
    public void load() {
        if (isCacheExpired()) {
            reload();
            return;
        }
        // Nothing is sent while a request is pending or an unexpired ad is loaded.
        if (loading || isReady()) {
            return;
        }
        nativeAd = new NativeAd(context, placementId);
        nativeAd.setAdListener(adListener);
        nativeAd.loadAd();
        requestSent();
        loading = true;
    }

    /** Whether a failed load is tried again, once. */
    protected boolean retry() {
        // Allows one extra attempt per run of failures, because retried stays true until
        // onAdLoaded clears it. Example: with needRetry set, two failures in a row give one retry,
        // then loadFailed.
        if (needRetry && !retried) {
            retried = true;
            return true;
        }
        return false;
    }

    @Override
    public void reload() {
        // The old native ad is destroyed and dropped so isReady turns false and load creates a new
        // one.
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        resetState();
        loading = false;
        load();
    }

    @Override
    public boolean isReady() {
        return nativeAd != null && nativeAd.isAdLoaded() && !isCacheExpired();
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
    public void registerView(View rootView) {
        // Needs a successful load first, since nativeAd is used here without a null check.
        nativeAd.registerViewForInteraction(rootView);
        notifyShown(this);
    }

    @Override
    public void registerView(View rootView, List<View> clickableViews) {
        nativeAd.registerViewForInteraction(rootView, clickableViews);
        notifyShown(this);
    }

    @Override
    public void release() {
        if (nativeAd != null) {
            // Only detaches the registered views; nativeAd is kept, so isReady can still be true
            // afterwards.
            nativeAd.unregisterView();
        }
    }

    private AdListener adListener = new AdListener() {
        @Override
        public void onAdLoaded(Ad ad) {
            loading = false;
            // A success ends the run of failures, so a later failure may be retried again.
            retried = false;
            adName = nativeAd.getAdTitle();
            adDesc = nativeAd.getAdBody();
            action = nativeAd.getAdCallToAction();
            iconUrl = nativeAd.getAdIconUrl();
            imageUrl = nativeAd.getAdCoverImageUrl();
            loadIcon();
            loadImage();
            loadSucceeded();
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            loading = false;
            // A retry logs the failure itself but skips loadFailed, so the target is not told and
            // the placement does not move on; loading was cleared just above, so load is not
            // blocked.
            if (retry()) {
                notifyFailed(CacheableAd.this, adError.getErrorCode());
                load();
            } else {
                loadFailed(adError.getErrorCode());
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            clicked();
        }

        @Override
        public void onLoggingImpression(Ad ad) {
        }
    };
}
