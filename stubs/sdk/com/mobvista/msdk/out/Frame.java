// Stand-in for Mobvista's Frame (no registry serves its SDK): a group of campaigns shown together.
package com.mobvista.msdk.out;

import java.util.List;

public class Frame {

    private final List<Campaign> campaigns;

    public Frame(List<Campaign> campaigns) {
        this.campaigns = campaigns;
    }

    public List<Campaign> getCampaigns() {
        return campaigns;
    }
}
