/*
 * Tests ConnRecordTask posting a connection record to the "conn" endpoint of a local API server.
 * setUp activates and saves a user so the record can carry a uid and token. Each test starts the
 * task in the past and checks the reported conn_time against that offset.
 */
package co.mellevel.lib.net;

import static co.mellevel.lib.SdkTestSupport.app;
import static co.mellevel.lib.SdkTestSupport.gateways;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.mellevel.lib.SdkTestSupport;
import co.mellevel.lib.model.HostPort;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.util.AccountHelper;
import co.mellevel.lib.util.ApiUrls;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ConnRecordTaskTest {

    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        api = new ApiServer();
        gateways(api.url());
        AccountHelper.saveUser(app(), AccountHelper.activate(app(), ApiUrls.getUrl(ApiUrls.ApiUrlType.ACTIVATE)));
    }

    @After
    public void tearDown() {
        api.stop();
    }

    private static Server server() {
        Server server = new Server("US");
        server.host = "vpn1.test";
        // A single tcp port, so port index 0 in the task selects 443.
        server.setPorts(Collections.<Port>singletonList(new HostPort("vpn1.test", "tcp", 443)));
        return server;
    }

    @Test
    public void postsTheConnectParamsWithConnectTimeAndMtu() throws Exception {
        // The start time is two seconds back, the port index 0 and the MTU 1400, so conn_time must
        // be at least 2000 ms.
        new ConnRecordTask(app(), System.currentTimeMillis() - 2000, server(), 0, 1400, true).run();

        JSONObject record = api.requests("conn").get(0).body;
        assertEquals("vpn1.test", record.getString("host"));
        assertEquals(443, record.getInt("port"));
        assertEquals(1400, record.getInt("mtu"));
        assertTrue(record.getLong("conn_time") >= 2000);
        assertEquals(api.users().values().iterator().next().uid, record.getInt("uid"));
    }

    @Test
    public void aRecordThatIsNotCheckedForTimeStillReportsTheTimeSinceTheStart() throws Exception {
        // This constructor takes no MTU and the flag is false. The start 90 s back bounds
        // conn_time to [90000, 100000), leaving ten seconds for the run itself.
        new ConnRecordTask(app(), System.currentTimeMillis() - 90000, server(), 0, false).run();

        long connTime = api.requests("conn").get(0).body.getLong("conn_time");
        assertTrue(connTime >= 90000 && connTime < 100000);
    }
}
