package co.mellevel.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import co.mellevel.lib.model.ConnectionInfo;
import co.mellevel.lib.model.Server;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device, the app and the stored account: country, network, version, manifest meta-data,
 * file paths, and saving and loading the user and the server list.
 */
public class AccountHelper {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("vpn_account", Context.MODE_PRIVATE);
    }

    /** Upper-case ISO country of the SIM, else of the mobile network, else of the locale. */
    public static String getCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm == null ? null : tm.getSimCountryIso();
        if (TextUtils.isEmpty(country) && tm != null) {
            country = tm.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        return country == null ? "" : country.toUpperCase(Locale.US);
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** "WIFI", "MOBILE" and so on, or "NONE" offline. */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info == null ? "NONE" : info.getTypeName();
    }

    /** The mobile operator's name; empty without one. */
    public static String getNetworkName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? "" : tm.getNetworkOperatorName();
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    public static String getVersionName(Context context) {
        String name = getPackageInfo(context).versionName;
        return name == null ? "" : name;
    }

    /** The application's manifest meta-data value under key, or null. */
    public static Object getMetaData(Context context, String key) {
        return getMetaData(context, key, null);
    }

    public static Object getMetaData(Context context, String key, Object defaultValue) {
        Bundle metaData;
        try {
            metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Object value = metaData == null ? null : metaData.get(key);
        return value == null ? defaultValue : value;
    }

    public static String getFilePath(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName).getAbsolutePath();
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * The API's X-Auth-Token: the user id, a dot and the hex SHA-256 of the user's token and the
     * request's nonce; "-" while no user is activated.
     */
    public static String getAuthToken(Context context, String nonce) {
        ConnectionInfo user = ServerCache.user;
        if (user == null || user.token == null) return "-";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((user.token + nonce).getBytes("UTF-8"));
            return user.uid + "." + String.format("%064x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "-";
        }
    }

    /** Makes user the current user and stores it; null forgets it. */
    public static void saveUser(Context context, ConnectionInfo user) {
        ServerCache.user = user;
        prefs(context).edit().putString("user", user == null ? null : new Gson().toJson(user)).apply();
    }

    public static ConnectionInfo loadUser(Context context) {
        String json = prefs(context).getString("user", null);
        return json == null ? null : new Gson().fromJson(json, ConnectionInfo.class);
    }

    /** Makes servers the full list and stores it; an empty list clears it. */
    public static void saveServers(Context context, List<Server> servers) {
        ServerCache.allServers = servers;
        writeServers(context, "servers.ser", servers);
    }

    public static List<Server> loadServers(Context context) {
        return readServers(context, "servers.ser");
    }

    private static void writeServers(Context context, String fileName, List<Server> servers) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getFilePath(context, fileName)))) {
            out.writeObject(new ArrayList<>(servers));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Server> readServers(Context context, String fileName) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(getFilePath(context, fileName)))) {
            return (List<Server>) in.readObject();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }
}
