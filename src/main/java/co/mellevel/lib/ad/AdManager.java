/*
 * Builds ad placements from the remote JSON config and serves them to the app. init starts the ad
 * network SDKs, records the first launch time and sets analytics user properties. Each loadAd call
 * rebuilds every placement through loadPlacements, then starts loading the named placement's first
 * ad, and loadNext moves along its list. placementCache keeps one ad object per identifier, so
 * rebuilds and placements that list the same identifier share it. The static placements map from
 * the last build is what loadNext and fetchAdOfType read, so they find nothing until loadAd has
 * run once.
 */
package co.mellevel.lib.ad;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.full.FullAdmobAd;
import co.mellevel.lib.ad.full.FullFbAd;
import co.mellevel.lib.ad.full.FullHomeAd;
import co.mellevel.lib.ad.nativead.BannerAd;
import co.mellevel.lib.ad.nativead.CacheableAd;
import co.mellevel.lib.ad.nativead.FbNativeAd;
import co.mellevel.lib.ad.nativead.InterstitialAd;
import co.mellevel.lib.ad.nativead.NativeCtAd;
import co.mellevel.lib.ad.nativead.NativeHomeAd;
import co.mellevel.lib.ad.nativead.NativeMobvistaAd;
import co.mellevel.lib.ad.placement.Placement;
import co.mellevel.lib.ad.util.AdConfigUtils;
import co.mellevel.lib.stat.EventTracker;
import co.mellevel.lib.stat.config.RemoteConfigManager;
import co.mellevel.lib.util.AccountHelper;

import com.cloudtech.ads.core.CTService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.MobVistaSDKFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds ad placements from the remote JSON config and keeps one shared ad instance per ad
 * identifier across all placements and reloads. It is also the app's entry to ads: it loads a
 * placement's ads, one after the other while they fail, and hands out the ready ones.
 */
public class AdManager {
    public static boolean initialized = false;
    /**
     * Set by every loadPlacements call from the same four-day rule that picks fresh ids, so it
     * reads "newUser" until the first build.
     */
    public static String userType = "newUser";

    /**
     * Created by init, or lazily through getInstance, which calls initWithDefaults when no
     * instance exists yet.
     */
    private static AdManager instance;
    /**
     * Replaced at the start of every loadPlacements call; getPlacementIds reads it, so it must
     * only run after that assignment.
     */
    private static JSONObject remoteConfig;
    /**
     * A value from 0 to 99, drawn once per process in the static block, so mix and ratio choices
     * stay the same across reloads but can change on the next launch.
     */
    private static int randomBucket = 0;
    /**
     * Keeps the ad SDK thread in init from being started more than once.
     */
    private static boolean vistaStarted = false;

    /**
     * Keyed by the chosen ad identifier, not by placement, so one ad object can sit in several
     * placements and survive rebuilds; loadPlacements drops and releases entries only when they
     * lose a ratio draw and no placement keeps them.
     */
    static HashMap<String, AdBase> placementCache = new HashMap<>();
    /**
     * Empty until the first loadAd call, and then replaced by each later call.
     */
    private static HashMap<String, Placement> placements = new HashMap<>();
    /**
     * Defaults for the shared preferences file and key holding the first launch time; init
     * replaces them only with non-empty values.
     */
    private static String prefsName = "app.prefs";
    private static String firstLaunchKey = "first_launch_time";

    static {
        randomBucket = new Random(System.currentTimeMillis()).nextInt(100);
    }

    static AdManager getInstance(Context context) {
        if (instance == null) {
            initWithDefaults(context);
        }
        return instance;
    }

    public static void initWithDefaults(Context context) {
        init(context, null, null);
    }

    /**
     * Can be called again: a null or empty prefs name or key keeps the current one, an existing
     * instance is kept, and the analytics user properties are written again on every call.
     */
    public static void init(Context context, String prefsName, String firstLaunchKey) {
        if (!TextUtils.isEmpty(prefsName)) {
            AdManager.prefsName = prefsName;
        }

        if (!TextUtils.isEmpty(firstLaunchKey)) {
            AdManager.firstLaunchKey = firstLaunchKey;
        }

        if (instance == null) {
            instance = new AdManager();
        }

        // The application context is used from here on, so the SDK thread started below keeps it
        // rather than whatever context the caller passed.
        context = context.getApplicationContext();
        final String vistaAppId = AdConfigUtils.getConfigString(context, "mob_vista_app_id");
        final String vistaApiKey = AdConfigUtils.getConfigString(context, "mob_vista_api_key");
        final Context appContext = context;
        if (!TextUtils.isEmpty(vistaAppId) && !TextUtils.isEmpty(vistaApiKey) && !vistaStarted) {
            // This SDK init runs once, on its own thread with a prepared Looper. Looper.loop() does
            // not return, so the thread stays alive for the life of the process.
            vistaStarted = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
                    Map<String, String> data = sdk.getMVConfigurationMap(vistaAppId, vistaApiKey);
                    sdk.init(data, appContext);
                    Looper.loop();
                }
            }).start();
        }

        // The CT SDK is started only when a native slot id is configured.
        String ctSlotId = AdConfigUtils.getConfigString(context, "ct_native_slot_id");
        if (!TextUtils.isEmpty(ctSlotId)) {
            CTService.init(context, ctSlotId);
        }

        // The first launch time is written only while the stored value is 0, so every later call
        // keeps the first recorded time.
        long firstLaunchTime = context.getSharedPreferences(AdManager.prefsName, Context.MODE_PRIVATE).getLong(AdManager.firstLaunchKey, 0);
        if (firstLaunchTime == 0) {
            firstLaunchTime = System.currentTimeMillis();
            context.getSharedPreferences(AdManager.prefsName, Context.MODE_PRIVATE).edit().putLong(AdManager.firstLaunchKey, firstLaunchTime).apply();
        }

        // Four days is 4 × 24 × 60 × 60 × 1000 = 345,600,000 ms, which still fits in an int before
        // it is widened to long for the compare.
        boolean isNewUser = System.currentTimeMillis() - firstLaunchTime < 4 * 24 * 60 * 60 * 1000;
        if (isNewUser) {
            FirebaseAnalytics.getInstance(context).setUserProperty("ad_user", "fresh");
        } else {
            FirebaseAnalytics.getInstance(context).setUserProperty("ad_user", "old");
        }

        FirebaseAnalytics.getInstance(context).setUserProperty("version_code", String.valueOf(AccountHelper.getVersionCode(context)));
        FirebaseAnalytics.getInstance(context).setUserProperty("os_sdk_int", String.valueOf(Build.VERSION.SDK_INT));
    }

    private ArrayList<String> getPlacementIds() {
        return keysOf(remoteConfig.optJSONObject("ad_placement"));
    }

    /**
     * Resolves each placement's ordered ad list from "ad_placement" (placement name to a list of
     * id_config keys) and "id_config" (ad settings). A null config, or one without both sections,
     * gives an empty map.
     */
    HashMap<String, Placement> loadPlacements(Context context) {
        long firstLaunchTime = context.getSharedPreferences(AdManager.prefsName, Context.MODE_PRIVATE).getLong(AdManager.firstLaunchKey, 0);
        boolean isNewUser = System.currentTimeMillis() - firstLaunchTime < 4 * 24 * 60 * 60 * 1000;
        AdManager.userType = (isNewUser ? "newUser" : "oldUser");

        HashMap<String, Placement> result = new HashMap<>();
        String remoteConfigName = AdConfigUtils.getConfigString(context, "key_ad_config");
        // With no configured name, the JSON is read from "com_config.default".
        if (TextUtils.isEmpty(remoteConfigName)) {
            remoteConfigName = "com_config";
        }
        remoteConfig = RemoteConfigManager.getJsonConfig(remoteConfigName + ".default");
        if (remoteConfig == null) {
            EventTracker.logEvent(context, "sdk101_remote_config_json_empty");
            return result;
        }

        JSONObject adPlacements = remoteConfig.optJSONObject("ad_placement");
        JSONObject idConfigs = remoteConfig.optJSONObject("id_config");
        if (adPlacements == null || idConfigs == null) {
            return result;
        }

        // keptIds collects identifiers used by any placement in this build, and skippedIds those
        // that lost a ratio draw; only identifiers in skippedIds but not in keptIds are evicted at
        // the end.
        HashSet<String> keptIds = new HashSet<>();
        HashSet<String> skippedIds = new HashSet<>();
        ArrayList<String> placementIds = getPlacementIds();
        for (String placementId : placementIds) {
            JSONObject placementJson = adPlacements.optJSONObject(placementId);
            if (placementJson == null) {
                continue;
            }

            ArrayList<AdBase> ads = new ArrayList<>();
            Placement placement = new Placement();
            placement.setName(placementId);
            placement.setEnabled(placementJson.optBoolean("enable", true));
            try {
                JSONArray adGroupArray = placementJson.optJSONArray("config");
                boolean autoReload = placementJson.optBoolean("auto_reload", false);
                // This continue goes to the next placement before setAds and put run, so a
                // placement with no ad list is left out of the result entirely.
                if (adGroupArray == null || adGroupArray.length() == 0) {
                    continue;
                }

                // Running total of placement_ratio values in this placement; -1 means an entry has
                // already won the draw.
                int placementRatio = 0;
                for (int i = 0; i < adGroupArray.length(); i++) {
                    // Names with no id_config entry are skipped, so the list order of the
                    // remaining ads is kept.
                    JSONObject adJson = idConfigs.optJSONObject(adGroupArray.getString(i));
                    if (adJson == null) {
                        continue;
                    }

                    String type = adJson.optString("type");
                    String id = adJson.optString("id");
                    String freshId = adJson.optString("fresh_id");

                    // Width and height default to 300 and are used only by the native_admob case.
                    int w = adJson.optInt("width", 300);
                    int h = adJson.optInt("height", 300);

                    String mixId = adJson.optString("mix_id");
                    String mixFreshId = adJson.optString("mix_fresh_id");
                    int mixRatio = adJson.optInt("mix_ratio", 0);
                    // cached_mins defaults to -1 and is applied to every ad the placement keeps,
                    // cached or new.
                    int cacheMins = adJson.optInt("cached_mins", -1);
                    String adId;
                    String adIdentifier;
                    // Example: with mix_ratio 20, buckets 0 to 19 use mix_id (about 20% of
                    // launches) and 20 to 99 use id; a bucket below mix_ratio still falls back to
                    // id when mix_id is empty.
                    if (randomBucket < mixRatio && !TextUtils.isEmpty(mixId)) {
                        adId = mixId;
                        adIdentifier = TextUtils.isEmpty(mixFreshId) ? mixId : mixFreshId;
                    } else {
                        adId = id;
                        adIdentifier = freshId;
                    }
                    // only new users get the fresh id, and only when one is configured
                    if (!isNewUser || TextUtils.isEmpty(adIdentifier)) {
                        adIdentifier = adId;
                    }

                    // ads with a placement ratio are picked by the random bucket; once one is picked, the others are skipped
                    int ratio = adJson.optInt("placement_ratio", 100);
                    // Example: two entries with ratios 30 and 70 and bucket 45. The first brings
                    // the total to 30 and 45 > 30, so it is skipped; the second brings it to 100,
                    // 45 is not above it, so it wins and the total becomes -1. Entries with ratio
                    // 100 are never part of the draw.
                    if (ratio != 100) {
                        if (placementRatio != -1) {
                            placementRatio += ratio;
                            // A bucket equal to the running total still wins, because the test is
                            // strictly greater.
                            if (randomBucket > placementRatio) {
                                // A skipped ad is dropped from the shared cache and released once
                                // every placement is built, unless another entry keeps it, so a
                                // loser from an earlier load does not linger.
                                skippedIds.add(adIdentifier);

                                continue;
                            } else {
                                placementRatio = -1;
                            }
                        } else {
                            // After a winner, every later entry with a ratio other than 100 in
                            // this placement is skipped without being added to skippedIds.
                            continue;
                        }
                    }

                    AdBase ad = null;
                    // Each case reuses the cached object for the identifier when there is one, so
                    // settings read only at construction (auto_reload, width, height,
                    // need_retry_for_error, fbids) take effect only when the ad is first created.
                    switch (type) {
                        case "full_admob":
                            ad = getCachedAd(adIdentifier);
                            if (ad == null) {
                                ad = new FullAdmobAd(context, adIdentifier, autoReload);
                                placementCache.put(adIdentifier, ad);
                            }

                            break;
                        case "native_admob":
                            ad = getCachedAd(adIdentifier);
                            if (ad == null) {
                                ad = new InterstitialAd(context, adIdentifier, w, h);
                                placementCache.put(adIdentifier, ad);
                            }
                            break;
                        case "native_advanced_admob":
                            ad = getCachedAd(adIdentifier);
                            if (ad == null) {
                                ad = new BannerAd(context, adIdentifier);
                                placementCache.put(adIdentifier, ad);
                            }
                            break;
                        case "full_fb":
                            ad = getCachedAd(adIdentifier);
                            if (ad == null) {
                                ad = new FullFbAd(context, adIdentifier, autoReload);
                                placementCache.put(adIdentifier, ad);
                            }
                            break;
                        case "native_fb":
                            ad = getCachedAd(adIdentifier);
                            if (ad == null) {
                                boolean needRetry = adJson.optBoolean("need_retry_for_error", true);
                                ad = new CacheableAd(context, adIdentifier, needRetry);
                                placementCache.put(adIdentifier, ad);
                            }
                            break;
                        case "full_home":
                            ad = getCachedAd(adIdentifier);
                            if (ad == null) {
                                ad = new FullHomeAd(context, adIdentifier);
                                placementCache.put(adIdentifier, ad);
                            }
                            break;
                        case "native_home":
                            ad = getCachedAd(adIdentifier);
                            if (ad == null) {
                                ad = new NativeHomeAd(context, adIdentifier);
                                placementCache.put(adIdentifier, ad);
                            }
                            break;
                        case "native_du":
                            ad = getCachedAd(adIdentifier);
                            if (ad == null) {
                                // Integer.valueOf throws for a non-numeric identifier; the catch
                                // below logs it, and the placement keeps only the ads added before
                                // this entry.
                                ad = new FbNativeAd(context, Integer.valueOf(adIdentifier));
                                ((FbNativeAd) ad).setFbIds(adJson.optJSONArray("fbids"));
                                placementCache.put(adIdentifier, ad);
                            }
                            break;
                        case "native_mv":
                            ad = getCachedAd(adIdentifier);
                            if (ad == null) {
                                ad = new NativeMobvistaAd(context, adIdentifier);
                                placementCache.put(adIdentifier, ad);
                            }
                            break;
                        case "native_ct":
                            ad = getCachedAd(adIdentifier);
                            if (ad == null) {
                                ad = new NativeCtAd(context, adIdentifier);
                                placementCache.put(adIdentifier, ad);
                            }
                            break;
                        // Unknown types give no ad and are simply left out.
                        default:
                            break;
                    }
                    // These setters run on every build. A shared ad ends up with the placement
                    // name of the last placement that listed it, in key order, and loadNext
                    // follows that placement.
                    if (ad != null) {
                        ad.setCacheExpireMinutes(cacheMins);
                        ad.setPlacementName(placementId);
                        ads.add(ad);
                        keptIds.add(adIdentifier);
                    }
                }
            } catch (Exception e) {
                // A config error ends this placement's ad list early but still lets the placement
                // be stored below with what was collected.
                EventTracker.logEvent(context, "sdk100_ad_config_json_exception");
            }

            placement.setAds(ads);
            result.put(placementId, placement);
        }

        // Example: if "a" loses the draw in one placement but is kept in another, it is removed
        // from skippedIds here and stays cached; an identifier only ever skipped is removed and
        // released.
        skippedIds.removeAll(keptIds);
        for (String adIdentifier : skippedIds) {
            AdBase cachedAd = placementCache.remove(adIdentifier);
            if (cachedAd != null) {
                release(cachedAd);
            }
        }

        return result;
    }

    private AdBase getCachedAd(String adIdentifier) {
        return placementCache.get(adIdentifier);
    }

    /**
     * Keys come back in the order JSONObject.keys() gives; a null object yields an empty list.
     */
    private ArrayList<String> keysOf(final JSONObject jsonObject) {
        ArrayList<String> retval = new ArrayList<>();
        if (jsonObject != null) {
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                retval.add(iterator.next());
            }
        }
        return retval;
    }

    /**
     * Builds the placements from the remote config again (ads are shared between builds) and
     * starts the named placement's first ad, unless one of its ads is ready or loading. A target,
     * when given, is told of each of its ads' loads and clicks. Native home ads need an Activity
     * here.
     */
    public static void loadAd(Context context, String placementName, AdListenerAdapter target) {
        // The whole config is rebuilt on every call; cached ad objects are reused, so their load
        // state carries over.
        placements = getInstance(context).loadPlacements(context);
        Placement placement = placements.get(placementName);
        if (placement == null || !placement.isEnabled() || placement.getAds().isEmpty()) {
            return;
        }
        // A non-null target replaces the previous one on every ad in the list, including ads
        // shared with other placements; a null target leaves the existing one in place.
        for (AdBase ad : placement.getAds()) {
            if (target != null) {
                ad.target = target;
            }
        }
        // A single ready or loading ad anywhere in the list is enough to skip starting a new load.
        for (AdBase ad : placement.getAds()) {
            if (ad.isReady() || ad.isLoading()) {
                return;
            }
        }
        // Only the first ad is started here; later ones load only through loadNext.
        placement.getAds().get(0).load();
    }

    /** Loads the ad after the given one in its placement, if there is one. */
    public static void loadNext(AdBase ad) {
        // Looks the ad up by its stored placement name in the map from the last loadAd call.
        Placement placement = placements.get(ad.getPlacement());
        if (placement == null || !placement.isEnabled()) {
            return;
        }
        List<AdBase> ads = placement.getAds();
        // When the ad is last in the list or not found, nothing loads.
        int index = ads.indexOf(ad);
        if (index != -1 && index + 1 < ads.size()) {
            ads.get(index + 1).load();
        }
    }

    /** The placement's first ready ad of the type, or null. */
    public static AdBase fetchAdOfType(String placementName, String type) {
        // Before any loadAd call the map is empty, so this returns null.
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

    /**
     * The ad stays in placementCache; only loadPlacements removes entries, and it does so before
     * calling this.
     */
    public static void release(AdBase ad) {
        ad.release();
    }
}
