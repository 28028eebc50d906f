/*
 * Wraps one MvNativeHandler that requests a single campaign for the unit id. load() sets a
 * listener on the handler and starts the request. On success, the first campaign's name,
 * description, call to action, URLs and rating are copied into the ad; on an empty or failed
 * result, the failure is reported and the state is reset. registerView() passes the views and
 * campaign to the handler, and release() unregisters them with the matching overload and clears
 * the view listeners. reset() and reload() replace the handler with a new one.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import co.mellevel.lib.ad.util.AdConfigUtils;
import co.mellevel.lib.stat.EventTracker;
import co.mellevel.lib.util.AccountHelper;

import com.mobvista.msdk.out.Campaign;
import com.mobvista.msdk.out.Frame;
import com.mobvista.msdk.out.MvNativeHandler;
import com.mobvista.msdk.out.NativeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeMobvistaAd extends BaseAd {
    private String unitId;
    private MvNativeHandler mvHandler;
    /**
     * Set after the handler's load() starts the request, and cleared by the listener callbacks or
     * by a thrown exception.
     */
    private volatile boolean loading = false;
    private List<View> clickableViews = new ArrayList<>();
    private Campaign campaign;
    private View adView;

    public NativeMobvistaAd(Context context, String unitId) {
        this.context = context;
        this.unitId = unitId;
        reset();
    }

    private void reset() {
        // The constructor reaches this point with no handler, so only later resets release views
        // and drop target.
        if (mvHandler != null) {
            release();
            target = null;
        }
        releaseHandler();
        iconBitmap = null;
        imageBitmap = null;
        // The handler's properties for this unit id, with ad_num set to 1, configure the new
        // handler.
        Map<String, Object> properties = MvNativeHandler.getNativeProperties(unitId);
        properties.put("ad_num", 1);
        mvHandler = new MvNativeHandler(properties, context);
        campaign = null;
        // Both times are set again by load() and by the load callback.
        startTime = 0L;
        loadedTime = 0L;
        bannerUrl = null;
        videoUrl = null;
    }

    @Override
    public String getType() {
        return "native_mv";
    }

    @Override
    public String getId() {
        return unitId;
    }

    @Override
    public void load() {
        // An expired pick gets a fresh handler before the next request.
        if (isCacheExpired()) {
            reset();
        }
        // The listener is replaced on every call, so callbacks go only to the latest one.
        mvHandler.setAdListener(new NativeListener.NativeAdListener() {
            @Override
            public void onAdLoaded(List<Campaign> campaigns, int template) {
                loading = false;
                // An empty result ends the load as a failed one.
                if (campaigns == null || campaigns.isEmpty()) {
                    onAdLoadError("no campaign");
                    return;
                }
                // load() zeroed loadedTime when the request started; it is set here before
                // notifyLoaded.
                loadedTime = System.currentTimeMillis();
                notifyLoaded(NativeMobvistaAd.this, -1L);

                iconBitmap = null;
                imageBitmap = null;
                // Only the first campaign is used.
                applyCampaign(campaigns.get(0));

                if (target != null) {
                    target.onAdLoaded();
                }
            }

            @Override
            public void onAdLoadError(String reason) {
                notifyFailed(NativeMobvistaAd.this, 0);
                loading = false;

                if (target != null) {
                    target.onAdFailed();
                }
                resetState();
            }

            @Override
            public void onAdFramesLoaded(List<Frame> list) {
            }

            @Override
            public void onAdClick(Campaign campaign) {
                notifyClicked(NativeMobvistaAd.this);

                if (target != null) {
                    target.onAdClicked();
                }
            }
        });

        try {
            mvHandler.load();

            // Set only once the handler's load() returns without throwing.
            loading = true;

            AdConfigUtils.logAdEvent(context, "sdk100_load_", getPlacement(), getType());
            Map<String, String> params = new HashMap<>();
            params.put("country", AccountHelper.getCountry(context));
            EventTracker.logEventWithParams(context, "sdk100_ad_user", params);
            AdConfigUtils.recordAdRequest(context);

            startTime = System.currentTimeMillis();
            loadedTime = 0L;
        } catch (Exception e) {
            // A thrown exception logs its message, when it has one, and leaves loading false with
            // no callback.
            if (!TextUtils.isEmpty(e.getMessage())) {
                EventTracker.logEventWithValue(context, "sdk100_mob_native_ad_load_exception", e.getMessage());
            }
            loading = false;
        }
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isReady() {
        // Ready only with a campaign from a successful load that the cache expiry check still
        // accepts.
        return campaign != null && !isCacheExpired();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void reload() {
        reset();
        load();
    }

    @Override
    public void registerView(View view) {
        adView = view;
        // Without click views the whole view is registered with the current campaign, and
        // release() later uses the matching unregister.
        mvHandler.registerView(adView, campaign);
        notifyShown(this);
    }

    @Override
    public void registerView(View view, List<View> clickViews) {
        adView = view;
        clickableViews.clear();
        // A copy of the caller's list is kept, so clearing it here and in release() leaves the
        // caller's list alone.
        clickableViews = new ArrayList<>(clickViews);
        mvHandler.registerView(adView, clickableViews, campaign);
        notifyShown(this);
    }

    /**
     * Unlike the detach in NativeHomeAd, this clears the root view as well as every descendant.
     */
    private void clearListeners(View view) {
        if (view instanceof ViewGroup) {
            int childCount = ((ViewGroup) view).getChildCount();
            for (int i = 0; i < childCount; i++) {
                clearListeners(((ViewGroup) view).getChildAt(i));
            }
        }
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        view.setOnClickListener(null);
    }

    @Override
    public void release() {
        if (adView != null) {
            // An empty list means the one-argument registerView was used, so the matching
            // unregisterView overload is chosen.
            if (clickableViews.isEmpty()) {
                mvHandler.unregisterView(adView, campaign);
            } else {
                mvHandler.unregisterView(adView, clickableViews, campaign);
                clickableViews.clear();
            }
            // When adView's tag holds a View, that view's tree is cleared instead of adView's, and
            // the tag is dropped.
            if (adView.getTag() != null && adView.getTag() instanceof View) {
                clearListeners((View) adView.getTag());
                adView.setTag(null);
            } else {
                clearListeners(adView);
            }
            adView = null;
        }
    }

    private void applyCampaign(Campaign candidate) {
        adName = candidate.getAppName();
        adDesc = candidate.getAppDesc();
        action = candidate.getAdCall();
        iconUrl = candidate.getIconUrl();
        imageUrl = candidate.getImageUrl();
        rating = (float) candidate.getRating();
        loadIcon();
        loadImage();
        // campaign is assigned last, after loadIcon() and loadImage() have been called.
        campaign = candidate;
    }

    public void releaseHandler() {
        // Does nothing before a handler exists.
        if (mvHandler != null) {
            mvHandler.release();
        }
    }
}
