/*
 * Logs analytics events tagged with the user's country through EventTracker, and at init records
 * whether the VIP guide should be shown. init must run before any logging, because it stores the
 * application context and passes it to VipPreferences.
 */
package co.mellevel.lib.vip.common;

import android.content.Context;

import co.mellevel.lib.util.AccountHelper;
import co.mellevel.lib.stat.EventTracker;

import java.util.HashMap;
import java.util.Map;

public class VipAnalytics {
    private static Context appContext;

    public static void init(Context context, long ttl) {
        appContext = context.getApplicationContext();
        VipPreferences.setAppContext(context);

        VipPreferences preferences = VipPreferences.getInstance();
        // A ttl of zero or less turns the guide flag on; any positive ttl clears the flag if it
        // was set.
        if (ttl <= 0) {
            preferences.setShowVipGuide(true);
        } else if (preferences.isShowVipGuide()) {
            preferences.setShowVipGuide(false);
        }
    }

    public static void logEvent(String event) {
        logEventWithExtra(event, null, null);
    }

    public static void logEventWithExtra(String event, String name, String extra) {
        Map<String, String> map = new HashMap<>();
        map.put("country", AccountHelper.getCountry(appContext));
        // The extra parameter is added only when both name and extra are non-null; country is sent
        // with every event.
        if (name != null && extra != null) {
            map.put(name, extra);
        }

        EventTracker.logEventWithParams(appContext, event, map);
    }
}
