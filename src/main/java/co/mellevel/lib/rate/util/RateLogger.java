package co.mellevel.lib.rate.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;

import co.mellevel.lib.stat.EventTracker;
import co.mellevel.lib.util.AccountHelper;

import java.util.List;
import java.util.Map;

/**
 * The rate dialog's analytics events and the facts it reports with them: the user's country,
 * whether the user is new, the rate state, drawables looked up by name and whether the store app
 * has come to the front.
 */
public class RateLogger {
    /** The Google Play Store app, which shows the store page. */
    private static final String STORE_PACKAGE = "com.android.vending";

    /** The event is the prefix followed by the dialog's event name, e.g. "rate_show_default". */
    public static void logEvent(Context context, String prefix, String eventName) {
        // No separator is added, so the prefix must end in its own "_".
        EventTracker.logEvent(context, prefix + eventName);
    }

    public static void logEventWithParams(Context context, String prefix, String eventName, Map<String, String> params) {
        EventTracker.logEventWithParams(context, prefix + eventName, params);
    }

    public static String getCountry(Context context) {
        return AccountHelper.getCountry(context);
    }

    /** A user counts as new during the first day after installing the app. */
    public static boolean isNewUser(Context context) {
        try {
            long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            // 24 hours after the first install. A clock set behind the install time gives a
            // negative age, which also counts as new.
            return System.currentTimeMillis() - installed < DateUtils.DAY_IN_MILLIS;
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always found, so this branch is not expected to run.
            return false;
        }
    }

    public static int getRateState(Context context) {
        // 0 until a state has been saved.
        return RatePrefs.getInt(context, "rate_state");
    }

    public static void saveRateState(Context context, int state) {
        RatePrefs.saveInt(context, "rate_state", state);
    }

    /** The id of this app's drawable of that name, or 0 when there is none. */
    public static int getDrawableId(String name, Context context) {
        // getIdentifier returns 0 for an unknown name; pass only the name, without "R.drawable.".
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /** Whether the store app's page is in front (only older Android versions tell other apps' tasks). */
    @SuppressWarnings("deprecation")
    public static boolean isAppFound(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is asked for. From Android 5.0 on, the list shows just this app's own
        // tasks, so the answer there is false.
        List<ActivityManager.RunningTaskInfo> tasks = am == null ? null : am.getRunningTasks(1);
        return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
                && STORE_PACKAGE.equals(tasks.get(0).topActivity.getPackageName());
    }
}
