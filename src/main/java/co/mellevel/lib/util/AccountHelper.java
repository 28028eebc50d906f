package co.mellevel.lib.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.api.ApiFactory;
import co.mellevel.lib.model.ConnectionInfo;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.net.JsonHttpClient;
import co.mellevel.lib.stat.json.CrashLogger;

import com.google.gson.Gson;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.support.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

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
        // The SIM country is tried first, then the network, then the locale.
        String country = tm == null ? null : tm.getSimCountryIso();
        if (TextUtils.isEmpty(country) && tm != null) {
            country = tm.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        // The US locale keeps the upper-casing the same in every locale, e.g. "us" becomes "US".
        // An empty locale country gives "".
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
        // True for a Wi-Fi network even before it is connected.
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
            // Our own package always exists, so this is not expected.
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
        // metaData is null when the manifest declares none.
        Object value = metaData == null ? null : metaData.get(key);
        return value == null ? defaultValue : value;
    }

    public static String getFilePath(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName).getAbsolutePath();
    }

    /** The first Google account on the device, or "". */
    public static String getEmail(Context context) {
        List<String> accounts = getAccounts(context);
        return accounts.isEmpty() ? "" : accounts.get(0);
    }

    /** The names of the device's Google accounts. */
    public static List<String> getAccounts(Context context) {
        List<String> names = new ArrayList<>();
        // Returns only the accounts this app is allowed to see.
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            names.add(account.name);
        }
        return names;
    }

    /** The account the user switched to last; null before any switch. */
    public static String getCurrentAccount(Context context) {
        return prefs(context).getString("current_account", null);
    }

    public static void setCurrentAccount(String account) {
        prefs(AppContext.getInstance()).edit().putString("current_account", account).apply();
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
        // "-" is sent in place of a token, including when the user has no token.
        if (user == null || user.token == null) return "-";
        try {
            // The token and the nonce are joined as text and hashed as UTF-8.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((user.token + nonce).getBytes("UTF-8"));
            // BigInteger(1, ...) reads the digest as positive, and %064x keeps its leading zeros,
            // so a digest starting with byte 0x0a gives "0a...", not "a....". The result is always
            // 64 hex digits.
            return user.uid + "." + String.format("%064x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "-";
        }
    }

    /** Loads the stored user when none is current yet. */
    public static void initialize() {
        // A user already in memory wins over the stored one.
        if (ServerCache.user == null) {
            ServerCache.user = loadUser(AppContext.getInstance());
        }
    }

    /** A random id made on first use and kept: the device's account on the API server. */
    private static String getDeviceId(Context context) {
        String id = prefs(context).getString("device_id", null);
        // The id is made on the first call and kept until the app's data is cleared.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs(context).edit().putString("device_id", id).apply();
        }
        return id;
    }

    /** What the activate API is told of this install. */
    public static JSONObject buildRequestParams(Context context) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("device_id", getDeviceId(context));
        // The raw meta-data value, 0 when it is missing.
        params.put("app_type", getMetaData(context, "app_type", 0));
        params.put("app_package_name", context.getPackageName());
        params.put("app_ver_code", getVersionCode(context));
        params.put("app_ver_name", getVersionName(context));
        params.put("country", getCountry(context));
        params.put("sys_lang", Locale.getDefault().toString());
        return params;
    }

    /**
     * Activates this install at url: the answer's data is the user, read by the app type's
     * ServerApi, with its status, VIP info and the login for the VPN. Null on any failure.
     */
    public static ConnectionInfo activate(Context context, String url) {
        try {
            String response = JsonHttpClient.getInstance().post(url, buildRequestParams(context));
            // The country, the activation time and the count below change only after a successful
            // parse, so a refused activation leaves them as they were.
            ConnectionInfo user = parseUserInfo(new JSONObject(response));
            ConfigManager config = ConfigManager.getInstance();
            config.setSavedCountry(getCountry(context));
            config.setLastActivateTime(System.currentTimeMillis());
            prefs(context).edit().putInt("activate_count", getActivateCount(context) + 1).apply();
            return user;
        } catch (Exception e) {
            CrashLogger.logException(e);
            return null;
        }
    }

    /** Reads an activate answer: {"code": 0, "data": {user}}; throws on another code. */
    public static ConnectionInfo parseUserInfo(JSONObject response) throws Exception {
        // A missing code reads as -1 and counts as a refusal.
        if (response.optInt("code", -1) != 0) {
            throw new JSONException("activate refused: " + response);
        }
        JSONObject data = response.getJSONObject("data");
        ConnectionInfo user = ApiFactory.create().parseUser(data);
        // Status, remaining amounts and login are set after parseUser and override whatever it
        // set.
        user.status = data.optInt("status");
        readRemain(user, data);
        user.userName = data.optString("user_name");
        user.password = data.optString("user_passwd");
        return user;
    }

    private static void readRemain(ConnectionInfo user, JSONObject data) {
        // Absent fields keep the user's current values; VIP info is replaced only when "vip" is
        // present.
        user.remainBytes = data.optLong("remain_bytes", user.remainBytes);
        user.remainSeconds = data.optLong("remain_seconds", user.remainSeconds);
        JSONObject vip = data.optJSONObject("vip");
        if (vip != null) {
            user.setVipInfo(new Gson().fromJson(vip.toString(), VipInfo.class));
        }
    }

    /** Asks url for the user's remaining traffic, time and VIP state; false on failure. */
    public static boolean fetchRemain(ConnectionInfo user, String url) {
        try {
            JSONObject params = new JSONObject();
            params.put("uid", user.uid);
            params.put("user_id", user.userId);
            params.put("token", user.token);
            JSONObject response = new JSONObject(JsonHttpClient.getInstance().post(url, params));
            // A refusal leaves the user unchanged.
            if (response.optInt("code", -1) != 0) return false;
            readRemain(user, response.getJSONObject("data"));
            return true;
        } catch (Exception e) {
            CrashLogger.logException(e);
            return false;
        }
    }

    public static int getActivateCount(Context context) {
        return prefs(context).getInt("activate_count", 0);
    }

    /** The account type the activate API gave the user (its status). */
    public static boolean isAccountType(Context context, int type) {
        return ServerCache.user != null && ServerCache.user.status == type;
    }

    /** Within the last two hours. */
    public static boolean isRecent(long timeMillis) {
        long age = System.currentTimeMillis() - timeMillis;
        // Two hours is 7,200,000 ms. Times in the future, where the age is negative, are not
        // recent.
        return age >= 0 && age < 2 * DateUtils.HOUR_IN_MILLIS;
    }

    /** Whole days since the server list file was written; the largest int when there is none. */
    public static int getServerListCacheDays(Context context) {
        File file = new File(getFilePath(context, "server_list_opt.json"));
        if (!file.exists()) return Integer.MAX_VALUE;
        // Whole days round down: a file 47 hours old is 1 day old.
        return (int) ((System.currentTimeMillis() - file.lastModified()) / DateUtils.DAY_IN_MILLIS);
    }

    /** Makes user the current user, its login the VPN's, and stores it; null forgets it. */
    public static void saveUser(Context context, ConnectionInfo user) {
        ServerCache.user = user;
        if (user != null) {
            // The login is set only for a non-null user; a null user leaves the last login in
            // place.
            ConfigManager.getInstance().setLogin(user.userName, user.password);
        }
        // Storing null removes the key, so loadUser then returns null.
        prefs(context).edit().putString("user", user == null ? null : new Gson().toJson(user)).apply();
    }

    public static ConnectionInfo loadUser(Context context) {
        String json = prefs(context).getString("user", null);
        return json == null ? null : new Gson().fromJson(json, ConnectionInfo.class);
    }

    /** Makes servers the full list and stores it; an empty list clears it. */
    public static void saveServers(Context context, List<Server> servers) {
        setAllServers(servers);
        writeServers(context, "servers.ser", servers);
    }

    private static void setAllServers(List<Server> servers) {
        // servers must not be null. The same list object is kept, and both buckets are rebuilt
        // from it on every call.
        ServerCache.allServers = servers;
        ServerCache.normalServers = new ArrayList<>();
        ServerCache.premiumServers = new ArrayList<>();
        for (Server server : servers) {
            (server.isVip ? ServerCache.premiumServers : ServerCache.normalServers).add(server);
        }
    }

    public static List<Server> loadServers(Context context) {
        return readServers(context, "servers.ser");
    }

    /** The list as the API gave it, before any ping changed it. */
    public static void saveRawServers(Context context, List<Server> servers) {
        writeServers(context, "servers_raw.ser", servers);
    }

    /** The servers that answered the ping, best first: the ones to connect to. */
    public static void savePingedServers(Context context, List<Server> servers) {
        ServerCache.pingedServers = servers;
        // The nodes are rebuilt so they always match pingedServers.
        ServerCache.cachedNodes = toNodes(servers);
        writeServers(context, "servers_pinged.ser", servers);
    }

    public static List<Server> loadPingedServers(Context context) {
        return readServers(context, "servers_pinged.ser");
    }

    /** Without a fresh activation, the stored lists serve. */
    public static void useCachedServers() {
        Context context = AppContext.getInstance();
        // A list already in memory is kept; the pinged list is always reloaded from its file.
        if (ServerCache.allServers == null || ServerCache.allServers.isEmpty()) {
            setAllServers(loadServers(context));
        }
        List<Server> pinged = loadPingedServers(context);
        ServerCache.pingedServers = pinged;
        ServerCache.cachedNodes = toNodes(pinged);
    }

    /** The last server the keep-alive ping tested: host, failed (in a row) and flag (country). */
    public static JSONObject getKeepAliveMark(Context context) {
        String mark = prefs(context).getString("keep_alive_mark", null);
        try {
            // A corrupt mark reads as none.
            return mark == null ? null : new JSONObject(mark);
        } catch (JSONException e) {
            return null;
        }
    }

    public static void saveKeepAliveMark(Context context, String host, int failed, String country) {
        Map<String, Object> mark = new HashMap<>();
        mark.put("host", host);
        mark.put("failed", failed);
        mark.put("flag", country);
        // Stored as JSON, e.g. {"host":"h","failed":2,"flag":"US"}.
        prefs(context).edit().putString("keep_alive_mark", new JSONObject(mark).toString()).apply();
    }

    /** A copy through serialization, or null for null. */
    public static Object deepCopy(Server server) {
        // Server and everything it holds must be Serializable, or this throws.
        if (server == null) return null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(server);
            out.close();
            return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The OpenVPN config template shipped as the asset openvpn.conf. */
    public static String loadLocalConfig(Context context) {
        return ConfigReader.read(context, "openvpn.conf");
    }

    /**
     * Writes client.conf in the cache dir for the server's port at index: the template, then the
     * remote, its protocol, a keyed port's scramble key and the server's MTU. False on failure.
     */
    public static boolean writeConfig(Context context, Server server, int index) {
        try {
            Port port = server.getPorts().get(index);
            // The cached template is used when present; otherwise the asset is read.
            StringBuilder config = new StringBuilder(ServerCache.localConfig == null ? loadLocalConfig(context) : ServerCache.localConfig);
            config.append("\nremote ").append(port.host).append(' ').append(port.port);
            // "tcp" in any case becomes tcp-client; every other protocol becomes udp.
            config.append("\nproto ").append("tcp".equalsIgnoreCase(port.proto) ? "tcp-client" : "udp");
            // Only ports with a non-empty key get the scramble line.
            if (port.key != null && !port.key.isEmpty()) {
                config.append("\nscramble obfuscate ").append(port.key);
            }
            // An MTU of 0 or less leaves the template's setting.
            if (server.mtu > 0) {
                config.append("\ntun-mtu ").append(server.mtu);
            }
            config.append('\n');
            // Overwrites client.conf. The management thread appends its lines afterwards, so this
            // must run before it starts.
            FileUtils.writeText(new File(context.getCacheDir(), "client.conf").getAbsolutePath(), config.toString(), "UTF-8");
            return true;
        } catch (Exception e) {
            // An index outside the port list also lands here and gives false.
            CrashLogger.logException(e);
            return false;
        }
    }

    /** Null for null. */
    public static VpnNode toNode(Server server) {
        return server == null ? null : new VpnNode(server);
    }

    public static List<VpnNode> toNodes(List<Server> servers) {
        List<VpnNode> nodes = new ArrayList<>();
        // A null list gives an empty list.
        if (servers != null) {
            for (Server server : servers) {
                nodes.add(new VpnNode(server));
            }
        }
        return nodes;
    }

    /**
     * The nodes of servers that are VIP servers when premium is set and free ones otherwise;
     * with verified, only those whose ping answered.
     */
    public static List<VpnNode> filterNodes(List<Server> servers, boolean premium, boolean verified) {
        List<Server> result = new ArrayList<>();
        if (servers != null) {
            for (Server server : servers) {
                // A server is verified when its host is in the pinged list.
                if (server.isVip == premium && (!verified || isVerified(server.host))) {
                    result.add(server);
                }
            }
        }
        return toNodes(result);
    }

    private static boolean isVerified(String host) {
        if (ServerCache.pingedServers == null) return false;
        for (Server server : ServerCache.pingedServers) {
            if (server.host.equals(host)) return true;
        }
        return false;
    }

    /**
     * The first node from startIndex on whose server has a port over protocol or proto (null
     * takes any); the current node only with includeCurrent, a host whose ping failed only with
     * includeOther. Null when none qualifies.
     */
    public static VpnNode findNode(boolean includeOther, String protocol, String proto, List<VpnNode> nodes,
                                   int startIndex, boolean includeCurrent) {
        VpnManager manager = VpnManager.getInstance();
        VpnNode current = manager == null ? null : manager.getCurrentNode();
        // A startIndex at or past the end gives null.
        for (int i = startIndex; i < nodes.size(); i++) {
            VpnNode node = nodes.get(i);
            // Nodes are compared by host, not by identity.
            if (!includeCurrent && current != null && current.getHost().equals(node.getHost())) continue;
            if (!includeOther && ServerCache.invalidHosts != null && ServerCache.invalidHosts.contains(node.getHost())) continue;
            if (hasPort(node.getHost(), protocol, proto)) return node;
        }
        return null;
    }

    private static boolean hasPort(String host, String protocol, String proto) {
        // Only when both are null does any node pass without its server being looked up.
        if (protocol == null && proto == null) return true;
        if (ServerCache.allServers == null) return false;
        for (Server server : ServerCache.allServers) {
            if (!server.host.equals(host)) continue;
            for (Port port : server.getPorts()) {
                // equalsIgnoreCase(null) is false, so a null protocol or proto matches nothing;
                // port.proto must not be null.
                if (port.proto.equalsIgnoreCase(protocol) || port.proto.equalsIgnoreCase(proto)) return true;
            }
        }
        return false;
    }

    private static void writeServers(Context context, String fileName, List<Server> servers) {
        // Written as an ArrayList so the stored type is always serializable and matches the cast
        // in readServers.
        FileUtils.writeObject(getFilePath(context, fileName), new ArrayList<>(servers));
    }

    @SuppressWarnings("unchecked")
    private static List<Server> readServers(Context context, String fileName) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(getFilePath(context, fileName)))) {
            return (List<Server>) in.readObject();
        } catch (Exception e) {
            // A missing or unreadable file gives an empty list, never null.
            return new ArrayList<>();
        }
    }
}
