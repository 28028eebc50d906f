package co.mellevel.lib;

import android.content.Intent;

/**
 * What an app hears from VpnManager. Callbacks come on the main thread, except onTraffic and the
 * two switch questions, which come from the receivers.
 */
public interface VpnListener {

    /** The server list is ready to connect. */
    void onPrepare();

    void onConnecting(VpnNode node);

    void onConnected(VpnNode node);

    void onDisconnected(VpnNode node);

    /** code is one of ErrorMessages' codes. */
    void onError(int code, String message);

    /** The user must consent to the VPN: start intent for a result, then connect again. */
    void onPermissionRequired(Intent intent);

    /**
     * Comes from a receiver, not the main thread, like the two switch questions. Hand the work to
     * the main thread before touching views.
     */
    void onTraffic(long sent, long recv);

    /** After a drop: may the next port of the server be tried? */
    boolean shouldSwitchPort(int port, String proto);

    /** After the ports ran out: may the next server be tried? */
    boolean shouldSwitchServer(VpnNode node);
}
