/*
 * Picks the VipManager for the app type that AppTypeManager reports. Type 101 uses
 * DefaultUrlProvider, 102 uses PurchaseUrlProvider, and any other non-zero type uses the base
 * UrlProvider.
 */
package co.mellevel.lib.vip.common;

import co.mellevel.lib.api.ApiException;
import co.mellevel.lib.stat.AppTypeManager;
import co.mellevel.lib.vip.config.VipManager;
import co.mellevel.lib.vip.api.DefaultUrlProvider;
import co.mellevel.lib.vip.api.PurchaseUrlProvider;
import co.mellevel.lib.vip.api.UrlProvider;

public class VipFactory {
    public static VipManager createVipManager() throws ApiException {
        return createVipManagerForType(AppTypeManager.getInstance().getAppType());
    }

    // type is the app's 'app_type' meta-data value, 0 when it is missing
    private static VipManager createVipManagerForType(int type) throws ApiException {
        UrlProvider urlProvider;
        switch (type) {
            // A missing app_type throws instead of choosing a provider.
            case 0:
                throw new ApiException("Necessary meta-data config for 'app_type' is not found in app's Manifest.xml, please check");
            case 101:
                urlProvider = new DefaultUrlProvider();
                break;
            case 102:
                urlProvider = new PurchaseUrlProvider();
                break;
            default:
                urlProvider = new UrlProvider();
                break;
        }
        // The provider object is itself returned as the VipManager, so UrlProvider must be a
        // VipManager subtype.
        return urlProvider;
    }
}
