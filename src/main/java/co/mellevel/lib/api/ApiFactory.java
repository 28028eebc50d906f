/*
 * Picks the ServerApi implementation from the app type number reported by AppTypeManager, so
 * callers get the endpoint paths and parsing rules for their app without branching themselves.
 */
package co.mellevel.lib.api;

import co.mellevel.lib.stat.AppTypeManager;

public class ApiFactory {

    public static ServerApi create() throws ApiException {
        return createForType(AppTypeManager.getInstance().getAppType());
    }

    private static ServerApi createForType(int appType) throws ApiException {
        // A value of 0 means the app type was never configured, and it fails with a message; any
        // unlisted value, 104 and 106 included, falls back to DefaultServerApi.
        switch (appType) {
            case 0:
                throw new ApiException("Necessary meta-data config for 'app_type' is not found in app's Manifest.xml, please check");
            case 101:
                return new DefaultServerApi();
            case 102:
                return new ServerApiV1();
            case 103:
                return new ProServerApi();
            case 105:
                return new RobotServerApi();
            case 107:
                return new SortedServerApi();
            default:
                return new DefaultServerApi();
        }
    }
}
