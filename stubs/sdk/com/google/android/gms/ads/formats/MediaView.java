// Stand-in for Google Mobile Ads' MediaView (the ad service is not rebuilt): test ads have no
// video to show in it.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {

    public MediaView(Context context) {
        super(context);
    }
}
