/*
 * Passes step events to EventTracker, optionally with one key/value pair, and in the timed
 * overload adds the whole seconds since a start time.
 */
package co.mellevel.lib.util;

import android.content.Context;

import co.mellevel.lib.stat.EventTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's step events: one parameter and the seconds since the step began.
 */
public class EventLogger {

    public static void logEvent(Context context, String event) {
        EventTracker.logEvent(context, event);
    }

    public static void logEvent(Context context, String event, String key, String value) {
        EventTracker.logEventWithKeyValue(context, event, key, value);
    }

    public static void logEvent(Context context, String event, String key, String value, long startTime) {
        Map<String, String> params = new HashMap<>();
        params.put(key, value);
        // startTime is in System.currentTimeMillis terms, and integer division rounds down, so
        // 2500 ms gives "2". The "seconds" entry is written last, so it replaces a caller key of
        // the same name.
        params.put("seconds", String.valueOf((System.currentTimeMillis() - startTime) / 1000));
        EventTracker.logEventWithParams(context, event, params);
    }
}
