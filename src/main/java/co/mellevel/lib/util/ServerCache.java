package co.mellevel.lib.util;

import co.mellevel.lib.VpnNode;
import co.mellevel.lib.model.ConnectionInfo;
import co.mellevel.lib.model.Server;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The SDK's state in memory: the current user and the server lists.
 */
public class ServerCache {

    public static ConnectionInfo user;
    /** The whole list, and its free and VIP parts. */
    public static List<Server> allServers;
    public static List<Server> normalServers;
    public static List<Server> premiumServers;
    /** At most three per country and city, plus the VIP ones that may show. */
    public static List<Server> visibleServers = new ArrayList<>();
    /** The servers that answered the ping, and their nodes. */
    public static List<Server> pingedServers;
    public static List<VpnNode> cachedNodes;
    public static Set<String> invalidHosts;
    /** A server the app adds by hand; it is not in the list. */
    public static Server customServer;
    /** The OpenVPN config template that every client.conf starts with. */
    public static String localConfig;
    public static boolean activateCancelled;
    /** Set by the last JSON request whose answer did not come from the host that was asked. */
    public static boolean requestIntercepted;
    /** Requests go to the test gateways (manifest meta-data api_test_mode). */
    public static boolean testMode;

    /** Whether house ads drop the "(AD)" from their names. */
    public static boolean hideAdLabel;

    public static boolean isVip() {
        // A null user is never VIP.
        return user != null && user.isVip();
    }

    /** A user with credentials exists: purchases can be verified for it. */
    public static boolean isUserReady() {
        // An empty token counts as no user, the same as a null one.
        return user != null && user.token != null && !user.token.isEmpty();
    }

    public static boolean isReady() {
        // An empty list counts as not ready, the same as null.
        return allServers != null && !allServers.isEmpty();
    }

    /** Hosts whose ping failed may be picked only while no server answered. */
    public static boolean isOtherAllowed() {
        // Null and empty both allow other hosts.
        return pingedServers == null || pingedServers.isEmpty();
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public static boolean shouldHideAdLabel() {
        return hideAdLabel;
    }
}
