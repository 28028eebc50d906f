/*
 * Shows a five-star rating dialog, plays an intro and a looping hint animation, and sends the
 * chosen rating to the data activity, a feedback panel or a plain dismissal. A host calls
 * applyConfig before showing, and onCreateView then fills any missing texts and picks the layout
 * from the template number. onViewCreated binds the views, logs the show and updates the show
 * counters in RatePrefs. onResume plays the star intro, and a Handler then loops a dot animation
 * toward the fifth star. Star taps go through clickListener to onStarClicked, which compares the
 * tap with positiveThreshold. The template number, starCount, dismissed, paused and the measured
 * star position are shared by all of these steps.
 */
package co.mellevel.lib.rate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.mellevel.lib.rate.activity.ACDataActivity;
import co.mellevel.lib.rate.activity.ACRateHintActivity;
import co.mellevel.lib.rate.config.RateConfig;
import co.mellevel.lib.rate.util.AnimationHelper;
import co.mellevel.lib.rate.util.RateLogger;
import co.mellevel.lib.rate.util.RatePrefs;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.HashMap;

public class RateDialogFragment extends DialogFragment {
    /**
     * applyConfig uses these values as the set of accepted template numbers. A config template of
     * 7 matches no entry, so template keeps its current value.
     */
    public static final int[] STAR_VALUES = new int[]{1, 2, 3, 4, 5, 6};
    /**
     * Handler message codes. MSG_ANIMATE restarts the dot after 300 ms. MSG_MEASURE first re-reads
     * the fifth star's position and then restarts the dot after 100 ms.
     */
    private static int MSG_ANIMATE = 1;
    private static int MSG_MEASURE = 2;

    /**
     * Passed to ACDataActivity as the "back_seconds_limit" extra. applyConfig replaces it only
     * with a positive value.
     */
    private int backSecondsLimit = 20;

    private RelativeLayout rateArea;
    private RelativeLayout feedbackArea;

    private TextView titleView;
    private TextView descView;
    private TextView rateButton;
    private ImageView dotView;
    private ImageView[] starViews;
    private ImageView closeView;
    private ImageView closeFeedbackView;
    private TextView feedbackButton;
    private RelativeLayout titleBar;
    private LinearLayout feedbackLayout;
    private TextView feedbackTitleView;
    private LinearLayout starsLayout;
    private RateCallback callback;

    private LottieAnimationView lottieView;

    /**
     * The last star tapped, from 1 to 5, set by clickListener before onStarClicked runs. For
     * template 1, onRate reads it when the rate button is pressed. It stays 0 until a star is
     * tapped.
     */
    private int starCount = 0;
    /**
     * Set by every click that reaches clickListener, not only by the close icons. It stops the dot
     * loop at its next run, and it makes onStart close the dialog when the user comes back from an
     * activity the dialog opened.
     */
    private boolean dismissed = false;
    private Animator currentAnimator;
    /**
     * Screen coordinates of the fifth star's center, measured after the intro or on MSG_MEASURE.
     * The dot's offset from this point drives flyOutAndBack, and showFeedbackPanel uses centerY to
     * shift the stars.
     */
    private float centerX;
    private float centerY;

    private Context context;

    private String eventName = "default";
    private String subScene = "Default";
    /**
     * Template numbers do not match the layout names. The default 2 selects
     * fragment_rate_template1, and 1 selects fragment_rate_template2.
     */
    private int template = 2;
    /**
     * Only a star count strictly greater than this value counts as positive. With the default 3,
     * four or five stars open ACDataActivity, and one to three stars take the feedback path.
     */
    private int positiveThreshold = 3;
    private boolean showFeedback = true;

    /**
     * Checked in two ways. showFeedbackPanel looks for the user's country in it, while onRate and
     * onStarClicked only test whether it is non-empty.
     */
    private ArrayList<String> excludedCountries = new ArrayList<>();

    /**
     * Read by the feedback button branch of clickListener. Template 1 never changes it from true.
     */
    private boolean feedbackMode = true;

    /**
     * Counts finished intro bounces. Because of the post-increment, the check in the listener
     * holds once, when the fifth bounce ends and the count still reads 4.
     */
    private int animatedStarCount = 0;
    /**
     * Set once the intro has been scheduled. Every later onResume skips the intro and only resets
     * the stars and restarts the dot loop.
     */
    private boolean starsAnimated = false;

    /**
     * Null until applyConfig sets them. applyTemplate then fills any that are still empty from
     * string resources.
     */
    private String titleText;
    private String descText;
    private String rateSureText;
    private String rateCancelText;
    private String feedbackTitleText;
    private String feedbackDescText;
    private String feedbackButtonText;
    /**
     * Screen bottom edge of descView, measured after the intro. For templates 4 and 5,
     * showFeedbackPanel shifts the stars relative to this line.
     */
    private int starsBottom;

    /**
     * applyTemplate overwrites this before inflation, so the initial value is only a placeholder.
     */
    @LayoutRes
    private int layoutRes = R.layout.fragment_rate_template2;
    /**
     * Used for template 1's star fills and for template 6's animations. onResume switches both
     * values to the template 4 drawables when template is 6.
     */
    @DrawableRes
    private int normalStarRes = R.drawable.ic_star_normal_tmpl1;
    @DrawableRes
    private int checkedStarRes = R.drawable.ic_star_checked_tmpl2;

    public void setCallback(RateCallback callback) {
        this.callback = callback;
    }

    public void setEventName(String name) {
        this.eventName = name;
    }

    public void setSubScene(String subScene) {
        this.subScene = subScene;
    }

    /**
     * The no-argument Handler runs on the looper of the thread that created the fragment. Together
     * with animateDotRunnable, it forms the dot loop: MSG_ANIMATE waits 300 ms before the next
     * run, while MSG_MEASURE refreshes centerX and centerY first.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_ANIMATE) {
                handler.postDelayed(animateDotRunnable, 300);
            } else if (msg.what == MSG_MEASURE) {
                Rect rect = new Rect();
                // Needed when animateDotRunnable finds the dot left of or above the stored point,
                // for example if the position was read before layout settled.
                starViews[4].getGlobalVisibleRect(rect);
                centerX = rect.centerX();
                centerY = rect.centerY();
                handler.postDelayed(animateDotRunnable, 100);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Copies only the values that look set, so missing config entries keep the defaults. A null
     * config is ignored. Call this before the view is created, because applyTemplate and
     * onViewCreated read these fields. For example, a positiveThreshold of 0 or a template of 7 is
     * ignored.
     */
    public void applyConfig(RateConfig config) {
        if (config == null) {
            return;
        }
        int template = config.getTemplate();

        if (isPositive(template)) {
            for (int i = 0; i < STAR_VALUES.length; i++) {
                if (STAR_VALUES[i] == template) {
                    this.template = template;
                }
            }
        }

        if (isNotEmpty(config.getTitle())) {
            this.titleText = config.getTitle();
        }

        if (isNotEmpty(config.getDesc())) {
            this.descText = config.getDesc();
        }

        if (isNotEmpty(config.getRateSure())) {
            this.rateSureText = config.getRateSure();
        }

        if (isNotEmpty(config.getRateCancel())) {
            this.rateCancelText = config.getRateCancel();
        }

        // This can only turn feedback off. A config that shows feedback leaves the existing
        // value as it is.
        if (!config.isShowFeedback()) {
            this.showFeedback = config.isShowFeedback();
        }

        if (isNotEmpty(config.getFeedbackTitle())) {
            this.feedbackTitleText = config.getFeedbackTitle();
        }

        if (isNotEmpty(config.getFeedbackDesc())) {
            this.feedbackDescText = config.getFeedbackDesc();
        }

        if (isNotEmpty(config.getFeedbackButtonText())) {
            this.feedbackButtonText = config.getFeedbackButtonText();
        }

        if (isPositive(config.getPositiveThreshold())) {
            this.positiveThreshold = config.getPositiveThreshold();
        }

        if (isPositive(config.getBackSecondsLimit())) {
            this.backSecondsLimit = config.getBackSecondsLimit();
        }

        // Unlike the other settings, this one is copied without a check and replaces the empty
        // default list.
        this.excludedCountries = config.getExcludedCountries();
    }

    private boolean isNotEmpty(String text) {
        return !TextUtils.isEmpty(text);
    }

    private boolean isPositive(int count) {
        return count > 0;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is built, so it belongs in onCreate.
        // STYLE_NO_TITLE drops the dialog's title bar.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept for the logging, prefs and Intent calls made later from listeners and delayed
        // runnables.
        context = getActivity();
        // Has to run before inflate, because it chooses layoutRes and can reset template.
        applyTemplate();
        return inflater.inflate(layoutRes, container, false);
    }

    /**
     * Fills each empty text from its string resource and maps the template to a layout. Values 1
     * to 6 each pick a layout: 3 gives template3, 4 the monster layout, 5 the monster dialog
     * layout and 6 template4.
     */
    private void applyTemplate() {
        if (TextUtils.isEmpty(titleText)) {
            titleText = getString(R.string.rate_title);
        }
        if (TextUtils.isEmpty(descText)) {
            descText = getString(R.string.rate_desc);
        }
        if (TextUtils.isEmpty(rateSureText)) {
            rateSureText = getString(R.string.rate_sure);
        }
        if (TextUtils.isEmpty(rateCancelText)) {
            rateCancelText = getString(R.string.rate_cancel);
        }
        if (TextUtils.isEmpty(feedbackTitleText)) {
            feedbackTitleText = getString(R.string.rate_fb_title);
        }
        if (TextUtils.isEmpty(feedbackDescText)) {
            feedbackDescText = getString(R.string.rate_fb_desc);
        }
        if (TextUtils.isEmpty(feedbackButtonText)) {
            feedbackButtonText = getString(R.string.rate_fb_text);
        }
        if (template == 2) {
            layoutRes = R.layout.fragment_rate_template1;
        } else if (template == 1) {
            layoutRes = R.layout.fragment_rate_template2;
        } else if (template == 3) {
            layoutRes = R.layout.fragment_rate_template3;
        } else if (template == 4) {
            layoutRes = R.layout.fragment_rate_template_monster;
        } else if (template == 5) {
            layoutRes = R.layout.fragment_rate_template_monster_dialog;
        } else if (template == 6) {
            layoutRes = R.layout.fragment_rate_template4;
        } else {
            // A value outside 1 to 6 is reset to 2 here, so every later template check takes the
            // template 2 branches.
            template = 2;
            layoutRes = R.layout.fragment_rate_template1;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Which of these ids exist depends on the inflated layout. The branches below only look up
        // the ids that belong to the template's own layout.
        rateArea = view.findViewById(R.id.layout_area_rate);
        feedbackArea = view.findViewById(R.id.layout_area_feedback);
        titleView = view.findViewById(R.id.tv_rate_title);
        descView = view.findViewById(R.id.tv_rate_desc);

        // Index 4 is the fifth star, which is where the intro and the dot animation are measured.
        starViews = new ImageView[5];
        starViews[0] = view.findViewById(R.id.iv_star1);
        starViews[1] = view.findViewById(R.id.iv_star2);
        starViews[2] = view.findViewById(R.id.iv_star3);
        starViews[3] = view.findViewById(R.id.iv_star4);
        starViews[4] = view.findViewById(R.id.iv_star5);

        dotView = view.findViewById(R.id.iv_dot);
        feedbackButton = view.findViewById(R.id.tv_feedback_btn);

        // Templates 2 and 6 have a close icon. Template 1 has rate and cancel buttons, and the
        // rate button stays disabled until onStarClicked enables it. Templates 3 to 5 show
        // feedback in place, and showFeedbackPanel animates it.
        if (template == 2 || template == 6) {
            closeView = view.findViewById(R.id.iv_close);
            closeView.setOnClickListener(clickListener);
        } else if (template == 1) {
            rateButton = view.findViewById(R.id.tv_rate);
            TextView cancelButton = view.findViewById(R.id.tv_cancel);
            rateButton.setOnClickListener(clickListener);
            cancelButton.setOnClickListener(clickListener);
            rateButton.setEnabled(false);

            rateButton.setText(rateSureText);
            cancelButton.setText(rateCancelText);
        } else if (template == 3 || template == 4 || template == 5) {
            feedbackTitleView = view.findViewById(R.id.tv_fb_title);
            feedbackTitleView.setText(feedbackTitleText);
            feedbackLayout = view.findViewById(R.id.layout_feedback);
            titleBar = view.findViewById(R.id.layout_rate_title_bar);
            starsLayout = view.findViewById(R.id.layout_stars);
        }
        if (template == 6) {
            lottieView = view.findViewById(R.id.rate_click_lottie_view);
        }

        // These ids match no branch in clickListener, so a tap on the title or description only
        // sets dismissed, and that stops the dot loop.
        titleView.setOnClickListener(clickListener);
        descView.setOnClickListener(clickListener);
        starViews[0].setOnClickListener(clickListener);
        starViews[1].setOnClickListener(clickListener);
        starViews[2].setOnClickListener(clickListener);
        starViews[3].setOnClickListener(clickListener);
        starViews[4].setOnClickListener(clickListener);

        titleView.setText(titleText);
        // The description is parsed as HTML. API 24 and above use the mode flag, and older
        // versions use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            descView.setText(Html.fromHtml(descText, Html.FROM_HTML_MODE_LEGACY));
        } else {
            descView.setText(Html.fromHtml(descText));
        }

        // Only these templates have a separate feedback area with its own texts and close icon.
        if (template == 2 || template == 1 || template == 6) {
            TextView fbTitle = view.findViewById(R.id.tv_feedback_title);
            TextView fbDesc = view.findViewById(R.id.tv_feedback_desc);
            fbTitle.setText(feedbackTitleText);
            fbDesc.setText(feedbackDescText);
            closeFeedbackView = view.findViewById(R.id.iv_close_feedback);
            closeFeedbackView.setOnClickListener(clickListener);
        }
        feedbackButton.setText(feedbackButtonText);
        feedbackButton.setOnClickListener(clickListener);

        // Logs the show with country, sub scene and new or old user type. It then raises the
        // stored show count by one and records the time of this show.
        HashMap<String, String> extra = new HashMap<>();
        extra.put("country", RateLogger.getCountry(context));
        extra.put("sub_scene", subScene);
        extra.put("user_type", RateLogger.isNewUser(context) ? "New" : "Old");
        RateLogger.logEventWithParams(context, "rate_show_", eventName, extra);
        RatePrefs.saveInt(context, "rate_show_times", RatePrefs.getInt(context, "rate_show_times") + 1);
        RatePrefs.saveLong(context, "last_show_millis", System.currentTimeMillis());
        // The stored value reads 0 only while unset, so "new_show_millis" keeps the time of the
        // first show.
        if (RatePrefs.getLong(context, "new_show_millis") == 0) {
            RatePrefs.saveLong(context, "new_show_millis", System.currentTimeMillis());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // dismissed is already true if the user tapped anything before leaving. When the dialog
        // becomes visible again after an opened activity, it closes at once.
        if (dismissed) {
            dismissSafely();
        }
        // Cleared so the dot loop may reschedule itself after a pause.
        paused = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the window height to the dialog height dimension on every resume.
        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
            lp.height = (int) getResources().getDimension(R.dimen.ac_rate_dialog_height);
            getDialog().getWindow().setAttributes(lp);
        }
        // On later resumes, the stars are drawn unselected again. After 400 ms, any pending dot
        // run and MSG_ANIMATE message are cleared before a new MSG_ANIMATE is sent, so only one
        // dot loop runs.
        if (starsAnimated) {
            resetStars();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.removeCallbacks(animateDotRunnable);
                    handler.removeMessages(MSG_ANIMATE);
                    handler.sendEmptyMessage(MSG_ANIMATE);
                }
            }, 400);
            return;
        }
        if (template == 6) {
            normalStarRes = R.drawable.ic_star_normal_tmpl4;
            checkedStarRes = R.drawable.ic_star_checked_tmpl4;
        }
        // The bounces are staggered by 80 ms from a 200 ms start, so the five stars begin at 200,
        // 280, 360, 440 and 520 ms.
        long start = 200;
        for (final ImageView starView : starViews) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Picked inside each run, so the drawable is current when the animation
                    // starts.
                    if (template == 2) {
                        checkedStarRes = R.drawable.ic_star5_tmpl2;
                    } else if (template == 1) {
                        checkedStarRes = R.drawable.ic_star_checked_tmpl2;
                    } else if (template == 6) {
                        checkedStarRes = R.drawable.ic_star_checked_tmpl4;
                    }
                    if (template == 6) {
                        currentAnimator = AnimationHelper.bounceScaleRotate(starView);
                    } else {
                        currentAnimator = AnimationHelper.bounceScale(starView);
                    }
                    currentAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            // The image changes when the animation starts, so each star bounces
                            // already in its checked look.
                            starView.setImageResource(checkedStarRes);
                            starView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (animatedStarCount++ == 4) {
                                // Posted to the star so the measurement runs after pending layout.
                                // It stores the fifth star's center for the dot and descView's
                                // bottom for templates 4 and 5.
                                starViews[4].post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Rect rect = new Rect();
                                        starViews[4].getGlobalVisibleRect(rect);
                                        centerX = rect.centerX();
                                        centerY = rect.centerY();

                                        Rect descRect = new Rect();
                                        descView.getGlobalVisibleRect(descRect);
                                        starsBottom = descRect.bottom;
                                    }
                                });
                                // 480 ms after the last bounce, template 6 fades the stars out and
                                // back in before the dot loop starts. Other templates reset the
                                // stars and start the loop at once. The isVisible check skips this
                                // if the dialog is gone.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isVisible()) {
                                            return;
                                        }
                                        if (template == 6) {
                                            fadeStarsOut();
                                        } else {
                                            resetStars();
                                            handler.sendEmptyMessage(MSG_ANIMATE);
                                        }
                                    }
                                }, 480);
                            }
                        }
                    });
                    currentAnimator.start();
                }
            }, start);
            start += 80;
        }
        starsAnimated = true;
    }

    /**
     * All five stars fade out together. Only the fifth star's end continues the chain, calling
     * animateStarsBack 20 ms later if the dialog is still visible.
     */
    private void fadeStarsOut() {
        for (int i = 0; i < starViews.length; i++) {
            Animator animator = AnimationHelper.fadeOut(starViews[i]);

            if (i == 4) {
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isVisible()) {
                                    return;
                                }
                                animateStarsBack();
                            }
                        }, 20);
                    }
                });
            }
            animator.start();
        }
    }

    /**
     * Makes every star visible with the unselected drawable: the tmpl4 one for template 6 and the
     * tmpl2 one for every other template.
     */
    private void resetStars() {
        for (ImageView imageView : starViews) {
            int star = R.drawable.ic_star_normal_tmpl2;
            if (template == 6) {
                star = R.drawable.ic_star_normal_tmpl4;
            }
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(getResources().getDrawable(star));
        }
    }

    /**
     * Reached only from template 6's fade-out. The stars fade back in, and 480 ms after the fifth
     * one ends, MSG_ANIMATE starts the dot loop.
     */
    private void animateStarsBack() {
        for (int i = 0; i < starViews.length; i++) {
            ImageView imageView = starViews[i];
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_normal_tmpl4));
            Animator animator = AnimationHelper.fadeInQuick(imageView);
            if (i == 4) {
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isVisible()) {
                                    return;
                                }
                                handler.sendEmptyMessage(MSG_ANIMATE);
                            }
                        }, 480);
                    }
                });
            }
            animator.start();
        }
    }

    /**
     * Called only by template 1's rate button, which stays disabled until a star is tapped, so
     * starCount is between 1 and 5. A positive count opens the data activity after 500 ms.
     * Otherwise the dialog shows feedback, or it opens the data activity when the country list is
     * non-empty without checking the user's country. If neither applies, it reports feedback and
     * dismisses after 500 ms.
     */
    private void onRate(int starCount) {
        if (starCount > positiveThreshold) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openDataActivity();
                }
            }, 500);
        } else {
            if (showFeedback) {
                showFeedbackPanel();
            } else if (excludedCountries.size() != 0) {
                RateHelper.markRateClicked();
                openDataActivity();
            } else {
                if (callback != null) {
                    callback.onFeedback();
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissSafely();
                    }
                }, 500);
            }
        }
    }

    /**
     * Shared by every clickable view and dispatched by view id. Each click first sets dismissed,
     * which stops the dot loop and makes onStart close the dialog later.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismissed = true;
            int id = v.getId();
            if (id == R.id.iv_close) {
                RateLogger.logEvent(context, "rate_close_rate_", eventName);
                if (callback != null) {
                    callback.onCloseRate();
                }
                dismissSafely();
            } else if (id == R.id.iv_close_feedback) {
                RateLogger.logEvent(context, "rate_close_feedback_", eventName);
                dismissSafely();
            } else if (id == R.id.tv_feedback_btn) {
                // feedbackMode is false only when showFeedbackPanel finds the user's country in
                // excludedCountries. In that case the same button opens the data activity instead
                // of sending feedback.
                if (feedbackMode) {
                    RateLogger.logEvent(context, "rate_click_feedback_", eventName);
                    if (callback != null) {
                        callback.onFeedback();
                    }
                    dismissSafely();
                } else {
                    RateHelper.markRateClicked();
                    openDataActivity();
                }
            } else if (id == R.id.iv_star1) {
                // starCount is set before onStarClicked so the "click_star_num" pref saved inside
                // it gets the new value.
                starCount = 1;
                onStarClicked(1);
            } else if (id == R.id.iv_star2) {
                starCount = 2;
                onStarClicked(2);
            } else if (id == R.id.iv_star3) {
                starCount = 3;
                onStarClicked(3);
            } else if (id == R.id.iv_star4) {
                starCount = 4;
                onStarClicked(4);
            } else if (id == R.id.iv_star5) {
                starCount = 5;
                onStarClicked(5);
            } else if (id == R.id.tv_rate) {
                // Template 1 only. onRate routes the stored starCount, and the callback hears of
                // the click after that.
                onRate(starCount);
                if (callback != null) {
                    callback.onRateClick();
                }
            } else if (id == R.id.tv_cancel) {
                if (callback != null) {
                    callback.onCancel();
                }
                dismissSafely();
            }

        }
    };

    /**
     * Logs the tap, updates prefs, repaints the stars for the template, then routes on index. A
     * positive tap opens the data activity. Template 1 waits for its rate button. Other templates
     * show feedback, open the data activity when the country list is non-empty, or report feedback
     * and dismiss.
     */
    private void onStarClicked(int index) {
        // Copies the current "rate_try_show_times" value into "count_click_star" instead of
        // incrementing anything.
        RatePrefs.saveInt(context, "count_click_star", RatePrefs.getInt(context, "rate_try_show_times"));
        // The dot is hidden at once. dismissed is already set, so the loop ends at its next run.
        dotView.setVisibility(View.GONE);

        HashMap<String, String> extra = new HashMap<>();
        extra.put("country", RateLogger.getCountry(context));
        extra.put("sub_scene", subScene);
        extra.put("user_type", RateLogger.isNewUser(context) ? "New" : "Old");
        extra.put("start_num", String.valueOf(index));
        RateLogger.logEventWithParams(context, "rate_click_rate_", eventName, extra);

        if (rateButton != null) {
            rateButton.setEnabled(true);
        }
        for (int i = 0; i < starViews.length; i++) {
            if (template == 2 || template == 3 || template == 4 || template == 5) {
                // The drawable name is built from the tapped index. Tapping star 3 gives
                // "ic_star3_tmpl2" for indexes 0 to 2 and the normal star for indexes 3 and 4.
                starViews[i].setImageResource(index > i ?
                        RateLogger.getDrawableId("ic_star" + index + "_tmpl2", context) : R.drawable.ic_star_normal_tmpl2);
            } else if (template == 1) {
                starViews[i].setImageResource(index > i ? checkedStarRes : normalStarRes);
            } else if (template == 6) {
                // This branch runs on each of the five loop passes, so animateStarsUpTo gets the
                // same count five times.
                animateStarsUpTo(index);
            }
        }
        RatePrefs.saveInt(context, "click_star_num", starCount);

        if (callback != null) {
            callback.onStarClick(index);
        }

        if (index > positiveThreshold) {
            // A positive tap opens the data activity after 800 ms, or after 1500 ms for template
            // 6.
            long delay = 800;
            if (template == 6) {
                delay = 1500;
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openDataActivity();
                }
            }, delay);
        } else if (template == 1) {
            // do nothing, just wait for click
        } else {
            if (showFeedback) {
                // The feedback panel is shown after 10 ms, or after 1500 ms for template 6.
                long delay = 10;
                if (template == 6) {
                    delay = 1500;
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showFeedbackPanel();
                    }
                }, delay);
            } else if (excludedCountries.size() != 0) {
                // As in onRate, only a non-empty list is required here, and the user's country is
                // not checked.
                RateHelper.markRateClicked();
                openDataActivity();
            } else {
                if (callback != null) {
                    callback.onFeedback();
                }
                long delay = 500;
                if (template == 6) {
                    delay = 1500;
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissSafely();
                    }
                }, delay);
            }
        }
    }

    /**
     * Resets each star to normal and stops after the one at index count. It then animates stars 0
     * to count-1 in order. For a count of 3, the bounces start at 10, 50 and 90 ms, because the
     * delay grows only while i < count - 1. Stars after index count are not reset.
     */
    private void animateStarsUpTo(final int count) {
        long delay = 10;
        for (int i = 0; i < starViews.length; i++) {
            final int starIndex = i;
            starViews[i].setImageResource(normalStarRes);
            if (count <= i)
                break;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AnimatorSet animator = AnimationHelper.elasticScale(starViews[starIndex]);
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            starViews[starIndex].setImageResource(checkedStarRes);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // When the last tapped star finishes, the Lottie highlight is moved
                            // over it, played once and hidden when it ends.
                            if (starIndex == count - 1) {
                                starViews[count - 1].post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Rect clickRect = new Rect();
                                        starViews[starIndex].getGlobalVisibleRect(clickRect);

                                        if (lottieView != null) {
                                            Rect guideRect = new Rect();
                                            lottieView.getGlobalVisibleRect(guideRect);
                                            // The offset from the star's center to the Lottie
                                            // view's center. Translating by its negative centers
                                            // the Lottie view on the star. For example, a Lottie
                                            // center at x 500 and a star at x 300 give dx 200 and
                                            // a translation of -200.
                                            float dx = guideRect.centerX() - clickRect.centerX();
                                            float dy = guideRect.centerY() - clickRect.centerY();

                                            lottieView.setVisibility(View.VISIBLE);
                                            lottieView.setTranslationX(-dx);
                                            lottieView.setTranslationY(-dy);
                                            lottieView.setAnimation("rate_click_highlight.json");
                                            lottieView.loop(false);
                                            lottieView.addAnimatorListener(new Animator.AnimatorListener() {
                                                @Override
                                                public void onAnimationStart(Animator animation) {

                                                }

                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    lottieView.setVisibility(View.GONE);
                                                }

                                                @Override
                                                public void onAnimationCancel(Animator animation) {

                                                }

                                                @Override
                                                public void onAnimationRepeat(Animator animation) {

                                                }
                                            });
                                            lottieView.playAnimation();
                                        }
                                    }
                                });
                            }
                        }
                    });
                    animator.start();
                }
            }, delay);
            if (i < count - 1) {
                delay += 40;
            }
        }
    }

    /**
     * Delayed callbacks can reach this after the fragment is detached, and the isAdded check stops
     * them. The intent carries backSecondsLimit. The method then stores the value returned by
     * getRateState and hands closing over to scheduleDismiss.
     */
    private void openDataActivity() {
        if (!isAdded()) {
            return;
        }
        Intent intent = new Intent(context, ACDataActivity.class);
        intent.putExtra("back_seconds_limit", backSecondsLimit);
        startActivity(intent);
        RateLogger.saveRateState(context, RateLogger.getRateState(context));
        scheduleDismiss();
    }

    /**
     * With no hint to show, the dialog closes at once. On API 21 and below, AppCheckTimer polls
     * once a second for up to 10 s before the hint. Newer versions post RateHintRunnable after
     * 2000 ms.
     */
    private void scheduleDismiss() {
        if (!RateHelper.shouldShowHint()) {
            dismissSafely();
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            new AppCheckTimer().start();
        } else {
            handler.postDelayed(new RateHintRunnable(), 2000);
        }
    }

    /**
     * Lets the templates 3 to 5 transition run only once. Repeat calls only update the feedback
     * button.
     */
    private boolean titleHidden = false;

    private void showFeedbackPanel() {
        // Templates 1, 2 and 6 wait 500 ms before swapping panels. Templates 3 to 5 start at once.
        int delay = 500;
        if (template == 3 || template == 4 || template == 5) {
            delay = 0;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Template 1 is skipped, so its button keeps feedbackButtonText and feedbackMode
                // keeps its true default.
                if (template != 1) {
                    if (excludedCountries.contains(RateLogger.getCountry(context))) {
                        feedbackMode = false;
                        feedbackButton.setText(rateSureText);
                    } else {
                        feedbackMode = true;
                        feedbackButton.setText(feedbackButtonText);
                    }
                }

                if (template == 1 || template == 2 || template == 6) {
                    // The rate area slides out while the feedback area slides in from the top.
                    rateArea.startAnimation(AnimationHelper.slideOutBottomHide(rateArea));
                    feedbackArea.startAnimation(AnimationHelper.slideInFromTop(feedbackArea));
                } else if (template == 3 || template == 4 || template == 5) {
                    if (!titleHidden) {
                        Animator titleAnimator = AnimationHelper.fadeOut(titleBar);
                        titleAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                titleBar.setVisibility(View.INVISIBLE);
                            }
                        });
                        titleAnimator.start();

                        Animator fbTitleAnimator = AnimationHelper.fadeIn(feedbackTitleView);
                        fbTitleAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                feedbackTitleView.setVisibility(View.VISIBLE);
                            }
                        });
                        fbTitleAnimator.start();

                        Animator fbAnimator = AnimationHelper.fadeIn(feedbackLayout);
                        fbAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                feedbackLayout.setVisibility(View.VISIBLE);
                            }
                        });
                        fbAnimator.start();

                        // The default offset is the root view's center minus the stored star
                        // center. For a root center at y 800 and centerY 900, that gives -100.
                        // Templates 4 and 5 use the distance from starsBottom instead, so centerY
                        // 900 and starsBottom 600 give -300. The value stays 0 if there is no
                        // view.
                        float targetY = 0;
                        if (getView() != null) {
                            Rect rootRect = new Rect();
                            getView().getGlobalVisibleRect(rootRect);
                            targetY = rootRect.centerY() - centerY;
                        }
                        if (template == 4 || template == 5) {
                            targetY = -(centerY - starsBottom);
                        }
                        Animator animator = AnimationHelper.translateYFrom(starsLayout, targetY);
                        animator.start();
                        titleHidden = true;
                    }
                }
            }
        }, delay);
    }

    /**
     * Set in onPause and cleared in onStart. Each dot cycle checks it at its end to decide whether
     * to reschedule.
     */
    private boolean paused = false;
    /**
     * One dot cycle, skipped once dismissed is set. If the dot sits left of or above the stored
     * star center on either axis, the runnable asks for a re-measure, which runs it again 100 ms
     * later, instead of animating.
     */
    private Runnable animateDotRunnable = new Runnable() {
        @Override
        public void run() {
            if (dismissed) return;
            Rect clickRect = new Rect();
            dotView.getGlobalVisibleRect(clickRect);
            float dx = clickRect.centerX() - centerX;
            float dy = clickRect.centerY() - centerY;

            if (dx < 0 || dy < 0) {
                handler.sendEmptyMessage(MSG_MEASURE);
                return;
            }

            dotView.setVisibility(View.VISIBLE);
            AnimatorSet set = AnimationHelper.flyOutAndBack(dotView, dx, dy);
            assert set != null;
            set.cancel();
            set.start();
            // At each cycle's end, the loop stops if the dialog was dismissed or paused, clearing
            // pending runs. Otherwise the dot is hidden and MSG_ANIMATE is sent after 300 ms.
            // Because the handler adds another 300 ms, cycles are 600 ms apart.
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (dismissed || paused) {
                        handler.removeMessages(MSG_ANIMATE);
                        handler.removeCallbacks(animateDotRunnable);
                    } else {
                        if (dotView != null) {
                            dotView.setVisibility(View.INVISIBLE);
                        }
                        handler.sendEmptyMessageDelayed(MSG_ANIMATE, 300);
                    }
                }
            });
        }
    };

    /**
     * Removes pending dot work and sets paused, so a cycle that is still running ends without
     * rescheduling.
     */
    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(animateDotRunnable);
        handler.removeMessages(MSG_ANIMATE);
        paused = true;
    }

    /**
     * dismissAllowingStateLoss lets this run from delayed callbacks after the state has been
     * saved. The callback hears onDismiss on every call.
     */
    private void dismissSafely() {
        dismissAllowingStateLoss();
        if (callback != null) {
            callback.onDismiss();
        }
    }

    /**
     * Before onViewCreated both fields are null, so the call has no effect then. Templates without
     * close icons also leave these fields null.
     */
    public void hideCloseButtons() {
        if (closeView != null) {
            closeView.setVisibility(View.GONE);
        }
        if (closeFeedbackView != null) {
            closeFeedbackView.setVisibility(View.GONE);
        }
    }

    /**
     * A 10 s countdown that ticks every second. Ticks ask RateLogger.isAppFound until it returns
     * true, and then RateHintRunnable is posted after 1000 ms. onFinish takes no action.
     * hostContext is the activity captured when the timer is built.
     */
    private class AppCheckTimer extends CountDownTimer {
        private boolean appFound = false;
        private Context hostContext = getActivity();

        private AppCheckTimer() {
            super(10000, 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (appFound || hostContext == null) {
                return;
            }
            appFound = RateLogger.isAppFound(hostContext.getApplicationContext());
            if (appFound) {
                handler.postDelayed(new RateHintRunnable(), 1000);
            }
        }

        @Override
        public void onFinish() {

        }
    }

    /**
     * Opens ACRateHintActivity as a new task from the activity captured at construction. It skips
     * this for template 6 or once the fragment is detached, and it dismisses the dialog in every
     * case.
     */
    private class RateHintRunnable implements Runnable {
        private Context hostContext = getActivity();

        @Override
        public void run() {
            if (template != 6 && hostContext != null && isAdded()) {
                Intent intent = new Intent(hostContext, ACRateHintActivity.class);
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                hostContext.startActivity(intent);
            }
            dismissSafely();
        }
    }
}
