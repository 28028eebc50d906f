/*
 * Tests both sides of the invite bonus against the stage's API, starting each test with a user
 * activated and saved. An invitee with a stored referral link claims its days once, and an inviter
 * collects the days its invitees earned.
 */
package com.velvovia.vpn.invite;

import static co.mellevel.lib.SdkTestSupport.app;
import static org.junit.Assert.assertEquals;

import co.mellevel.lib.net.JsonHttpClient;
import co.mellevel.lib.util.AccountHelper;
import co.mellevel.lib.util.ApiUrls;
import co.mellevel.lib.util.ServerCache;

import com.velvovia.vpn.app.AppStage;
import com.velvovia.vpn.support.PreferenceStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InviteBonusTest {

    private AppStage stage;

    @Before
    public void setUp() throws Exception {
        stage = new AppStage();
        // Activates against the stage API and saves the user, whose id and remaining time the
        // tests then read.
        AccountHelper.saveUser(app(), AccountHelper.activate(app(), ApiUrls.getUrl(ApiUrls.ApiUrlType.ACTIVATE)));
    }

    @After
    public void tearDown() throws Exception {
        stage.close();
    }

    @Test
    public void theInviteeClaimsItsDaysOnceForAStoredReferral() throws Exception {
        long seconds = ServerCache.user.remainSeconds;
        // The referral 42 in this link is expected as the inviter_user_id sent to the API.
        PreferenceStore.getInstance().setInvitedByFacebook("https://invite.test/?referral=42");

        InviteeBonusTask task = new InviteeBonusTask();
        task.start();
        task.join();
        // The second task is started but not joined; the asserts expect only one invitee request
        // in total.
        InviteeBonusTask again = new InviteeBonusTask();
        again.start();

        assertEquals(7, PreferenceStore.getInstance().getInvitedBonusDays());
        // 7 days add 7 × 86400 = 604800 seconds to the saved user's time.
        assertEquals(seconds + 7 * 86400L, AccountHelper.loadUser(app()).remainSeconds);
        assertEquals(1, stage.api.requests("invitee").size());
        assertEquals(42, stage.api.requests("invitee").get(0).body.getInt("inviter_user_id"));
    }

    @Test
    public void theInviterStoresTheDaysItsInviteesEarned() throws Exception {
        JSONObject claim = new JSONObject().put("invitee_user_id", 50).put("bonus_days", 7)
                .put("inviter_user_id", ServerCache.user.userId);
        // An invitee claim naming this user as inviter is posted first, so the API has one invitee
        // (50) to credit: 1 × 7 days.
        JsonHttpClient.getInstance().post(ApiUrls.getUrl(ApiUrls.ApiUrlType.INVITEE_BONUS), claim);

        InviterBonusTask task = new InviterBonusTask();
        task.start();
        task.join();

        assertEquals(7, PreferenceStore.getInstance().getInviterBonusDays());
    }
}
