// Stand-in for Mobvista's native listeners (no registry serves its SDK).
package com.mobvista.msdk.out;

import java.util.List;

public interface NativeListener {

    interface NativeAdListener {
        void onAdLoaded(List<Campaign> campaigns, int template);

        void onAdLoadError(String reason);

        void onAdFramesLoaded(List<Frame> frames);

        void onAdClick(Campaign campaign);
    }
}
