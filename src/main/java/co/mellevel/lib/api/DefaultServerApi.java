/*
 * Default server-API behaviour: fixed endpoint paths, fetching the server list over HTTP GET with
 * gateway or test-host failover, caching the raw JSON to a file, turning latency and a load figure
 * into a selection weight, building connect-report parameters and judging VIP validity.
 * fetchServers drives requestServers in a retry loop and switches ApiUrls hosts between attempts.
 * On success requestServers writes the cache file and records the server-list version in
 * ConfigManager. Subclasses override paths, weighting, sorting and VIP rules while inheriting the
 * fetch logic.
 */
package co.mellevel.lib.api;

import android.content.Context;
import android.net.Uri;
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
import co.mellevel.lib.stat.EventTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultServerApi implements ServerApi {

    /**
     * Latency cap for getWeight; readings above it count as equal to it. Because the field is
     * public and static, any assignment changes the weighting for every caller of this class's
     * getWeight, subclasses included.
     */
    public static int maxLatency = 500;

    @Override
    public String getServersPath() {
        return "/query/servers_list_opt/";
    }

    @Override
    public String getPingPath() {
        return "/service/ping/";
    }

    @Override
    public String getActivatePath() {
        return "/activate/";
    }

    @Override
    public String getRemainsPath() {
        return "/v3/query/data/remains/";
    }

    @Override
    public String getConnRecordPath() {
        return "/service/conn_record/";
    }

    @Override
    public boolean isMtuTestEnabled() {
        return false;
    }

    @Override
    public boolean isLegacyEndpoint() {
        return true;
    }

    /**
     * 解析用户信息
     * app_type=101 的应用使用，其他业务请重写该接口
     *
     * @param data 数据
     */
    public ConnectionInfo parseUser(JSONObject data) throws JSONException {
        // Each getX throws JSONException when its key is missing or has the wrong type, so a
        // partially filled user object is never returned.
        ConnectionInfo userInfo = new ConnectionInfo();
        userInfo.uid = data.getInt("uid");
        userInfo.token = data.getString("token");
        userInfo.activatedAt = data.getString("activated_at");
        userInfo.userId = data.getInt("user_id");
        return userInfo;
    }

    public JSONObject fetchServers(Context context, String url, long startTime) {
        JSONObject result;
        // Counts failed attempts. The first request uses the url argument; later ones rebuild the
        // url from ApiUrls after switching host.
        int retried = 0;

        do {
            result = requestServers(context, url, startTime);

            if (result == null) {
                retried += 1;
                // Test mode and production cycle through different host pools. Each gives up once
                // retries reach that pool's size, so with a count of 3 at most three requests are
                // made.
                if (ServerCache.isTestMode()) {
                    //测试环境请求失败重试
                    if (retried >= ApiUrls.getTestRetryCount()) return null;
                    ApiUrls.switchTestHost();
                    url = ApiUrls.getTestUrl(ApiUrlType.SERVERS_LIST_OPT);
                    // In a do-while, continue jumps to the loop condition, which is still true
                    // because result is null.
                    continue;
                } else {
                    //正式环境请求失败重试
                    if (retried >= ApiUrls.getGatewayCount()) return null;
                    ApiUrls.switchGateway();
                    url = ApiUrls.getUrl(ApiUrlType.SERVERS_LIST_OPT);
                    continue;
                }
            }
        } while (result == null);
        return result;
    }

    public JSONObject requestServers(Context context, String url, long startTime) {
        JSONObject result = null;

        try {
            // Random nonce in 0..9999999, sent as a query parameter and also handed to
            // getAuthToken when computing the X-Auth-Token header.
            String nonce = String.valueOf(new Random().nextInt(10000000));
            String country = AccountHelper.getCountry(context);

            Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
            uriBuilder.appendQueryParameter("app_package_name", context.getPackageName());
            uriBuilder.appendQueryParameter("app_ver_code", String.valueOf(AccountHelper.getVersionCode(context)));
            uriBuilder.appendQueryParameter("app_ver_name", AccountHelper.getVersionName(context));
            uriBuilder.appendQueryParameter("nonce", nonce);
            if (isMtuTestEnabled()) {
                uriBuilder.appendQueryParameter("is_mtu_test", "true");
                uriBuilder.appendQueryParameter("is_mtu_all", "true");
            }

            // Only a two-letter country code is sent; null or any other length becomes "default".
            if (country != null && country.length() == 2) {
                uriBuilder.appendQueryParameter("country", country);
            } else {
                uriBuilder.appendQueryParameter("country", "default");
            }
            url = uriBuilder.build().toString();

            String apiToken = AccountHelper.getAuthToken(context, nonce);
            // A token of "-" aborts before any network call and returns null, which fetchServers
            // counts as a failed attempt.
            if ("-".equals(apiToken)) return null;

            Map<String, String> headers = new HashMap<>();
            headers.put("X-Auth-Token", apiToken);
            headers.put("Accept-Encoding", "gzip");
            String response = JsonHttpClient.getInstance().get(url, headers);

            // A null or empty body counts as a failure. A body that is not valid JSON throws
            // JSONException and lands in the generic catch below.
            if (TextUtils.isEmpty(response)) return null;

            result = new JSONObject(response);

            // The cache is written under the fixed name server_list_opt.json, not the name
            // returned by getServerListFileName.
            FileUtils.writeText(AccountHelper.getFilePath(context, "server_list_opt.json"),
                    result.toString(), "UTF-8");

            ConfigManager.getInstance().setServerListVersion(AccountHelper.getVersionCode(context));

        } catch (ModelException e) {
            // An auth failure is logged with the request start time and also wipes the saved
            // server list by saving an empty one.
            EventLogger.logEvent(context, "vpn_2_get_server_list_error", "reason", "Auth Exception", startTime);
            //清空服务器数据
            AccountHelper.saveServers(context, new ArrayList<Server>());
            return null;
        } catch (Throwable e) {
            // Any other error, network or parse, is reported with its message, the country and the
            // production SERVERS_LIST_OPT url, which in test mode is not the url that was
            // requested.
            e.printStackTrace();
            Map<String, String> params = new HashMap<>();
            params.put("exception", e.getMessage());
            params.put("country", AccountHelper.getCountry(context));
            params.put("url", ApiUrls.getUrl(ApiUrlType.SERVERS_LIST_OPT));
            EventTracker.logEventWithParams(context, "vpn_x_server_api_exception", params);
            return null;
        }
        return result;
    }

    /**
     * 根据服务器延迟和权重，计算一个适合当前延迟的权重
     */
    public int getWeight(int latency, int weight) {
        // A non-positive weight gives 0 and skips the latency maths entirely.
        if (weight <= 0) return 0;

        latency = Math.min(maxLatency, latency);
        // Example with maxLatency 500, latency 100 and weight 1000: latencyRatio 0.8, ratio 2.28,
        // weighted 2280, result 720. Latency 500 or more gives ratio 1, weighted 1000, result
        // 2000. Lower latency or higher weight yields a smaller result, and any weighted value of
        // 3000 or more collapses to 1.
        float latencyRatio = 1.0f * (maxLatency - latency) / maxLatency;
        float ratio = 1.0f + 2.0f * latencyRatio * latencyRatio;
        int weighted = (int) (ratio * weight);
        return weighted < 3000 ? 3000 - weighted : 1;
    }

    public JSONObject buildConnectParams(Context context, ConnectionInfo user, Server server, int portIndex) {
        JSONObject params = new JSONObject();
        try {
            // An out-of-range portIndex throws here and the catch swallows it, so the returned
            // object is empty. A later failure returns the keys put so far.
            Port port = server.getPorts().get(portIndex);

            params.put("uid", user.uid);
            params.put("token", user.token);
            params.put("user_id", user.userId);
            // is_vip is sent as the string "true" or "false", not as a JSON boolean.
            params.put("is_vip", String.valueOf(user.isVip()));
            params.put("user_country", AccountHelper.getCountry(context));
            params.put("host", server.host);
            params.put("protocal", port.proto);
            params.put("port", port.port);
            params.put("isWifi", AccountHelper.isWifi(context));
            params.put("version_name", AccountHelper.getVersionName(context));
            params.put("channel_name", AccountHelper.getMetaData(context, "UMENG_CHANNEL", "DEFAULT"));
            params.put("system_language", Locale.getDefault().toString());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return params;
    }

    public List<Server> sortServers(List<Server> servers) {
        // Shuffles the caller's list in place, seeded with the current time, and returns that same
        // list.
        Collections.shuffle(servers, new Random(System.currentTimeMillis()));
        return servers;
    }

    public boolean hasValidVip(VipInfo vipInfo) {
        // Remaining time takes precedence: any positive value counts as valid regardless of
        // expiry.
        if (vipInfo.getRemainTime() > 0) return true;

        // Auto-renewing subscriptions get two days of grace after expiry. Both branches compare
        // against the request time stored in vipInfo, not the device clock. For example, expiry on
        // day 10 with a request on day 11 is valid when auto-renewing and invalid otherwise.
        if (vipInfo.isAutoRenewing()) {
            return ((vipInfo.getExpireTime() + 2 * DateUtils.DAY_IN_MILLIS) <= vipInfo.getRequestTime()) ? false : true;
        } else {
            return (vipInfo.getExpireTime() <= vipInfo.getRequestTime()) ? false : true;
        }
    }

    public boolean isSubscriptionValid(VipInfo vipInfo) {
        // Same expiry test as hasValidVip, without the remaining-time shortcut.
        if (vipInfo.isAutoRenewing()) {
            return ((vipInfo.getExpireTime() + 2 * DateUtils.DAY_IN_MILLIS) <= vipInfo.getRequestTime()) ? false : true;
        } else {
            return (vipInfo.getExpireTime() <= vipInfo.getRequestTime()) ? false : true;
        }
    }

    @Override
    public String getServerListFileName() {
        return "server_list_opt.json";
    }
}
