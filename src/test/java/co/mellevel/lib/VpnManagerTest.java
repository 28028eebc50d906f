/*
 * Runs VpnManager end to end under Robolectric against a local API server and local VPN endpoints.
 * Each test publishes a server inventory, activates and fetches it through ready(), then connects
 * and watches four things: the Recorder listener, the OpenVpnService state, the posted
 * notification and the tunnel builder that was established. setUp resets SDK state, points the
 * gateways at the API server and installs the OpenVPN client under the files directory. tearDown
 * resets again and stops the server and every endpoint made through endpoint(). node() and connect
 * need ready() or an equivalent setup first, because that is where the manager is created.
 */
package co.mellevel.lib;

import static co.mellevel.lib.SdkTestSupport.app;
import static co.mellevel.lib.SdkTestSupport.await;
import static co.mellevel.lib.SdkTestSupport.gateways;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import co.mellevel.lib.ad.AdTestSupport;
import co.mellevel.lib.net.ServerListFetcher;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.util.AccountHelper;
import co.mellevel.lib.util.ApiUrls;
import co.mellevel.lib.util.ConfigManager;
import co.mellevel.lib.util.ServerCache;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.ApiServer;
import standin.OpenVpnClient;
import standin.ShadowVpnServiceBuilder;
import standin.VpnEndpoint;

@RunWith(RobolectricTestRunner.class)
public class VpnManagerTest {

    /** Writes down every callback; accepts every switch. */
    static class Recorder implements VpnListener {
        final List<String> events = new ArrayList<>();
        /**
         * Holds only the latest sent count from onTraffic, not a running total, so a test can only
         * check that it rose above zero.
         */
        long sent;

        public void onPrepare() { events.add("prepare"); }
        public void onConnecting(VpnNode node) { events.add("connecting " + node.getHost()); }
        public void onConnected(VpnNode node) { events.add("connected " + node.getHost()); }
        /**
         * Disconnects are logged without a host, so tests match them by the bare word.
         */
        public void onDisconnected(VpnNode node) { events.add("disconnected"); }
        public void onError(int code, String message) { events.add("error " + code); }
        public void onPermissionRequired(Intent intent) { events.add("permission"); }
        public void onTraffic(long sent, long recv) { this.sent = sent; }
        /**
         * Returning true lets the manager go on to the next port; tests count these entries by the
         * "switch port" prefix.
         */
        public boolean shouldSwitchPort(int port, String proto) { events.add("switch port " + port); return true; }
        public boolean shouldSwitchServer(VpnNode node) { events.add("switch server " + node.getHost()); return true; }

        int count(String prefix) {
            int n = 0;
            // Copies the list before looping so an append that lands mid-count cannot break the
            // iteration.
            for (String event : new ArrayList<>(events)) if (event.startsWith(prefix)) n++;
            return n;
        }
    }

    private ApiServer api;
    /**
     * Every endpoint a test makes is kept here so tearDown can stop it, including ones the test
     * already stopped.
     */
    private final List<VpnEndpoint> endpoints = new ArrayList<>();
    private final Recorder recorder = new Recorder();
    private VpnManager manager;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        api = new ApiServer();
        // Points the API gateways at the local server, so activation, the server list fetch and
        // the "conn" report all reach it.
        gateways(api.url());
        // The client must be in the files directory before any connect tries to start it.
        OpenVpnClient.install(app().getFilesDir());
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.reset();
        api.stop();
        for (VpnEndpoint endpoint : endpoints) endpoint.stop();
    }

    private VpnEndpoint endpoint(String host) throws Exception {
        VpnEndpoint endpoint = new VpnEndpoint(host);
        endpoints.add(endpoint);
        return endpoint;
    }

    private static JSONObject server(String host, int... tcpPorts) throws Exception {
        JSONArray ports = new JSONArray();
        for (int port : tcpPorts) ports.put(port);
        return new JSONObject().put("country", "US").put("city", host).put("host", host)
                .put("config", new JSONObject().put("ports", new JSONObject().put("tcp", ports)));
    }

    /** Activates, fetches and pings the given servers the way the app's start does. */
    private void ready(JSONObject... servers) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject server : servers) list.put(server);
        // Servers are published under the "DEFAULT" key of the inventory.
        api.setInventory(new JSONObject().put("DEFAULT", new JSONObject().put("servers", list)));
        manager = SdkTestSupport.offlineManager();
        // The listener is attached before the fetch so the prepare callback it triggers is not
        // missed.
        manager.addListener(recorder);
        fetch();
        await(() -> recorder.events.contains("prepare"), 5000);
    }

    private static void fetch() throws Exception {
        // The activation result is saved as the user first. Then the fetcher's run() is called
        // directly, so the list is fetched on the test thread before this returns.
        AccountHelper.saveUser(app(), AccountHelper.activate(app(), ApiUrls.getUrl(ApiUrls.ApiUrlType.ACTIVATE)));
        new ServerListFetcher(app()).run();
    }

    private VpnNode node(String host) {
        // Throws an AssertionError naming the host when the manager holds no node with that host.
        for (VpnNode node : manager.getVpnNodes()) if (node.getHost().equals(host)) return node;
        throw new AssertionError(host);
    }

    private static String config() throws Exception {
        // Reads the client config that the connect writes to the cache directory, as UTF-8 text.
        return new String(Files.readAllBytes(new File(app().getCacheDir(), "client.conf").toPath()), "UTF-8");
    }

    private static Notification notification() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null until the service posts notification id 1000, which is why the tests poll
        // it through await.
        return shadowOf(nm).getNotification(1000);
    }

    @Test
    public void connectStartsTheServiceAndTheClientThroughToConnected() throws Exception {
        VpnEndpoint endpoint = endpoint("127.0.0.1");
        ready(server("127.0.0.1", endpoint.tcpPort()));

        manager.connect(node("127.0.0.1"));
        await(() -> recorder.count("connected") == 1, 20000);

        assertTrue(recorder.events.indexOf("connecting 127.0.0.1") < recorder.events.indexOf("connected 127.0.0.1"));
        assertTrue(config().contains("remote 127.0.0.1 " + endpoint.tcpPort()));
        assertTrue(OpenVpnService.isConnected());
        await(() -> notification() != null, 5000);
        assertEquals("Connected", notification().extras.getString(Notification.EXTRA_TITLE));
        // Holds the tunnel builder that was last established, with its addresses, routes and
        // disallowed apps.
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.established;
        assertEquals(List.of("10.8.0.2/24"), tun.addresses);
        assertEquals(List.of("0.0.0.0/0"), tun.routes);
        // The "conn" report is sent asynchronously, so it is awaited before its body's host is
        // read.
        await(() -> !api.requests("conn").isEmpty(), 5000);
        assertEquals("127.0.0.1", api.requests("conn").get(0).body.getString("host"));
    }

    @Test
    public void disconnectStopsClientAndServiceWithoutReconnecting() throws Exception {
        VpnEndpoint endpoint = endpoint("127.0.0.1");
        ready(server("127.0.0.1", endpoint.tcpPort()));
        manager.connect(node("127.0.0.1"));
        await(() -> recorder.count("connected") == 1, 20000);

        manager.disconnect();
        await(() -> recorder.count("disconnected") == 1, 10000);
        assertFalse(OpenVpnService.isRunning());
        assertNull(SdkTestSupport.host().get(OpenVpnService.class));

        // Lets 1.5 s of wall time pass and makes one more await pass, then checks again that no
        // service came back and no switch was asked for.
        Thread.sleep(1500);
        await(() -> true, 0);
        assertNull(SdkTestSupport.host().get(OpenVpnService.class));
        assertEquals(0, recorder.count("switch"));
    }

    @Test
    public void aDroppedTunnelTriesTheNextPortThenTheNextServer() throws Exception {
        VpnEndpoint first = endpoint("127.0.0.1");
        VpnEndpoint second = endpoint("127.0.0.1");
        VpnEndpoint other = endpoint("127.0.0.2");
        ready(server("127.0.0.1", first.tcpPort(), second.tcpPort()), server("127.0.0.2", other.tcpPort()));
        manager.connect(node("127.0.0.1"));
        await(() -> recorder.count("connected") == 1, 20000);
        String firstRemote = config();

        (firstRemote.contains(" " + first.tcpPort() + "\n") ? first : second).stop();
        await(() -> recorder.count("connected") == 2, 20000);
        assertTrue(recorder.events.contains("connected 127.0.0.1"));
        // A changed config shows the reconnect used the other port of the same host.
        assertFalse(config().equals(firstRemote));

        first.stop();
        second.stop();
        await(() -> recorder.events.contains("connected 127.0.0.2"), 30000);
        assertTrue(recorder.count("switch port") >= 1);
        assertTrue(recorder.events.contains("switch server 127.0.0.2"));
    }

    @Test
    public void trafficReachesListenersAndTheNotification() throws Exception {
        VpnEndpoint endpoint = endpoint("127.0.0.1");
        ready(server("127.0.0.1", endpoint.tcpPort()));
        manager.connect(node("127.0.0.1"));
        await(() -> recorder.sent > 0, 20000);
        // Polls until the notification text begins with the down-arrow character, which the
        // traffic update puts there.
        await(() -> String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith("\u2193"), 5000);
        assertTrue(String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT)).contains("bit/s"));
    }

    @Test
    public void theConnectWatchdogStopsAStartThatNeverConnects() throws Exception {
        // A socket bound to an ephemeral loopback port accepts TCP connections but never answers,
        // so the client starts but never connects.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            ready(server("127.0.0.1", silent.getLocalPort()));
            manager.connect(node("127.0.0.1"));
            await(() -> OpenVpnService.getVpnStatus() == 5, 10000);
            // Advances the main looper clock by 21 s, past the connect watchdog's 20 s, without
            // waiting in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
            await(() -> !OpenVpnService.isRunning(), 10000);
            assertEquals(0, recorder.count("connected"));
        }
    }

    @Test
    public void missingConsentAsksForPermission() throws Exception {
        VpnEndpoint endpoint = endpoint("127.0.0.1");
        ready(server("127.0.0.1", endpoint.tcpPort()));
        // A non-null prepare result means VPN consent is missing, so connect must report
        // permission instead of starting the service.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        manager.connect(node("127.0.0.1"));
        await(() -> recorder.events.contains("permission"), 5000);
        assertFalse(OpenVpnService.isRunning());
    }

    @Test
    public void aLostNetworkStopsTheTunnelAfterTheSetDelay() throws Exception {
        VpnEndpoint endpoint = endpoint("127.0.0.1");
        ready(server("127.0.0.1", endpoint.tcpPort()));
        // The delay is 3, matched by the 3 s looper advance below. Just after the network loss the
        // tunnel must still be up.
        OpenVpnService.setStopTimeAfterNetworkLost(3);
        manager.connect(node("127.0.0.1"));
        await(() -> recorder.count("connected") == 1, 20000);

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network and sending the connectivity broadcast simulates losing the
        // network.
        shadowOf(cm).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> true, 0);
        assertTrue(OpenVpnService.isConnected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> !OpenVpnService.isRunning(), 10000);
    }

    @Test
    public void aConnectBeforeTheListIsReadyStartsOnceItArrivesThoughNoRefreshWasDue() throws Exception {
        VpnEndpoint endpoint = endpoint("127.0.0.1");
        api.setInventory(new JSONObject().put("DEFAULT", new JSONObject().put("servers",
                new JSONArray().put(server("127.0.0.1", endpoint.tcpPort())))));
        // an activated install whose servers answered, but whose stored list is gone
        fetch();
        // Removes the stored list file, the in-memory server cache and the refresh time, so the
        // new manager starts with no list although the servers were fetched.
        new File(app().getFilesDir(), "servers.ser").delete();
        ServerCache.allServers = null;
        ConfigManager.getInstance().setLastRefreshTime(0);
        manager = SdkTestSupport.offlineManager();
        manager.addListener(recorder);

        // connect() is called with no node while no list is present; the test expects a connection
        // once the list arrives.
        manager.connect();
        await(() -> recorder.count("connected") == 1, 20000);
    }

    @Test
    public void aClientThatExitsBeforeItConnectsStopsTheServiceAndMovesOnAtOnce() throws Exception {
        VpnEndpoint endpoint = endpoint("127.0.0.1");
        ready(server("127.0.0.1", endpoint.tcpPort()));
        // Replaces lib/libvpn5.so beside the files directory with a shell script that exits at
        // once, so the started client ends before it connects.
        Files.write(new File(app().getFilesDir().getParentFile(), "lib/libvpn5.so").toPath(), "#!/bin/sh\nexit 0\n".getBytes("UTF-8"));

        manager.connect(node("127.0.0.1"));
        // well before the connect watchdog's 20 s
        await(() -> recorder.count("switch server") == 1, 5000);
    }

    @Test
    public void excludingThisAppFromTheTunnelTurnsShuntingOn() throws Exception {
        // The shunt setting is published before ready() so the manager sees it from the start.
        AdTestSupport.publish("vpn_shunt_config", "{'shunt_self': true}");
        VpnEndpoint endpoint = endpoint("127.0.0.1");
        ready(server("127.0.0.1", endpoint.tcpPort()));

        manager.connect(node("127.0.0.1"));
        await(() -> recorder.count("connected") == 1, 20000);
        assertEquals(List.of(app().getPackageName()), ShadowVpnServiceBuilder.established.disallowedApps);
        assertTrue(manager.isShuntTrafficOn());
        // Publishing nothing clears the shunt value for later tests.
        AdTestSupport.publish();
    }
}
