/*
 * Builds a banner ad on the layout's first measure pass, sized from the layout's own width, and
 * adds it as a child once it loads. The ad is a fixed 250 by 201 dp unit scaled so its width fills
 * the layout, and AdLoadedListener is told each time a load completes.
 */
package com.velvovia.vpn.ads;

import android.content.Context;
import android.support.v7.widget.LinearLayoutCompat;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.velvovia.vpn.support.RemoteConfig;

public class AdBannerView extends LinearLayout {
    private AdView adView;
    private boolean loaded;
    private AdLoadedListener listener;

    public AdBannerView(Context context) {
        super(context);
    }

    public void setAdLoadedListener(AdLoadedListener listener) {
        this.listener = listener;
    }

    public boolean isAdLoaded() {
        return adView != null && loaded;
    }

    /**
     * Divides by display density and truncates; 1080 px at density 3.0 gives 360 dp.
     */
    private int pxToDp(int px) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int) (px / density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // Runs once, because adView is set below and later passes skip; in edit mode (layout
        // preview) no ad is ever requested.
        if (width > 0 && adView == null && !isInEditMode()) {
            int dp = pxToDp(width);
            // Scale from the 250 dp ad width to the layout width; 360 dp gives 1.44.
            float scale = dp / 250f;

            loaded = false;
            adView = new AdView(getContext());
            adView.setAdUnitId(RemoteConfig.getString(getContext(), "UNIT_ID"));

            adView.setAdSize(new AdSize(250, 201));
            adView.setScaleX(scale);
            adView.setScaleY(scale);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    loaded = true;
                    if (listener != null) {
                        listener.onAdLoaded();
                    }
                    // Only the first load adds the view; later loads reuse it. The height keeps
                    // the 250:201 ratio, so 1080 px wide gives 868 px.
                    if (getChildCount() == 0) {
                        addView(adView, new LinearLayoutCompat.LayoutParams(getWidth(), getWidth() * 201 / 250));
                    }
                }
            });
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        }
    }

    public interface AdLoadedListener {
        void onAdLoaded();
    }
}
