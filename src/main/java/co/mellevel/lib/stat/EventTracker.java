/*
 * Funnels every public method into send(): the string params become Bundle extras, the pair is
 * logged at debug level, and then it goes to Firebase Analytics.
 */
package co.mellevel.lib.stat;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Collections;
import java.util.Map;

/**
 * Sends every analytics event to Firebase Analytics and to the log.
 */
public class EventTracker {

    private static final String TAG = "EventTracker";

    public static void logEvent(Context context, String event) {
        // An empty map gives an empty Bundle.
        logEventWithParams(context, event, Collections.<String, String>emptyMap());
    }

    public static void logEventWithValue(Context context, String event, String value) {
        // The value goes under the key "value".
        logEventWithKeyValue(context, event, "value", value);
    }

    public static void logEventWithKeyValue(Context context, String event, String key, String value) {
        logEventWithParams(context, event, Collections.singletonMap(key, value));
    }

    /** Also gives the event a value, such as the seconds a step took. */
    public static void sendEvent(Context context, String event, Map<String, String> params, int value) {
        Bundle bundle = toBundle(params);
        // Put after the params, this long replaces any "value" string they held.
        bundle.putLong("value", value);
        send(context, event, bundle);
    }

    public static void logEventWithParams(Context context, String event, Map<String, String> params) {
        send(context, event, toBundle(params));
    }

    private static Bundle toBundle(Map<String, String> params) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    private static void send(Context context, String event, Bundle bundle) {
        Log.d(TAG, event + " " + bundle);
        // The Firebase instance is looked up on each call with the given context.
        FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
    }
}
