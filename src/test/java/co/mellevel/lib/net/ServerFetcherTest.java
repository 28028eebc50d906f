/*
 * Runs the whole ServerFetcher refresh against a local API server and a reachable endpoint. It
 * checks the exact order of the step broadcasts, that the single server was pinged and that
 * activation stored the server's user.
 */
package co.mellevel.lib.net;

import static co.mellevel.lib.SdkTestSupport.app;
import static co.mellevel.lib.SdkTestSupport.gateways;
import static co.mellevel.lib.SdkTestSupport.record;
import static co.mellevel.lib.SdkTestSupport.steps;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import co.mellevel.lib.SdkTestSupport;
import co.mellevel.lib.util.ActionNames;
import co.mellevel.lib.util.ServerCache;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.ApiServer;
import standin.VpnEndpoint;

@RunWith(RobolectricTestRunner.class)
public class ServerFetcherTest {

    private ApiServer api;
    private VpnEndpoint endpoint;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        api = new ApiServer();
        endpoint = new VpnEndpoint("127.0.0.1");
        gateways(api.url());
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.reset();
        api.stop();
        endpoint.stop();
    }

    @Test
    public void stagedRefreshActivatesLoadsFiltersAndPings() throws Exception {
        api.setInventory(new JSONObject().put("DEFAULT", new JSONObject()
                .put("config", new JSONObject().put("ports", new JSONObject().put("tcp", new JSONArray().put(endpoint.tcpPort()))))
                .put("servers", new JSONArray().put(new JSONObject().put("country", "FR").put("host", "127.0.0.1")))));
        SdkTestSupport.offlineManager();
        List<Intent> intents = record(app(), ActionNames.getStepAction());

        new ServerFetcher(app()).run();
        // Running the main looper to idle delivers the posted work and broadcasts before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();

        // The full step sequence is asserted, so adding, dropping or reordering a stage breaks
        // this test.
        assertEquals(List.of(1, 3, 4, 5, 10, 14, 15, 18, 19), steps(intents));
        assertEquals(1, ServerCache.pingedServers.size());
        assertEquals(api.users().values().iterator().next().uid, ServerCache.user.uid);
    }
}
