/*
 * Shows a ready full_home ad as a full-screen page, for the placement named by the "ad_placement"
 * intent extra. onCreate fetches the ad from AdManager, picks one of five layouts from the ad's
 * layoutType, binds its texts and bitmaps, and tells the ad's target the ad is shown. The animated
 * layouts may cycle a ViewSwitcher every 800 ms through a self-posting runnable, which onStart
 * restarts and onStop removes. Closing through the close button or back releases the ad, hides it,
 * and reloads it; if the ad can't be found or bound, the activity just finishes.
 */
package co.mellevel.lib.ad;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.full.FullHomeAd;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;

import java.io.InputStream;

public class HomeAdActivity extends Activity implements View.OnClickListener {
    /**
     * Cleared in onBackPressed, which also stops switchRunnable at its next run.
     */
    private FullHomeAd ad;
    private ViewSwitcher btnSwitcher;
    private LottieAnimationView lottieView;
    private ImageView adPicView;
    /**
     * Reposts itself every 800 ms, flipping the button view each time; it stops once the activity
     * is finishing or the ad is cleared.
     */
    private Runnable switchRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing() && btnSwitcher != null && ad != null) {
                btnSwitcher.showNext();
                btnSwitcher.postDelayed(this, 800);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String placement = getIntent().getStringExtra("ad_placement");
        try {
            if (TextUtils.isEmpty(placement)) {
                finish();
                return;
            }
            // Only an ad that is ready is returned, so an unloaded or missing ad closes the page
            // right away.
            AdBase fetchedAd = AdManager.fetchAdOfType(placement, "full_home");
            if (!(fetchedAd instanceof FullHomeAd)) {
                finish();
                return;
            }
            ad = (FullHomeAd) fetchedAd;

            // layout types 4, 5 and 6 use the animated page
            if (ad.layoutType == 4
                    || ad.layoutType == 5
                    || ad.layoutType == 6) {
                setContentView(R.layout.activity_home_animation);
                setupAnimationLayout();
            } else if (ad.layoutType == 3) {
                // Layout 3 is matched before the bitmap check, so it shows even with a null icon
                // or image.
                setContentView(R.layout.activity_home_ad3);
                bindImageLayout();
            } else if (ad.iconBitmap == null || ad.imageBitmap == null) {
                // Layouts 1 and 2 need both the icon and the main image; without either the page
                // closes.
                finish();
                return;
            } else if (ad.layoutType == 2) {
                setContentView(R.layout.activity_home_ad2);
                View parent = findViewById(R.id.homeAdContainer);
                // The background drawable is looked up by name at runtime; an id of 0 means the
                // app has none, and the layout's own background is kept.
                int resId = getResources().getIdentifier("native_ad_page_bg2", "drawable", getPackageName());
                if (resId != 0) {
                    parent.setBackgroundResource(resId);
                }
                bindRatingLayout();
            } else {
                setContentView(R.layout.activity_home_ad1);
                View parent = findViewById(R.id.homeAdContainer);
                int resId = getResources().getIdentifier("native_ad_page_bg1", "drawable", getPackageName());
                if (resId != 0) {
                    parent.setBackgroundResource(resId);
                }
                bindInstallLayout();
            }

            // The target is told the ad is shown, and the ad stays disabled until onBackPressed
            // enables it again.
            if (ad.target != null) {
                ad.target.show();
            }
            ad.setDisabled(true);
        } catch (Exception ignored) {
            // Any error while binding closes the page.
            finish();
        }
    }

    /**
     * bindCommonViews must run first because it sets adPicView, used below.
     */
    private void bindRatingLayout() {
        bindCommonViews();

        TextView ratingTextView = findViewById(R.id.ratingTextView);
        TextView downloadTextView = findViewById(R.id.downloadTextView);
        ratingTextView.setText(String.valueOf(ad.rating));
        downloadTextView.setText(ad.downloadSize);

        // set ad image
        RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), ad.imageBitmap);
        // The corner radius is 3 dp in pixels; at density 2.0 that is 6 px.
        float corner = 3 * Resources.getSystem().getDisplayMetrics().density;
        roundedDrawable.setCornerRadius(corner);
        adPicView.setImageDrawable(roundedDrawable);
    }

    private void bindInstallLayout() {
        bindCommonViews();

        View installLayout = findViewById(R.id.layoutInstall);

        // Same name lookup as the page background; with no such drawable the install button keeps
        // its layout background.
        int resId = getResources().getIdentifier("native_ad_btn", "drawable", getPackageName());
        if (resId != 0) {
            installLayout.setBackgroundResource(resId);
        }

        // set ad image
        ImageView adPicShadow = findViewById(R.id.imageViewAdPicShadow);
        // The same bitmap fills both the shadow view and the main picture.
        adPicShadow.setImageBitmap(ad.imageBitmap);
        adPicView.setImageBitmap(ad.imageBitmap);
    }

    private void bindCommonViews() {
        adPicView = findViewById(R.id.imageViewAdPic);
        View installLayout = findViewById(R.id.layoutInstall);
        ImageView adIcon = findViewById(R.id.imageViewAdIcon);
        TextView title = findViewById(R.id.textViewAppName);
        TextView description = findViewById(R.id.textViewAppDesc);
        TextView actionText = findViewById(R.id.textViewAction);
        View close = findViewById(R.id.closeAdImageView);
        close.setOnClickListener(this);
        title.setText(ad.adName);
        description.setText(ad.adDesc);
        actionText.setText(ad.action);
        adIcon.setImageBitmap(ad.iconBitmap);
        // Clicks on the whole install area are handed to the ad.
        ad.attachClickListener(installLayout);
    }

    private void bindImageLayout() {
        View close = findViewById(R.id.closeAdImageView);
        close.setOnClickListener(this);
        ImageView adImageView = findViewById(R.id.adImageView);
        adImageView.setImageBitmap(ad.imageBitmap);
        // In layout 3 the full image itself is the clickable area.
        ad.attachClickListener(adImageView);
    }

    /**
     * If the animation can't be parsed, the composition is null, and neither the click listener
     * nor the button switcher is set up.
     */
    private void setupAnimationLayout() {
        View close = findViewById(R.id.closeAdImageView);
        close.setOnClickListener(this);

        lottieView = findViewById(R.id.lottieAnimationView);
        InputStream rawInputStream = getResources().openRawResource(R.raw.home_robot);
        LottieComposition composition = LottieComposition.Factory.fromInputStream(getResources(), rawInputStream);
        if (composition != null) {
            lottieView.setComposition(composition);
            lottieView.loop(false);
            // Types 4 and 6 play the animation after a 500 ms delay, and the card becomes
            // clickable only then; only type 4 starts the button switcher when the animation ends.
            if (ad.layoutType == 4
                    || ad.layoutType == 6) {
                lottieView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            lottieView.playAnimation();
                            lottieView.addAnimatorListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    super.onAnimationEnd(animator);
                                    if (ad != null && ad.layoutType == 4) {
                                        btnSwitcher = findViewById(R.id.homeAdBtn);
                                        btnSwitcher.post(switchRunnable);
                                    }
                                }
                            });
                            ad.attachClickListener(findViewById(R.id.cardView));
                        }
                    }
                }, 500);
            } else if (ad.layoutType == 5) {
                // show the finished animation frame right away
                lottieView.setProgress(1.0f);
                // Type 5 skips the animation, so the switcher starts and the card becomes
                // clickable at once.
                btnSwitcher = findViewById(R.id.homeAdBtn);
                btnSwitcher.post(switchRunnable);
                ad.attachClickListener(findViewById(R.id.cardView));
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.closeAdImageView) {
            // The close button goes through onBackPressed, so both paths release and reload the ad
            // the same way.
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // The ad is released, hidden, enabled and reloaded so the placement can serve it again;
        // clearing the field stops switchRunnable.
        if (ad != null) {
            ad.release();
            if (ad.target != null) {
                ad.target.hide();
            }
            ad.setDisabled(false);
            ad.reload();
            ad = null;
        }
        // Errors thrown by the platform back handling are ignored.
        try {
            super.onBackPressed();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (btnSwitcher != null) {
            // Removing first keeps a restart from putting a second copy of the runnable in the
            // queue.
            btnSwitcher.removeCallbacks(switchRunnable);
            btnSwitcher.postDelayed(switchRunnable, 800);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (btnSwitcher != null) {
            // The runnable is removed while the page is not visible, and onStart posts it again.
            btnSwitcher.removeCallbacks(switchRunnable);
        }
    }

    @Override
    protected void onDestroy() {
        // A running animation is stopped before the view is torn down.
        if (lottieView != null && lottieView.isAnimating()) {
            lottieView.cancelAnimation();
        }
        super.onDestroy();
    }
}
