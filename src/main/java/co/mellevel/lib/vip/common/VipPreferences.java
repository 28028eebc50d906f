/*
 * A lazily created singleton over the private SharedPreferences file "master_sharepreference" that
 * stores VIP-related flags and timestamps. setAppContext must be called before the first
 * getInstance, because the constructor reads the static context. A later context change does not
 * affect an instance that already exists. Writes use apply, so they reach memory at once and disk
 * asynchronously, and unset booleans read as false.
 */
package co.mellevel.lib.vip.common;

import android.content.Context;
import android.content.SharedPreferences;

public class VipPreferences {
    private final String keyFirstLaunchTime = "key_first_launch_time";
    private final String keyShowVipWelcome = "show_vip_welcome";
    private final String keyFreshServersTime = "key_fresh_servers_time";
    private final String keyPurchaseConsumedItems = "key_purchase_consumed_items";
    private final String keyPurchaseConsumingItems = "key_purchase_consuming_items";
    private final String keyVipChangeError = "key_vip_change_error";
    private final String keyShowVipGuide = "key_show_vip_guide";

    private static VipPreferences instance;
    private SharedPreferences prefs = null;
    private static Context appContext;

    private static final String PREFERENCE_NAME = "master_sharepreference";

    private VipPreferences() {
        prefs = appContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static void setAppContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Double-checked creation under the class lock keeps concurrent first calls from building more
     * than one instance.
     */
    public static VipPreferences getInstance() {
        if (null == instance) {
            synchronized (VipPreferences.class) {
                if (null == instance) {
                    instance = new VipPreferences();
                }
            }
        }

        return instance;
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    private boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    private void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void setShowVipWelcome(boolean isShow) {
        putBoolean(keyShowVipWelcome, isShow);
    }

    /**
     * Takes a millisecond timestamp; AccountSwitchMenu passes System.currentTimeMillis after
     * forcing a server list refresh.
     */
    public void setFreshServersTime(long time) {
        putLong(keyFreshServersTime, time);
    }

    public void setShowVipGuide(boolean isShow) {
        putBoolean(keyShowVipGuide, isShow);
    }

    public boolean isShowVipGuide() {
        return getBoolean(keyShowVipGuide);
    }
}
