// Stand-in for CloudTech's native ad (no registry serves its SDK): the test ad CTService makes;
// a tap on a registered view is its click.
package com.cloudtech.ads.core;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CTNative {

    private final String slotId;
    private final String iconUrl;
    private final String imageUrl;
    private final CTAdEventListener listener;
    private final List<View> registered = new ArrayList<>();

    CTNative(String slotId, String iconUrl, String imageUrl, CTAdEventListener listener) {
        this.slotId = slotId;
        this.iconUrl = iconUrl;
        this.imageUrl = imageUrl;
        this.listener = listener;
    }

    /**
     * The title is built from the slot id in this stub, unlike the real SDK, where it is the
     * served ad's own title.
     */
    public String getTitle() {
        return "Test ad " + slotId;
    }

    public String getDesc() {
        return "A test ad of slot " + slotId;
    }

    public String getButtonStr() {
        return "Get";
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void registerClickView(View view) {
        registered.add(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdviewClicked(CTNative.this);
            }
        });
    }

    public void unregisterClickViews() {
        for (View view : registered) {
            view.setOnClickListener(null);
        }
        registered.clear();
    }
}
