package co.mellevel.lib.util;

import co.mellevel.lib.model.ConnectionInfo;
import co.mellevel.lib.model.Server;

import java.util.List;

/**
 * The SDK's state in memory: the current user and the server lists.
 */
public class ServerCache {

    public static ConnectionInfo user;
    public static List<Server> allServers;
    /** Set by the last JSON request whose answer did not come from the host that was asked. */
    public static boolean requestIntercepted;
    /** Requests go to the test gateways (manifest meta-data api_test_mode). */
    public static boolean testMode;

    public static boolean isVip() {
        return user != null && user.isVip();
    }

    public static boolean isTestMode() {
        return testMode;
    }
}
