/*
 * Lays out a frame in which the child vg_rotating_ui is turned in quarter steps to follow a
 * Surface rotation, while vg_anchored_ui stays in place. setOrientation posts a task that stores
 * the rotation and resizes the rotating child's width, and the next layout pass applies the
 * matching rotation and translation. Each layout pass also posts a further layout request. Both
 * children are looked up in onAttachedToWindow, so layout and the posted task depend on that
 * having run first.
 */
package com.dalderel.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import video.shows.videoshow.video.R;

public class RotatingCameraUi extends FrameLayout {

	private static final String TAG = RotatingCameraUi.class.getSimpleName();

	/**
	 * Holds a Surface.ROTATION_ constant; reapplyOrientation briefly sets it to -1 so that the
	 * next setOrientation call cannot match it.
	 */
	private int rotation = 0;
	private LinearLayout rotatingUi;
	private View anchoredUi;

	public RotatingCameraUi(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		rotatingUi = findViewById(R.id.vg_rotating_ui);
		anchoredUi = findViewById(R.id.vg_anchored_ui);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Centers the rotated child in the height left over by both children, e.g. height 1000,
		// anchored 200 and rotating 100 give (1000 - 200 - 100) / 2 = 350.
		int offsetY = (getHeight() - anchoredUi.getHeight() - rotatingUi.getHeight()) / 2;

		// rotation is one of the Surface.ROTATION_ quarter turns; any other value leaves the previous
		// transform in place.
		switch (rotation) {
			case Surface.ROTATION_0: {
				rotatingUi.setRotation(0);
				rotatingUi.setTranslationX(0);
				rotatingUi.setTranslationY(0);
				break;
			}
			case Surface.ROTATION_90: {
				rotatingUi.setRotation(90);
				// With the default center pivot, a 90 degree turn needs this shift, e.g. parent
				// width 1080, child width 1800 and child height 120 give 1080 - 960 = 120.
				rotatingUi.setTranslationX(getWidth() - (rotatingUi.getWidth() + rotatingUi.getHeight()) / 2);
				rotatingUi.setTranslationY(offsetY);
				break;
			}
			case Surface.ROTATION_180: {
				rotatingUi.setRotation(180);
				rotatingUi.setTranslationX(0);
				rotatingUi.setTranslationY(0);
				break;
			}
			case Surface.ROTATION_270: {
				rotatingUi.setRotation(270);
				// Uses the wider of parent and child, e.g. 1080 and 1800 with child height 120
				// give -(1800 - 120) / 2 = -840.
				rotatingUi.setTranslationX(-(Math.max(getWidth(), rotatingUi.getWidth()) - rotatingUi.getHeight()) / 2);
				rotatingUi.setTranslationY(offsetY);
				break;
			}
		}

		// Queues another layout after this one, so translations are recomputed from sizes that the
		// posted orientation task changed.
		post(relayoutTask);
	}

	private Runnable emptyTask = new Runnable() {
		@Override
		public void run() {
			// no implementation
		}
	};
	private Runnable idleTask = new Runnable() {
		@Override
		public void run() {
		}
	};
	private Runnable relayoutTask = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};

	/**
	 * The early return compares against the value stored so far, but the new value is stored only
	 * inside the posted task, so two quick calls with the same new value both post. Upright
	 * rotations take the view's width, and sideways ones take the height minus the anchored child,
	 * so that after a quarter turn the child spans the free vertical space. Any other value is
	 * stored but leaves the width unchanged.
	 */
	public void setOrientation(final int orientation) {
		if (rotation == orientation) {
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				rotation = orientation;
				ViewGroup.LayoutParams params = rotatingUi.getLayoutParams();

				switch (rotation) {
					case Surface.ROTATION_0:
					case Surface.ROTATION_180:
						params.width = getWidth();
						break;
					case Surface.ROTATION_90:
					case Surface.ROTATION_270:
						params.width = getHeight() - anchoredUi.getHeight();
						break;
				}

				// The layout that follows setLayoutParams runs onLayout, which applies the stored
				// rotation.
				rotatingUi.setLayoutParams(params);
			}
		});
	}

	/**
	 * Setting -1 defeats the equality check in setOrientation, so the current rotation is posted
	 * again and the width is recomputed from the present sizes.
	 */
	public void reapplyOrientation() {
		int current = rotation;
		rotation = -1;
		setOrientation(current);
	}
}
