package co.mellevel.lib.ad.nativead;

import android.content.Context;

import org.json.JSONArray;

/**
 * A native ad of an ad unit number served through Audience Network: its placement ids (fbids) are
 * tried in turn, each failure moving to the next, until all have failed once.
 */
public class FbNativeAd extends CacheableAd {
    private final int unitId;
    private JSONArray fbIds = new JSONArray();
    private int index = 0;

    public FbNativeAd(Context context, int unitId) {
        super(context, null, false);
        this.unitId = unitId;
    }

    public void setFbIds(JSONArray fbIds) {
        this.fbIds = fbIds == null ? new JSONArray() : fbIds;
        index = 0;
        // With no ids, placementId is null.
        placementId = this.fbIds.optString(0, null);
    }

    @Override
    public String getType() {
        return "native_du";
    }

    @Override
    public String getId() {
        return String.valueOf(unitId);
    }

    @Override
    protected boolean retry() {
        // With 3 ids, failures move index 0→1→2→0. Returning to 0 ends the retries, so each id is
        // tried once. With no ids, index stays 0.
        index = (index + 1) % Math.max(fbIds.length(), 1);
        placementId = fbIds.optString(index, null);
        return index != 0;
    }
}
