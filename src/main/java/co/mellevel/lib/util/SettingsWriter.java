/*
 * Static wrappers that look up the private "vpn_settings" preferences on every call. Writes use
 * apply, so later reads in this process see the value at once while the disk write happens in the
 * background.
 */
package co.mellevel.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small values kept between runs (MTU results, timestamps), in "vpn_settings".
 */
public class SettingsWriter {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("vpn_settings", Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static long getLong(Context context, String key) {
        // A missing key reads as 0, because no default can be passed here.
        return prefs(context).getLong(key, 0L);
    }

    public static String getString(Context context, String key) {
        // A missing key gives null, so callers must check for it.
        return prefs(context).getString(key, null);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
