package co.mellevel.lib.ad.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import co.mellevel.lib.stat.EventTracker;
import co.mellevel.lib.util.AccountHelper;

/**
 * Helpers the ad types share: the ad settings in the manifest, installed apps, the ads'
 * preferences, leaving for a URL or the store, and the load events.
 */
public class AdConfigUtils {

    /** A manifest meta-data value as text, or null. */
    public static String getConfigString(Context context, String key) {
        Object value = AccountHelper.getMetaData(context, key);
        // Meta-data that is not a string, such as a number or a boolean, comes back as its text.
        return value == null ? null : String.valueOf(value);
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Kept apart from "ad.prefs", which the home ads wipe every day. */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("ad.config", Context.MODE_PRIVATE);
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed when context is not an Activity, such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openStore(Context context, String packageName) {
        // Needs an app that handles market: links. Without one, startActivity throws
        // ActivityNotFoundException.
        openUrl(context, "market://details?id=" + packageName);
    }

    /** Logs prefix + placement, with the ad type. */
    public static void logAdEvent(Context context, String prefix, String placement, String type) {
        EventTracker.logEventWithKeyValue(context, prefix + placement, "type", type);
    }

    /** Counts the ad requests made. */
    public static void recordAdRequest(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // The count starts at 0 when the key is absent. apply writes it in the background.
        prefs.edit().putInt("ad_request_count", prefs.getInt("ad_request_count", 0) + 1).apply();
    }
}
