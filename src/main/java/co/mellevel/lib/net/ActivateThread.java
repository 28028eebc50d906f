/*
 * Runs an account activation on a background thread and reports progress by broadcasting step 101
 * at the start and step 102 at the end. A class-wide running flag, checked and set under the class
 * lock in start, keeps a second instance from starting while one is active. When
 * shouldRefreshServers finds the cached user or server data stale, activateWithRetry calls
 * AccountHelper.activate and moves through the gateway list until one answers. Otherwise only the
 * remaining data of the cached user is refreshed, and only on a legacy endpoint. The VIP choice is
 * read once in the constructor and picks VIP or regular URLs and gateways for the whole run.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.api.ApiException;
import co.mellevel.lib.api.ApiFactory;
import co.mellevel.lib.api.ServerApi;
import co.mellevel.lib.util.AccountHelper;
import co.mellevel.lib.util.ActionNames;
import co.mellevel.lib.util.ApiUrls;
import co.mellevel.lib.util.ConfigManager;
import co.mellevel.lib.util.EventLogger;
import co.mellevel.lib.util.ServerCache;
import co.mellevel.lib.model.ConnectionInfo;

public class ActivateThread extends Thread {
    /**
     * Static and volatile so every instance and every caller of isRunning share one flag; start
     * sets it and the end of run clears it.
     */
    private static volatile boolean running = false;

    private Context context;
    private boolean isVipUser;

    public ActivateThread(Context context) {
        this.context = context;
        // Captured at construction, so a VIP change during the run does not switch URL sets or
        // gateway lists.
        isVipUser = ServerCache.isVip();
    }

    @Override
    public void start() {
        // The check and the set happen under one lock, so two threads calling start at once cannot
        // both pass; a rejected call returns without starting the thread.
        synchronized (ActivateThread.class) {
            if (running) {
                return;
            }
            running = true;
        }
        super.start();
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        running = true;

        AccountHelper.initialize();

        broadcastStep(101);

        // A stale cache leads to full activation; otherwise the existing ServerCache.user only has
        // its remaining data refreshed.
        if (shouldRefreshServers(context)) {
            activateWithRetry();
        } else {
            try {
                ServerApi serverApi = ApiFactory.create();
                if (serverApi.isLegacyEndpoint()) {
                    updateRemaining(ServerCache.user);
                    EventLogger.logEvent(context, "vpn_1_active_update");
                }
            } catch (ApiException e) {
                e.printStackTrace();
            }
        }

        broadcastStep(102);

        running = false;
    }

    private String getApiUrl(ApiUrls.ApiUrlType apiType) {
        return isVipUser ? ApiUrls.getVipUrl(apiType) : ApiUrls.getUrl(apiType);
    }

    /**
     * Returns true when no user is cached, when the current country differs from the saved one, or
     * when ConfigManager reports no valid servers. Example: saved country US with current country
     * DE gives true even when the servers are valid.
     */
    public static boolean shouldRefreshServers(Context context) {
        if (ServerCache.user == null) {
            return true;
        }

        ConfigManager configMgr = ConfigManager.getInstance();
        String country = AccountHelper.getCountry(context);
        boolean countryChanged = !country.equals(configMgr.getSavedCountry());

        return countryChanged || !configMgr.hasValidServers();
    }

    /**
     * Non-legacy endpoints return false at once; if creating the API throws, the time test still
     * runs. Expiry means more than two hours since the last activation: 2 h 1 min gives true,
     * exactly 2 h gives false.
     */
    public static boolean isCacheExpired() {
        boolean expired = false;
        long lastActivateTime;

        try {
            ServerApi serverApi = ApiFactory.create();
            if (!serverApi.isLegacyEndpoint()) {
                return expired;
            }
        } catch (ApiException e) {
            e.printStackTrace();
        }

        lastActivateTime = ConfigManager.getInstance().getLastActivateTime();
        if (System.currentTimeMillis() - lastActivateTime > 2 * DateUtils.HOUR_IN_MILLIS) {
            expired = true;
        }

        return expired;
    }

    private boolean activateWithRetry() {
        boolean result = false;
        EventLogger.logEvent(context, "vpn_1_active_start");

        ConnectionInfo connInfo;
        int failCount = 0;

        // Each pass counts one attempt, and a failure switches gateway until the count reaches the
        // gateway count. With 3 gateways the loop makes 3 attempts and switches twice before
        // returning false.
        do {
            String activateUrl = getApiUrl(ApiUrls.ApiUrlType.ACTIVATE);
            connInfo = AccountHelper.activate(context, activateUrl);
            failCount += 1;

            if (null == connInfo) {

                boolean shouldStop;

                // Switch to the next gateway until all of them were tried
                if (isVipUser) {
                    shouldStop = (failCount >= ApiUrls.getVipGatewayCount());
                    if (!shouldStop) {
                        ApiUrls.switchVipGateway();
                    }
                } else {
                    shouldStop = (failCount >= ApiUrls.getGatewayCount());
                    if (!shouldStop) {
                        ApiUrls.switchGateway();
                    }
                }

                // A cancel request ends the loop after the current attempt, even if untried
                // gateways remain.
                if (ServerCache.activateCancelled) shouldStop = true;

                if (shouldStop) {
                    VpnManager.getInstance().logEvent("vpn_1_active_fail");
                    return result;
                }
            }
        } while (connInfo == null);

        // An illegal status is still treated as a successful activation; the broadcast only flags
        // it to listeners.
        if (connInfo.status == ConnectionInfo.STATUS_ILLEGAL) {
            Intent intent = new Intent(ActionNames.getStepAction());
            intent.putExtra("illegal_user", true);
            context.sendBroadcast(intent);
        }

        VpnManager.getInstance().logEvent("vpn_1_active_succ", "times", String.valueOf(failCount));

        try {
            ServerApi serverApi = ApiFactory.create();
            if (serverApi.isLegacyEndpoint()) {
                EventLogger.logEvent(context, "vpn_1_active_update");
                result = updateRemaining(connInfo);
            } else {
                AccountHelper.saveUser(context, connInfo);
                result = true;
            }
        } catch (ApiException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Saves the user only when fetchRemain succeeds, but returns true in every case.
     */
    private boolean updateRemaining(ConnectionInfo connInfo) {
        String remainUrl = getApiUrl(ApiUrls.ApiUrlType.REMAIN);
        if (AccountHelper.fetchRemain(connInfo, remainUrl)) {
            AccountHelper.saveUser(context, connInfo);
        }
        return true;
    }

    private void broadcastStep(int step) {
        Intent intent = new Intent(ActionNames.getStepAction());
        intent.putExtra("step", step);
        context.sendBroadcast(intent);
    }
}
