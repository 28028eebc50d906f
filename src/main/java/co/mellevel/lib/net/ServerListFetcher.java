/*
 * Fetches the VPN server list on a background thread, pings the servers, and publishes the results
 * through ServerCache, AccountHelper, progress broadcasts and analytics events. start() drops the
 * request when the last successful refresh was under five minutes ago unless forceFetch is set,
 * and lets only one fetch run at a time through the static running flag. run() takes the list from
 * the API, then the on-disk cache, then remote config, then the bundled file, stopping at the
 * first source that parses. The list is then sorted, trimmed to visible servers and pinged in
 * batches of 50. If nothing answers, a few random servers are offered as rescue entries.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.text.TextUtils;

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
import co.mellevel.lib.stat.AppTypeManager;
import co.mellevel.lib.stat.EventTracker;
import co.mellevel.lib.stat.config.RemoteConfigManager;
import co.mellevel.lib.stat.json.CrashLogger;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器列表获取器
 */
public class ServerListFetcher extends Thread {
    private Context appContext;
    int sessionId;
    private String tag = this.getClass().getSimpleName();
    private boolean forceFetch; // 是否强制拉取VPN服务器列表
    private long startTime;
    /**
     * Static, so it is shared by every instance; set under the class lock in start() and cleared
     * at the end of run().
     */
    private static volatile boolean running;
    /**
     * Five minutes; compared in start() against ConfigManager's last refresh time, which only a
     * successful refreshing ping updates.
     */
    private final long minRefreshIntervalMillis = 300000;

    // 公共服务器配置
    private JSONObject commonConfig;

    public ServerListFetcher(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Call before start(): start() reads this flag to decide whether to skip the five-minute
     * throttle, and needsRefresh() treats it as a reason to re-ping every server.
     */
    public ServerListFetcher setForceFetch(boolean forceFetch) {
        this.forceFetch = forceFetch;
        return this;
    }

    /**
     * Lets other code ask whether a fetch is in progress; it reads true from the moment start()
     * claims the flag until run() finishes.
     */
    public static boolean getRunning() {
        return running;
    }

    @Override
    public void start() {
        // Checked outside the lock; when this returns early no thread is started, so run() and its
        // broadcasts do not happen at all.
        long timeSinceLast = System.currentTimeMillis() - ConfigManager.getInstance().getLastRefreshTime();

        // 距上次刷新时间不足5分钟
        if (!forceFetch && timeSinceLast < minRefreshIntervalMillis) {
            return;
        }

        // Check and set happen under the class lock, so only one of several instances passes.
        synchronized (ServerListFetcher.class) {
            if (running) {
                return;
            }

            running = true;
        }
        // Only reached by the caller that set running, so exactly one thread body runs per claimed
        // flag.
        super.start();
    }

    @Override
    public void run() {
        running = true;
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        sessionId = AppTypeManager.getInstance().getSessionId();
        startTime = System.currentTimeMillis();
        trackEvent("vpn_2_get_server_list_start");
        broadcastStep(103);

        // Assigned even when every source failed, so ServerCache.allServers can become null here
        // and addRescueServers then has nothing to pick from.
        ServerCache.allServers = fetchServerList();
        if (ServerCache.allServers != null) {
            trackEventWithExtra("vpn_2_get_server_list_succ", "count", String.valueOf(ServerCache.allServers.size()));
            // The same fetched list is persisted twice, once as the working list and once as the
            // raw copy.
            AccountHelper.saveServers(appContext, ServerCache.allServers);

            // 保存原始服务器列表
            AccountHelper.saveRawServers(appContext, ServerCache.allServers);

            try {
                // Sorting happens before filtering because filterVisibleServers keeps the first
                // three servers per country:city in the order it receives them.
                pingServers(filterVisibleServers(ApiFactory.create().sortServers(ServerCache.allServers)));
            } catch (ApiException e) {
                e.printStackTrace();
            }
        } else {
            trackEvent("vpn_2_get_server_list_fail");
        }

        // Step 104 is broadcast on both the success and failure paths, after any pinging has
        // completed.
        broadcastStep(104);
        running = false;
    }

    /**
     * Returns the first non-null list from API, cache, remote config or bundled file, firing one
     * tracking event naming the source; returns null when all four fail or the user's auth has
     * failed.
     */
    private List<Server> fetchServerList() {
        List<Server> result = null;
        // With failed auth no source is tried; the pinged list is saved as empty and null is
        // returned, so run() reports a fetch failure.
        if (ServerCache.user != null &&
                ServerCache.user.status == ConnectionInfo.AUTH_FAILED) {
            trackEventWithExtra("vpn_2_get_server_list_error", "reason", "Auth Exception");
            AccountHelper.savePingedServers(appContext, new ArrayList<>());

        } else {
            try {
                ServerApi api = ApiFactory.create();
                String serverListUrl = ApiUrls.getUrl(ApiUrls.ApiUrlType.SERVERS_LIST_OPT);
                // An API error or an unparseable response leaves result null, which sends control
                // to the fallbacks below.
                result = copyPreviousLoad(parseServerConfig(api.fetchServers(appContext, serverListUrl, startTime)));
                if (result != null) {
                    trackEvent("vpn_2_get_server_list_from_api");
                }

            } catch (ApiException e) {
                e.printStackTrace();
            }

            if (result == null) {
                result = loadCachedServers();
                if (result != null) {
                    trackEvent("vpn_2_get_server_list_from_cache");
                } else {
                    result = fetchFirebaseServers();
                    if (result != null) {
                        trackEvent("vpn_2_get_server_list_from_firebase");
                    } else {
                        result = loadBundledServers();
                        if (result != null) {
                            trackEvent("vpn_2_get_server_list_from_apk");
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reads the server list file from remote config, falling back to assets when the second
     * argument is false, and parses it the same way as the API response.
     */
    private List<Server> fetchFirebaseServers() {
        List<Server> servers = null;
        try {
            ServerApi api = ApiFactory.create();
            JSONObject jsonObject = RemoteConfigManager.getJsonConfigOrAssets(api.getServerListFileName(), false);
            servers = parseServerConfig(jsonObject);
        } catch (ApiException e) {
            e.printStackTrace();
        }
        return servers;
    }

    private List<Server> loadCachedServers() {
        List<Server> servers = null;
        int aliveDays = ConfigManager.getInstance().getMaxCacheDays();
        // The cache file is ignored once its age in days exceeds the remotely configured maximum;
        // for example, a 3-day-old cache with a limit of 2 is skipped.
        if (AccountHelper.getServerListCacheDays(appContext) <= aliveDays) {
            String filePath = AccountHelper.getFilePath(appContext, "server_list_opt.json");
            File file = new File(filePath);
            if (file.exists()) {
                try {
                    // Any read or parse failure is caught here, so a corrupt cache file just
                    // yields null and the next source is tried.
                    JSONObject jsonObject = new JSONObject(FileUtils.readText(filePath, "UTF-8"));
                    servers = parseServerConfig(jsonObject);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        return servers;
    }

    /**
     * Last fallback: the server list packaged with the app, parsed under the same country rules.
     */
    private List<Server> loadBundledServers() {
        List<Server> servers = null;
        String serverListContent = ConfigReader.read(appContext, "server_list_opt.json");
        if (serverListContent != null) {
            try {
                JSONObject jsonObject = new JSONObject(serverListContent);
                servers = parseServerConfig(jsonObject);
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
        return servers;
    }

    /**
     * 从之前的服务器列表拷贝服务器负载信息
     */
    private List<Server> copyPreviousLoad(List<Server> servers) {
        // Writes each fresh load value onto the matching entry (same host) in
        // ServerCache.pingedServers, so the already-pinged list shows current loads; the passed
        // list itself is returned unchanged.
        if (ServerCache.pingedServers != null && servers != null) {
            for (Server previous : ServerCache.pingedServers) {
                for (Server current : servers) {
                    if (previous.host.equals(current.host)) {
                        previous.load = current.load;
                    }
                }
            }

        }
        return servers;
    }

    /**
     * Picks the server block for the user's country, falling back to DEFAULT, and returns null
     * instead of throwing on any parse error, which lets fetchServerList move on to its next
     * source.
     */
    private List<Server> parseServerConfig(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        JSONObject serverJson = null;
        String country = AccountHelper.getCountry(appContext);
        // An empty country goes straight to DEFAULT; otherwise the code is upper-cased with
        // Locale.US so lookups do not depend on the device locale.
        String name = TextUtils.isEmpty(country) ? "DEFAULT" : country.toUpperCase(Locale.US);
        serverJson = jsonObject.optJSONObject(name);

        // 该国家没有服务器，使用 default
        if (serverJson == null) {
            serverJson = jsonObject.optJSONObject("DEFAULT");
        }

        try {
            return parseServerJson(serverJson);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stores MTU settings as a side effect, then returns normal servers followed by VIP servers;
     * throws JSONException if the required "servers" array is missing.
     */
    private List<Server> parseServerJson(JSONObject serverJson) throws JSONException {
        if (serverJson == null) {
            return null;
        }

        // commonConfig lives on the instance, so a config read by an earlier parse on this fetcher
        // is reused when a later block has none; remote config is the last resort.
        if (serverJson.has("config")) {
            commonConfig = serverJson.getJSONObject("config");
        }

        if (commonConfig == null) {
            commonConfig = RemoteConfigManager.getJsonConfig("common_config.json");
        }

        // A missing or empty array resets valid_mtu to -1 rather than keeping a stale value.
        JSONArray mtuArray = serverJson.optJSONArray("all_mtus");
        if (mtuArray != null && mtuArray.length() != 0) {
            StringBuilder allMTU = new StringBuilder();
            // Walks the array backwards, so [1500, 1400] is stored as "1400,1500," with a trailing
            // comma.
            for (int i = mtuArray.length() - 1; i >= 0; i--) {
                allMTU.append(mtuArray.optInt(i)).append(",");
            }
            //保存 MTU 值
            SettingsWriter.putString(appContext, "all_mtus", allMTU.toString());

            // Only accounts of type 2 get the first array entry saved as valid_mtu, together with
            // the time it was saved.
            if (AccountHelper.isAccountType(appContext, 2)) {
                SettingsWriter.putInt(appContext, "valid_mtu", mtuArray.optInt(0));
                SettingsWriter.putLong(appContext, "save_valid_mtu_millis", System.currentTimeMillis());
            }

        } else {
            // 清空数据
            SettingsWriter.putInt(appContext, "valid_mtu", -1);
        }

        List<Server> servers = parseServerArray(serverJson.getJSONArray("servers"), false);
        if (serverJson.has("vip_servers")) {
            // VIP entries are appended after the normal ones and flagged isVip, which
            // filterVisibleServers and partitionServers rely on.
            servers.addAll(parseServerArray(serverJson.getJSONArray("vip_servers"), true));
        }

        return servers;
    }

    /**
     * Builds one Server per array entry; a missing "country" or "host" throws and aborts the whole
     * parse.
     */
    private ArrayList<Server> parseServerArray(JSONArray array, boolean isVip) throws JSONException {
        ArrayList<Server> servers = new ArrayList<>();

        if (array.length() == 0) {
            return servers;
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject serverItem = array.getJSONObject(i);
            Server server = new Server(serverItem.getString("country"));
            server.host = serverItem.getString("host");
            // Accepts either "load" or "server_load"; when neither key exists optInt gives 0.
            String loadKey = serverItem.has("load") ? "load" : "server_load";
            server.load = serverItem.optInt(loadKey);
            server.city = serverItem.optString("city", "");
            // -1 marks an unset MTU; parsePorts only uses the server's control-channel MTU when
            // both values are positive.
            server.mtu = serverItem.optInt("mtu", -1);
            server.controlChannelMtu = serverItem.optInt("control-channel-mtu", -1);

            server.isVip = isVip;
            // A per-server config overrides the shared one for that server's ports.
            if (serverItem.has("config")) {
                parsePorts(server, serverItem.getJSONObject("config"));
            } else {
                parsePorts(server, commonConfig);
            }
            servers.add(server);
        }
        return servers;
    }

    /**
     * Replaces the server's ports with plain TCP then UDP ports from "ports", followed by keyed
     * TCP then UDP ports from "prior_ports"; a config with neither key leaves the server with an
     * empty port list.
     */
    private void parsePorts(Server server, JSONObject configObject) {
        List<Port> ports = new ArrayList<>();
        if (configObject.has("ports")) {
            JSONObject portsObject = configObject.optJSONObject("ports");
            JSONArray tcpPorts = portsObject.optJSONArray("tcp");
            if (tcpPorts != null) {
                for (int i = 0; i < tcpPorts.length(); i++) {
                    ports.add(new HostPort(server.host, "tcp", tcpPorts.optInt(i)));
                }
            }
            JSONArray udpPorts = portsObject.optJSONArray("udp");
            if (udpPorts != null) {
                for (int i = 0; i < udpPorts.length(); i++) {
                    ports.add(new HostPort(server.host, "udp", udpPorts.optInt(i)));
                }
            }
        }

        // Ports here carry the "obscure-key" string and a control-channel MTU; TCP ports always
        // take the block's default MTU.
        if (configObject.has("prior_ports")) {
            JSONObject portsObject = configObject.optJSONObject("prior_ports");
            String obscureKey = portsObject.optString("obscure-key");
            int ccMtuDefault = portsObject.optInt("control-channel-mtu");
            JSONArray tcpPorts = portsObject.optJSONArray("tcp");
            if (tcpPorts != null) {
                for (int i = 0; i < tcpPorts.length(); i++) {
                    ports.add(new KeyedPort(obscureKey, ccMtuDefault, server.host, "tcp", tcpPorts.optInt(i)));
                }
            }
            JSONArray udpPorts = portsObject.optJSONArray("udp");
            if (udpPorts != null) {
                // Example: server mtu 1400 and controlChannelMtu 1250 gives 1250; if mtu is -1,
                // the block's default is used instead.
                int ccMtu = server.mtu > 0 && server.controlChannelMtu > 0 ? server.controlChannelMtu : ccMtuDefault;
                for (int i = 0; i < udpPorts.length(); i++) {
                    ports.add(new KeyedPort(obscureKey, ccMtu, server.host, "udp", udpPorts.optInt(i)));
                }
            }
        }

        server.setPorts(ports);
    }

    /**
     * 过滤出可见服务器列表
     * 显示策略：每个国家的每个城市只显示前3个服务器
     */
    private List<Server> filterVisibleServers(List<Server> servers) {
        // Returns the servers to ping, and rebuilds ServerCache.visibleServers and its saved copy
        // as a side effect.
        List<Server> vipServers = new ArrayList<>();
        Map<String, List<Server>> mapServers = new HashMap<>();
        List<Server> filteredServers = new ArrayList<>();

        // Cleared first so the visible list reflects only this fetch.
        ServerCache.visibleServers.clear();
        for (Server server : servers) {
            // vip服务器无论如何都显示，不参与过滤
            if (server.isVip) {
                vipServers.add(server);
                continue;
            }

            final String combKey = server.country + ":" + server.city;
            if (!mapServers.containsKey(combKey)) {
                mapServers.put(combKey, new ArrayList<>());
            }

            List<Server> countryServerList = mapServers.get(combKey);
            // Keeps at most the first three non-VIP servers per country:city pair; later ones with
            // the same key are dropped from both lists.
            if (countryServerList.size() < 3) {
                countryServerList.add(server);
            }
        }

        // 添加 vip服务器
        if (ServerCache.isVip()) {
            // For VIP users, VIP servers are both shown and pinged.
            filteredServers.addAll(vipServers);

        } else {
            try {
                // For other users, VIP servers are shown only on the legacy endpoint, and are
                // never returned for pinging.
                if (ApiFactory.create().isLegacyEndpoint()) {
                    ServerCache.visibleServers.addAll(vipServers);
                }

            } catch (ApiException e) {
                e.printStackTrace();
            }
        }

        // 添加普通服务器
        for (List<Server> value : mapServers.values()) {
            // HashMap values come back in no defined order, so groups may not follow the sorted
            // order, though each group's order is kept.
            filteredServers.addAll(value);
        }

        ServerCache.visibleServers.addAll(filteredServers);
        // Persists the visible list to server_visible.ser in the app's file path.
        FileUtils.writeObject(AccountHelper.getFilePath(appContext, "server_visible.ser"), ServerCache.visibleServers);
        return filteredServers;
    }

    /**
     * @return true representing that server list ping load need be refreshed.
     */
    private boolean needsRefresh() {
        // Re-pinging everything is required when forced, when there is no earlier ping result, or
        // when the last ping time is no longer recent.
        return forceFetch || ServerCache.pingedServers == null || ServerCache.pingedServers.size() == 0 ||
                !AccountHelper.isRecent(ConfigManager.getInstance().getLastPingTime());
    }

    /**
     * Decides which servers to ping, pings them, fills the rest from earlier or matching results,
     * splits them into valid and invalid, reports the split, saves the valid list, and updates the
     * refresh and ping timestamps only on success.
     */
    private void pingServers(List<Server> toPing) {
        if (toPing == null || toPing.size() == 0) {  // 不需要 pingServer
            return;
        }

        // 网络不可用时不 ping
        if (!AccountHelper.isNetworkAvailable(appContext)) {
            return;
        }

        boolean refreshing = false;
        List<List<Server>> categories = null;

        long pingStartTime = System.currentTimeMillis();
        // This branch implies ServerCache.pingedServers is non-null and non-empty, which
        // partitionServers' reuse mode iterates without a null check.
        if (!needsRefresh()) {
            // Load previous server loads
            categories = partitionServers(toPing, false);
            if (categories != null) {
                toPing = categories.get(0);
            }

        } else {
            // Marks this as a full refresh, so a successful ping also moves the five-minute
            // throttle timestamp.
            refreshing = true;

            // A free user on a refresh has no partition, so every filtered server is pinged.
            if (ServerCache.isVip()) {
                categories = partitionServers(toPing, true);
                if (categories != null) {
                    toPing = categories.get(0);
                }
            }
        }

        if (toPing != null && toPing.size() != 0) {
            // Fetch the server load.
            trackEvent("vpn_3_ping_server_list_start");

            // ping in batches of 50 servers
            for (int i = 0; i < toPing.size(); i += 50) {
                // Example: 120 servers are pinged as 0–50, 50–100 and 100–120.
                int endIndex = i + 50;
                if (endIndex > toPing.size()) {
                    endIndex = toPing.size();
                }

                PingWorker pingWorker = new PingWorker();
                // The sublist is a view into toPing, so results are written onto the same
                // Server objects.
                pingWorker.setServers(toPing.subList(i, endIndex));
                pingWorker.ping();
            }

            // Complete the skipped servers with the ping info of the pinged ones
            if (categories != null && !categories.get(1).isEmpty()) {
                // Skipped servers get their results either by copying from pinged twins (VIP
                // grouping) or already carry earlier results (reuse mode).
                List<Server> skippedServers = categories.get(1);
                if (ServerCache.isVip()) {
                    // Copy the ping results of matching pinged servers
                    for (Server skippedServer : skippedServers) {
                        for (Server pingedServer : toPing) {
                            // Only copies from a twin whose ping succeeded; delay -1 is treated as
                            // no result, leaving the skipped server as it was.
                            if (skippedServer.isSameServer(pingedServer) && pingedServer.delay != -1) {
                                skippedServer.delay = pingedServer.delay;
                                skippedServer.setPorts(pingedServer.getPorts());
                            }
                        }
                    }

                } else {
                    // Reuse-mode skipped servers already hold previous delay and ports, so they
                    // are merged back in for the valid/invalid split.
                    toPing.addAll(skippedServers);
                }
            }

            List<Server> validServers = new ArrayList<>();
            JSONArray validHosts = new JSONArray();
            JSONArray invalidHosts = new JSONArray();
            Set<String> invalidHostSet = new HashSet<>();

            // Split the servers into valid and invalid hosts
            for (Server server : toPing) {
                // The split rests only on whether a server still has ports after pinging.
                if (server.getPorts() != null && server.getPorts().size() > 0) {
                    validServers.add(server);
                    validHosts.put(server.host);

                } else {
                    invalidHosts.put(server.host);
                    invalidHostSet.add(server.host);
                }
            }

            // Replaced wholesale, so hosts that recover drop out of the invalid set.
            ServerCache.invalidHosts = invalidHostSet;
            reportPingResults(validHosts, invalidHosts);

            // Must run before saving, because it may add rescue servers to validServers.
            boolean rescued = addRescueServers(validServers);
            AccountHelper.savePingedServers(appContext, validServers);

            // A rescue counts as a failure even though the saved list is non-empty, and the
            // timestamps are left untouched so the next start() is not throttled.
            if (rescued || validServers.size() <= 0) {
                broadcastStep(121);
                trackEvent("vpn_3_ping_server_list_fail");

            } else {
                // Whole seconds spent pinging, reported with the success event.
                long timeSpentInPing = (System.currentTimeMillis() - pingStartTime) / 1000;
                trackEventWithExtra("vpn_3_ping_server_list_succ", "pingTime", String.valueOf(timeSpentInPing));
                broadcastStep(120);

                if (refreshing) {
                    ConfigManager.getInstance().setLastRefreshTime(System.currentTimeMillis());
                }

                ConfigManager.getInstance().setLastPingTime(System.currentTimeMillis());
            }
        }
    }

    /**
     * Returns false and clears rescue mode when real servers answered; otherwise marks up to
     * rescue_count random servers with delay 100 and load 50, adds them, sets rescue mode and
     * returns true.
     */
    private boolean addRescueServers(List<Server> validServers) {
        if (validServers.size() != 0) {
            ConfigManager.getInstance().setRescueMode(false);
            return false;

        } else {
            // 没有可用的服务器，可能是网络故障，也可能是ping功能无效
            // 随机挑选几台服务器，ping值设为100、负载设为50，方便用户点击连接
            if (ServerCache.allServers == null || ServerCache.allServers.size() == 0) {
                // With no servers at all there is nothing to rescue, so rescue mode is left
                // unchanged.
                return false;
            }

            int totalCount = ServerCache.allServers.size();
            int rescueCount = 4;
            JSONObject configObject = RemoteConfigManager.getJsonConfig("app_config");
            // A missing app_config or a missing or zero rescue_count falls back to 4.
            rescueCount = configObject == null ? 4 : configObject.optInt("rescue_count");
            if (rescueCount == 0) {
                rescueCount = 4;
            }

            // Capping at the list size lets the loop below terminate, since it needs that many
            // distinct indexes.
            if (rescueCount > totalCount) {
                rescueCount = totalCount;
            }

            ArrayList<Integer> selectedIndexes = new ArrayList<>();
            Random random = new Random();
            // Picks distinct random indexes; servers without ports still use up a pick, so fewer
            // than rescueCount may be added, possibly none.
            while (selectedIndexes.size() < rescueCount) {
                int randomIndex = random.nextInt(totalCount);
                if (!selectedIndexes.contains(randomIndex)) {
                    selectedIndexes.add(randomIndex);
                    Server rescueServer = ServerCache.allServers.get(randomIndex);
                    if (rescueServer.getPorts() != null && rescueServer.getPorts().size() > 0) {
                        rescueServer.delay = 100;
                        rescueServer.load = 50;
                        validServers.add(rescueServer);
                    }
                }
            }

            // Rescue mode is set whenever this point is reached, even if no server had ports.
            ConfigManager.getInstance().setRescueMode(true);
            return true;
        }
    }

    /**
     * Returns a two-element list: index 0 the servers to ping, index 1 those skipped. Group mode
     * pings each VIP server and the first non-VIP server of each country:city; reuse mode first
     * gives servers seen in the last ping their old delay and ports.
     */
    private List<List<Server>> partitionServers(List<Server> servers, boolean groupMode) {
        final List<Server> toPing = new ArrayList<>();
        List<Server> skipped = new ArrayList<>();
        List<Server> previousRecords = ServerCache.pingedServers;
        List<String> addedCountries = new ArrayList<>();
        boolean isFreeUser = !ServerCache.isVip();

        for (Server server : servers) {
            // In group mode only VIP users get entries; a free user gets two empty lists.
            if (groupMode) {
                if (!isFreeUser) {
                    // vip服务器无论如何都显示，不参与过滤
                    if (server.isVip) {
                        toPing.add(server);
                    } else {
                        // 每个国家:城市只 ping 第一台服务器，其余的放入不 ping 的列表
                        String combKey = server.country + ":" + server.city;
                        if (!addedCountries.contains(combKey)) {
                            toPing.add(server);
                            addedCountries.add(combKey);
                        } else {
                            // 同一国家:城市已有需要 ping 的服务器
                            skipped.add(server);
                        }
                    }
                }
            } else {
                // 之前 ping 过的服务器沿用之前的结果，不再 ping
                boolean found = false;
                // Matching is by host only; the first match wins.
                for (Server previous : previousRecords) {
                    if (server.host.equals(previous.host)) {
                        server.delay = previous.delay;
                        server.setPorts(previous.getPorts());
                        skipped.add(server);
                        found = true;
                        break;
                    }
                }

                // Unmatched servers are all pinged for free users; VIP users ping VIP servers plus
                // one per country:city, as in group mode.
                if (!found) {
                    if (isFreeUser) {       // 免费用户直接放入
                        toPing.add(server);
                    } else {
                        // vip服务器无论如何都显示，不参与过滤
                        if (server.isVip) {
                            toPing.add(server);
                        } else {
                            // 每个国家:城市只 ping 第一台服务器，其余的放入不 ping 的列表
                            String combKey = server.country + ":" + server.city;
                            if (!addedCountries.contains(combKey)) {
                                toPing.add(server);
                                addedCountries.add(combKey);
                            } else {
                                // 同一国家:城市已有需要 ping 的服务器
                                skipped.add(server);
                            }
                        }
                    }
                }
            }
        }

        List<List<Server>> result = new ArrayList<>();
        result.add(toPing);
        result.add(skipped);
        return result;
    }

    private void trackEvent(String eventName) {
        trackEventWithExtra(eventName, null, null);
    }

    /**
     * spentTime is measured in seconds from run()'s start; outside 0–120 only a timeout event
     * carrying this event's name is logged, and the extras are not sent.
     */
    private void trackEventWithExtra(String eventName, String key, String value) {
        int spentTime = (int) ((System.currentTimeMillis() - startTime) / 1000);
        if (spentTime < 0 || spentTime > 120) {
            EventTracker.logEventWithValue(appContext, "vpn_7_state_timeout", eventName);

        } else {
            Map<String, String> extra = new HashMap<>();
            extra.put("vpn_connected", OpenVpnService.isConnected() ? "yes" : "no");
            extra.put("is_wifi", AccountHelper.isWifi(appContext) ? "yes" : "no");
            // Every normal event carries VPN connection state, Wi-Fi state and country, plus the
            // one optional key/value pair.
            extra.put("country", AccountHelper.getCountry(appContext));
            if (key != null && value != null) {
                extra.put(key, value);
            }

            EventTracker.sendEvent(appContext, eventName, extra, spentTime);
        }
    }

    /**
     * Announces progress steps to any receiver registered for the app's step action.
     */
    private void broadcastStep(int step) {
        Intent intent = new Intent(ActionNames.getStepAction());
        intent.putExtra("step", step);
        appContext.sendBroadcast(intent);
    }

    /**
     * Builds the country, network and valid/invalid host payload on the calling thread, then posts
     * it on TaskExecutor so the fetch thread does not wait for the upload.
     */
    private void reportPingResults(final JSONArray validHosts, final JSONArray invalidHosts) {
        final JSONObject payload = new JSONObject();
        try {
            payload.put("country", AccountHelper.getCountry(appContext));
            payload.put("network", AccountHelper.getNetworkType(appContext));
            payload.put("valid", validHosts);
            payload.put("invalid", invalidHosts);

        } catch (JSONException e) {
        }

        // Network and URL errors are swallowed; stack traces print only in debug builds.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = ApiUrls.getUrl(ApiUrls.ApiUrlType.SERVER_PING);
                    JsonHttpClient.getInstance().post(url, payload);

                } catch (URISyntaxException e) {
                    if (CrashLogger.isDebug()) {
                        e.printStackTrace();
                    }

                } catch (JSONException e) {
                    if (CrashLogger.isDebug()) {
                        e.printStackTrace();
                    }

                } catch (IOException e) {
                    if (CrashLogger.isDebug()) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
