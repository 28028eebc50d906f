/*
 * Builds request URLs by appending a path chosen by PathType to the shared base URL from ApiUrls.
 * getUrl reads each path through an overridable method, so a subclass can change one endpoint
 * while the base URL and the switch stay shared.
 */
package co.mellevel.lib.vip.api;

import co.mellevel.lib.util.ApiUrls;
import co.mellevel.lib.vip.config.VipManager;

public class UrlProvider implements VipManager {

    @Override
    public String getUrl(PathType type) {
        String baseUrl = ApiUrls.getBaseUrl();

        switch (type) {
            case BUY:
                return baseUrl + buyPath();
            case BONUS:
                return baseUrl + bonusPath();
            case APP_LIST:
                return baseUrl + supportAppsPath();
            case VPN_AD:
                return baseUrl + emptyPath();
            // Any PathType without its own case gets the bare base URL.
            default:
                return baseUrl;
        }
    }

    public String buyPath() {
        return "/v3/service/buy/";
    }

    public String bonusPath() {
        return "/service/bonus/";
    }

    public String supportAppsPath() {
        return "/query/support_apps/";
    }

    public String emptyPath() {
        return "";
    }
}
