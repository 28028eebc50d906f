// Stand-in for Mobvista's Campaign (no registry serves its SDK): one ad of a campaign response.
package com.mobvista.msdk.out;

import org.json.JSONObject;

public class Campaign {

    private final JSONObject json;

    public Campaign(JSONObject json) {
        this.json = json;
    }

    public String getAppName() {
        return json.optString("app_name");
    }

    public String getAppDesc() {
        return json.optString("app_desc");
    }

    public String getAdCall() {
        return json.optString("ad_call");
    }

    public String getIconUrl() {
        return json.optString("icon_url");
    }

    public String getImageUrl() {
        return json.optString("image_url");
    }

    public double getRating() {
        return json.optDouble("rating", 0);
    }
}
