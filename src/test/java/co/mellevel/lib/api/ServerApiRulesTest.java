/*
 * Tests the rules each ServerApi variant applies without a network: server weight, VIP and
 * subscription validity, traffic formatting and connect parameters. vip() builds VipInfo from JSON
 * through Gson, so the field names in that string must match the ones VipInfo maps. forgetUser
 * clears the static ServerCache.user after each test because the robot tests set it.
 */
package co.mellevel.lib.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.format.DateUtils;

import co.mellevel.lib.model.ConnectionInfo;
import co.mellevel.lib.model.HostPort;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.util.ServerCache;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ServerApiRulesTest {

    private static final long DAY = DateUtils.DAY_IN_MILLIS;

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void forgetUser() {
        ServerCache.user = null;
    }

    /**
     * remain_time, expire_time, auto_renewing and request_time are the only VipInfo fields these
     * tests control.
     */
    private static VipInfo vip(long remain, long expire, boolean autoRenewing, long requestTime) {
        return new Gson().fromJson("{\"remain_time\":" + remain + ",\"expire_time\":" + expire
                + ",\"auto_renewing\":" + autoRenewing + ",\"request_time\":" + requestTime + "}", VipInfo.class);
    }

    @Test
    public void getWeightPerVariant() {
        // latency capped at 500, ratio 1 + 2 * 0.5^2 = 1.5
        assertEquals(1500, new DefaultServerApi().getWeight(250, 1000));
        // A latency far above the cap with a base of 1000 is expected to give 2000.
        assertEquals(2000, new DefaultServerApi().getWeight(9999, 1000));
        // 3 * 1000 reaches 3000 and collapses to 1
        assertEquals(1, new DefaultServerApi().getWeight(0, 1000));
        // A base of 0 gives a weight of 0 whatever the latency.
        assertEquals(0, new DefaultServerApi().getWeight(100, 0));
        // Robot and Pro ignore latency
        assertEquals(2000, new RobotServerApi().getWeight(0, 1000));
        // A base of 3000 collapses to 1 for Pro as well.
        assertEquals(1, new ProServerApi().getWeight(400, 3000));
        // Sorted uses Robot's cap of 100
        assertEquals(1500, new SortedServerApi().getWeight(50, 1000));
    }

    @Test
    public void vipValidityComparesExpiryWithRequestTimeAndGrace() {
        DefaultServerApi api = new DefaultServerApi();
        // The request time is placed at day 1000, so expiry times set days before it stay
        // positive.
        long request = 1000 * DAY;
        // A remain_time of 60 keeps VIP valid although expiry is 10 days before the request, while
        // a non-renewing subscription that has expired is not valid.
        assertTrue(api.hasValidVip(vip(60, request - 10 * DAY, false, request)));
        assertFalse(api.isSubscriptionValid(vip(60, request - 10 * DAY, false, request)));
        // An auto-renewing subscription that expired one day before the request still counts as
        // valid, but one that expired three days before does not. Any grace period therefore lies
        // between one and three days.
        assertTrue(api.isSubscriptionValid(vip(0, request - DAY, true, request)));
        assertFalse(api.hasValidVip(vip(0, request - 3 * DAY, true, request)));
        // Without auto-renewal, expiry 1 ms before the request is invalid and 1 ms after is valid,
        // so there is no grace.
        assertFalse(api.hasValidVip(vip(0, request - 1, false, request)));
        assertTrue(api.hasValidVip(vip(0, request + 1, false, request)));
    }

    @Test
    public void robotAndProCompareExpiryWithTheClock() {
        long now = System.currentTimeMillis();
        // The request time is ten days stale, so expiry one day before now is nine days after the
        // request. DefaultServerApi measures against the request and accepts it; the robot variant
        // measures against the clock and rejects it.
        long staleRequest = now - 10 * DAY;
        assertTrue(new DefaultServerApi().hasValidVip(vip(0, now - DAY, false, staleRequest)));
        assertFalse(new RobotServerApi().hasValidVip(vip(0, now - DAY, false, staleRequest)));
        assertFalse(new ProServerApi().hasValidVip(vip(0, now - 3 * DAY, true, staleRequest)));
        // Pro accepts an auto-renewing subscription that expired one day ago even with
        // request_time 0, so it also measures against the clock.
        assertTrue(new ProServerApi().isSubscriptionValid(vip(0, now - DAY, true, 0)));
    }

    @Test
    public void formatTrafficUsesBitsBase1000ForSpeedAndBytesBase1024ForSize() {
        // Sizes divide by 1024: 1536 B is 1.5 KB and 1000 B stays in bytes. Speeds are bytes times
        // 8 divided by 1000: 250 B gives 2000 bit, which is 2.0 kbit, and 100 B gives 800 bit.
        assertEquals("1.5 KB", VpnNotifier.formatTraffic(1536, false));
        assertEquals("1000 B", VpnNotifier.formatTraffic(1000, false));
        assertEquals("2.0 kbit", VpnNotifier.formatTraffic(250, true));
        assertEquals("800 bit", VpnNotifier.formatTraffic(100, true));
        assertEquals("1.0 MB", VpnNotifier.formatTraffic(1024 * 1024, false));
    }

    private static Server server() {
        Server server = new Server("US");
        server.host = "vpn1.test";
        server.setPorts(Collections.<Port>singletonList(new HostPort("vpn1.test", "udp", 1194)));
        return server;
    }

    private static ConnectionInfo user(int uid, String token) {
        ConnectionInfo user = new ConnectionInfo();
        user.uid = uid;
        user.token = token;
        user.userId = uid * 10;
        return user;
    }

    @Test
    public void defaultConnectParamsDescribeTheUserAndPort() throws Exception {
        // user() sets userId to ten times the uid, so uid 7 gives user_id 70.
        ConnectionInfo user = user(7, "secret");
        user.setVipInfo(vip(60, 0, false, 0));
        // remain_time 60 makes the user VIP, and is_vip is sent as the string "true"; port index 0
        // selects the single udp 1194 port.
        JSONObject params = new DefaultServerApi().buildConnectParams(context, user, server(), 0);

        assertEquals(7, params.getInt("uid"));
        assertEquals("secret", params.getString("token"));
        assertEquals(70, params.getInt("user_id"));
        assertEquals("true", params.getString("is_vip"));
        assertEquals("vpn1.test", params.getString("host"));
        assertEquals("udp", params.getString("protocal"));
        assertEquals(1194, params.getInt("port"));
        assertEquals("DEFAULT", params.getString("channel_name"));

        // Port index 3 is out of range for a one-port server, and the result is an empty object
        // rather than an exception.
        assertEquals(0, new DefaultServerApi().buildConnectParams(context, user, server(), 3).length());
    }

    @Test
    public void robotConnectParamsTakeTheCurrentUser() throws Exception {
        // With no current user set, the robot variant returns only partial parameters: app_type
        // 101 and no token.
        JSONObject partial = new RobotServerApi().buildConnectParams(context, user(1, "a"), server(), 0);
        assertEquals(101, partial.getInt("app_type"));
        assertFalse(partial.has("token"));

        // The robot variant takes user_id and token from ServerCache.user and ignores the user it
        // is passed. Here user_id is the cached uid 2, not its userId of 20, and the key is
        // "protocol".
        ServerCache.user = user(2, "current");
        JSONObject params = new RobotServerApi().buildConnectParams(context, user(1, "a"), server(), 0);
        assertEquals(2, params.getInt("user_id"));
        assertEquals("current", params.getString("token"));
        assertEquals("udp", params.getString("protocol"));
        assertEquals(context.getPackageName(), params.getString("app_pkg_name"));
    }
}
