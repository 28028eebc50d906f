package co.mellevel.lib.model;

import co.mellevel.lib.api.ApiException;
import co.mellevel.lib.api.ApiFactory;

/**
 * The activated user: credentials from the activate API, the account status, the remaining free
 * traffic and time, and the VIP subscription.
 */
public class ConnectionInfo {

    /**
     * Aliases of the AccountStatus values, so either name compares equal to status.
     */
    public static final int STATUS_ILLEGAL = AccountStatus.INVALID;
    public static final int AUTH_FAILED = AccountStatus.AUTH_FAILED;

    public int uid;
    public String token;
    public String activatedAt;
    public int userId;
    public int status = AccountStatus.NORMAL;
    public long remainBytes;
    public long remainSeconds;
    public VipInfo vipInfo;
    /** The VPN login the activate API hands out with this user. */
    public String userName;
    public String password;

    /**
     * VIP while the app type's ServerApi finds the subscription valid; false without VIP info or
     * a known app type.
     */
    public boolean isVip() {
        if (vipInfo == null) return false;
        try {
            // An unknown app type makes this throw ApiException, which counts as not VIP.
            return ApiFactory.create().hasValidVip(vipInfo);
        } catch (ApiException e) {
            return false;
        }
    }

    public void setVipInfo(VipInfo vipInfo) {
        this.vipInfo = vipInfo;
    }

    public void addBonus(long bytes, long seconds) {
        // Bonuses add to what is left; negative values subtract.
        remainBytes += bytes;
        remainSeconds += seconds;
    }
}
