package co.mellevel.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored settings: the login the activate API hands out, the server list version and
 * whether the notification shows.
 */
public class ConfigManager {

    private static final ConfigManager instance = new ConfigManager();

    private SharedPreferences prefs;

    public static void init(Context context) {
        instance.prefs = context.getApplicationContext().getSharedPreferences("vpn_config", Context.MODE_PRIVATE);
    }

    public static ConfigManager getInstance() {
        return instance;
    }

    public void setServerListVersion(int versionCode) {
        prefs.edit().putInt("server_list_version", versionCode).apply();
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
