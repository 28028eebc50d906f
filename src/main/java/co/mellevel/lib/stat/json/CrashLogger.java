package co.mellevel.lib.stat.json;

import android.util.Log;

/**
 * The SDK's diagnostic log. Debug output shows only when the "CrashLogger" tag is loggable at
 * DEBUG.
 */
public class CrashLogger {

    private static final String TAG = "CrashLogger";

    public static boolean isDebug() {
        // Turned on with "adb shell setprop log.tag.CrashLogger DEBUG".
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void debug(String tag, String msg) {
        // Not gated by isDebug; callers check it themselves.
        Log.d(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logException(Throwable e) {
        Log.w(TAG, e);
    }
}
