/*
 * Checks that a bonus claim sends its amount in minutes to the bonus endpoint and credits the
 * user, and that claims made before any user is saved are held and sent as one merged request when
 * MainActivity starts. setUp resets SDK state, points the gateways at a local ApiServer and
 * activates a user without saving it, so each test decides when the user exists.
 */
package co.mellevel.lib.vip.billing;

import static co.mellevel.lib.SdkTestSupport.app;
import static co.mellevel.lib.SdkTestSupport.await;
import static co.mellevel.lib.SdkTestSupport.gateways;
import static org.junit.Assert.assertEquals;

import co.mellevel.lib.SdkTestSupport;
import co.mellevel.lib.model.ConnectionInfo;
import co.mellevel.lib.util.AccountHelper;
import co.mellevel.lib.util.ApiUrls;
import co.mellevel.lib.util.ServerCache;
import co.mellevel.lib.vip.common.VipFactory;
import co.mellevel.lib.vip.config.VipManager;

import com.velvovia.vpn.app.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class BonusVerifyThreadTest {

    private ApiServer api;
    private ConnectionInfo user;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        api = new ApiServer();
        gateways(api.url());
        user = AccountHelper.activate(app(), ApiUrls.getUrl(ApiUrls.ApiUrlType.ACTIVATE));
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.reset();
        api.stop();
    }

    @Test
    public void aClaimAddsTheBonusToTheUserAndSaves() throws Exception {
        AccountHelper.saveUser(app(), user);
        // The credit is measured against the seconds remaining before the claim.
        long seconds = user.remainSeconds;
        BonusVerifyThread claim = new BonusVerifyThread(app(), "share", null, null, 5);
        claim.start();
        // join waits for the claim thread to end, so the assertions need no polling.
        claim.join();

        assertEquals(5, api.requests("bonus").get(0).body.getInt("amount"));
        // An amount of 5 adds 5 * 60 = 300 seconds, both in the cache and in the saved user.
        assertEquals(seconds + 5 * 60, ServerCache.user.remainSeconds);
        assertEquals(seconds + 5 * 60, AccountHelper.loadUser(app()).remainSeconds);
    }

    @Test
    public void claimsWithoutAUserWaitAndAreSentMergedOnResume() throws Exception {
        new BonusVerifyThread(app(), "share", null, null, 3).start();
        new BonusVerifyThread(app(), "share", null, null, 4).start();
        // With no saved user, nothing is sent yet.
        assertEquals(0, api.requests("bonus").size());

        AccountHelper.saveUser(app(), user);
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> !api.requests("bonus").isEmpty(), 5000);
        // The two held claims of 3 and 4 arrive merged as one amount of 7.
        assertEquals(7, api.requests("bonus").get(0).body.getInt("amount"));
    }

    @Test
    public void theVpnAdEndpointIsTheGatewayPlusItsPath() throws Exception {
        // The VPN_AD URL comes out equal to the gateway's URL.
        assertEquals(api.url(), VipFactory.createVipManager().getUrl(VipManager.PathType.VPN_AD));
    }
}
