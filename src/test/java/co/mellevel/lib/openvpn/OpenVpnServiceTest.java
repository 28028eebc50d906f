/*
 * Checks that block mode builds a VPN tunnel that routes all IPv4 traffic into one local address
 * while leaving the whitelisted apps outside it, and that stopping removes the service.
 * SdkTestSupport.reset runs before and after each test, so tunnel and service state never cross
 * tests. The test waits for the builder's established snapshot, asserts its fields, then stops the
 * service and writes a packet so the reader sees the stop.
 */
package co.mellevel.lib.openvpn;

import static co.mellevel.lib.SdkTestSupport.app;
import static co.mellevel.lib.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;

import co.mellevel.lib.SdkTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.List;

import standin.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class OpenVpnServiceTest {

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.reset();
    }

    @Test
    public void blockModeEstablishesABlockingTunnelLeavingOutTheWhitelist() throws Exception {
        // The whitelist given here must come back as the builder's disallowed apps, so that app
        // bypasses the blocking tunnel.
        OpenVpnService.startBlockMode(app(), List.of("com.example.browser"));
        await(() -> ShadowVpnServiceBuilder.established != null, 5000);

        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.established;
        assertEquals(List.of("com.example.browser"), tun.disallowedApps);
        assertEquals(List.of("172.31.254.254/24"), tun.addresses);
        assertEquals(List.of("0.0.0.0/0"), tun.routes);

        OpenVpnService.stopVpnService();
        // a packet wakes the reader, which then sees block mode ended
        try (FileOutputStream packets = new FileOutputStream(tun.packetSource.getFileDescriptor())) {
            packets.write(new byte[20]);
        }
        // The service counts as gone once the test host no longer returns an instance for its
        // class.
        await(() -> SdkTestSupport.host().get(OpenVpnService.class) == null, 5000);
    }
}
