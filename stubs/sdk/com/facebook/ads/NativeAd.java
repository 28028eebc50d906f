// Stand-in for Audience Network's NativeAd (the ad service is not rebuilt): a filled request
// (TestAd) is a plain test ad whose texts name the placement and whose icon and cover are local
// pictures (standin.TestAds); a tap on a registered view is its click.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.TestAds;

public class NativeAd extends TestAd {

    private List<View> registered = new ArrayList<>();

    public NativeAd(Context context, String placementId) {
        super(context, placementId);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public String getAdTitle() {
        return "Test ad " + placementId;
    }

    public String getAdBody() {
        return "A test ad of placement " + placementId;
    }

    public String getAdCallToAction() {
        return "Install";
    }

    public String getAdIconUrl() {
        return TestAds.imageUrl(context, "fb-icon", 64, 64, Color.rgb(66, 103, 178));
    }

    public String getAdCoverImageUrl() {
        return TestAds.imageUrl(context, "fb-cover", 320, 168, Color.rgb(245, 124, 0));
    }

    public void registerViewForInteraction(View view) {
        registerViewForInteraction(view, Collections.singletonList(view));
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
        unregisterView();
        registered = new ArrayList<>(clickableViews);
        for (View clickable : registered) {
            clickable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAdClicked(NativeAd.this);
                }
            });
        }
        // The impression is logged at once on register here; Audience Network logs it only once
        // the view is shown on screen.
        listener.onLoggingImpression(this);
    }

    public void unregisterView() {
        for (View clickable : registered) {
            clickable.setOnClickListener(null);
        }
        registered.clear();
    }

    public void destroy() {
        unregisterView();
        loaded = false;
    }
}
