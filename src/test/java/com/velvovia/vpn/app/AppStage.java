package com.velvovia.vpn.app;

import static co.mellevel.lib.SdkTestSupport.app;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.widget.ListView;

import co.mellevel.lib.SdkTestSupport;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.net.ActivateThread;
import co.mellevel.lib.net.ServerListFetcher;
import co.mellevel.lib.util.ServerCache;
import co.mellevel.lib.stat.config.RemoteConfigManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import standin.ApiServer;
import standin.OpenVpnClient;
import standin.TestAds;
import standin.VpnEndpoint;

/**
 * This machine as the app's world: the API server with one VPN server (127.0.0.3) in its list,
 * the native client installed, the gateways and the diagnosis setting pointed here.
 */
public class AppStage implements AutoCloseable {

    public static final String SERVER_HOST = "127.0.0.3";

    public final ApiServer api;
    public final VpnEndpoint server;

    public AppStage() throws Exception {
        SdkTestSupport.reset();
        api = new ApiServer();
        server = new VpnEndpoint(SERVER_HOST);
        setServers(server(SERVER_HOST, server.tcpPort(), server.udpPort()));
        OpenVpnClient.install(app().getFilesDir());
        // Points the app's gateways at the API server, so its requests reach it.
        SdkTestSupport.gateways(api.url());
        String download = api.url() + "/download/";
        // Every download URL is the API's /download/ path, which streams paced data for the speed
        // test.
        JSONObject diagnose = new JSONObject().put("test_server", SERVER_HOST)
                .put("download_urls", new JSONArray().put(download).put(download).put(download))
                .put("report_url", api.url() + "/diagnose/report/");
        // the featured app (a home ad) with local pictures
        JSONObject home = new JSONObject().put("home_full", new JSONArray().put(new JSONObject()
                .put("content_id", "speed").put("app_pkg_name", "com.velvovia.speedtest").put("ad_name", "Speed Test")
                .put("ad_desc", "How fast is your connection?").put("action", "Install").put("layout_type", 1)
                .put("icon_url", TestAds.imageUrl(app(), "home-icon", 64, 64, Color.rgb(25, 118, 210)))
                .put("icon_name", "speed_icon.png").put("image_name", "speed_image.png")
                .put("image_url", TestAds.imageUrl(app(), "home-image", 320, 180, Color.rgb(56, 142, 60)))));
        Map<String, String> config = new HashMap<>();
        config.put("diagnose_config", diagnose.toString());
        config.put("home_ad_config", home.toString());
        // Publish, then initialize, then idle the main looper, so the config is in place before
        // any activity is built.
        FirebaseRemoteConfig.publish(config);
        RemoteConfigManager.initialize(app(), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A VPN server of the API's list at host, with these ports. */
    public static JSONObject server(String host, int tcpPort, int udpPort) throws Exception {
        // Each server has exactly one tcp and one udp port, given as one-element arrays under
        // config.ports.
        return new JSONObject().put("country", "US").put("city", "Local").put("host", host)
                .put("config", new JSONObject().put("ports", new JSONObject()
                        .put("tcp", new JSONArray().put(tcpPort))
                        .put("udp", new JSONArray().put(udpPort))));
    }

    /** The API lists these servers to every country. */
    public void setServers(JSONObject... servers) throws Exception {
        // Only DEFAULT is set, so every country gets this same list.
        api.setInventory(new JSONObject().put("DEFAULT", new JSONObject().put("servers", new JSONArray(servers))));
    }

    /**
     * Waits until nodes show the API's server. On a fresh install VpnManager starts the
     * activation and a server-list fetch together; when that first fetch, made without a user,
     * is still running as the activation ends, no second fetch follows, so the list is fetched
     * again by hand, as a user's refresh would.
     */
    public void awaitApiServers(final ListView nodes) throws Exception {
        // First waits, for up to 20 s, for a user and for both the fetch and the activation to
        // end. Otherwise the check below could run mid-fetch and fetch again for no reason.
        SdkTestSupport.await(() -> ServerCache.user != null && !ServerListFetcher.getRunning() && !ActivateThread.isRunning(), 20000);
        if (!showsApiServer(nodes)) {
            VpnManager.getInstance().refreshServers(true);
        }
        SdkTestSupport.await(() -> showsApiServer(nodes), 20000);
    }

    private static boolean showsApiServer(ListView nodes) {
        for (int i = 0; i < nodes.getCount(); i++) {
            // Matches the host in each item's string form, so this relies on a list item's
            // toString containing its host.
            if (String.valueOf(nodes.getItemAtPosition(i)).contains(SERVER_HOST)) return true;
        }
        return false;
    }

    @Override
    public void close() throws Exception {
        SdkTestSupport.reset();
        api.stop();
        server.stop();
    }
}
