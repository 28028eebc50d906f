// Stand-in for Google Mobile Ads' banner AdView (the ad service is not rebuilt): see BaseAdView.
package com.google.android.gms.ads;

import android.content.Context;

public class AdView extends BaseAdView {

    public AdView(Context context) {
        super(context);
    }
}
