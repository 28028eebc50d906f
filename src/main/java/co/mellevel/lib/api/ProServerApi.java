/*
 * Variant for app type 103 that keeps the default fetch logic but uses pro endpoints and its own
 * cache file name. It ignores latency when weighting and checks subscription expiry against
 * current time instead of the request time stored in vipInfo.
 */
package co.mellevel.lib.api;

import android.text.format.DateUtils;

import co.mellevel.lib.util.AccountHelper;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.model.VipInfo;

import java.util.Collections;
import java.util.List;
import java.util.Random;

public class ProServerApi extends DefaultServerApi {

    @Override
    public String getServersPath() {
        return "/query/servers_list_pro_opt/";
    }

    @Override
    public String getRemainsPath() {
        return "/v2/query/data/remains/";
    }

    @Override
    public boolean isMtuTestEnabled() {
        return false;
    }

    @Override
    public boolean isLegacyEndpoint() {
        return true;
    }

    @Override
    public int getWeight(int latency, int weight) {
        if (weight <= 0) return 0;

        // Latency is ignored: weight 1000 gives 2000, and weight 3000 or more gives 1.
        return (weight < 3000) ? (3000 - weight) : 1;
    }

    @Override
    public List<Server> sortServers(List<Server> servers) {
        Collections.shuffle(servers, new Random(System.currentTimeMillis()));
        return servers;
    }

    @Override
    public boolean hasValidVip(VipInfo vipInfo) {
        if (vipInfo.getRemainTime() > 0) return true;

        return isSubscriptionValid(vipInfo);
    }

    @Override
    public boolean isSubscriptionValid(VipInfo vipInfo) {
        if (vipInfo.isAutoRenewing()) {
            // The auto-renew branch uses the device clock while the other branch uses
            // AccountHelper.getCurrentTime(), so the two cases can rely on different time sources.
            return ((vipInfo.getExpireTime() + 2 * DateUtils.DAY_IN_MILLIS) <= System.currentTimeMillis()) ? false : true;
        } else {
            return (vipInfo.getExpireTime() <= AccountHelper.getCurrentTime()) ? false : true;
        }
    }

    @Override
    public String getServerListFileName() {
        return "server_list_opt_v2.json";
    }
}
