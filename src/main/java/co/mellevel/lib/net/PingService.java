/*
 * Background service that checks one stored server on a fresh thread at each start command and
 * then stops itself. pingBestServer prefers the host in the keep-alive mark while its failure
 * count is under 3. Otherwise it takes the first server in sorted order whose country matches the
 * mark, or the first server at all when no country is stored. It pings a deep copy, then records
 * the failure count. When the server crosses the 5000 delay marker, it also saves the updated list
 * and broadcasts that the servers changed. No work is done while the VPN is connected or the
 * network is down.
 */
package co.mellevel.lib.net;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import co.mellevel.lib.util.AccountHelper;
import co.mellevel.lib.util.ActionNames;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.EventTracker;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class PingService extends Service {
    public static boolean debugLogging = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The ping runs on a PingTask thread because onStartCommand is called on the main thread;
        // the task calls stopSelf when it finishes.
        new PingTask().start();
        return super.onStartCommand(intent, flags, startId);
    }

    private void pingBestServer() {
        if (OpenVpnService.isConnected()) {
            return;
        }

        if (!AccountHelper.isNetworkAvailable(this)) {
            //没有网络
            EventTracker.logEventWithValue(this, "vpn_3_ping_server_list_keepalive", "no_network");
            return;
        }

        List<Server> hosts = AccountHelper.loadPingedServers(this);
        if (hosts == null || hosts.size() == 0) {
            EventTracker.logEventWithValue(this, "vpn_3_ping_server_list_keepalive", "no_valid_server");
            return;
        }

        // Sorting uses the natural order of Server, so the fallback below takes the first match in
        // that order.
        Collections.sort(hosts);

        JSONObject lastMark = AccountHelper.getKeepAliveMark(this);
        String host = lastMark == null ? "" : lastMark.optString("host");
        // With no stored mark the host and country are empty and the failure count starts at 0.
        int failedCount = lastMark == null ? 0 : lastMark.optInt("failed");
        String country = lastMark == null ? "" : lastMark.optString("flag");

        // The last matching entry wins; every server is logged
        Server testServer = null;
        for (Server server : hosts) {
            if (debugLogging) {
                Log.w("Ping", "  Server " + server);
            }

            if (server.host.equals(host) && failedCount < 3) {
                testServer = server;
            }
        }

        // The fallback resets the failure count, so a newly chosen server starts fresh.
        if (testServer == null) {
            for (Server server : hosts) {
                if (TextUtils.isEmpty(country) || server.country.equals(country)) {
                    testServer = server;
                    failedCount = 0;
                    break;
                }
            }
        }

        // Ping a copy so the stored entry is only changed below
        Server pingServer = (Server) AccountHelper.deepCopy(testServer);
        if (pingServer == null) {
            EventTracker.logEventWithValue(this, "vpn_3_ping_server_list_keepalive", "no_valid_server");
            return;
        }

        if (debugLogging) {
            Log.w("Ping", "Testing " + pingServer);
        }

        PingWorker worker = new PingWorker();
        worker.setServer(pingServer);
        worker.ping();

        if (debugLogging) {
            Log.w("Ping", "Tested " + pingServer);
        }

        // A VPN connection made during the ping makes the result unusable here, so nothing is
        // saved.
        if (OpenVpnService.isConnected()) {
            return;
        }

        // A negative delay marks a failed ping. The third consecutive failure, for example count 2
        // becoming 3, stores delay 5000 on the listed server and saves the list.
        if (pingServer.delay < 0) {
            failedCount++;
            if (failedCount >= 3) {
                testServer.delay = 5000;
                AccountHelper.savePingedServers(this, hosts);
                sendBroadcast(new Intent(ActionNames.serversUpdatedAction()));
            }
            AccountHelper.saveKeepAliveMark(this, testServer.host, failedCount, country);
            EventTracker.logEventWithValue(this, "vpn_3_ping_server_list_keepalive", "failed" + failedCount);
        } else {
            // A success on a server marked at 5000 or more restores its measured delay and
            // republishes the list; the count in the mark returns to 0.
            if (testServer.delay >= 5000) {
                testServer.delay = pingServer.delay;
                AccountHelper.savePingedServers(this, hosts);
                sendBroadcast(new Intent(ActionNames.serversUpdatedAction()));
            }
            AccountHelper.saveKeepAliveMark(this, testServer.host, 0, country);
            EventTracker.logEventWithValue(this, "vpn_3_ping_server_list_keepalive", "alive");
        }
    }

    /**
     * Catches any Throwable, so a failure in the ping still reaches stopSelf.
     */
    private class PingTask extends Thread {
        @Override
        public void run() {
            try {
                pingBestServer();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            stopSelf();
        }
    }
}
