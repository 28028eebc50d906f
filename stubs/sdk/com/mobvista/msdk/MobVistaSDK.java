// Stand-in for Mobvista's SDK entry (no registry serves its SDK; the ad service is not rebuilt):
// keeps the app id it is started with.
package com.mobvista.msdk;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MobVistaSDK {

    public Map<String, String> getMVConfigurationMap(String appId, String apiKey) {
        Map<String, String> map = new HashMap<>();
        map.put("app_id", appId);
        map.put("api_key", apiKey);
        return map;
    }

    public void init(Map<String, String> config, Context context) {
        Log.d("MobVistaSDK", "init " + config.get("app_id"));
    }
}
