// Stand-in for the tun device (Robolectric can't run VpnService.Builder: addAddress needs a
// native call). A shadow of VpnService.Builder, registered in robolectric.properties: it records
// what the service asks for and establish() gives the read end of a pipe as the tun.
package standin;

import android.app.PendingIntent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    /** The builder whose tun was established last; null before any. */
    public static volatile ShadowVpnServiceBuilder established;

    @RealObject
    private VpnService.Builder realBuilder;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> disallowedApps = new ArrayList<>();
    public int mtu;
    public String session;
    /** The write end of the tun: bytes written here arrive as packets. */
    public ParcelFileDescriptor packetSource;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // Takes any address here; Android throws IllegalArgumentException on an invalid one.
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApps.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setConfigureIntent(PendingIntent intent) {
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Never null here; Android returns null when the app is not prepared.
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        packetSource = pipe[1];
        established = this;
        return pipe[0];
    }
}
