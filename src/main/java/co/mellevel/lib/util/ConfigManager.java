package co.mellevel.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored settings: the login the activate API hands out, the server list version and
 * whether the notification shows.
 */
public class ConfigManager {

    private static final ConfigManager instance = new ConfigManager();

    private Context context;
    private SharedPreferences prefs;

    /**
     * Must run before any other method: context and prefs stay null until then. Holding the
     * application context keeps the singleton from pinning an Activity.
     */
    public static void init(Context context) {
        instance.context = context.getApplicationContext();
        instance.prefs = instance.context.getSharedPreferences("vpn_config", Context.MODE_PRIVATE);
    }

    public static ConfigManager getInstance() {
        return instance;
    }

    public void setServerListVersion(int versionCode) {
        // apply() updates memory at once and writes to disk in the background, so a read right
        // after already sees the new value.
        prefs.edit().putInt("server_list_version", versionCode).apply();
    }

    /** The country the user was activated in. */
    public String getSavedCountry() {
        // Empty string when never saved, never null.
        return prefs.getString("saved_country", "");
    }

    public void setSavedCountry(String country) {
        prefs.edit().putString("saved_country", country).apply();
    }

    /** Some server answered the last ping. */
    public boolean hasValidServers() {
        // Reads the stored ping results, not ServerCache.pingedServers.
        return !AccountHelper.loadPingedServers(context).isEmpty();
    }

    public long getLastActivateTime() {
        // 0 when no activation was ever stored.
        return prefs.getLong("last_activate_time", 0L);
    }

    public void setLastActivateTime(long time) {
        prefs.edit().putLong("last_activate_time", time).apply();
    }

    /** The cached server list serves only while the install has been activated at most this often. */
    public int getCacheActivateLimit() {
        // Fixed values, not kept in the settings.
        return 3;
    }

    /** The cached server list serves for this many days. */
    public int getMaxCacheDays() {
        return 7;
    }

    public long getLastRefreshTime() {
        return prefs.getLong("last_refresh_time", 0L);
    }

    public void setLastRefreshTime(long time) {
        prefs.edit().putLong("last_refresh_time", time).apply();
    }

    public long getLastPingTime() {
        return prefs.getLong("last_ping_time", 0L);
    }

    public void setLastPingTime(long time) {
        prefs.edit().putLong("last_ping_time", time).apply();
    }

    /** No server answered the ping and a few were picked at random. */
    public void setRescueMode(boolean rescueMode) {
        prefs.edit().putBoolean("rescue_mode", rescueMode).apply();
    }

    /** The VPN login the activate API hands out. */
    public void setLogin(String userName, String password) {
        // One edit, so the name and password are applied together.
        prefs.edit().putString("user_name", userName).putString("user_passwd", password).apply();
    }

    public String getUserName() {
        return prefs.getString("user_name", "");
    }

    public String getUserPassword() {
        return prefs.getString("user_passwd", "");
    }

    public boolean isNotificationEnabled(boolean defaultValue) {
        return prefs.getBoolean("notification_enabled", defaultValue);
    }
}
