/*
 * Defines what each app-type variant must supply: endpoint paths, fetching and caching the server
 * list, parsing the activated user, weighting and ordering servers, building connect-report data
 * and judging VIP status. ApiFactory returns one implementation per app type.
 */
package co.mellevel.lib.api;

import android.content.Context;

import co.mellevel.lib.model.ConnectionInfo;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.model.VipInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public interface ServerApi {

    /**
     * 请求服务器列表
     *
     * @param startTime 开始请求时间
     * @return 服务器列表
     */
    JSONObject fetchServers(Context context, String url, long startTime);

    String getServersPath();

    String getPingPath();

    String getActivatePath();

    String getRemainsPath();

    String getConnRecordPath();

    boolean isMtuTestEnabled();

    /**
     * 是否为对接旧服务器请求逻辑
     */
    boolean isLegacyEndpoint();

    ConnectionInfo parseUser(JSONObject jsonObject) throws JSONException;

    /**
     * Implementations treat the first argument as latency and the second as a load weight. Every
     * shown implementation returns 0 for a non-positive weight and otherwise a value from 1 to
     * 2999.
     */
    int getWeight(int ping, int totalConnection);

    JSONObject buildConnectParams(Context context, ConnectionInfo user, Server server, int portIndex);

    List<Server> sortServers(List<Server> list);

    boolean hasValidVip(VipInfo vipInfo);

    boolean isSubscriptionValid(VipInfo vipInfo);

    String getServerListFileName();
}
