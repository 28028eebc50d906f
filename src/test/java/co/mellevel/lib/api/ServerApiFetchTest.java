/*
 * Tests fetchServers against a local API server that the SDK gateways point to. A refused token
 * must return null and empty both the cached and the saved server lists. SortedServerApi must make
 * no request until a user exists.
 */
package co.mellevel.lib.api;

import static co.mellevel.lib.SdkTestSupport.app;
import static co.mellevel.lib.SdkTestSupport.gateways;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.mellevel.lib.SdkTestSupport;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.util.AccountHelper;
import co.mellevel.lib.util.ApiUrls;
import co.mellevel.lib.util.ServerCache;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ServerApiFetchTest {

    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        api = new ApiServer();
        // An inventory holding only an empty DEFAULT entry is enough for the list request to
        // succeed.
        api.setInventory(new JSONObject().put("DEFAULT", new JSONObject()));
        gateways(api.url());
    }

    @After
    public void tearDown() {
        api.stop();
    }

    private String serversUrl() {
        return ApiUrls.getUrl(ApiUrls.ApiUrlType.SERVERS_LIST_OPT);
    }

    @Test
    public void refusedTokenClearsTheSavedServers() throws Exception {
        // Activating and saving a user gives the fetch a uid and token that the local server
        // accepts.
        AccountHelper.saveUser(app(), AccountHelper.activate(app(), ApiUrls.getUrl(ApiUrls.ApiUrlType.ACTIVATE)));
        assertNotNull(new DefaultServerApi().fetchServers(app(), serversUrl(), System.currentTimeMillis()));

        AccountHelper.saveServers(app(), Collections.singletonList(new Server("US")));
        // A token the server never issued is refused, and the next three assertions check both the
        // cache and the saved list.
        ServerCache.user.token = "stolen";
        assertNull(new DefaultServerApi().fetchServers(app(), serversUrl(), System.currentTimeMillis()));
        assertTrue(ServerCache.allServers.isEmpty());
        assertTrue(AccountHelper.loadServers(app()).isEmpty());
    }

    @Test
    public void robotVariantsNeedACurrentUser() throws Exception {
        // app_type 107 is the code ApiFactory maps to SortedServerApi.
        SdkTestSupport.metaData().putInt("app_type", 107);
        // No user has been saved yet, so the fetch returns null before any "servers" request is
        // sent.
        assertNull(new SortedServerApi().fetchServers(app(), serversUrl(), System.currentTimeMillis()));
        assertTrue(api.requests("servers").isEmpty());

        AccountHelper.saveUser(app(), AccountHelper.activate(app(), ApiUrls.getUrl(ApiUrls.ApiUrlType.ACTIVATE)));
        assertNotNull(new SortedServerApi().fetchServers(app(), serversUrl(), System.currentTimeMillis()));
        // Once a user exists, the request goes to the "/servers_list/" path.
        assertTrue(api.requests("servers").get(0).path.equals("/servers_list/"));
    }
}
