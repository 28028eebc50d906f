/*
 * Runs one shared VPN connection for the app: it loads cached account and server data, refreshes
 * the server list when needed, starts the OpenVPN service with a config written for a chosen
 * server and port, and reports progress to registered listeners. A connect request goes through
 * connect, startVpn and startOpenVpn; if the server list is not ready yet, the request is parked
 * in pendingConnect and resumed by the activate listener when step 104 arrives. Two receivers,
 * registered on the first connect, take status and traffic broadcasts. They drive success
 * handling, failover to the next port or server through tryNextServer, and connection logging.
 * Listener callbacks are posted through a Handler made in the constructor, and a delayed
 * stopVpnCheck stops a service that has not connected within timeoutMillis.
 */
package co.mellevel.lib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.VpnService;
import android.os.Handler;
import android.text.TextUtils;

import co.mellevel.lib.api.ApiException;
import co.mellevel.lib.api.ApiFactory;
import co.mellevel.lib.api.ServerApi;
import co.mellevel.lib.model.AccountStatus;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.net.ActivateThread;
import co.mellevel.lib.net.ConnRecordTask;
import co.mellevel.lib.net.HttpClient;
import co.mellevel.lib.net.ServerListFetcher;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.receiver.VpnActivateReceiver;
import co.mellevel.lib.stat.EventTracker;
import co.mellevel.lib.stat.config.RemoteConfigManager;
import co.mellevel.lib.util.AccountHelper;
import co.mellevel.lib.util.ActionNames;
import co.mellevel.lib.util.ApiUrls;
import co.mellevel.lib.util.ConfigManager;
import co.mellevel.lib.util.EventLogger;
import co.mellevel.lib.util.ServerCache;
import co.mellevel.lib.util.SettingsWriter;
import com.velvovia.vpn.diagnose.TaskExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Singleton whose fields are shared by Handler-posted tasks, the two broadcast receivers and
 * runnables on the TaskExecutor.
 */
public class VpnManager {
    /**
     * Set lazily by getInstance(Context); getInstance() returns null until that has run once.
     */
    private static VpnManager instance;
    private Context appContext;
    private Handler handler;
    private List<VpnListener> listeners;
    /**
     * True from connect until disconnect; tryNextServer and ReconnectTask only act while it is
     * set, and the connected branch clears it when another VPN app is installed.
     */
    private boolean vpnRequested = false;
    private boolean connected = false;
    private TrafficReceiver trafficReceiver;
    private VpnStatusReceiver statusReceiver;
    private List<VpnNode> vpnNodes;
    private VpnNode currentNode;
    private Server currentServer;
    /**
     * Index into currentServer.getPorts() for the config to write; reset to 0 on each start and on
     * each server switch, and advanced by tryNextServer.
     */
    private int configIndex;
    private long lastTime;
    private boolean switching = false;
    /**
     * True makes nextServer walk the server list by index; false makes it pick the next server in
     * the same location as currentNode.
     */
    private boolean roundRobin = true;
    /**
     * Round-robin position in ServerCache.allServers; it is moved on its own and is not looked up
     * from currentServer, and it wraps to 0.
     */
    private int serverIndex;
    /**
     * Set true when failover wrapped around or had to start again from the top of the list, and
     * false when it moved forward normally or switched port.
     */
    private boolean fallbackFlag;
    private long installTime;
    private boolean installReconnect = false;

    /**
     * Set by disconnect and cleared by connect; while set, startVpn and failover do nothing and
     * the timeout checks stop the service.
     */
    private boolean userStopped;
    private boolean connecting;
    /**
     * Time of the last startService call; it stays 0 until the first start, which keeps
     * isConnectTimedOut false before then.
     */
    private long serviceStartMillis;
    private long timeoutMillis;
    /**
     * Set when connect runs before the server list is ready, so step 104 starts the VPN instead of
     * only sending the prepare callback.
     */
    private boolean pendingConnect;

    /**
     * Reacts to progress steps from VpnActivateReceiver; steps other than 104, 20 and 102 are
     * ignored.
     */
    private VpnActivateReceiver.ActivateListener activateListener = new VpnActivateReceiver.ActivateListener() {
        @Override
        public void onStep(int step) {
            //server list refreshed
            if (step == 104) {
                // Once the list is ready, the node list is rebuilt from it and a parked connect
                // resumes with port -1, so a port passed to that connect is not kept; if the list
                // is still not ready, listeners get error 2.
                if (isReady()) {
                    vpnNodes = AccountHelper.toNodes(ServerCache.allServers);
                    if (pendingConnect) {
                        startVpn(-1);
                    } else {
                        handler.post(new PrepareStartTask());
                    }
                } else {
                    handler.post(new ConnectErrorTask(2));
                }
                switching = false;
            } else if (step == 20) {
                //refresh started
                switching = true;
                handler.post(new ConnectErrorTask(7));

                ConfigManager.getInstance().setLastRefreshTime(0L);

            } else if (step == 102) {
                //fetch the server list again unless a fetch is already running
                if (ServerCache.user != null && ServerCache.user.status != AccountStatus.INVALID && !ServerListFetcher.getRunning()) {
                    TaskExecutor.getInstance().execute(new ServerListFetcher(appContext));
                }
            }
        }
    };
    /**
     * Written by the background runnable in testMtu and read in that same runnable to pick the
     * recorded MTU and the event to log.
     */
    private boolean mtuSuccess = false;
    private int validMtu = -1;

    /**
     * Keeps the application context so the singleton does not hold on to an Activity; new
     * Handler() binds to the calling thread's Looper, so the first getInstance call needs a thread
     * that has one.
     */
    private VpnManager(final Context context) {
        appContext = context.getApplicationContext();
        handler = new Handler();
        listeners = new ArrayList<>();
        ConfigManager.init(context);
        // 20 seconds gives a timeoutMillis of 20000, used both for the delayed stopVpnCheck and
        // for isConnectTimedOut.
        setTimeoutSeconds(20);
        ActionNames.init(context);
        ApiUrls.init(context);

        // The activate listener starts a pending connect once the server list arrives.
        VpnActivateReceiver.addListener(context, activateListener);

        ServerCache.user = AccountHelper.loadUser(context);
        // Reading servers and local config from storage is done off the calling thread, and
        // refresh runs only after the cache is filled, so its isReady check sees the loaded data.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ServerCache.allServers = AccountHelper.loadServers(context);
                vpnNodes = AccountHelper.toNodes(ServerCache.allServers);
                ServerCache.localConfig = AccountHelper.loadLocalConfig(context);
                refresh();
            }
        });
    }

    /**
     * Double-checked locking; the context is used only by the call that creates the instance, and
     * later calls ignore it.
     */
    public static VpnManager getInstance(Context context) {
        if (instance == null) {
            synchronized (VpnManager.class) {
                if (instance == null) {
                    instance = new VpnManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * May return null before getInstance(Context) has run; pickBestNode calls it without a null
     * check.
     */
    public static VpnManager getInstance() {
        return instance;
    }

    @Deprecated
    public Server getServer() {
        return currentServer;
    }

    public boolean isConnected() {
        return connected;
    }

    public void addListener(VpnListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Compares by identity and removes only the first match; it returns false for null or for a
     * listener that was never added.
     */
    public boolean removeListener(VpnListener listener) {
        boolean result = false;
        if (listener != null) {
            Iterator<VpnListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                if (iterator.next() == listener) {
                    iterator.remove();
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public void refresh() {
        refreshServers(false);
    }

    /**
     * Nothing happens without a network. With forceFetch set, or an empty cache, a server-list
     * fetch is started instead of posting the prepare callback.
     */
    public void refreshServers(boolean forceFetch) {
        if (AccountHelper.isNetworkAvailable(appContext)) {
            // The ActivateThread is started when servers should be refreshed or the cache has
            // expired; otherwise the cached servers are put back into use. Either way the ready
            // check below still runs.
            if (ActivateThread.shouldRefreshServers(appContext) || ActivateThread.isCacheExpired()) {
                new ActivateThread(appContext).start();
            } else {
                AccountHelper.useCachedServers();
            }
            // For example, with a ready cache and forceFetch false, listeners get onPrepare; with
            // forceFetch true, or a cache that is not ready, a ServerListFetcher thread starts and
            // the result arrives later through the activate listener.
            if (isReady() && !forceFetch) {
                handler.post(new PrepareStartTask());
            } else {
                new ServerListFetcher(appContext).start();
            }
        }
    }

    public boolean isReady() {
        return ServerCache.isReady();
    }

    public boolean isConnecting() {
        return connecting;
    }

    public void connect() {
        connect(null, -1);
    }

    public void connect(VpnNode node) {
        connect(node, -1);
    }

    /**
     * A null node lets findServerForNode fall back to the first server, and a port of -1 keeps the
     * first port of the chosen server.
     */
    public void connect(VpnNode node, int port) {
        vpnRequested = true;
        userStopped = false;
        currentNode = node;

        // The receivers are made and registered once, on the first connect, and later connects
        // reuse them.
        if (statusReceiver == null) {
            statusReceiver = new VpnStatusReceiver();
            appContext.registerReceiver(statusReceiver, new IntentFilter(ActionNames.getStatusAction()));
        }

        if (trafficReceiver == null) {
            trafficReceiver = new TrafficReceiver();
            appContext.registerReceiver(trafficReceiver, new IntentFilter(ActionNames.getTrafficAction()));
        }

        // Without a ready cache, the request waits in pendingConnect until refresh leads to step
        // 104; with one, the start is attempted at once.
        if (!isReady()) {
            pendingConnect = true;
            refresh();
        } else {
            startVpn(port);
        }
    }

    /**
     * Setting userStopped and clearing vpnRequested makes the disconnect broadcast skip failover
     * and makes any pending ReconnectTask do nothing.
     */
    public void disconnect() {
        OpenVpnService.stopVpnService();
        connecting = false;
        userStopped = true;
        vpnRequested = false;
    }

    public boolean isServiceConnected() {
        return OpenVpnService.isConnected();
    }

    private void setTimeoutSeconds(int seconds) {
        // Integer multiply: 20 seconds becomes 20000 ms.
        timeoutMillis = seconds * 1000;
    }

    public void setSessionName(String name) {
        OpenVpnService.setVpnSessionName(name);
    }

    public void setConfigIntent(PendingIntent configIntent) {
        OpenVpnService.setConfigIntent(configIntent);
    }

    public void clearStoppedNotification() {
        OpenVpnService.removeStoppedNotification(appContext);
    }

    public List<VpnNode> getVpnNodes() {
        return vpnNodes;
    }

    public List<VpnNode> getCachedNodes() {
        return ServerCache.cachedNodes;
    }

    public List<VpnNode> getFreeNodes(boolean verified) {
        return AccountHelper.filterNodes(ServerCache.normalServers, false, verified);
    }

    public List<VpnNode> getPremiumNodes(boolean verified) {
        return AccountHelper.filterNodes(ServerCache.premiumServers, true, verified);
    }

    public VpnNode getCurrentNode() {
        return currentNode;
    }

    /**
     * Looks for expectNode by host in the current node list and asks findNode for a match starting
     * just after it; for nodes [A, B, C] with expectNode B, the search starts at index 2. If that
     * finds nothing, or B is not in the list, the search runs again from index 0.
     */
    public static VpnNode pickBestNode(VpnNode expectNode, String protocol, String proto,
                                       boolean includeOther, boolean includeCurrent) {
        VpnManager manager = getInstance();
        List<VpnNode> vpnNodes = manager.getVpnNodes();
        if (vpnNodes == null || vpnNodes.size() == 0) {
            return null;
        }

        // A request to include other nodes is turned off when the cache does not allow them.
        if (includeOther && !ServerCache.isOtherAllowed()) {
            includeOther = false;
        }

        //找到期望location所在的index
        int startIndex = 0;
        VpnNode resultNode = null;
        for (int i = 0; expectNode != null && i < vpnNodes.size(); i++) {
            if (expectNode.getHost().equalsIgnoreCase(vpnNodes.get(i).getHost())) {
                startIndex = i + 1;
                resultNode = AccountHelper.findNode(includeOther, protocol, proto, vpnNodes,
                        startIndex, includeCurrent);
                break;
            }
        }

        if (resultNode == null) {
            resultNode = AccountHelper.findNode(includeOther, protocol, proto, vpnNodes,
                    0, includeCurrent);
            // When neither search finds a node, the expected node itself is returned, which may be
            // null.
            resultNode = resultNode == null ? expectNode : resultNode;
        }

        return resultNode;
    }

    public void setInstallReconnect(boolean reconnect) {
        this.installReconnect = reconnect;
    }

    public void setInstallTime(long installTime) {
        this.installTime = installTime;
    }

    private void startVpn(int port) {
        pendingConnect = false;
        // Does nothing when the user has stopped the VPN or the service is already running.
        if (!userStopped && !OpenVpnService.isRunning()) {
            currentServer = findServerForNode();
            if (currentServer == null) {
                handler.post(new ConnectErrorTask(2));
                return;
            }
            try {
                // VpnService.prepare returns an Intent when user consent is still needed; in that
                // case listeners are asked for permission and no service is started.
                Intent vpnIntent = VpnService.prepare(appContext);
                if (vpnIntent != null) {
                    handler.post(new PrepareVpnTask());
                    return;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                handler.post(new ConnectErrorTask(4));
                return;
            }

            configIndex = 0;

            //指定端口,找到对应的
            if (port != -1) {
                List<Port> configs = currentServer.getPorts();
                for (int i = 0; i < configs.size(); i++) {
                    if (configs.get(i).port == port) {
                        configIndex = i;
                    }
                }
            }

            if (startOpenVpn()) {
                handler.post(new ConnectingTask());
            }
        }
    }

    /**
     * A custom server whose host matches the node comes first, then the server in allServers with
     * that host. With no node or no match, the first server in the list is used; null is returned
     * only when the cache is not ready.
     */
    private Server findServerForNode() {
        if (currentNode != null && ServerCache.customServer != null && ServerCache.customServer.host.equals(currentNode.getHost())) {
            return ServerCache.customServer;
        }
        if (!ServerCache.isReady()) {
            return null;
        }
        if (currentNode != null) {
            for (Server server : ServerCache.allServers) {
                if (server.host.equals(currentNode.getHost())) {
                    return server;
                }
            }
        }
        return ServerCache.allServers.get(0);
    }

    private Server nextServer() {
        Server result = null;
        // Returns null when the cache is not ready, nothing has been started, or the current
        // server is the custom one, so custom servers never fail over to another server.
        if (ServerCache.isReady() && currentServer != null && currentServer != ServerCache.customServer) {
            if (roundRobin) {
                // With 3 servers and serverIndex 2, the index becomes 3, wraps to 0, and
                // fallbackFlag is set.
                serverIndex++;
                if (serverIndex >= ServerCache.allServers.size() || serverIndex < 0) {
                    serverIndex = 0;
                    fallbackFlag = true;
                }
                result = ServerCache.allServers.get(serverIndex);
            } else {
                // Takes the first server after the current one whose country equals currentNode's
                // location, ignoring case; when there is no node, any later server counts.
                String location = currentNode == null ? null : currentNode.getLocation();
                //failover策略
                boolean foundCurrent = false;
                for (Server server : ServerCache.allServers) {
                    if (foundCurrent) {
                        if (location == null || server.country.equalsIgnoreCase(location)) {
                            result = server;
                            fallbackFlag = false;
                            break;
                        }
                    } else if (server.host.equalsIgnoreCase(currentServer.host)) {
                        foundCurrent = true;
                    }
                }

                // When nothing after the current server fits, the first fitting server from the
                // top of the list is taken, which may be the current server again.
                if (result == null) {
                    for (Server server : ServerCache.allServers) {
                        if (location == null || server.country.equalsIgnoreCase(location)) {
                            result = server;
                            fallbackFlag = true;
                            break;
                        }
                    }
                }

                // As a last choice the first server is used, whatever its location.
                if (result == null) {
                    result = ServerCache.allServers.get(0);
                    fallbackFlag = true;
                }
            }
        }
        return result;
    }

    private boolean startOpenVpn() {
        boolean result = false;
        try {
            // Drops any earlier timeout check, so only the check for this start stays pending.
            handler.removeCallbacks(stopVpnCheck);

            Intent intent = VpnService.prepare(appContext);
            // Permission may have been withdrawn since startVpn checked it; this returns without
            // posting error 3.
            if (intent != null) {
                handler.post(new ConnectErrorTask(5));
                return false;
            }

            // The service is started only when the config for currentServer and configIndex was
            // written; the timeout check is then scheduled timeoutMillis later.
            if (AccountHelper.writeConfig(appContext, currentServer, configIndex)) {
                appContext.startService(new Intent(appContext, OpenVpnService.class));
                serviceStartMillis = System.currentTimeMillis();
                handler.postDelayed(stopVpnCheck, timeoutMillis);
                result = true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Error 3 covers both a config write that failed and any exception thrown on the way.
        if (!result) {
            handler.post(new ConnectErrorTask(3));
        }

        return result;
    }

    private boolean isConnectTimedOut() {
        // True once the service was started, is still not connected, and at least timeoutMillis
        // has passed; with a start at time t and 20000 ms, it becomes true at t + 20000.
        return !isServiceConnected() && serviceStartMillis > 0
                && System.currentTimeMillis() - serviceStartMillis >= timeoutMillis;
    }

    /**
     * Tries the next port of the current server first, then the next server, and each step needs
     * at least one listener to accept. An accepted step schedules ReconnectTask after 1 second and
     * returns true; with no listeners nothing is accepted. A pending permission request or an
     * exception returns false.
     */
    private boolean tryNextServer() {
        if (currentServer != null && !userStopped && vpnRequested) {
            try {
                Intent intent = VpnService.prepare(appContext);
                if (intent != null) {
                    return false;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                return false;
            }

            configIndex++;
            // For a server with 3 ports and configIndex 0, the index becomes 1, which is below 3,
            // so port 1 is offered to the listeners.
            if (configIndex < currentServer.getPorts().size()) {
                Port port = currentServer.getPorts().get(configIndex);
                fallbackFlag = false;
                boolean valid = false;
                for (VpnListener listener : listeners) {
                    if (listener.shouldSwitchPort(port.port, port.proto)) {
                        valid = true;
                        break;
                    }
                }
                if (valid) {
                    handler.postDelayed(new ReconnectTask(), 1000);
                    return true;
                }
            }

            configIndex = 0;
            // currentServer is replaced even when no listener accepts the new server. A later
            // start will then use that server. Without a next server it stays as it is.
            Server next = nextServer();
            if (next != null) {
                currentServer = next;
                boolean valid = false;
                for (VpnListener listener : listeners) {
                    if (listener.shouldSwitchServer(AccountHelper.toNode(currentServer))) {
                        valid = true;
                        break;
                    }
                }
                if (valid) {
                    handler.postDelayed(new ReconnectTask(), 1000);
                    return true;
                }
            }
        }
        return false;
    }

    public long getLastTime() {
        return lastTime;
    }

    /**
     * Runs the task on the shared TaskExecutor rather than on the Handler thread.
     */
    public void runInBackground(Runnable task) {
        TaskExecutor.getInstance().execute(task);
    }

    /**
     * After a connect, it downloads a test file from the current server over plain HTTP;
     * mtuSuccess becomes true only if the request did not throw. The connection record stores the
     * saved MTU, negated when the download failed, and when an MTU is saved the result is logged
     * and a failure moves the saved MTU back one step.
     */
    private void testMtu(final long startTime) {
        mtuSuccess = false;

        runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    validMtu = SettingsWriter.getInt(appContext, "valid_mtu", -1);
                    String url = "http://" + (currentServer == null ? "" : currentServer.host) + "/test.conf";
                    HttpClient.getInstance().get(url, null);
                    mtuSuccess = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // For example, a saved MTU of 1400 with a failed download is recorded as -1400;
                // with no saved MTU (-1), -1 is recorded whatever the result.
                if (validMtu > 0 && !mtuSuccess) {
                    runInBackground(new ConnRecordTask(appContext, startTime, currentServer, configIndex, -validMtu, true));
                } else {
                    runInBackground(new ConnRecordTask(appContext, startTime, currentServer, configIndex, validMtu, true));
                }

                if (validMtu > 0) {
                    Map<String, String> params = new HashMap<>();
                    params.put("country", AccountHelper.getCountry(appContext));
                    params.put("isWifi", String.valueOf(AccountHelper.isWifi(appContext)));
                    if (mtuSuccess) {
                        EventTracker.logEventWithParams(appContext, "mtu_download_success", params);
                    } else {
                        //下载失败就回退到上一个mtu
                        int localValidMtu = SettingsWriter.getInt(appContext, "valid_mtu", -1);
                        String mtusStr = SettingsWriter.getString(appContext, "all_mtus");

                        // With all_mtus "1500,1400,1300" and a saved 1400, the index is 1, so 1500
                        // is saved; when the saved value is first in the list or not in it,
                        // nothing is changed.
                        List<String> mtu_list = new ArrayList<>(Arrays.asList(mtusStr.split(",")));
                        int index = mtu_list.indexOf(String.valueOf(localValidMtu));
                        if (index - 1 >= 0) {
                            SettingsWriter.putInt(appContext, "valid_mtu", Integer.valueOf(mtu_list.get(index - 1)));
                            SettingsWriter.putLong(appContext, "save_valid_mtu_millis", System.currentTimeMillis());
                        }
                        EventTracker.logEventWithParams(appContext, "mtu_download_failed", params);

                        JSONObject mtuRemoteConfig = RemoteConfigManager.getJsonConfig("mtu_test");
                        // When the remote config asks for it, status 999 is sent on the status
                        // action; the VpnStatusReceiver here only handles 3, 8 and 0.
                        if (mtuRemoteConfig != null && mtuRemoteConfig.optBoolean("mtu_reconnect")) {
                            Intent intent = new Intent(ActionNames.getStatusAction());
                            intent.putExtra("status", 999);
                            appContext.sendBroadcast(intent);
                        }

                    }
                }
            }
        });
    }

    public void fetchConfig() {
        String username = ConfigManager.getInstance().getUserName();
        // Starts an ActivateThread when there is no cached user, the stored username equals that
        // fixed value, or it is empty.
        if (ServerCache.user == null || username.equals("testuser2cc245c4-e790-4e42") || TextUtils.isEmpty(username)) {
            TaskExecutor.getInstance().execute(new ActivateThread(appContext));
        }
    }

    /**
     * Checks a fixed list of package names; getApplicationInfo throws for a package that is not
     * installed, which is caught so the loop goes on. It returns true on the first package found.
     */
    private boolean hasOtherVpnApp(Context context) {
        String[] packages = {"free.vpn.unblock.proxy.vpnmaster", "free.vpn.unblock.proxy.vpnpro", "co.acnet.hotvpn",
                "free.vpn.unblock.proxy.vpnmonster", "free.vpn.unblock.proxy.freenetvpn"};
        for (String name : packages) {
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(name, 0);
                if (info != null) {
                    return true;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void logEvent(String tag) {
        logEvent(tag, null, null);
    }

    /**
     * Every event carries connection state, network type and country; the extra pair is added only
     * when both key and value are non-null.
     */
    public void logEvent(String tag, String key, String value) {
        Map<String, String> params = new HashMap<>();
        params.put("vpn_connected", OpenVpnService.isConnected() ? "yes" : "no");
        params.put("is_wifi", AccountHelper.isWifi(appContext) ? "yes" : "no");
        params.put("country", AccountHelper.getCountry(appContext));
        if (key != null && value != null) {
            params.put(key, value);
        }
        EventTracker.logEventWithParams(appContext, tag, params);
    }

    public boolean isShuntTrafficOn() {
        OpenVpnService service = OpenVpnService.getInstance();
        // False when no OpenVpnService instance exists.
        return service != null ? service.isShuntTraffic() : false;
    }

    /**
     * Logs the event only while shunting is on in the running service.
     */
    public void logShuntEvent(String tag) {
        if (isShuntTrafficOn()) {
            Map<String, String> params = new HashMap<>();
            params.put("country", AccountHelper.getCountry(appContext));
            EventTracker.logEventWithParams(appContext, tag, params);
        }
    }

    /**
     * Runs timeoutMillis after each service start and stops the service only if it is still not
     * connected and either the user stopped it or the attempt timed out.
     */
    private Runnable stopVpnCheck = new Runnable() {
        @Override
        public void run() {
            if (!OpenVpnService.isConnected()) {
                if (userStopped || isConnectTimedOut()) {
                    OpenVpnService.stopVpnService();
                }
            }
        }
    };

    /**
     * Passes sent and received byte counts (0 when missing) to every listener, and uses each
     * traffic tick to stop a start that is stuck.
     */
    private class TrafficReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            for (VpnListener listener : listeners) {
                listener.onTraffic(intent.getLongExtra("sent", 0), intent.getLongExtra("recv", 0));
            }
            if (userStopped || isConnectTimedOut()) {
                OpenVpnService.stopVpnService();
            }
        }
    }

    /**
     * lastState stores the last handled status (0, 3 or 8) so repeated broadcasts are handled
     * once, and stateTime marks when the current attempt or session began.
     */
    private class VpnStatusReceiver extends BroadcastReceiver {
        private int lastState = 0;
        private long stateTime = 0;
        int lastStatus = -1;

        @Override
        public void onReceive(final Context context, Intent intent) {
            int status = intent.getIntExtra("status", 0);
            if (status == 3) {
                //connection started
                lastState = 3;
                stateTime = System.currentTimeMillis();
            } else if (status == 8) {
                //connected
                if (lastState != 8) {
                    lastState = 8;
                    handler.post(new ConnectSuccessTask());

                    ServerApi serverApi = null;
                    try {
                        serverApi = ApiFactory.create();
                    } catch (ApiException e) {
                        e.printStackTrace();
                    }

                    // If the API cannot be created, serverApi stays null and a plain connection
                    // record is written without an MTU test.
                    if (serverApi != null && serverApi.isMtuTestEnabled()) {
                        testMtu(stateTime);
                    } else {
                        runInBackground(new ConnRecordTask(context, stateTime, currentServer, configIndex, true));
                    }

                    if (currentServer != null) {
                        Map<String, String> hashMap = new HashMap<>();
                        // Duration is rounded to whole seconds: 4600 ms gives 4.6, stored as "5".
                        long conn_time = System.currentTimeMillis() - stateTime;
                        String value = Math.round(conn_time / 1000f) + "";
                        hashMap.put("conn_time", value);
                        hashMap.put("host", currentServer.host);
                        hashMap.put("isWifi", AccountHelper.isWifi(context) + "");
                        hashMap.put("type", "success");
                        EventTracker.logEventWithParams(context, "vpn_5_connection_info", hashMap);
                    }

                }
                // A connected service no longer needs the pending timeout stop.
                handler.removeCallbacks(stopVpnCheck);
                // With another VPN app installed, vpnRequested is cleared, so a later disconnect
                // will not fail over and a queued ReconnectTask will not restart.
                if (hasOtherVpnApp(context)) {
                    vpnRequested = false;
                }

                if (installReconnect) {
                    installReconnect = false;
                    // Whole seconds between installTime and now, by integer division; it is logged
                    // once because the flag is cleared first.
                    long elapsed = (System.currentTimeMillis() - installTime) / 1000;
                    logEvent("vpn_6_install_reconnect_succ", "time", String.valueOf(elapsed));
                }

                fetchConfig();

            } else if (status == 0) {
                //disconnected
                int appType = co.mellevel.lib.stat.AppTypeManager.getInstance().getAppType();
                if (currentServer != null) {

                    Map<String, String> hashMap = new HashMap<>();
                    long conn_time;
                    String value;
                    // Default 9000 ms, which the remote config may replace; it is only used for
                    // disconnects the user asked for.
                    long timeout = 9000;
                    JSONObject jsonObject = RemoteConfigManager.getJsonConfig("connect_vpn_param.json");
                    if (jsonObject != null) {
                        timeout = jsonObject.optLong("timeout", 9000);
                    }

                    // A disconnect the user did not ask for is recorded as an error, and stateTime
                    // is reset so the next attempt is timed from now.
                    if (!userStopped) {
                        if (appType == 103) {
                            runInBackground(new ConnRecordTask(context, stateTime, currentServer, configIndex, currentServer.mtu, false));
                        } else {
                            runInBackground(new ConnRecordTask(context, stateTime, currentServer, configIndex, false));
                        }

                        conn_time = System.currentTimeMillis() - stateTime;
                        value = Math.round(conn_time / 1000f) + "";
                        hashMap.put("conn_time", value);
                        hashMap.put("host", currentServer.host);
                        hashMap.put("isWifi", AccountHelper.isWifi(context) + "");
                        hashMap.put("type", "error");
                        EventTracker.logEventWithParams(context, "vpn_5_connection_info", hashMap);

                        stateTime = System.currentTimeMillis();

                    } else {

                        // A stop by the user is logged as shut_down only if the connection never
                        // reached connected and more than timeout ms passed; for example, 10 s
                        // after stateTime with timeout 9000 it is logged.
                        if (lastState != 8 && System.currentTimeMillis() - stateTime > timeout) {
                            if (appType == 103) {
                                runInBackground(new ConnRecordTask(context, stateTime, currentServer, configIndex, currentServer.mtu, false));
                            } else {
                                runInBackground(new ConnRecordTask(context, stateTime, currentServer, configIndex, false));
                            }

                            conn_time = System.currentTimeMillis() - stateTime;
                            value = Math.round(conn_time / 1000f) + "";
                            hashMap.put("conn_time", value);
                            hashMap.put("host", currentServer.host);
                            hashMap.put("isWifi", AccountHelper.isWifi(context) + "");
                            hashMap.put("type", "shut_down");
                            EventTracker.logEventWithParams(context, "vpn_5_connection_info", hashMap);

                            stateTime = System.currentTimeMillis();
                        }
                    }
                }

                // When failover is scheduled, listeners are not told about the disconnect;
                // otherwise they are told once, because lastState is already 0 on repeats, and the
                // user is saved.
                if (tryNextServer()) {
                    lastState = 0;
                } else if (lastState != 0) {
                    lastState = 0;
                    handler.post(new DisconnectedTask());
                    AccountHelper.saveUser(context, ServerCache.user);
                }
            }
        }
    }

    /**
     * Posted only after startOpenVpn succeeds; sets connecting and reports the node built from
     * currentServer.
     */
    private class ConnectingTask implements Runnable {
        @Override
        public void run() {
            connecting = true;
            VpnNode node = AccountHelper.toNode(currentServer);
            for (VpnListener listener : listeners) {
                listener.onConnecting(node);
            }
            EventLogger.logEvent(appContext, "vpn_4_connect_start_include_cancel", "host", currentServer.host);
        }
    }

    /**
     * Clears connecting and reports success; the start event carries the host only when a server
     * is known.
     */
    private class ConnectSuccessTask implements Runnable {
        @Override
        public void run() {
            connecting = false;
            VpnNode node = AccountHelper.toNode(currentServer);
            for (VpnListener listener : listeners) {
                listener.onConnected(node);
            }
            if (currentServer != null) {
                EventLogger.logEvent(appContext, "vpn_4_connect_start", "host",
                        currentServer.host);
            } else {
                EventLogger.logEvent(appContext, "vpn_4_connect_start");
            }
            EventLogger.logEvent(appContext, "vpn_4_connect_succ");
        }
    }

    /**
     * Gives the code to listeners with its text from ErrorMessages and logs a generic error event.
     */
    private class ConnectErrorTask implements Runnable {
        private int errorCode;

        public ConnectErrorTask(int code) {
            errorCode = code;
        }

        @Override
        public void run() {
            for (VpnListener listener : listeners) {
                listener.onError(errorCode, ErrorMessages.get(errorCode));
            }
            EventLogger.logEvent(appContext, "vpn_4_connect_error");
        }
    }

    private class PrepareStartTask implements Runnable {
        @Override
        public void run() {
            for (VpnListener listener : listeners) {
                listener.onPrepare();
            }
            // The prepare event carries the country from AccountHelper.
            EventTracker.logEventWithKeyValue(appContext, "vpn_4_connect_prepare", "country",
                    AccountHelper.getCountry(appContext));
        }
    }

    /**
     * Checks permission again on the Handler thread, so listeners get the consent Intent only if
     * it is still needed.
     */
    private class PrepareVpnTask implements Runnable {
        @Override
        public void run() {
            Intent intent = OpenVpnService.prepare(appContext);
            if (intent != null) {
                for (VpnListener listener : listeners) {
                    listener.onPermissionRequired(intent);
                }
            }
        }
    }

    private class DisconnectedTask implements Runnable {
        @Override
        public void run() {
            // Clears connecting so isConnecting is false after a disconnect.
            connecting = false;
            VpnNode node = AccountHelper.toNode(currentServer);
            for (VpnListener listener : listeners) {
                listener.onDisconnected(node);
            }
        }
    }

    /**
     * Runs 1 second after tryNextServer; if disconnect cleared vpnRequested meanwhile it does
     * nothing, and otherwise it starts with the updated currentServer and configIndex.
     */
    private class ReconnectTask implements Runnable {
        @Override
        public void run() {
            if (vpnRequested) {
                startOpenVpn();
            }
        }
    }
}
