/*
 * Server-API variant for app type 105, and for 107 through SortedServerApi, that uses the
 * non-legacy endpoints. Unlike the default, it fetches the server list with a single JSON POST
 * carrying the cached user's id and stored credentials, with no host failover. It reads the user
 * from ServerCache.user both there and when building connect parameters. Successful responses are
 * cached to server_list_opt.json and the server-list version is recorded, as in the default.
 * Weighting ignores latency, sorting is a random shuffle, and VIP checks use current time.
 */
package co.mellevel.lib.api;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import co.mellevel.lib.util.AccountHelper;
import co.mellevel.lib.util.ApiUrls;
import co.mellevel.lib.util.ApiUrls.ApiUrlType;
import co.mellevel.lib.util.ConfigManager;
import co.mellevel.lib.util.EventLogger;
import com.velvovia.vpn.support.FileUtils;
import co.mellevel.lib.util.ServerCache;
import co.mellevel.lib.model.ConnectionInfo;
import co.mellevel.lib.model.ModelException;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.net.JsonHttpClient;
import co.mellevel.lib.stat.AppTypeManager;
import co.mellevel.lib.stat.EventTracker;
import co.mellevel.lib.stat.json.CrashLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class RobotServerApi implements ServerApi {

    /**
     * Latency cap read by SortedServerApi.getWeight. It is a separate static from
     * DefaultServerApi.maxLatency, so changing one leaves the other unchanged.
     */
    public static int maxLatency = 100;

    @Override
    public String getServersPath() {
        return "/servers_list/";
    }

    @Override
    public String getPingPath() {
        return "/reports/ping/";
    }

    @Override
    public String getActivatePath() {
        return "/activate/";
    }

    @Override
    public String getRemainsPath() {
        return "/v2/query/data/remains/";
    }

    @Override
    public String getConnRecordPath() {
        return "/reports/conn/";
    }

    @Override
    public boolean isMtuTestEnabled() {
        return false;
    }

    @Override
    public boolean isLegacyEndpoint() {
        return false;
    }

    @Override
    public ConnectionInfo parseUser(JSONObject data) throws JSONException {
        ConnectionInfo userInfo = new ConnectionInfo();
        // The id arrives as user_id but is stored in uid; userId and activatedAt keep their
        // defaults.
        userInfo.uid = data.getInt("user_id");
        userInfo.token = data.getString("token");
        return userInfo;
    }

    @Override
    public int getWeight(int latency, int weight) {
        if (weight <= 0) return 0;

        // Weight alone decides: 500 gives 2500, 3000 or more gives 1, and a non-positive weight
        // gives 0.
        return (weight < 3000) ? (3000 - weight) : 1;
    }

    @Override
    public JSONObject buildConnectParams(Context context, ConnectionInfo user, Server server, int portIndex) {
        JSONObject params = new JSONObject();
        try {
            Port port = server.getPorts().get(portIndex);

            params.put("app_type", AccountHelper.getMetaData(context, "app_type"));
            // Identity comes from ServerCache.user, not from the user argument. If that cache is
            // null, the resulting exception is caught and only the keys already put are returned.
            params.put("user_id", ServerCache.user.uid);
            params.put("token", ServerCache.user.token);
            params.put("user_country", AccountHelper.getCountry(context));
            params.put("host", server.host);
            params.put("port", port.port);
            params.put("protocol", port.proto);
            params.put("app_pkg_name", context.getPackageName());
            params.put("version", AccountHelper.getVersionName(context));
            params.put("network_type", AccountHelper.getNetworkType(context));
            params.put("network_name", AccountHelper.getNetworkName(context));
            params.put("sys_lang", Locale.getDefault().toString());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return params;
    }

    @Override
    public List<Server> sortServers(List<Server> servers) {
        Collections.shuffle(servers, new Random(System.currentTimeMillis()));
        return servers;
    }

    @Override
    public boolean hasValidVip(VipInfo vipInfo) {
        // Positive remaining time wins. Otherwise auto-renewing users get two days of grace after
        // expiry, measured against the device clock, while other users are checked against
        // AccountHelper.getCurrentTime().
        if (vipInfo.getRemainTime() > 0) return true;

        if (vipInfo.isAutoRenewing()) {
            return ((vipInfo.getExpireTime() + 2 * DateUtils.DAY_IN_MILLIS) <= System.currentTimeMillis()) ? false : true;
        } else {
            return (vipInfo.getExpireTime() <= AccountHelper.getCurrentTime()) ? false : true;
        }
    }

    @Override
    public boolean isSubscriptionValid(VipInfo vipInfo) {
        // Same as hasValidVip minus the remaining-time check.
        if (vipInfo.isAutoRenewing()) {
            return ((vipInfo.getExpireTime() + 2 * DateUtils.DAY_IN_MILLIS) <= System.currentTimeMillis()) ? false : true;
        } else {
            return (vipInfo.getExpireTime() <= AccountHelper.getCurrentTime()) ? false : true;
        }
    }

    @Override
    public String getServerListFileName() {
        return "server_list_opt.json";
    }

    @Override
    public JSONObject fetchServers(Context context, String url, long startTime) {
        JSONObject result = null;
        // Without a cached user no request is made, so the caller gets the same null here as for
        // any failure below.
        if (ServerCache.user == null) return result;

        try {
            String nonce = String.valueOf(new Random().nextInt(10000000));

            String country = AccountHelper.getCountry(context);
            // Only a two-letter code is kept; anything else becomes "default".
            if (country == null || country.length() != 2) country = "default";

            JSONObject data = new JSONObject();
            data.put("app_type", AppTypeManager.getInstance().getAppType());
            data.put("user_id", (ServerCache.user == null) ? "null" : ServerCache.user.uid);
            data.put("user_name", ConfigManager.getInstance().getUserName());
            // The stored user name and password travel in the POST body, alongside the auth-token
            // header computed from the nonce.
            data.put("user_passwd", ConfigManager.getInstance().getUserPassword());
            data.put("country", country);
            data.put("app_package_name", context.getPackageName());
            data.put("app_ver_code", String.valueOf(AccountHelper.getVersionCode(context)));
            data.put("app_ver_name", AccountHelper.getVersionName(context));
            data.put("nonce", nonce);

            String apiToken = AccountHelper.getAuthToken(context, nonce);
            // A "-" token skips the request entirely.
            if ("-".equals(apiToken)) return null;

            Map<String, String> headers = new HashMap<>();
            headers.put("X-Auth-Token", apiToken);
            headers.put("Accept-Encoding", "gzip");
            // One attempt only: there is no gateway switch or retry in this variant.
            String response = JsonHttpClient.getInstance().post(url, headers, data);

            if (CrashLogger.isDebug()) {
                // request body and headers carry the password and auth token, so they are not logged
                CrashLogger.debug("RobotHelper",
                        "getServersFromApi(), post: URL" + url
                                + "\nRESULT=" + response);
            }

            // If the client returns null, trim() throws; that lands in the generic catch and is
            // reported as an API exception.
            if (TextUtils.isEmpty(response.trim())) return null;

            result = new JSONObject(response);
            // The fixed cache name here matches this class's getServerListFileName.
            FileUtils.writeText(AccountHelper.getFilePath(context, "server_list_opt.json"), result.toString(), "UTF-8");

            ConfigManager.getInstance().setServerListVersion(AccountHelper.getVersionCode(context));
        } catch (ModelException e) {
            // Auth failures clear the saved servers, as in the default flow.
            EventLogger.logEvent(context, "vpn_2_get_server_list_error", "reason", "Auth Exception", startTime);
            //清空服务器数据
            AccountHelper.saveServers(context, new ArrayList<Server>());
            return null;
        } catch (Throwable e) {
            e.printStackTrace();
            Map<String, String> params = new HashMap<>();
            params.put("exception", e.getMessage());
            params.put("country", AccountHelper.getCountry(context));
            // The reported url is the production SERVERS_LIST_OPT url, not necessarily the url
            // that was posted to.
            params.put("url", ApiUrls.getUrl(ApiUrlType.SERVERS_LIST_OPT));
            EventTracker.logEventWithParams(context, "vpn_x_server_api_exception", params);
            return null;
        }
        return result;
    }
}
