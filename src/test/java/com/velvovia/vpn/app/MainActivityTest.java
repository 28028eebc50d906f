/*
 * Runs MainActivity against a fresh AppStage for each test, built before the test and closed after
 * it. The tests cover the first activation and server list, skipping a dead server on connect, a
 * VIP user known to the API, the ad slot with the featured app, and the rate dialog leading to
 * feedback.
 */
package com.velvovia.vpn.app;

import static co.mellevel.lib.SdkTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import co.mellevel.lib.SdkTestSupport;
import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.HomeAdActivity;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.rate.RateDialogFragment;
import co.mellevel.lib.stat.config.RemoteConfigManager;
import co.mellevel.lib.util.AccountHelper;
import co.mellevel.lib.util.ServerCache;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.velvovia.vpn.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;
import java.util.Comparator;

import standin.ApiServer;
import standin.VpnEndpoint;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private AppStage stage;

    @Before
    public void setUp() throws Exception {
        stage = new AppStage();
    }

    @After
    public void tearDown() throws Exception {
        stage.close();
    }

    @Test
    public void aFreshInstallActivatesAndShowsTheServersOfTheApi() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        stage.awaitApiServers(activity.findViewById(R.id.nodes));
        // Exactly one user exists on the API, so the fresh install activated once.
        assertEquals(1, stage.api.users().size());
        assertTrue(state(activity).startsWith("Ready"));
    }

    @Test
    public void theListLeavesOutADeadServerAndConnectWithoutAPickReachesALiveOne() throws Exception {
        VpnEndpoint other = new VpnEndpoint("127.0.0.5");
        int closed = VpnEndpoint.closedPort();
        stage.setServers(AppStage.server("127.0.0.4", closed, closed),
                AppStage.server(AppStage.SERVER_HOST, stage.server.tcpPort(), stage.server.udpPort()),
                AppStage.server("127.0.0.5", other.tcpPort(), other.udpPort()));
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView nodes = activity.findViewById(R.id.nodes);
        stage.awaitApiServers(nodes);
        assertEquals(2, nodes.getCount());

        // the list the API gave, the dead server first
        ServerCache.allServers.sort(Comparator.comparing(server -> !server.host.equals("127.0.0.4")));
        // Connect is tapped without picking a server, so the app has to get past the dead server,
        // sorted first above, and reach the connected state within 30 s.
        activity.findViewById(R.id.connect).performClick();
        SdkTestSupport.await(() -> state(activity).startsWith(activity.getString(R.string.state_connected)), 30000);
        // The extra endpoint is stopped here because the stage closes only its own server.
        other.stop();
    }

    @Test
    public void aReinstallThatTheApiKnowsAsVipShowsTheVipButtonOnceTheListIsReady() throws Exception {
        // The API already knows this device id with one day of VIP left, so activation returns VIP
        // info as it would for a reinstall.
        ApiServer.User known = new ApiServer.User();
        known.uid = 1;
        known.vip = new JSONObject().put("expire_time", System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS).put("remain_time", 86400);
        stage.api.users().put(AccountHelper.buildRequestParams(app()).getString("device_id"), known);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        stage.awaitApiServers(activity.findViewById(R.id.nodes));

        assertTrue(ServerCache.isVip());
        // Once the list is ready, the VIP button shows the VIP state text.
        assertEquals(activity.getString(R.string.state_vip), ((Button) activity.findViewById(R.id.vip)).getText().toString());
    }

    /**
     * Returns the state view's text, for example one starting with "Ready" or with the connected
     * string.
     */
    private static String state(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.state)).getText().toString();
    }

    @Test
    public void theAdSlotShowsANativeAdAndTheFeaturedAppOpensTheHomeAdPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final FrameLayout slot = activity.findViewById(R.id.ad_slot);

        // Polls for up to 10 s until the slot holds a native ad view and a full_home ad is loaded
        // for home_full. Without that ad, the featured app button has no page to open.
        SdkTestSupport.await(() -> slot.getChildCount() > 0 && AdManager.fetchAdOfType("home_full", "full_home") != null, 10000);
        assertEquals("Test ad main-native",
                ((TextView) slot.findViewById(co.mellevel.lib.ad.R.id.ad_headline)).getText().toString());
        activity.findViewById(R.id.home_ad).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeAdActivity.class.getName(), page.getComponent().getClassName());
        // The placement reaches HomeAdActivity as the ad_placement extra.
        assertEquals("home_full", page.getStringExtra("ad_placement"));
    }

    @Test
    public void rateUsShowsTheRemoteRateDialogWhoseFeedbackOpensTheFeedbackScreen() throws Exception {
        // Template 3 of rate_config is published before the activity starts, so the dialog is
        // built from it.
        FirebaseRemoteConfig.publish(Collections.singletonMap("rate_config", "{\"template\": 3}"));
        RemoteConfigManager.initialize(app(), 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.rate).performClick();
        // Advances the main looper two seconds so the dialog tagged "rate" is shown and has its
        // view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        RateDialogFragment dialog = (RateDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("rate");
        assertEquals("Sorry to hear that", ((TextView) dialog.getView().findViewById(R.id.tv_fb_title)).getText().toString());
        // One star is tapped and the looper advanced a second before the feedback button is used.
        dialog.getView().findViewById(R.id.iv_star1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        dialog.getView().findViewById(R.id.tv_feedback_btn).performClick();
        assertEquals(ACFeedbackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
