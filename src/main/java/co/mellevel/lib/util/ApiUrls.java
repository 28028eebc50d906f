/*
 * Keeps three gateway lists read from the manifest, each with its own current index, and builds
 * request URLs by joining the current base URL with a path picked by request type. init must run
 * first: before it, every array is empty, so the getters throw ArrayIndexOutOfBoundsException and
 * the switch methods divide by zero. Callers walk a list by calling a switch method up to its
 * count, and each index wraps back to the first entry.
 */
package co.mellevel.lib.util;

import android.content.Context;

import co.mellevel.lib.api.ApiException;
import co.mellevel.lib.api.ApiFactory;
import co.mellevel.lib.api.ServerApi;

/**
 * The API gateways: base URLs from the manifest meta-data api_gateways, api_vip_gateways (VIP
 * users; the normal ones when missing) and api_test_gateways (test mode), comma separated and
 * tried in turn; each URL type's path comes from the app type's ServerApi.
 */
public class ApiUrls {

    public enum ApiUrlType {
        ACTIVATE, REMAIN, SERVERS_LIST_OPT, SERVER_PING, CONN_RECORD, INVITEE_BONUS, INVITER_BONUS
    }

    private static String[] gateways = new String[0];
    private static String[] vipGateways = new String[0];
    private static String[] testGateways = new String[0];
    private static int gatewayIndex;
    private static int vipGatewayIndex;
    private static int testGatewayIndex;

    public static void init(Context context) {
        gateways = split(AccountHelper.getMetaData(context, "api_gateways"));
        // The three-argument lookup gets the api_gateways value as its fallback, so VIP requests
        // use the normal list when api_vip_gateways is absent.
        vipGateways = split(AccountHelper.getMetaData(context, "api_vip_gateways", AccountHelper.getMetaData(context, "api_gateways")));
        testGateways = split(AccountHelper.getMetaData(context, "api_test_gateways"));
        gatewayIndex = 0;
        vipGatewayIndex = 0;
        testGatewayIndex = 0;
        // Only a Boolean meta-data value counts here, so a string "true" leaves test mode off.
        ServerCache.testMode = Boolean.TRUE.equals(AccountHelper.getMetaData(context, "api_test_mode"));
    }

    private static String[] split(Object value) {
        // The text is trimmed and then split on commas with any spaces around them, so " A , B "
        // gives ["A", "B"]. Null gives an empty array, but an empty string gives one empty entry.
        return value == null ? new String[0] : value.toString().trim().split("\\s*,\\s*");
    }

    public static String getUrl(ApiUrlType type) {
        return getBaseUrl() + getPath(type);
    }

    /** The normal gateway in use, to which the VIP and invite paths are appended. */
    public static String getBaseUrl() {
        return gateways[gatewayIndex];
    }

    public static String getVipUrl(ApiUrlType type) {
        return vipGateways[vipGatewayIndex] + getPath(type);
    }

    public static String getTestUrl(ApiUrlType type) {
        return testGateways[testGatewayIndex] + getPath(type);
    }

    public static int getGatewayCount() {
        return gateways.length;
    }

    public static int getVipGatewayCount() {
        return vipGateways.length;
    }

    public static int getTestRetryCount() {
        return testGateways.length;
    }

    public static void switchGateway() {
        // This steps round the list: with three gateways the index goes 0, 1, 2, then back to 0.
        gatewayIndex = (gatewayIndex + 1) % gateways.length;
    }

    public static void switchVipGateway() {
        vipGatewayIndex = (vipGatewayIndex + 1) % vipGateways.length;
    }

    public static void switchTestHost() {
        testGatewayIndex = (testGatewayIndex + 1) % testGateways.length;
    }

    private static String getPath(ApiUrlType type) {
        ServerApi api;
        try {
            // Each call builds a new ServerApi, and the checked ApiException comes back as an
            // unchecked exception, so callers of getUrl need no try block.
            api = ApiFactory.create();
        } catch (ApiException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        switch (type) {
            case ACTIVATE:
                return api.getActivatePath();
            case REMAIN:
                return api.getRemainsPath();
            case SERVERS_LIST_OPT:
                return api.getServersPath();
            case SERVER_PING:
                return api.getPingPath();
            // The two invite paths are fixed here rather than taken from the ServerApi.
            case INVITEE_BONUS:
                return "/invite/invitee/bonus/";
            case INVITER_BONUS:
                return "/invite/inviter/bonus/";
            // CONN_RECORD reaches this branch, as would any enum constant added later without its
            // own case.
            default:
                return api.getConnRecordPath();
        }
    }
}
