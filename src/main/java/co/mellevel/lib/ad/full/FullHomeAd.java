package co.mellevel.lib.ad.full;

import android.content.Context;

import co.mellevel.lib.ad.nativead.NativeHomeAd;

/**
 * A home ad shown on its own page (HomeAdActivity), in the entry's layout type.
 */
public class FullHomeAd extends NativeHomeAd {

    public FullHomeAd(Context context, String adId) {
        super(context, adId);
    }

    /**
     * Only the type differs from NativeHomeAd, so this ad's events are logged under full_home.
     */
    @Override
    public String getType() {
        return "full_home";
    }
}
