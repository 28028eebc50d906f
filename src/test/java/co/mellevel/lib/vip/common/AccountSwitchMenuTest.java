/*
 * Checks the account menu on MainActivity: picking a device account logs the app in as that
 * account's user, and leaving a VIP user for a free one clears VIP and fetches the server list
 * again. The local ApiServer keys users by account name and has an empty DEFAULT inventory; setUp
 * and tearDown reset SDK state and stop the server. Each test waits for the activity's start-up
 * background work before acting, and finds the menu's list by walking down first children.
 */
package co.mellevel.lib.vip.common;

import static co.mellevel.lib.SdkTestSupport.app;
import static co.mellevel.lib.SdkTestSupport.await;
import static co.mellevel.lib.SdkTestSupport.gateways;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import co.mellevel.lib.SdkTestSupport;
import co.mellevel.lib.model.HostPort;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.util.AccountHelper;
import co.mellevel.lib.util.ApiUrls;
import co.mellevel.lib.util.ConfigManager;
import co.mellevel.lib.util.ServerCache;

import com.velvovia.vpn.R;
import com.velvovia.vpn.app.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AccountSwitchMenuTest {

    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        api = new ApiServer();
        api.setInventory(new JSONObject().put("DEFAULT", new JSONObject()));
        gateways(api.url());
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.reset();
        api.stop();
    }

    /**
     * A VIP record that expires one day from now, with 86400 seconds remaining, stamped with the
     * current time.
     */
    private static JSONObject vip() throws Exception {
        long now = System.currentTimeMillis();
        return new JSONObject().put("expire_time", now + DateUtils.DAY_IN_MILLIS).put("remain_time", 86400).put("request_time", now);
    }

    @Test
    public void switchingFromVipToAFreeAccountRefetchesTheServers() throws Exception {
        AccountManager accounts = AccountManager.get(app());
        shadowOf(accounts).addAccount(new Account("paid@mail.test", "com.google"));
        shadowOf(accounts).addAccount(new Account("free@mail.test", "com.google"));
        // this install's user is VIP, as is the paid account; the free one is not
        AccountHelper.activate(app(), ApiUrls.getUrl(ApiUrls.ApiUrlType.ACTIVATE));
        // The server's first user is this install's activated user, made VIP here.
        api.users().values().iterator().next().vip = vip();
        // The paid account maps to a VIP user with uid 2; no entry is added for the free account.
        ApiServer.User paid = new ApiServer.User();
        paid.uid = 2;
        paid.vip = vip();
        api.users().put("paid@mail.test", paid);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the fetch the start makes would refuse the switch's forced one while it runs
        SdkTestSupport.awaitBackground();
        // Activating again and saving loads the now-VIP user into the cache, and one pinged server
        // is saved so a server list exists before the switch.
        AccountHelper.saveUser(app(), AccountHelper.activate(app(), ApiUrls.getUrl(ApiUrls.ApiUrlType.ACTIVATE)));
        Server cached = new Server("US");
        cached.host = "127.0.0.1";
        cached.setPorts(new ArrayList<Port>(List.of(new HostPort("127.0.0.1", "tcp", 443))));
        AccountHelper.savePingedServers(app(), new ArrayList<>(List.of(cached)));
        assertTrue(ServerCache.isVip());
        // Fetches so far, so the wait below can detect a new one.
        int fetches = api.requests("servers").size();

        activity.findViewById(R.id.account).performClick();
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        ListView items = findList(popup);
        // Three entries for the two accounts; index 1 leads to the free account, as the wait below
        // confirms.
        assertEquals(3, items.getAdapter().getCount());
        items.performItemClick(null, 1, 0);
        await(() -> "free@mail.test".equals(AccountHelper.getCurrentAccount(app())), 10000);

        assertFalse(ServerCache.isVip());
        // The cache now holds the free account's user, uid 3.
        assertEquals(3, ServerCache.user.uid);
        await(() -> api.requests("servers").size() > fetches, 10000);
    }

    @Test
    public void openingTheMenuKeepsTheLoginAndSwitchingTakesTheAccountsLogin() throws Exception {
        shadowOf(AccountManager.get(app())).addAccount(new Account("other@mail.test", "com.google"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SdkTestSupport.awaitBackground();
        // Login name set during start-up; opening the menu alone must leave it unchanged.
        String login = ConfigManager.getInstance().getUserName();
        assertFalse(login.isEmpty());

        activity.findViewById(R.id.account).performClick();
        SdkTestSupport.awaitBackground();
        // The menu's background work and its main-thread posts finish before the login is
        // compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(login, ConfigManager.getInstance().getUserName());

        // Item 0 leads to the other account, whose user name as the server holds it becomes the
        // login.
        findList(shadowOf(app()).getLatestPopupWindow()).performItemClick(null, 0, 0);
        await(() -> "other@mail.test".equals(AccountHelper.getCurrentAccount(app())), 10000);
        assertEquals(api.users().get("other@mail.test").userName, ConfigManager.getInstance().getUserName());
    }

    /** The menu's list: the popup's first descendant down the first children. */
    private static ListView findList(PopupWindow popup) {
        View view = popup.getContentView();
        while (!(view instanceof ListView)) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        return (ListView) view;
    }
}
