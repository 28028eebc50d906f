/*
 * Reads named configuration values from Firebase Remote Config and falls back to files in the
 * app's assets when the remote value is empty. initialize must run first. It keeps the application
 * context that asset reads need, sets optional in-app defaults, and starts an asynchronous fetch
 * that is activated only on success. The JSON and string getters share one path. The remote key is
 * the name with any ".json" suffix cut off, and only when that value is empty (or, for JSON,
 * unparsable) is the asset file with the full name read and returned.
 */
package co.mellevel.lib.stat.config;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import co.mellevel.lib.stat.json.CrashLogger;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigManager {
    private static JSONObject defaultConfig;

    private static final AtomicBoolean initialized = new AtomicBoolean();
    private static int cacheVersion = -1;
    private static String logTag = "stat_FirebaseConfigManager";
    private static Context appContext;

    public static void initialize(Context context, int defaultsResId) {
        appContext = context.getApplicationContext();
        FirebaseApp.initializeApp(context.getApplicationContext());
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setConfigSettings(new FirebaseRemoteConfigSettings.Builder().build());
        if (defaultsResId > 0) {
            remoteConfig.setDefaults(defaultsResId);
        }

        // The argument is the cache expiration in seconds: 2 * 60 * 60 = 7200, so a fetch within
        // two hours of a cached one is served from the cache. Until activateFetched runs, the
        // getters see defaults or values activated earlier.
        remoteConfig.fetch(2 * 60 * 60).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    remoteConfig.activateFetched();
                }
            }
        });
    }

    /**
     * Unlike the other getters, this uses the key exactly as given, with no ".json" stripping and
     * no asset fallback; an empty value or any parse exception gives null.
     */
    public static JSONObject getRemoteConfig(String configName) {
        if (CrashLogger.isDebug()) {
            CrashLogger.log(logTag, "getFirebaseConfigs name = " + configName);
        }
        try {
            String s = FirebaseRemoteConfig.getInstance().getString(configName);
            if (!TextUtils.isEmpty(s)) {
                return new JSONObject(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static JSONObject getJsonConfig(@NonNull String configName) {
        return getJsonConfigOrAssets(configName, true);
    }

    public static JSONObject getJsonConfigOrAssets(@NonNull String configName, boolean fetchFromAssets) {
        return getJsonConfigOrAssets(configName, fetchFromAssets, true);
    }

    public static JSONObject getJsonConfigOrAssets(String configName, boolean fetchFromAssets, boolean fetchFromBackend) {
        JSONObject config = null;
        // An empty or null name returns the static defaultConfig instead of looking anything up.
        if (TextUtils.isEmpty(configName)) {
            return defaultConfig;
        }

        String data = readRemoteString(configName);
        if (!TextUtils.isEmpty(data)) {
            try {
                config = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Assets are read only when the remote text was empty or failed to parse. An empty asset
        // returns null, and an unparsable one falls through to return config, which is null at
        // that point.
        if (config == null && fetchFromAssets) {
            data = readAssetJson(configName);
            if (TextUtils.isEmpty(data)) {
                return null;
            }

            try {
                return new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return config;
    }

    public static String getStringConfig(@NonNull String configName) {
        return getStringConfig(configName, true);
    }

    public static String getStringConfig(@NonNull String configName, boolean fetchFromAssets) {
        return getStringConfig(configName, fetchFromAssets, true);
    }

    /**
     * Returns the raw remote string, or the asset file's whole text when the remote value is empty
     * and fetchFromAssets is set; a missing asset gives null. configName must be non-null because
     * readRemoteString calls indexOf on it.
     */
    public static String getStringConfig(String configName, boolean fetchFromAssets, boolean fetchFromBackend) {
        String value = readRemoteString(configName);
        if (TextUtils.isEmpty(value) && fetchFromAssets) {
            value = readAssetJson(configName);
        }
        return value;
    }

    private static String readRemoteString(String configName) {
        // Cuts at the first ".json": "ads.json" gives the key "ads" and "a.json.bak" gives "a";
        // names without it are used unchanged.
        int index = configName.indexOf(".json");
        String key;
        if (index != -1) {
            key = configName.substring(0, index);
        } else {
            key = configName;
        }

        return FirebaseRemoteConfig.getInstance().getString(key);
    }

    private static String readAssetJson(String fileName) {
        String data = null;
        try {
            // Needs initialize to have set appContext. A missing file, a null context or a read
            // error is caught here, logged and turned into null.
            data = readStream(appContext.getAssets().open(fileName));
        } catch (Throwable e) {
            CrashLogger.log(logTag, "getJsonFromAssets:" + e.getMessage());
        }
        return data;
    }

    private static String readStream(InputStream is) throws IOException {
        InputStreamReader reader = new InputStreamReader(is, "UTF-8");
        StringBuilder sb = new StringBuilder();
        try {
            char[] buffer = new char[8192];
            int len;
            // Reads in 8192-char chunks until read returns -1 at the end of the stream; closing
            // the reader in finally also closes the asset stream.
            while ((len = reader.read(buffer, 0, buffer.length)) > 0) {
                sb.append(buffer, 0, len);
            }
        } catch (EOFException e) {
            e.printStackTrace();
        } finally {
            reader.close();
        }

        return sb.toString();
    }
}
