/*
 * Requests a CloudTech native ad through CTService with this class's listener. The delivered
 * CTNative becomes the ready ad, its text and image URLs fill the BaseAd fields, and success is
 * reported after loadIcon and loadImage are called. Readiness rests only on holding a CTNative
 * whose cache lifetime has not run out.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.view.View;


import com.cloudtech.ads.core.CTAdEventListener;
import com.cloudtech.ads.core.CTNative;
import com.cloudtech.ads.core.CTService;

import java.util.List;

/**
 * CloudTech native ad of one slot.
 */
public class NativeCtAd extends BaseAd {
    private final String slotId;
    private CTNative ctNative;
    private boolean loading = false;

    public NativeCtAd(Context context, String slotId) {
        this.context = context;
        this.slotId = slotId;
    }

    @Override
    public String getType() {
        return "native_ct";
    }

    @Override
    public String getId() {
        return slotId;
    }

    @Override
    public void load() {
        if (isCacheExpired()) {
            reload();
            return;
        }
        // Nothing is requested while a request is pending or an unexpired ad is held.
        if (loading || isReady()) {
            return;
        }
        CTService.getNativeAd(context, slotId, eventListener);
        // Stamps startTime, which the success report subtracts from loadedTime to give the load
        // cost.
        requestSent();
        loading = true;
    }

    @Override
    public void reload() {
        // Click views are unregistered from the old ad before it is dropped; clearing the loading
        // flag then lets load send a fresh request.
        release();
        ctNative = null;
        resetState();
        loading = false;
        load();
    }

    @Override
    public boolean isReady() {
        return ctNative != null && !isCacheExpired();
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
        ctNative.registerClickView(rootView);
        notifyShown(this);
    }

    @Override
    public void registerView(View rootView, List<View> clickableViews) {
        // Only the listed views are made clickable; this overload does not register rootView
        // itself.
        for (View view : clickableViews) {
            ctNative.registerClickView(view);
        }
        notifyShown(this);
    }

    @Override
    public void release() {
        if (ctNative != null) {
            ctNative.unregisterClickViews();
        }
    }

    private CTAdEventListener eventListener = new CTAdEventListener() {
        @Override
        public void onAdviewGotAdSucceed(CTNative ad) {
            loading = false;
            ctNative = ad;
            adName = ad.getTitle();
            adDesc = ad.getDesc();
            action = ad.getButtonStr();
            iconUrl = ad.getIconUrl();
            imageUrl = ad.getImageUrl();
            loadIcon();
            loadImage();
            loadSucceeded();
        }

        @Override
        public void onAdviewGotAdFail(String error) {
            loading = false;
            // The callback gives only an error string, so 0 is logged as the error code.
            loadFailed(0);
        }

        @Override
        public void onAdviewClicked(CTNative ad) {
            clicked();
        }
    };
}
