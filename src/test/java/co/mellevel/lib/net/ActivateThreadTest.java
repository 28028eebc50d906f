/*
 * Tests ActivateThread run on the test thread against two gateways, the first of which refuses
 * every request. The thread is expected to activate through the second gateway and fetch remains
 * once. It then saves the user to the cache, to storage and to ConfigManager, and broadcasts step
 * 101 before 102. tearDown resets again because the SDK state it fills is static.
 */
package co.mellevel.lib.net;

import static co.mellevel.lib.SdkTestSupport.app;
import static co.mellevel.lib.SdkTestSupport.await;
import static co.mellevel.lib.SdkTestSupport.gateways;
import static co.mellevel.lib.SdkTestSupport.record;
import static co.mellevel.lib.SdkTestSupport.steps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import co.mellevel.lib.SdkTestSupport;
import co.mellevel.lib.model.AccountStatus;
import co.mellevel.lib.util.AccountHelper;
import co.mellevel.lib.util.ActionNames;
import co.mellevel.lib.util.ConfigManager;
import co.mellevel.lib.util.ServerCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ActivateThreadTest {

    private ApiServer down;
    private ApiServer live;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        down = new ApiServer();
        // down makes this gateway fail, which forces the fallback to the next gateway in the list.
        down.down = true;
        live = new ApiServer();
        // The order matters: the failing gateway is listed first, so it is tried first.
        gateways(down.url(), live.url());
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.reset();
        down.stop();
        live.stop();
    }

    @Test
    public void activatesThroughTheNextGatewayAndSavesTheUserWithRemains() throws Exception {
        // record collects every step-action broadcast from here on, and steps extracts their step
        // numbers.
        final List<Intent> intents = record(app(), ActionNames.getStepAction());
        SdkTestSupport.offlineManager();
        new ActivateThread(app()).run();
        // The 102 broadcast may arrive after run returns, so the test polls for it.
        await(() -> steps(intents).contains(102), 5000);

        List<Integer> steps = steps(intents);
        assertTrue(steps.indexOf(101) < steps.indexOf(102));
        assertTrue(down.requests("activate").size() > 0);
        // The live server holds exactly one user, the one this activation created.
        ApiServer.User user = live.users().values().iterator().next();
        assertEquals(user.uid, ServerCache.user.uid);
        assertEquals(user.token, AccountHelper.loadUser(app()).token);
        assertEquals(user.remainSeconds, AccountHelper.loadUser(app()).remainSeconds);
        // Exactly one remains lookup is expected after activation.
        assertEquals(1, live.requests("remain").size());
        assertEquals(user.userName, ConfigManager.getInstance().getUserName());
    }

    @Test
    public void aRobotApiActivationSavesTheUser() throws Exception {
        // app_type 105 selects the robot API variant, and the same saved-user checks must hold for
        // it.
        SdkTestSupport.metaData().putInt("app_type", 105);
        SdkTestSupport.offlineManager();
        new ActivateThread(app()).run();

        ApiServer.User user = live.users().values().iterator().next();
        assertEquals(user.uid, ServerCache.user.uid);
        assertEquals(user.token, AccountHelper.loadUser(app()).token);
        assertEquals(user.userName, ConfigManager.getInstance().getUserName());
    }

    @Test
    public void anIllegalUserIsBroadcast() throws Exception {
        // New users are created with INVALID status, which the thread must report as an illegal
        // user.
        live.newUserStatus = AccountStatus.INVALID;
        final List<Intent> intents = record(app(), ActionNames.getStepAction());
        SdkTestSupport.offlineManager();
        new ActivateThread(app()).run();
        await(() -> steps(intents).contains(102), 5000);

        boolean illegal = false;
        // Any one step intent carrying illegal_user set to true is enough.
        for (Intent intent : intents) {
            illegal |= intent.getBooleanExtra("illegal_user", false);
        }
        assertTrue(illegal);
    }
}
