package co.mellevel.lib.vip.config;

/**
 * The VIP endpoints of an app type.
 */
public interface VipManager {

    /**
     * Each value selects one endpoint, and every VipManager must answer getUrl for all four.
     */
    enum PathType {
        BUY, BONUS, APP_LIST, VPN_AD
    }

    String getUrl(PathType type);
}
