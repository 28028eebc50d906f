/*
 * Tests ServerListFetcher end to end. It loads the list from the API, filters it, pings the result
 * and reports valid and invalid hosts. When nothing answers it enters rescue mode, and it falls
 * back from the API to the cache file, then to remote config, then to a bundled list. It also
 * checks throttling and that a failed auth skips every source. setUp empties remote config, points
 * the gateways at a local server and saves an active user. endpoints tracks every opened endpoint
 * so tearDown can stop them.
 */
package co.mellevel.lib.net;

import static co.mellevel.lib.SdkTestSupport.app;
import static co.mellevel.lib.SdkTestSupport.await;
import static co.mellevel.lib.SdkTestSupport.gateways;
import static co.mellevel.lib.SdkTestSupport.record;
import static co.mellevel.lib.SdkTestSupport.steps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import co.mellevel.lib.SdkTestSupport;
import co.mellevel.lib.model.ConnectionInfo;
import co.mellevel.lib.model.KeyedPort;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.stat.config.RemoteConfigManager;
import co.mellevel.lib.util.AccountHelper;
import co.mellevel.lib.util.ActionNames;
import co.mellevel.lib.util.ApiUrls;
import co.mellevel.lib.util.ConfigManager;
import co.mellevel.lib.util.ServerCache;
import co.mellevel.lib.util.SettingsWriter;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.ApiServer;
import standin.VpnEndpoint;

@RunWith(RobolectricTestRunner.class)
public class ServerListFetcherTest {

    private ApiServer api;
    private final List<VpnEndpoint> endpoints = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        // Publishing an empty map before initialize keeps values published in one test from
        // leaking into the next.
        FirebaseRemoteConfig.publish(Collections.<String, String>emptyMap());
        RemoteConfigManager.initialize(app(), 0);
        api = new ApiServer();
        gateways(api.url());
        SdkTestSupport.offlineManager();
        AccountHelper.saveUser(app(), AccountHelper.activate(app(), ApiUrls.getUrl(ApiUrls.ApiUrlType.ACTIVATE)));
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.reset();
        api.stop();
        for (VpnEndpoint endpoint : endpoints) endpoint.stop();
    }

    /** A server at host whose tcp port and keyed udp port answer, or none when not reachable. */
    private JSONObject server(String country, String city, String host, boolean reachable) throws Exception {
        // An unreachable server gets closed ports, so pinging it fails.
        int tcp = VpnEndpoint.closedPort();
        int udp = VpnEndpoint.closedPort();
        if (reachable) {
            VpnEndpoint endpoint = new VpnEndpoint(host);
            endpoints.add(endpoint);
            tcp = endpoint.tcpPort();
            udp = endpoint.udpPort();
        }
        // prior_ports adds a keyed udp port with its own key and control-channel MTU beside the
        // plain tcp port, and every server reports load 30.
        return new JSONObject().put("country", country).put("city", city).put("host", host).put("load", 30)
                .put("config", new JSONObject()
                        .put("ports", new JSONObject().put("tcp", new JSONArray().put(tcp)))
                        .put("prior_ports", new JSONObject().put("obscure-key", "k1").put("control-channel-mtu", 1380)
                                .put("udp", new JSONArray().put(udp))));
    }

    /** US: four in New York and an unreachable one in Chicago, plus a VIP server; DEFAULT: one. */
    private JSONObject inventory(boolean reachable) throws Exception {
        JSONArray us = new JSONArray();
        for (int i = 1; i <= 4; i++) us.put(server("US", "New York", "127.0.0.1" + i, reachable));
        us.put(server("US", "Chicago", "127.0.0.15", false));
        return new JSONObject()
                .put("US", new JSONObject().put("servers", us).put("all_mtus", new JSONArray().put(1500).put(1400))
                        .put("vip_servers", new JSONArray().put(server("US", "Dallas", "127.0.0.16", false))))
                .put("DEFAULT", new JSONObject().put("servers", new JSONArray().put(server("DE", "Berlin", "127.0.0.20", false))));
    }

    private static Set<String> hosts(List<Server> servers) {
        Set<String> hosts = new HashSet<>();
        for (Server server : servers) hosts.add(server.host);
        return hosts;
    }

    @Test
    public void apiListIsFilteredPingedAndReported() throws Exception {
        api.setInventory(inventory(true));
        List<Intent> intents = record(app(), ActionNames.getStepAction());
        new ServerListFetcher(app()).run();
        // The run finishes off the test thread, so the test waits for step 104 and for the ping
        // report to reach the server.
        await(() -> steps(intents).contains(104) && !api.requests("ping").isEmpty(), 5000);

        // Six servers are loaded in all, one of them premium.
        assertEquals(6, ServerCache.allServers.size());
        assertEquals(1, ServerCache.premiumServers.size());
        // The MTUs are stored ascending, each followed by a comma.
        assertEquals("1400,1500,", SettingsWriter.getString(app(), "all_mtus"));
        int newYork = 0;
        for (Server server : ServerCache.visibleServers) {
            if ("New York".equals(server.city)) newYork++;
        }
        // Three of the four New York servers are expected to be visible.
        assertEquals(3, newYork);

        // Only the three visible New York servers are pinged, and each has both its tcp port and
        // its keyed udp port.
        assertEquals(3, ServerCache.pingedServers.size());
        for (Server server : ServerCache.pingedServers) {
            assertEquals("New York", server.city);
            assertEquals(2, server.getPorts().size());
            assertTrue(server.delay >= 0);
        }
        boolean keyed = false;
        // The keyed udp port keeps the key "k1" from prior_ports.
        for (Port port : ServerCache.pingedServers.get(0).getPorts()) keyed |= port instanceof KeyedPort && "k1".equals(port.key);
        assertTrue(keyed);
        // The unreachable Chicago host is recorded as invalid and appears in the report's invalid
        // list.
        assertTrue(ServerCache.invalidHosts.contains("127.0.0.15"));
        JSONObject report = api.requests("ping").get(0).body;
        assertEquals(3, report.getJSONArray("valid").length());
        assertEquals("127.0.0.15", report.getJSONArray("invalid").getString(0));
        // The saved pinged list must hold the same hosts as the cache.
        assertEquals(hosts(ServerCache.pingedServers), hosts(AccountHelper.loadPingedServers(app())));
        // Step 120 marks a normal ping result; the rescue test expects 121 in its place.
        assertEquals(List.of(103, 120, 104), steps(intents));
    }

    @Test
    public void rescueModeWhenNoServerAnswers() throws Exception {
        // every server is a rescue candidate; only those that kept their ports (not pinged) count
        FirebaseRemoteConfig.publish(Collections.singletonMap("app_config", "{\"rescue_count\": 9}"));
        // rescue_count 9 is published before initialize, and the looper is idled so the new value
        // is in effect before the run.
        RemoteConfigManager.initialize(app(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        api.setInventory(inventory(false));
        List<Intent> intents = record(app(), ActionNames.getStepAction());
        new ServerListFetcher(app()).run();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(103, 121, 104), steps(intents));
        // Each rescue server gets delay 100 and load 50, which replaces the load of 30 from the
        // inventory.
        assertEquals(2, ServerCache.pingedServers.size());
        for (Server server : ServerCache.pingedServers) {
            assertEquals(100, server.delay);
            assertEquals(50, server.load);
        }
    }

    @Test
    public void sourcesFallBackFromApiToCacheToRemoteConfigToAsset() throws Exception {
        // The first run loads from the API, which also writes the cache file used by the next run.
        api.setInventory(inventory(true));
        new ServerListFetcher(app()).run();
        assertTrue(hosts(ServerCache.allServers).contains("127.0.0.11"));

        // With the API down, the cached list still supplies 127.0.0.11.
        api.down = true;
        new ServerListFetcher(app()).run();
        assertTrue(hosts(ServerCache.allServers).contains("127.0.0.11"));

        // The delete must succeed, which proves the cache file was written. Removing it makes the
        // next run fall to remote config.
        assertTrue(new File(AccountHelper.getFilePath(app(), "server_list_opt.json")).delete());
        FirebaseRemoteConfig.publish(Collections.singletonMap("server_list_opt",
                new JSONObject().put("DEFAULT", new JSONObject().put("servers", new JSONArray()
                        .put(server("JP", "Tokyo", "127.0.0.30", true)))).toString()));
        RemoteConfigManager.initialize(app(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        new ServerListFetcher(app()).run();
        // Remote config alone supplies the list, so the Tokyo host is the only one.
        assertEquals(Collections.singleton("127.0.0.30"), hosts(ServerCache.allServers));

        // With remote config empty as well, the last source is the bundled list, whose only normal
        // host is 127.0.0.1.
        FirebaseRemoteConfig.publish(Collections.<String, String>emptyMap());
        RemoteConfigManager.initialize(app(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        new ServerListFetcher(app()).run();
        assertEquals(Collections.singleton("127.0.0.1"), hosts(ServerCache.normalServers));
    }

    @Test
    public void startIsThrottledForFiveMinutesAndRunsOnce() throws Exception {
        api.setInventory(inventory(true));
        List<Intent> intents = record(app(), ActionNames.getStepAction());
        // The last refresh was one minute ago, inside the five-minute window, so start does not
        // run and nothing is running afterwards.
        ConfigManager.getInstance().setLastRefreshTime(System.currentTimeMillis() - 60000);
        new ServerListFetcher(app()).start();
        assertFalse(ServerListFetcher.getRunning());

        // A 500 ms server delay keeps the first forced run busy when the second start arrives, and
        // the single 103 step shows that only one run took place.
        api.delayMillis = 500;
        new ServerListFetcher(app()).setForceFetch(true).start();
        new ServerListFetcher(app()).setForceFetch(true).start();
        await(() -> !ServerListFetcher.getRunning(), 10000);
        assertEquals(1, Collections.frequency(steps(intents), 103));
    }

    @Test
    public void failedAuthSkipsEverySource() throws Exception {
        // AUTH_FAILED must stop the fetch before any source is tried: no list is loaded, no
        // "servers" request is made and nothing is saved.
        ServerCache.user.status = ConnectionInfo.AUTH_FAILED;
        new ServerListFetcher(app()).run();

        assertNull(ServerCache.allServers);
        assertTrue(api.requests("servers").isEmpty());
        assertTrue(AccountHelper.loadPingedServers(app()).isEmpty());
    }
}
