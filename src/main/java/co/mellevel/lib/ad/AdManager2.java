package co.mellevel.lib.ad;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.placement.Placement;

import java.util.HashMap;
import java.util.List;

/**
 * The app's entry to ads: loads a placement's ads, one after the other while they fail, and hands
 * out the ready ones.
 */
public class AdManager2 {
    private static HashMap<String, Placement> placements = new HashMap<>();

    /**
     * Builds the placements from the remote config again (ads are shared between builds) and
     * starts the named placement's first ad, unless one of its ads is ready or loading. A target,
     * when given, is told of each of its ads' loads and clicks. Native home ads need an Activity
     * here.
     */
    public static void loadAd(Context context, String placementName, AdListenerAdapter target) {
        placements = AdManager.getInstance(context).loadPlacements(context);
        Placement placement = placements.get(placementName);
        if (placement == null || !placement.isEnabled() || placement.getAds().isEmpty()) {
            return;
        }
        for (AdBase ad : placement.getAds()) {
            if (target != null) {
                ad.target = target;
            }
        }
        for (AdBase ad : placement.getAds()) {
            if (ad.isReady() || ad.isLoading()) {
                return;
            }
        }
        placement.getAds().get(0).load();
    }

    /** Loads the ad after the given one in its placement, if there is one. */
    public static void loadNext(AdBase ad) {
        Placement placement = placements.get(ad.getPlacement());
        if (placement == null || !placement.isEnabled()) {
            return;
        }
        List<AdBase> ads = placement.getAds();
        int index = ads.indexOf(ad);
        if (index != -1 && index + 1 < ads.size()) {
            ads.get(index + 1).load();
        }
    }

    /** The placement's first ready ad of the type, or null. */
    public static AdBase fetchAdOfType(String placementName, String type) {
        Placement placement = placements.get(placementName);
        if (placement == null || !placement.isEnabled()) {
            return null;
        }
        for (AdBase ad : placement.getAds()) {
            if (TextUtils.equals(ad.getType(), type) && ad.isReady()) {
                return ad;
            }
        }
        return null;
    }

    public static void release(AdBase ad) {
        ad.release();
    }
}
