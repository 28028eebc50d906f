package com.velvovia.vpn.support;

import android.content.Context;

import co.mellevel.lib.stat.config.RemoteConfigManager;

import org.json.JSONObject;

/**
 * The app's remote settings, read through RemoteConfigManager: remote value first, then the
 * same-named asset.
 */
public class RemoteConfig {

    public static String getString(Context context, String key) {
        return RemoteConfigManager.getStringConfig(key);
    }

    /** The JSON setting name, or null. */
    public static JSONObject getJson(Context context, String name) {
        return RemoteConfigManager.getJsonConfig(name);
    }

    /** The app's general settings ("app_config"); empty when there are none. */
    public static JSONObject getConfig(Context context) {
        JSONObject config = getJson(context, "app_config");
        // A new empty object each time when missing, so callers can use optX without a null check.
        return config == null ? new JSONObject() : config;
    }
}
