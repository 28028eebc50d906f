// Stand-in for Mobvista's CampaignUnit (no registry serves its SDK): the "data" of a campaign
// response, its ads and frames ("ads": [campaign], "frames": [frame]).
package com.mobvista.msdk.base.entity;

import com.mobvista.msdk.out.Campaign;
import com.mobvista.msdk.out.Frame;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CampaignUnit {

    private final List<Campaign> ads = new ArrayList<>();
    private final List<Frame> frames = new ArrayList<>();

    /** Null for no data. */
    public static CampaignUnit parseCampaignUnit(JSONObject data) {
        if (data == null) {
            return null;
        }
        CampaignUnit unit = new CampaignUnit();
        unit.ads.addAll(parseCampaigns(data.optJSONArray("ads")));
        JSONArray frames = data.optJSONArray("frames");
        for (int i = 0; frames != null && i < frames.length(); i++) {
            unit.frames.add(new Frame());
        }
        return unit;
    }

    private static List<Campaign> parseCampaigns(JSONArray array) {
        List<Campaign> campaigns = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            campaigns.add(new Campaign(array.optJSONObject(i)));
        }
        return campaigns;
    }

    public List<Campaign> getAds() {
        return ads;
    }

    public List<Frame> getListFrames() {
        return frames;
    }
}
