/*
 * Supplies house ads described in remote configuration and keeps a per-device record of which were
 * shown, clicked or installed. Each config is read lazily into a static cache, choosing the entry
 * for the account's country or the default one, and parsed into a HouseAd. A HouseAd then loads
 * its images and reports readiness to a HouseAdListener, opens its detail screen or store page,
 * and records stats. Stats live in a JSON file read once at class load and rewritten on every
 * record, and each record is also sent to the event tracker.
 */
package com.velvovia.vpn.ads;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import co.mellevel.lib.ad.util.AdConfigUtils;
import co.mellevel.lib.ad.image.ImageCallback;
import co.mellevel.lib.ad.image.ImageLoader;
import co.mellevel.lib.stat.EventTracker;
import co.mellevel.lib.util.AccountHelper;
import co.mellevel.lib.util.ConfigReader;
import co.mellevel.lib.util.ServerCache;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.HouseAdActivity;
import com.velvovia.vpn.support.FileUtils;
import com.velvovia.vpn.support.RemoteConfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HouseAdManager {
    /**
     * Loaded at class initialisation; a missing or unreadable file yields an empty object, so
     * stats start fresh. It holds one object per stat name mapping app keys to true.
     */
    private static JSONObject statJson = loadStatJson();
    /**
     * Lazy caches for the getters below; a failed load leaves them null, so each later call tries
     * again.
     */
    private static HouseAd houseAdConfig;
    private static HouseAd startAdConfig;
    private static HouseAd errorAdConfig;
    private static HouseAd speedTestConfig;

    public static HouseAd getHouseAdConfig() {
        if (houseAdConfig == null) {
            houseAdConfig = loadConfig("house_ad_config.json");
        }

        return houseAdConfig;
    }

    public static HouseAd getStartAdConfig() {
        if (startAdConfig == null) {
            startAdConfig = loadConfig("start_ad_config.json");
        }
        return startAdConfig;
    }

    public static HouseAd getErrorAdConfig() {
        if (errorAdConfig == null) {
            errorAdConfig = loadConfig("error_ad_config.json");
        }
        return errorAdConfig;
    }

    public static HouseAd getSpeedTestConfig() {
        if (speedTestConfig == null) {
            try {
                // Read from the local config file rather than remote config, with no country
                // lookup; a read or parse failure returns null.
                speedTestConfig = HouseAd.parse(new JSONObject(ConfigReader.read(AppContext.getInstance(), "speedtest.json")));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return speedTestConfig;
    }

    /**
     * Click keys stored by recordStat are package names, so the name goes through extractKey
     * first: "a:b" is looked up as "b".
     */
    public static boolean isClicked(String name) {
        JSONObject clickJson = statJson.optJSONObject("click");
        return clickJson != null && clickJson.has(extractKey(name));
    }

    private static HouseAd loadConfig(String configName) {
        HouseAd houseAd = null;
        JSONObject json = RemoteConfig.getJson(AppContext.getInstance(), configName);
        if (json != null) {
            try {
                String country = AccountHelper.getCountry(AppContext.getInstance()).toLowerCase(Locale.US);
                JSONObject adJson = null;
                // A country entry wins over "default"; if neither exists getJSONObject throws,
                // which is caught, and null is returned.
                if (json.has(country)) {
                    adJson = json.getJSONObject(country);
                } else {
                    adJson = json.getJSONObject("default");
                }
                houseAd = HouseAd.parse(adJson);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return houseAd;
    }

    private static String extractKey(String key) {
        // Returns the second colon-separated part: "a:b:c" gives "b", "abc" gives "abc". split
        // drops trailing empty parts, so "a:" stays "a:".
        String[] parts = key.split(":");
        return parts.length >= 2 ? parts[1] : key;
    }

    private static JSONObject loadStatJson() {
        JSONObject json = null;
        try {
            String jsonPath = AccountHelper.getFilePath(AppContext.getInstance(), "house_ad_stat.json");
            json = new JSONObject(FileUtils.readText(jsonPath, "UTF-8"));
        } catch (Throwable e) {
            json = new JSONObject();
        }
        return json;
    }

    private static void saveStatJson() {
        try {
            String jsonPath = AccountHelper.getFilePath(AppContext.getInstance(), "house_ad_stat.json");
            // Rewrites the whole file each time; a write failure is only printed, and the
            // in-memory stats stay updated.
            FileUtils.writeText(jsonPath, statJson.toString(), "UTF-8");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static void recordStat(String appName, String statName, String scene) {
        try {
            // Stats nest as stat name, then app key; repeated records just overwrite true, so the
            // file keeps whether an event happened, not how often.
            JSONObject json = statJson.optJSONObject(statName);
            if (json == null) {
                json = new JSONObject();
                statJson.put(statName, json);
            }
            json.put(appName, true);
            saveStatJson();

            Map<String, String> params = new HashMap<>();
            params.put("app", appName);
            if (scene != null) {
                params.put("scene", scene);
            }
            // The tracker event is still logged on every call, repeats included; the scene
            // parameter is left out when scene is null, as for installs.
            String eventName = getStatEventName(statName);
            if (eventName != null) {
                EventTracker.logEventWithParams(AppContext.getInstance(), eventName, params);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static String getStatEventName(String statName) {
        // Case-insensitive match on the three stat names; anything else returns null, and
        // recordStat then logs no event.
        if (statName.equalsIgnoreCase("click")) {
            return "stat_4_4_0_house_ad_click";
        } else if (statName.equalsIgnoreCase("shown")) {
            return "stat_4_4_0_house_ad_show";
        } else if (statName.equalsIgnoreCase("install")) {
            return "stat_4_4_0_house_ad_install";
        }
        return null;
    }

    public static class HouseAd {
        public String iconUrl;
        public String smallIconUrl;
        public String picUrl;
        public String downloadUrl;
        public String name;
        public String packageName;
        public String buttonText;
        public String adText;
        public String adName;
        public boolean fullscreen;
        public int exitSeconds;
        /**
         * Overwritten by openHouseAd and onClick and sent by reportClick and reportShown, so a
         * report carries the scene of the last open or click.
         */
        public String scene = "unkonwn";
        private HouseAdListener listener;
        private boolean picLoaded = false;
        private boolean iconLoaded = false;
        private boolean smallIconLoaded = false;

        public static HouseAd parse(JSONObject json) throws JSONException {
            HouseAd ad = new HouseAd();
            // optString turns missing keys into empty strings, so the URL fields are never null
            // and an absent image counts as not needed in isReady.
            ad.iconUrl = json.optString("icon");
            ad.smallIconUrl = json.optString("small_icon");
            ad.picUrl = json.optString("pic");
            ad.downloadUrl = json.optString("download");
            ad.packageName = json.optString("package");
            ad.buttonText = json.optString("btn_text");
            ad.adText = json.optString("ad_text");
            ad.fullscreen = json.optBoolean("fullscreen", false);
            ad.exitSeconds = json.optInt("exit_seconds", 0);
            String originName = json.optString("name");
            // When the server asks to hide ad labels, every "(AD)" is removed; "Foo (AD)" becomes
            // "Foo " with its space kept.
            if (ServerCache.shouldHideAdLabel() && originName.contains("(AD)")) {
                ad.name = originName.replace("(AD)", "");
            } else {
                ad.name = originName;
            }

            // Without ad_name, falls back to the display name after any label removal.
            if (json.has("ad_name")) {
                ad.adName = json.getString("ad_name");
            } else {
                ad.adName = ad.name;
            }
            return ad;
        }

        public boolean isInstalled() {
            return AdConfigUtils.isInstalled(AppContext.getInstance(), packageName);
        }

        public boolean isReady() {
            // An image counts as ready when it has no URL or has loaded; an ad with no image URLs
            // is ready at once.
            return (TextUtils.isEmpty(picUrl) || picLoaded) && (TextUtils.isEmpty(iconUrl) || iconLoaded) && (TextUtils.isEmpty(smallIconUrl) || smallIconLoaded);
        }

        /**
         * Starts up to three independent loads, skipping images already loaded, so a repeat call
         * only retries the rest. Each success sets its flag and calls onReady only if every needed
         * image is in; a failure leaves its flag unset, so isReady stays false.
         */
        public void loadImages(final HouseAdListener listener) {
            this.listener = listener;
            if (!iconLoaded) {
                if (!TextUtils.isEmpty(iconUrl)) {
                    ImageLoader.loadInto(AppContext.getInstance(), iconUrl, new ImageCallback() {
                        @Override
                        public void onLoaded(Bitmap bitmap) {
                            iconLoaded = true;
                            if (listener != null) {
                                if (isReady()) {
                                    listener.onReady(HouseAd.this);
                                }
                            }
                        }

                        @Override
                        public void onFailed(Exception e) {

                        }
                    });
                }
            }

            if (!smallIconLoaded) {
                if (!TextUtils.isEmpty(smallIconUrl)) {
                    ImageLoader.loadInto(AppContext.getInstance(), smallIconUrl, new ImageCallback() {
                        @Override
                        public void onLoaded(Bitmap bitmap) {
                            smallIconLoaded = true;
                            if (listener != null) {
                                if (isReady()) {
                                    listener.onReady(HouseAd.this);
                                }
                            }
                        }

                        @Override
                        public void onFailed(Exception e) {

                        }
                    });
                }
            }

            if (!picLoaded) {
                if (!TextUtils.isEmpty(picUrl)) {
                    ImageLoader.loadInto(AppContext.getInstance(), picUrl, new ImageCallback() {
                        @Override
                        public void onLoaded(Bitmap bitmap) {
                            picLoaded = true;
                            if (listener != null) {
                                if (isReady()) {
                                    listener.onReady(HouseAd.this);
                                }
                            }
                        }

                        @Override
                        public void onFailed(Exception e) {

                        }
                    });
                }
            }
        }

        public void openHouseAd(String scene) {
            this.scene = scene;
            Intent intent = new Intent(AppContext.getInstance(), HouseAdActivity.class);
            intent.putExtra("package", packageName);
            intent.putExtra("scene", scene);
            // Needed because the start uses the application context rather than an activity, and
            // Android requires a new task then.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.getInstance().startActivity(intent);
        }

        public void onClick(String scene) {
            this.scene = scene;

            // 记录该应用的 house ad 点击时间
            AdConfigUtils.getPrefs(AppContext.getInstance()).edit().putLong(packageName+"_custom_scene", System.currentTimeMillis()).apply();

            // With no download URL the store page for the package opens; otherwise the URL is
            // opened directly.
            if (TextUtils.isEmpty(downloadUrl)) {
                AdConfigUtils.openStore(AppContext.getInstance(), packageName);
            } else {
                AdConfigUtils.openUrl(AppContext.getInstance(), downloadUrl);
            }
            // Runs after this.scene is updated, so the click is recorded with the scene passed
            // here.
            reportClick();
        }

        public void reportClick() {
            recordStat(packageName, "click", scene);
        }

        public void reportShown() {
            recordStat(packageName, "shown", scene);
        }

        public static void reportInstall(String key) {
            // Static, taking a raw key that extractKey reduces; installs carry no scene.
            recordStat(extractKey(key), "install", null);
        }
    }

    /**
     * Called from an image callback once every needed image of the ad has loaded.
     */
    public interface HouseAdListener {
        public void onReady(HouseAd houseAd);
    }
}
