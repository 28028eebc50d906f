package co.mellevel.lib.rate.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * The rate dialog's animations. The animators are returned unstarted, so callers can add
 * listeners first.
 */
public class AnimationHelper {

    /** The star's tap: a quick grow past full size that springs back. */
    public static AnimatorSet elasticScale(View view) {
        AnimatorSet set = new AnimatorSet();
        // Starts at 0.6 of full size, and the overshoot tension of 4 carries it past 1 before it
        // settles.
        set.playTogether(ObjectAnimator.ofFloat(view, "scaleX", 0.6f, 1f),
                ObjectAnimator.ofFloat(view, "scaleY", 0.6f, 1f));
        set.setInterpolator(new OvershootInterpolator(4f));
        set.setDuration(300);
        return set;
    }

    /** A star's entrance: it drops in from nothing and bounces to full size. */
    public static Animator bounceScale(View view) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, "scaleX", 0f, 1f),
                ObjectAnimator.ofFloat(view, "scaleY", 0f, 1f));
        // The bounce interpolator makes it hit full size and rebound a few times before it rests.
        set.setInterpolator(new BounceInterpolator());
        set.setDuration(400);
        return set;
    }

    /** Template 6's entrance: the bounce with a full turn. */
    public static Animator bounceScaleRotate(View view) {
        AnimatorSet set = new AnimatorSet();
        // The set's duration of 400 also applies to every child, the nested bounce included.
        set.playTogether(bounceScale(view), ObjectAnimator.ofFloat(view, "rotation", -360f, 0f));
        set.setDuration(400);
        return set;
    }

    public static Animator fadeIn(View view) {
        return ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).setDuration(300);
    }

    public static Animator fadeInQuick(View view) {
        return ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).setDuration(150);
    }

    public static Animator fadeOut(View view) {
        return ObjectAnimator.ofFloat(view, "alpha", 1f, 0f).setDuration(300);
    }

    /** Moves the view by offsetY from where it is. */
    public static Animator translateYFrom(View view, float offsetY) {
        // Starts from the current translation, so repeated calls add up: two calls with 50 move
        // the view by 100.
        return ObjectAnimator.ofFloat(view, "translationY", view.getTranslationY(), view.getTranslationY() + offsetY)
                .setDuration(300);
    }

    /**
     * The guiding dot: it flies from its place to the fifth star, dx and dy up and left of it, and
     * back.
     */
    public static AnimatorSet flyOutAndBack(View view, float dx, float dy) {
        AnimatorSet set = new AnimatorSet();
        // Three values per axis, so it reaches -dx, -dy halfway, at 600 ms, and returns to 0 at
        // 1200 ms.
        set.playTogether(ObjectAnimator.ofFloat(view, "translationX", 0f, -dx, 0f),
                ObjectAnimator.ofFloat(view, "translationY", 0f, -dy, 0f));
        set.setDuration(1200);
        return set;
    }

    /** The panel slides down out of sight and is then gone. */
    public static Animation slideOutBottomHide(final View view) {
        // Y goes from 0 to 1 of the view's own height. A view Animation does not move the layout,
        // so GONE is what actually removes it.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return animation;
    }

    /** The panel is shown and slides down into place from above. */
    public static Animation slideInFromTop(View view) {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(300);
        // Visible at once, not when the animation starts, so the caller should start it right
        // away.
        view.setVisibility(View.VISIBLE);
        return animation;
    }
}
