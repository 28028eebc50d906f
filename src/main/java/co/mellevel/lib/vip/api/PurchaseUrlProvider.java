/*
 * A UrlProvider whose BUY path points to a purchase endpoint; every other path is inherited.
 */
package co.mellevel.lib.vip.api;

public class PurchaseUrlProvider extends UrlProvider {

    @Override
    public String buyPath() {
        return "/v1/purchase/";
    }
}
