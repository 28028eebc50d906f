package co.mellevel.lib.ad.base;

import android.content.Context;
import android.text.format.DateUtils;

import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.util.AdConfigUtils;
import co.mellevel.lib.stat.EventTracker;

/**
 * The base of every ad type: its context, placement, load times and cache lifetime, the target
 * told of loads, failures and clicks, and the events each of those reports.
 */
public abstract class AdBase {
    protected Context context;
    /** When the running or last load started, and when it ended in an ad; 0 when none. */
    protected long startTime = 0;
    protected long loadedTime = 0;
    protected String bannerUrl;
    protected String videoUrl;
    public AdListenerAdapter target;
    private int cacheExpireMinutes = -1;
    private String placementName;

    public abstract String getType();

    public abstract String getId();

    public abstract void load();

    public abstract void reload();

    public abstract boolean isReady();

    public abstract boolean isLoading();

    public abstract boolean isAvailable();

    public abstract void release();

    /** -1 (cached_mins not configured) or any value below 1 keeps a loaded ad for good. */
    public void setCacheExpireMinutes(int minutes) {
        cacheExpireMinutes = minutes;
    }

    public void setPlacementName(String placementName) {
        this.placementName = placementName;
    }

    public String getPlacement() {
        return placementName;
    }

    /** True once the loaded ad is older than its cache lifetime; never while none is loaded. */
    public boolean isCacheExpired() {
        // For example, 30 minutes gives 30 * 60000 = 1,800,000 ms. The int is multiplied by a
        // long, so the product is a long and large minute counts do not overflow.
        return cacheExpireMinutes > 0 && loadedTime > 0
                && System.currentTimeMillis() - loadedTime > cacheExpireMinutes * DateUtils.MINUTE_IN_MILLIS;
    }

    /** Logs and counts a request that has just been sent, and stamps its start. */
    protected void requestSent() {
        AdConfigUtils.logAdEvent(context, "sdk100_load_", getPlacement(), getType());
        AdConfigUtils.recordAdRequest(context);
        // loadedTime is cleared so isCacheExpired stays false while this request runs, and the
        // cost is measured from this start, not from an older ad.
        startTime = System.currentTimeMillis();
        loadedTime = 0;
    }

    /** Stamps a load that brought an ad, reports it and tells the target. */
    protected void loadSucceeded() {
        // Stamped before notifyLoaded so the reported cost (loadedTime - startTime) covers this
        // load.
        loadedTime = System.currentTimeMillis();
        notifyLoaded(this, -1L);
        if (target != null) {
            target.onAdLoaded();
        }
    }

    /** Reports a failed load, tells the target and moves on to the placement's next ad. */
    protected void loadFailed(int errorCode) {
        // The event is logged and the target told before the placement's next ad starts loading.
        notifyFailed(this, errorCode);
        if (target != null) {
            target.onAdFailed();
        }
        loadNextSerially();
    }

    protected void clicked() {
        notifyClicked(this);
        if (target != null) {
            target.onAdClicked();
        }
    }

    /** After a failed load, the placement's next ad loads. */
    protected void loadNextSerially() {
        // AdManager decides what follows; this only hands it the ad that failed.
        AdManager.loadNext(this);
    }

    /** Reports a load; a negative cost means the time since the load started. */
    protected void notifyLoaded(AdBase ad, long cost) {
        AdConfigUtils.logAdEvent(context, "sdk100_loaded_", ad.getPlacement(), ad.getType());
        // For example, a load started at 1000 and loaded at 1450 reports a cost of 450.
        EventTracker.logEventWithValue(context, "sdk100_load_cost_" + ad.getType(),
                String.valueOf(cost < 0 ? ad.loadedTime - ad.startTime : cost));
    }

    protected void notifyFailed(AdBase ad, int errorCode) {
        AdConfigUtils.logAdEvent(context, "sdk100_failed_", ad.getPlacement(), ad.getType());
        EventTracker.logEventWithValue(context, "sdk100_load_error_" + ad.getType(), String.valueOf(errorCode));
    }

    protected void notifyClicked(AdBase ad) {
        AdConfigUtils.logAdEvent(context, "sdk100_click_", ad.getPlacement(), ad.getType());
    }

    protected void notifyShown(AdBase ad) {
        AdConfigUtils.logAdEvent(context, "sdk100_show_", ad.getPlacement(), ad.getType());
    }
}
