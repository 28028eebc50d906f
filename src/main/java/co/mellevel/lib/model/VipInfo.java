/*
 * Gson-mapped subscription status record. Each field takes its value from the JSON key named in
 * its SerializedName annotation, and only remainTime has a setter. The int and String constants
 * declare service type codes and in-app product identifiers.
 */
package co.mellevel.lib.model;

import co.mellevel.lib.stat.reserved.StatReserved;
import com.google.gson.annotations.SerializedName;

public class VipInfo extends StatReserved {

    /**
     * serviceType defaults to 0, matching VIP_TYPE_NORMAL when the JSON omits service_type.
     */
    public static final int VIP_TYPE_NORMAL = 0;
    public static final int VIP_TYPE_SUB_MONTH = 1;
    public static final int VIP_TYPE_REWARD = 2;
    public static final int VIP_TYPE_SUB_YEAR = 3;

    public static final String IAB_PRODUCT_MONTHLY = "vpn_sub_month";
    public static final String IAB_PRODUCT_YEARLY = "vpn_sub_year";
    public static final String IAB_PRODUCT_SUB_MONTH = "vpn_sub_month1";
    public static final String IAB_PRODUCT_SUB_YEAR = "vpn_sub_year1";
    public static final String IAB_PRODUCT_TRY_FREE = "vpn_sub_1month_trial";
    public static final String IAB_PRODUCT_ONE_MONTH = "vpn_day_30";
    public static final String IAB_PRODUCT_SIX_MONTH = "vpn_day_180";

    @SerializedName("service_type")
    private int serviceType = 0;
    @SerializedName("expire_time")
    private long expireTime;
    @SerializedName("remain_time")
    private long remainTime;
    @SerializedName("auto_renewing")
    private boolean autoRenewing = false;
    @SerializedName("product_id")
    private String productId;
    @SerializedName("request_time")
    private long requestTime;

    public int getServiceType() {
        return serviceType;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public long getRemainTime() {
        return remainTime;
    }

    /**
     * Lets callers overwrite the parsed remaining time; expireTime keeps its parsed value.
     */
    public void setRemainTime(long remainTime) {
        this.remainTime = remainTime;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public String getProductId() {
        return productId;
    }

    public long getRequestTime() {
        return requestTime;
    }

    @Override
    public String toString() {
        // Leaves out serviceType and requestTime, so text produced here does not show them.
        return "expire_time: " + expireTime + " remain_time:" + remainTime + " auto_renewing:" + autoRenewing + " product_id:" + productId;
    }

}
