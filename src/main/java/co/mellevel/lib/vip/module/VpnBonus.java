package co.mellevel.lib.vip.module;

import com.google.gson.annotations.SerializedName;

/**
 * The traffic and time a verified bonus grants, as the bonus API answers them.
 */
public class VpnBonus {

    /**
     * Gson fills these by the snake_case names; a field missing from the answer stays 0.
     */
    @SerializedName("bonus_bytes")
    private long bonusBytes;
    @SerializedName("bonus_seconds")
    private long bonusSeconds;

    public long getBonusBytes() {
        return bonusBytes;
    }

    public long getBonusSeconds() {
        return bonusSeconds;
    }
}
