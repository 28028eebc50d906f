package co.mellevel.lib.util;

import android.content.Context;

/**
 * The SDK's broadcast actions, prefixed with the app's package so apps don't hear each other.
 */
public class ActionNames {

    /**
     * Empty until init runs, so an action built before init lacks the package prefix and differs
     * from the same action built after it.
     */
    private static String prefix = "";

    public static void init(Context context) {
        // Example: package "com.example.app" gives "com.example.app.vpn.STATUS".
        prefix = context.getPackageName() + ".vpn.";
    }

    /** Extras: "status" (int) and, on errors, "error". */
    public static String getStatusAction() {
        return prefix + "STATUS";
    }

    /** Extras: "sent" and "recv" (long). */
    public static String getTrafficAction() {
        return prefix + "TRAFFIC";
    }

    public static String getBindAction() {
        return prefix + "BIND";
    }

    /** Extras: "step" (int), or "illegal_user" (boolean). */
    public static String getStepAction() {
        return prefix + "STEP";
    }

    public static String serversUpdatedAction() {
        return prefix + "SERVERS_UPDATED";
    }
}
