/*
 * Builds a looping animation that moves a view once around a circle and back to where it began.
 * Each frame offsets the view from its captured start position by a point on a circular path.
 * Ending or cancelling puts the view back at that start.
 */
package com.velvovia.vpn.support;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.view.View;

public class PathAnimatorFactory {

	public static ValueAnimator createOrbitAnimator(View target, int radius, boolean autoStart) {
		ValueAnimator animator = new OrbitAnimator(target, radius);
		// Repeats forever, 1500 ms per orbit, after a 500 ms initial delay.
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setStartDelay(500);
		animator.setDuration(1500);

		if (autoStart)
			animator.start();

		return animator;
	}

	private static class OrbitAnimator extends ValueAnimator {

		private View target;
		private float[] position;
		private Path orbitPath;
		// 0xffff marks a start position that has not been captured yet
		private int startX = 0xffff;
		private int startY = 0xffff;

		private ValueAnimator.AnimatorUpdateListener updateListener = new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				if (!target.isShown() || target.getWidth() == 0 || target.getHeight() == 0)
					return;

				// The start position is captured on the first frame where the view is shown and
				// has a size, not at construction.
				if (startX == 0xffff) {
					startX = (int)target.getX();
				}

				if (startY == 0xffff) {
					startY = (int)target.getY();
				}

				float fraction = animation.getAnimatedFraction();
				PathMeasure measure = new PathMeasure(orbitPath, true);
				// The fraction is turned into a distance along the path, so fraction 0.5 lands
				// halfway round the loop.
				measure.getPosTan(measure.getLength() * fraction, position, null);

				target.setX(startX + position[0] );
				target.setY(startY + position[1]);
			}
		};

		private Animator.AnimatorListener endListener = new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (startX != 0xffff)
					target.setX(startX);

				if (startY != 0xffff)
					target.setY(startY);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				if (startX != 0xffff)
					target.setX(startX);

				if (startY != 0xffff)
					target.setY(startY);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		};

		private OrbitAnimator(View target, int r) {
			this.target = target;

			position = new float[2];
			orbitPath = new Path();
			// For r = 10 the oval spans (-10,-20) to (10,0). Starting at 90 degrees puts the path
			// start at (0,0), the view's own spot, and halfway round is (0,-20), 20 px above it. A
			// 359 degree sweep leaves the circle almost closed.
			orbitPath.arcTo(new RectF(-r, -2 * r, r, 0), 90, 359);

			setFloatValues(0, 1);
			addListener(endListener);
			addUpdateListener(updateListener);
		}
	}
}
