// Stand-in for Google Mobile Ads' NativeExpressAdView (the ad service is not rebuilt): see
// BaseAdView.
package com.google.android.gms.ads;

import android.content.Context;

public class NativeExpressAdView extends BaseAdView {

    public NativeExpressAdView(Context context) {
        super(context);
    }
}
