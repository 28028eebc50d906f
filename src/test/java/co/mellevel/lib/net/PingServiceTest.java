/*
 * Tests that PingService pings the remembered servers when it starts. One server answers on a live
 * TCP port and the other uses a closed port. The closed host already has two failures in its
 * keep-alive mark, so this round's failure is its third. That third failure must give it a delay
 * of 5000 while the live server keeps its delay of 10.
 */
package co.mellevel.lib.net;

import static co.mellevel.lib.SdkTestSupport.app;
import static co.mellevel.lib.SdkTestSupport.await;
import static co.mellevel.lib.SdkTestSupport.record;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import co.mellevel.lib.SdkTestSupport;
import co.mellevel.lib.model.HostPort;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.util.AccountHelper;
import co.mellevel.lib.util.ActionNames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.VpnEndpoint;

@RunWith(RobolectricTestRunner.class)
public class PingServiceTest {

    private VpnEndpoint endpoint;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        endpoint = new VpnEndpoint("127.0.0.1");
    }

    @After
    public void tearDown() throws Exception {
        endpoint.stop();
    }

    private static Server server(String host, int port, int delay) {
        Server server = new Server("US");
        server.host = host;
        server.delay = delay;
        // The list is mutable, since the port list of the server may be changed later.
        server.setPorts(new ArrayList<Port>(List.of(new HostPort(host, "tcp", port))));
        return server;
    }

    @Test
    public void theThirdFailedPingMarksTheRememberedServerDead() throws Exception {
        AccountHelper.savePingedServers(app(), new ArrayList<>(Arrays.asList(
                server("127.0.0.1", endpoint.tcpPort(), 10), server("127.0.0.2", VpnEndpoint.closedPort(), 20))));
        // The failure count for the closed host starts at 2.
        AccountHelper.saveKeepAliveMark(app(), "127.0.0.2", 2, "");
        // The first servers-updated broadcast marks the end of the ping round.
        List<Intent> updates = record(app(), ActionNames.serversUpdatedAction());

        app().startService(new Intent(app(), PingService.class));
        await(() -> !updates.isEmpty(), 10000);

        for (Server server : AccountHelper.loadPingedServers(app())) {
            // The live server keeps its stored delay of 10, and the dead one is set to 5000.
            assertEquals(server.host.equals("127.0.0.2") ? 5000 : 10, server.delay);
        }
        assertEquals(3, AccountHelper.getKeepAliveMark(app()).getInt("failed"));
    }
}
