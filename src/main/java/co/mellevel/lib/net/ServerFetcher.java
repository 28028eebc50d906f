/*
 * Background thread that builds the server list in stages: it activates the user, loads the raw
 * list, filters it to the visible set and pings that set, storing each result in ServerCache. The
 * stage number given to the constructor lets a caller skip earlier stages, but a stage still runs
 * when the ServerCache field it fills is empty. Each step is broadcast, and the same number
 * indexes statEventNames for analytics through logEvent. The constructor registers the instance as
 * the running one and run clears it at the end; isRunning reads it under the class lock. The raw
 * list comes from the API, remote config, a cached file or a bundled asset, in that order.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.api.ApiException;
import co.mellevel.lib.api.ApiFactory;
import co.mellevel.lib.api.ServerApi;
import co.mellevel.lib.util.AccountHelper;
import co.mellevel.lib.util.ActionNames;
import co.mellevel.lib.util.ApiUrls;
import co.mellevel.lib.util.ConfigManager;
import co.mellevel.lib.util.ConfigReader;
import com.velvovia.vpn.support.FileUtils;
import co.mellevel.lib.util.ServerCache;
import co.mellevel.lib.util.SettingsWriter;
import com.velvovia.vpn.diagnose.TaskExecutor;
import co.mellevel.lib.model.ConnectionInfo;
import co.mellevel.lib.model.HostPort;
import co.mellevel.lib.model.KeyedPort;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.EventTracker;
import co.mellevel.lib.stat.config.RemoteConfigManager;
import co.mellevel.lib.stat.json.CrashLogger;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerFetcher extends Thread {
    /**
     * Number of servers given to one PingWorker; a list of 170 is pinged in batches of 80, 80 and
     * 10.
     */
    public static int pingBatchSize = 80;
    /**
     * Cap on non-VIP servers per country:city group in filterServers; servers beyond it are
     * dropped.
     */
    public static int maxServersPerGroup = 3;
    public static int maxPingRetries = 3 + 7;
    public static int maxServerCount = 20;

    /**
     * Indexed by the stage number passed to logEvent, so the position matches the step broadcast
     * at that stage: index 5 and step 5 both mean the API list. Index 0 is the no-network event
     * used in run.
     */
    private static final String[] statEventNames = {
            "stat_3_3_0_user_init",
            "stat_3_3_0_user_activate",
            "stat_3_3_0_user_activate_error",
            "stat_3_3_0_user_activate_success",
            "stat_3_3_0_user_get_server",
            "stat_3_3_0_user_get_server_from_api",
            "stat_3_3_0_user_get_server_from_firebase",
            "stat_3_3_0_user_get_server_from_cache",
            "stat_3_3_0_user_get_server_from_apk",
            "stat_3_3_0_user_get_server_failed",
            "stat_3_3_0_user_get_server_success",
            "stat_3_3_0_user_filter_server",
            "stat_3_3_0_user_filter_server_blocked",
            "stat_3_3_0_user_filter_server_failed",
            "stat_3_3_0_user_filter_server_success",
            "stat_3_3_0_user_ping_server",
            "stat_3_3_0_user_ping_server_cancel",
            "stat_3_3_0_user_ping_server_error",
            "stat_3_3_0_user_ping_server_success",
    };

    public static boolean isRunning() {
        synchronized (ServerFetcher.class) {
            return runningInstance != null;
        }
    }

    /**
     * Set by the constructor rather than by start, so isRunning is true from construction until
     * run finishes.
     */
    private static ServerFetcher runningInstance;
    /**
     * Static, so the hosts flagged is_bad by every parse of any instance collect in one set.
     */
    private static final Set<String> badHosts = new HashSet<>();
    private static boolean pendingRefresh = false;
    /**
     * When true, the bundled list replaces whatever an earlier source produced.
     */
    private static boolean forceApkServers = false;

    private static boolean debugLogging = false;

    private Context context;
    /**
     * Starts as the stage given to the constructor; broadcastStep then overwrites it with each
     * step it sends.
     */
    private int stage;
    private long startTime;
    private boolean isBackup;
    private boolean flurryStarted = false;
    /**
     * Port config for servers that have none of their own; once set, this instance keeps it for
     * later parses.
     */
    private JSONObject commonConfig;

    public ServerFetcher(Context context) {
        this(context, 0);
    }

    public ServerFetcher(Context context, int stage) {
        this.context = context;
        this.stage = stage;

        this.startTime = System.currentTimeMillis();

        synchronized (ServerFetcher.class) {
            runningInstance = this;
        }
    }

    @Override
    public void run() {
        // Stays true unless there is no network or a ServerListException occurs. Other exceptions
        // are swallowed and still end with step 19.
        boolean success = true;

        try {
            AccountHelper.initialize();

            if (AccountHelper.isNetworkAvailable(context)) {
                // Each step also runs when its result is still missing
                if (stage <= 1 || ServerCache.user == null) {
                    activate();
                }

                // Example: stage 5 with a cached user and a non-empty allServers skips activation
                // and loading, then runs filtering and pinging.
                if (stage <= 4 || ServerCache.allServers.size() == 0) {
                    loadServerList();
                }

                if (stage <= 11 || ServerCache.visibleServers.size() == 0) {
                    filterServers();
                }

                if (stage <= 15 || ServerCache.pingedServers.size() == 0) {
                    pingServers();
                }
            } else {
                Map<String, String> params = new HashMap<>();
                params.put("error", "no_network");
                sendStatEvent(statEventNames[0], params, true);
                success = false;
            }
        } catch (Exception e) {
            if (e instanceof ServerListException) {
                broadcastStep(20);
                sendStatEvent("stat_3_3_0_api_fail_to_authorize", null, true);
                success = false;
            }
        }

        // Cleared before the final broadcast, so a listener reacting to step 19 already sees
        // isRunning return false.
        synchronized (ServerFetcher.class) {
            runningInstance = null;
        }

        if (success) {
            broadcastStep(19);
        }
    }

    private void broadcastStep(int step) {
        stage = step;
        Intent intent = new Intent(ActionNames.getStepAction());
        intent.putExtra("step", step);
        context.sendBroadcast(intent);
    }

    /**
     * Broadcasts step 1, then step 3 on success or step 2 on failure, and logs both. The return
     * value tells whether a user is cached, not whether this attempt worked.
     */
    private boolean activate() throws ServerListException {
        broadcastStep(1);

        boolean activated = tryActivate();
        int step = activated ? 3 : 2;

        logEvent(1, false);
        logEvent(step, false);

        broadcastStep(step);

        return ServerCache.user != null;
    }

    /**
     * While the VPN is connected, the user is saved only after fetchRemain succeeds; otherwise the
     * activation answer is saved directly. A null answer logs the gateway and country, then
     * switches gateway so the next attempt uses another one.
     */
    private boolean tryActivate() throws ServerListException {
        String url = isBackup ? ApiUrls.getVipUrl(ApiUrls.ApiUrlType.ACTIVATE) : ApiUrls.getUrl(ApiUrls.ApiUrlType.ACTIVATE);
        ConnectionInfo connInfo = AccountHelper.activate(context, url);
        if (connInfo != null) {
            if (!VpnManager.getInstance().isConnected()) {
                AccountHelper.saveUser(context, connInfo);
            } else {
                String remainUrl = isBackup ? ApiUrls.getVipUrl(ApiUrls.ApiUrlType.REMAIN) : ApiUrls.getUrl(ApiUrls.ApiUrlType.REMAIN);
                if (!AccountHelper.fetchRemain(connInfo, remainUrl)) {
                    return false;
                }
                AccountHelper.saveUser(context, connInfo);
            }
            return true;
        }

        Map<String, String> params = new HashMap<>();
        params.put("gateway", ApiUrls.getBaseUrl());
        params.put("country", AccountHelper.getCountry(context));
        sendStatEvent("activate_gateway_error", params, false);

        if (isBackup) {
            ApiUrls.switchVipGateway();
        } else {
            ApiUrls.switchGateway();
        }

        return false;
    }

    private void loadServerList() throws ServerListException {
        broadcastStep(4);
        List<Server> servers = null;

        // 加载服务器
        if (ServerCache.user != null) {
            // The API is tried only when a user is cached. An ApiException leaves servers null, so
            // the fallbacks run.
            try {
                ServerApi serverApi = ApiFactory.create();
                String url = ApiUrls.getUrl(ApiUrls.ApiUrlType.SERVERS_LIST_OPT);
                JSONObject serverConfig = serverApi.fetchServers(context, url, startTime);
                List<Server> remoteServers = parseServerList(serverConfig);
                servers = mergeServerLoad(remoteServers);
            } catch (ApiException e) {
                e.printStackTrace();
            }

            if (servers != null) {
                broadcastStep(5);
                logEvent(4, false);
                logEvent(5, "count", servers.size(), false);
            }
        }

        // Sources are tried in order: API, remote config, cached file, then the asset file. Each
        // later source runs only if the earlier ones gave null.
        if (servers == null) {
            servers = loadRemoteServers();

            if (servers != null) {
                broadcastStep(6);
                logEvent(4, false);
                logEvent(6, "count", servers.size(), false);
            }
        }

        if (servers == null) {
            servers = loadCachedServers();
            if (servers != null) {
                broadcastStep(7);
                logEvent(4, false);
                logEvent(7, "count", servers.size(), false);
            }
        }

        // forceApkServers replaces any earlier result with the bundled list. If the bundle fails
        // to parse, servers becomes null and step 9 follows.
        if (servers == null || forceApkServers) {
            servers = loadBundledServers();
            if (servers != null) {
                broadcastStep(8);
                logEvent(4, false);
                logEvent(8, "count", servers.size(), false);
            }
        }

        // An empty list also counts as failure, so ServerCache.allServers and the saved copy keep
        // their old contents.
        if (servers == null || servers.size() == 0) {
            broadcastStep(9);
            logEvent(9, "count", 0, true);
        } else {
            AccountHelper.saveServers(context, servers);
            ServerCache.allServers = servers;

            broadcastStep(10);
            logEvent(10, "count", servers.size(), true);
        }
    }

    /**
     * Picks the group keyed by the upper-cased country, so "de" looks up "DE". "DEFAULT" is used
     * for an empty country or a missing group. Any parse error, including a missing DEFAULT group,
     * returns null, which makes loadServerList fall through to the next source.
     */
    private List<Server> parseServerList(JSONObject response) {
        if (response == null) {
            return null;
        }

        String country = AccountHelper.getCountry(context);
        JSONObject serverGroup = response.optJSONObject(TextUtils.isEmpty(country) ? "DEFAULT" : country.toUpperCase(Locale.US));
        if (serverGroup == null) {
            serverGroup = response.optJSONObject("DEFAULT");
        }

        List<Server> servers = null;
        try {
            servers = parseServers(serverGroup);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return servers;
    }

    // Copies the fresh load values onto the already pinged servers
    private List<Server> mergeServerLoad(List<Server> servers) {
        // Every pinged host is compared with every fetched host. The fetched list is returned
        // unchanged; only the pinged entries get the new load values.
        if (ServerCache.pingedServers != null && servers != null) {
            for (Server testedServer : ServerCache.pingedServers) {
                for (Server server : servers) {
                    if (testedServer.host.equals(server.host)) {
                        testedServer.load = server.load;
                    }
                }
            }
        }

        return servers;
    }

    private List<Server> loadRemoteServers() {
        JSONObject rootObject = RemoteConfigManager.getJsonConfigOrAssets("server_list_opt.json", false);
        return parseServerList(rootObject);
    }

    /**
     * The cache file is used only while the activation count is at or below the configured limit;
     * a limit of 3 allows counts 0 to 3.
     */
    private List<Server> loadCachedServers() {
        List<Server> servers = null;

        int activateLimit = ConfigManager.getInstance().getCacheActivateLimit();
        int activateCount = AccountHelper.getActivateCount(context);
        if (activateCount <= activateLimit) {
            String cachePath = getCacheFilePath("server_list_opt.json");
            File cacheFile = new File(cachePath);
            if (cacheFile.exists()) {
                try {
                    JSONObject object = new JSONObject(FileUtils.readText(cachePath, "UTF-8"));
                    servers = parseServerList(object);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        return servers;
    }

    /**
     * If ConfigReader.read returns null, parsing is skipped and the result is null.
     */
    private List<Server> loadBundledServers() {
        List<Server> servers = null;
        String serverListContent = ConfigReader.read(context, "server_list_opt.json");
        if (serverListContent != null) {
            try {
                JSONObject config = new JSONObject(serverListContent);
                servers = parseServerList(config);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return servers;
    }

    /**
     * Rebuilds ServerCache.visibleServers in place with clear and add, so every holder of that
     * list sees the new contents. Non-VIP servers are grouped by country:city and keep the first
     * maxServersPerGroup of each, so five servers in DE:Berlin keep the first three. Groups are
     * added in HashMap iteration order.
     */
    private List<Server> filterServers() {
        List<Server> servers = ServerCache.allServers;

        List<Server> vipServers = new ArrayList<>();
        Map<String, List<Server>> serversByArea = new HashMap<>();
        List<Server> otherServers = new ArrayList<>();
        List<Server> visibleServers = ServerCache.visibleServers;
        visibleServers.clear();

        for (Server server : servers) {
            if (server.isVip) {
                vipServers.add(server);
            } else {
                String key = server.country + ":" + server.city;
                if (!serversByArea.containsKey(key)) {
                    serversByArea.put(key, new ArrayList<Server>());
                }
                List<Server> areaServers = serversByArea.get(key);
                if (areaServers.size() < maxServersPerGroup) {
                    areaServers.add(server);
                }
            }
        }

        // VIP users get VIP servers ahead of the area groups. Non-VIP users see them at the front
        // only on a legacy endpoint, and otherwise not at all.
        if (ServerCache.isVip()) {
            otherServers.addAll(vipServers);
        } else {
            try {
                ServerApi serverApi = ApiFactory.create();
                if (serverApi.isLegacyEndpoint()) {
                    visibleServers.addAll(vipServers);
                }
            } catch (ApiException e) {
                e.printStackTrace();
            }
        }

        Collection<List<Server>> collection = serversByArea.values();
        for (List<Server> list : collection) {
            otherServers.addAll(list);
        }

        visibleServers.addAll(otherServers);
        // The visible list is also written to the file server_visible.ser.
        FileUtils.writeObject(getCacheFilePath("server_visible.ser"), ServerCache.visibleServers);

        broadcastStep(14);
        return ServerCache.visibleServers;
    }

    /**
     * Pinging is skipped, with no step broadcast, whenever OpenVpnService reports a status other
     * than 0.
     */
    private void pingServers() {
        if (OpenVpnService.getVpnStatus() != 0) {
            if (debugLogging) {
                Log.w("VPN", "Stop ping servers, vpn status:" + OpenVpnService.getVpnStatus());
            }
            return;
        }

        broadcastStep(15);

        int visibleCount = ServerCache.visibleServers.size();
        List<Server> servers = pingServerList(ServerCache.visibleServers);
        if (servers == null) {
            broadcastStep(16);
            logEvent(15, "count", visibleCount, false);
            logEvent(16, true);
        } else {
            // Step 18 means at least one server was kept and 17 means none was; step 16 above
            // covers an empty visible list.
            int step = servers.size() > 0 ? 18 : 17;
            broadcastStep(step);
            logEvent(15, "count", visibleCount, false);
            logEvent(step, "count", servers.size(), true);
        }
    }

    /**
     * Pings in slices of pingBatchSize. After all batches, servers with a non-empty port list are
     * kept as hosts and the rest are recorded as failed. An empty or null input returns null.
     */
    private List<Server> pingServerList(List<Server> servers) {
        if (servers == null || servers.size() == 0) {
            return null;
        }

        int from = 0;
        while (from < servers.size()) {
            int to = from + pingBatchSize;
            if (to > servers.size()) {
                to = servers.size();
            }

            // subList is a view, so the worker acts on the same Server objects as the full list.
            List<Server> subList = servers.subList(from, to);

            PingWorker worker = new PingWorker();
            worker.setServers(subList);
            worker.ping();
            int failedCount = worker.getFailedCount();
            if (failedCount > 0) {

                // Channel errors are rounded down to hundreds for the stat: 257 becomes "200+" and
                // 42 becomes "0+".
                int hundreds = worker.getChannelErrorCount() / 100;
                int value = hundreds * 100;
                Map<String, String> params = new HashMap<>();
                params.put("channel_err", value + "+");
                sendStatEvent("vpn_3_ping_server_list_fail", params, false);
            }
            from = to;
        }

        List<Server> hosts = new ArrayList<>();
        JSONArray failed = new JSONArray();
        JSONArray succeed = new JSONArray();
        int vipCount = 0;
        for (Server server : servers) {
            if (server.getPorts() != null && server.getPorts().size() > 0) {
                hosts.add(server);
                succeed.put(server.host);
                if (server.isVip) {
                    vipCount++;
                }
            } else {
                failed.put(server.host);
            }
        }

        try {
            JSONObject statJson = new JSONObject();
            statJson.put("country", AccountHelper.getCountry(context));
            statJson.put("network", AccountHelper.getNetworkType(context));
            statJson.put("valid", succeed);
            statJson.put("invalid", failed);
            // The upload is queued on TaskExecutor, so this method does not wait for the network.
            uploadPingResult(statJson);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (ServerCache.isVip()) {
            Map<String, String> params = new HashMap<>();
            params.put("ping", "vip_server" + ":" + vipCount);
            sendStatEvent("vip_user_ping_server", params, false);
        }

        // The failed-host file is rewritten only when the stored time is not recent according to
        // AccountHelper.isRecent, and that time is updated first.
        if (!AccountHelper.isRecent(SettingsWriter.getLong(context, "server_failed_time"))) {
            SettingsWriter.putLong(context, "server_failed_time", System.currentTimeMillis());
            String path = getCacheFilePath("server_failed.json");
            try {
                FileUtils.writeText(path, failed.toString(), "UTF-8");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // The kept list is saved even when empty, but server_ping_time advances only when at least
        // one server was kept.
        AccountHelper.savePingedServers(context, hosts);
        if (hosts.size() > 0) {
            SettingsWriter.putLong(context, "server_ping_time", System.currentTimeMillis());
        }

        return hosts;
    }

    /**
     * A group-level config replaces commonConfig. Without one, the earlier value is kept, or the
     * remote common_config.json is loaded if none exists yet. Regular servers come first, followed
     * by vip_servers marked as VIP; a missing "servers" array throws JSONException.
     */
    private List<Server> parseServers(JSONObject node) throws JSONException {
        if (node.has("config")) {
            commonConfig = node.getJSONObject("config");
        }

        if (commonConfig == null) {
            commonConfig = loadCommonConfig();
        }

        JSONArray array = node.getJSONArray("servers");
        ArrayList<Server> servers = new ArrayList<>(parseServerArray(array, false));

        if (node.has("vip_servers")) {
            array = node.getJSONArray("vip_servers");
            servers.addAll(parseServerArray(array, true));
        }

        return servers;
    }

    /**
     * A missing country or host throws JSONException and aborts the whole group; load defaults to
     * 0.
     */
    private ArrayList<Server> parseServerArray(JSONArray array, boolean vip) throws JSONException {
        ArrayList<Server> servers = new ArrayList<>();
        if (array.length() == 0) {
            return servers;
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            Server server = new Server(json.getString("country"));
            server.host = json.getString("host");
            server.load = json.optInt("load");
            server.isVip = vip;

            boolean bad = json.optBoolean("is_bad", false);
            if (bad) {
                badHosts.add(server.host);
            }

            if (json.has("config")) {
                JSONObject serverConfig = json.getJSONObject("config");
                applyPortConfig(server, serverConfig);
            } else {
                applyPortConfig(server, commonConfig);
            }

            servers.add(server);
        }

        return servers;
    }

    /**
     * Builds plain HostPort entries from "ports" and KeyedPort entries from "prior_ports", each
     * carrying the obscure key and the control-channel MTU. Each section adds tcp before udp. The
     * new list always replaces the server's ports, so a config with neither key leaves it empty.
     */
    private void applyPortConfig(Server server, JSONObject config) {
        List<Port> portList = new ArrayList<>();
        if (config.has("ports")) {
            JSONObject portConfig = config.optJSONObject("ports");
            JSONArray tcp = portConfig.optJSONArray("tcp");
            if (tcp != null) {
                for (int index = 0; index < tcp.length(); index++) {
                    HostPort port = new HostPort(server.host, "tcp", tcp.optInt(index));
                    portList.add(port);
                }
            }

            JSONArray udp = portConfig.optJSONArray("udp");
            if (udp != null) {
                for (int index = 0; index < udp.length(); index++) {
                    HostPort port = new HostPort(server.host, "udp", udp.optInt(index));
                    portList.add(port);
                }
            }
        }

        if (config.has("prior_ports")) {
            JSONObject priorConfig = config.optJSONObject("prior_ports");
            String obscureKey = priorConfig.optString("obscure-key");
            int controlChannelMtu = priorConfig.optInt("control-channel-mtu");

            JSONArray tcp = priorConfig.optJSONArray("tcp");
            if (tcp != null) {
                for (int index = 0; index < tcp.length(); index++) {
                    KeyedPort port = new KeyedPort(obscureKey, controlChannelMtu, server.host, "tcp", tcp.optInt(index));
                    portList.add(port);
                }
            }

            JSONArray udp = priorConfig.optJSONArray("udp");
            if (udp != null) {
                for (int index = 0; index < udp.length(); index++) {
                    KeyedPort port = new KeyedPort(obscureKey, controlChannelMtu, server.host, "udp", udp.optInt(index));
                    portList.add(port);
                }
            }
        }

        server.setPorts(portList);
    }

    private JSONObject loadCommonConfig() {
        return RemoteConfigManager.getJsonConfig("common_config.json");
    }

    private String getCacheFilePath(String fileName) {
        return AccountHelper.getFilePath(context, fileName);
    }

    /**
     * Drops events whose stage is outside statEventNames, and events more than 120 seconds after
     * the fetcher was created; a ping finishing 130 s in is not logged. The elapsed seconds go
     * into _value.
     */
    private void logEvent(int stage, String key, String value, boolean useEndSession) {
        if (stage < 0 || stage >= statEventNames.length) {
            return;
        }

        int time = (int)((System.currentTimeMillis() - startTime) / 1000);
        if (time < 0 || time > 120) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("vpn_connected", OpenVpnService.isConnected() ? "yes" : "no");
        params.put("is_wifi", AccountHelper.isWifi(context) ? "yes" : "no");
        params.put("country", AccountHelper.getCountry(context));
        params.put("_value", String.valueOf(time));

        if (key != null && value != null) {
            params.put(key, value);
        }

        sendStatEvent(statEventNames[stage], params, useEndSession);

        if (debugLogging) {
            Log.w("VPN", "Activate step:" + statEventNames[stage] + ", key:" + key + ", value:" + value);
        }
    }

    private void logEvent(int stage, String key, int value, boolean useEndSession) {
        this.logEvent(stage, key, String.valueOf(value), useEndSession);
    }

    private void logEvent(int stage, boolean useEndSession) {
        this.logEvent(stage, null, null, useEndSession);
    }

    /**
     * Starts a Flurry session only when none is active. It ends the session only when this
     * instance started it and the caller asks for that, so a session opened elsewhere keeps
     * running.
     */
    private void sendStatEvent(String eventName, Map<String, String> params, boolean endSession) {
        if (!FlurryAgent.isSessionActive()) {
            FlurryAgent.onStartSession(context);
            flurryStarted = true;
        }

        if (params != null && params.size() > 0) {
            EventTracker.logEventWithParams(context, eventName, params);
        } else {
            EventTracker.logEvent(context, eventName);
        }

        if (flurryStarted && endSession) {
            flurryStarted = false;
            FlurryAgent.onEndSession(context);
        }
    }

    /**
     * Runs on TaskExecutor; URI, JSON and IO errors are printed only when CrashLogger.isDebug is
     * true.
     */
    private void uploadPingResult(final JSONObject result) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = ApiUrls.getUrl(ApiUrls.ApiUrlType.SERVER_PING);
                    JsonHttpClient.getInstance().post(url, result);
                } catch (URISyntaxException e) {
                    if (CrashLogger.isDebug()) e.printStackTrace();
                } catch (JSONException e) {
                    if (CrashLogger.isDebug()) e.printStackTrace();
                } catch (IOException e) {
                    if (CrashLogger.isDebug()) e.printStackTrace();
                }
            }
        });
    }
}
