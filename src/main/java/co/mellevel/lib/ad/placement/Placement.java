package co.mellevel.lib.ad.placement;

import co.mellevel.lib.ad.base.AdBase;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad slot of the app, by name: whether it is enabled and its ads in config order.
 */
public class Placement {
    private String name;
    private boolean enabled = true;
    /**
     * setAds keeps the list it is given, and getAds returns that same list, so changing the list
     * changes the placement.
     */
    private List<AdBase> ads = new ArrayList<>();

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<AdBase> getAds() {
        return ads;
    }

    public void setAds(List<AdBase> ads) {
        this.ads = ads;
    }
}
