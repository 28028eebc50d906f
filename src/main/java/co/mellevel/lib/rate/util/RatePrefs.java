/*
 * Stores ints and longs in one private preferences file, fetched on each call; an absent key reads
 * as 0.
 */
package co.mellevel.lib.rate.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The rate dialog's counters and times, in the "rate_prefs" file. An absent key reads as 0.
 */
public class RatePrefs {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("rate_prefs", Context.MODE_PRIVATE);
    }

    public static void saveInt(Context context, String key, int value) {
        // apply() writes to disk in the background but updates memory at once, so a getInt right
        // after sees the value.
        prefs(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static void saveLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0);
    }
}
