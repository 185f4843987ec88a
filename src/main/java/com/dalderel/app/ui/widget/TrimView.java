/*
 * Maps the x positions of two handle stickers on a bar to times within duration, redraws on touch
 * and reports the results through TrimViewListener. Bounds, handles, paints and labels are built
 * in setSize on the first measure and on every size change, so touches and setTrimType need a
 * measure first, and the listener and duration are read during touches. trimType 0 shades outside
 * the handles and shows the selected length. trimType 1 shades between the handles and shows the
 * start and the time after the end. trimType 2 hides the right handle. While a handle moves, one
 * time label follows it, and on release the fixed labels return and onTrimFinished fires.
 */
package com.dalderel.app.ui.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import unnamed.BitmapSticker;
import unnamed.Clock;
import unnamed.DensityUtils;
import unnamed.Logger;

import video.shows.videoshow.video.R;

public class TrimView extends View {
	private int viewWidth;
	private int viewHeight;
	private int duration;
	private int rightHandleX;
	private int leftBound;
	private int rightBound;
	/**
	 * Keeps the right handle's x while trimType is 2, so that leaving type 2 can restore it; -1
	 * means nothing is kept.
	 */
	private int pendingHandleX = -1;
	private int trimType = 0;
	private BitmapSticker leftHandle;
	private BitmapSticker rightHandle;
	private Paint selectionPaint;
	private int startTrim;
	private int endTrim;
	private int handleHeight;
	private int framesHeight;
	private int handleBottom;
	private int framesBottom;
	private int toolsMargin;
	private Context context;
	private TrimViewListener listener;
	private TouchTracker tapTracker;
	private Paint labelPaint;
	private String startLabel;
	private String endLabel;
	private String durationLabel;
	private float labelHeight;
	private float startLabelX;
	private float endLabelX;
	private float durationLabelX;
	private int labelWidth;
	private boolean dragging;
	private String dragLabel;
	private float dragLabelX;
	private boolean labelVisible;
	private int lastWidth;
	private int lastHeight;

	public TrimView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// setSize rebuilds the handles and puts them back at their bounds, so it runs only when
		// the measured size changes.
		if (lastWidth != w || h != lastHeight) {
			setSize(w, h);
		}
		lastWidth = w;
		lastHeight = h;
	}

	private void setSize(int w, int h) {
		viewWidth = w;
		viewHeight = h;
		toolsMargin = getResources().getDimensionPixelSize(R.dimen.trim_tools_bar_margin);
		// rightBound mirrors leftBound from the right edge, e.g. width 1000 and leftBound 40 give
		// 960.
		leftBound = getResources().getDimensionPixelSize(R.dimen.trim_tools_thumb_bar_margin) - toolsMargin;

		rightBound = viewWidth - leftBound;
		handleHeight = (int) getResources().getDimension(R.dimen.trim_tools_handler_height);
		framesHeight = (int) getResources().getDimension(R.dimen.trim_tools_frames_height);
		// Tops are measured up from the bottom, so handles and frames both rest on the bottom
		// edge.
		handleBottom = viewHeight - handleHeight;
		framesBottom = viewHeight - framesHeight;

		createHandles(trimType, 0, 0);

		// Centers the left handle on leftBound.
		leftHandle.setX(leftBound - leftHandle.getWidth() / 2);
		rightHandle.setX(rightHandleX);

		tapTracker = new TouchTracker();
		selectionPaint = new Paint();
		selectionPaint.setColor(Color.BLACK);
		selectionPaint.setAlpha(123);
		initLabels();
	}

	/**
	 * The startTrim and endTrim parameters here are x positions that shadow the time fields.
	 * Entering type 2 parks the right x in pendingHandleX and puts the handle at rightHandleX with
	 * frames height. Leaving type 2 restores the parked x only if it lies right of the left x:
	 * parked 400 with left 120 gives 400, but with left 450 it gives rightHandleX.
	 */
	private void createHandles(int trimType, int startTrim, int endTrim) {
		leftHandle = new BitmapSticker(BitmapFactory.decodeResource(context.getResources(), R.drawable.trim_handle_left), handleHeight, startTrim, handleBottom);

		int height = handleHeight;
		int y = handleBottom;
		// Centers the right handle on rightBound using the left bitmap's width.
		rightHandleX = rightBound - leftHandle.getWidth() / 2;

		if (trimType == 2) {
			height = framesHeight;
			y = framesBottom;
			pendingHandleX = endTrim;
			endTrim = rightHandleX;
		} else if (pendingHandleX > 0) {
			endTrim = startTrim < pendingHandleX ? pendingHandleX : rightHandleX;
			pendingHandleX = -1;
		}
		rightHandle = new BitmapSticker(BitmapFactory.decodeResource(context.getResources(), R.drawable.trim_handle_right), height, endTrim, y);
		rightHandle.setVisible(trimType != 2);
	}

	private void initLabels() {
		startLabel = context.getString(R.string.time_start_detailed);
		// All three labels start from the same string, and its measured size fixes labelWidth and
		// the label positions for later text.
		endLabel = startLabel;
		durationLabel = endLabel;
		labelPaint = new Paint();
		labelPaint.setAntiAlias(true);
		labelPaint.setColor(Color.WHITE);
		labelPaint.setTextSize(DensityUtils.spToPx(18f));
		labelPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), context.getString(R.string.typeface)));
		Rect bounds = new Rect();
		labelPaint.getTextBounds(durationLabel, 0, durationLabel.length(), bounds);
		labelHeight = bounds.height();
		labelWidth = bounds.width();

		int padding = DensityUtils.dpToPx(5f);
		// The duration label is centered, the start label sits at the left padding and the end
		// label is right-aligned.
		this.durationLabelX = viewWidth / 2 - labelWidth / 2;
		this.startLabelX = padding;
		this.endLabelX = viewWidth - padding - labelWidth;

		labelVisible = true;

		updateLabels();
	}

	/**
	 * Maps a handle x to a time in duration's units: origin 30, x 130 and denominator 1020 give
	 * 9.8 percent, and duration 60000 gives 5882. rightBound must exceed the bitmap width.
	 */
	private int positionToTime(int x) {
		int offsetX = x - (leftBound - leftHandle.getWidth() / 2);
		float percentage = offsetX * 100f / (rightBound - rightHandle.getBitmap().getWidth());
		return (int) (percentage * duration / 100);
	}

	public int getEndTrim() {
		return endTrim;
	}

	public int getStartTrim() {
		return startTrim;
	}

	/**
	 * Neither setter moves a handle or refreshes a label.
	 */
	public void setStartTrim(int startTrim) {
		this.startTrim = startTrim;
	}

	public void setEndTrim(int endTrim) {
		this.endTrim = endTrim;
		Logger.debug("========= set trim " + this.endTrim);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawSelection(canvas);
		drawOverlay(canvas);

		leftHandle.draw(canvas);
		rightHandle.draw(canvas);
		drawLabels(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		boolean invalidate = false;

		switch (evt.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Their return values are ignored, and the handles' selected state is read below
				// instead.
				leftHandle.containsPoint(evt.getX(), evt.getY());
				rightHandle.containsPoint(evt.getX(), evt.getY());
				tapTracker.recordDown(evt.getX(), evt.getY());
				// Pressing the visible right handle reports its current time at once and records
				// it as the press id; any other press returns here.
				if (rightHandle.isVisible() && rightHandle.isSelected()) {
					endTrim = positionToTime(rightHandle.getX());
					listener.onEndTrimChanged(endTrim);
					tapTracker.setPressId(endTrim);
				} else {
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
				// Read before the selections are cleared at the end of this case.
				boolean draggingEnd = rightHandle.isSelected();
				// On release, a handle takes the final x only if it keeps a bitmap width apart
				// from the other handle and stays inside its bound; otherwise it keeps its last
				// move position.
				if (leftHandle.isVisible()
						&& leftHandle.isSelected()
						&& evt.getX() + leftHandle.getBitmap().getWidth() < rightHandle.getX()
						&& evt.getX() + leftHandle.getWidth() / 2 >= leftBound) {
					leftHandle.setX((int) evt.getX());
					invalidate = true;
				}
				if (rightHandle.isVisible()
						&& rightHandle.isSelected()
						&& evt.getX() > leftHandle.getX() + leftHandle.getBitmap().getWidth()
						&& evt.getX() + rightHandle.getWidth() / 2 <= rightBound) {
					rightHandle.setX((int) evt.getX());
					endTrim = positionToTime(rightHandle.getX());
					invalidate = true;
				}
				Logger.debug("start time " + startTrim + "; end trim " + endTrim + "; duration " + duration);
				boolean handleDragged = draggingEnd || leftHandle.isSelected();
				// The press id holds the last reported time, so an unchanged start is not reported
				// again.
				if (handleDragged && !tapTracker.isSamePress(startTrim)) {
					tapTracker.setPressId(startTrim);
					listener.onStartTrimChanged(startTrim);
				}
				// notifyTrim shows the moving label and finishDrag hides it again, so after
				// release the fixed labels are drawn.
				notifyTrim(startTrim, endTrim, leftHandle.isSelected());
				finishDrag();
				if (invalidate) {
					invalidate();
				}
				leftHandle.setSelected(false);
				rightHandle.setSelected(false);
				break;
			case MotionEvent.ACTION_MOVE:
				if (leftHandle.isVisible()
						&& leftHandle.isSelected()
						&& evt.getX() + leftHandle.getBitmap().getWidth() < rightHandle.getX()) {

					if (evt.getX() + leftHandle.getWidth() / 2 >= leftBound) {
						leftHandle.setX((int) evt.getX());
						startTrim = positionToTime(leftHandle.getX());

						// An endTrim of 0 is reported as the full duration.
						notifyTrim(startTrim, endTrim == 0 ? duration : endTrim, true);
						invalidate();
					}
					// isTap resets the down point whenever the finger strays more than 10 px, so
					// this fires once the finger rests for at least 50 ms, and the press id stops
					// repeats.
					if (tapTracker.isTap(evt.getX(), evt.getY()) && !tapTracker.isSamePress(startTrim)) {
						listener.onStartTrimChanged(startTrim);
						tapTracker.setPressId(startTrim);
					}
				} else if (rightHandle.isVisible()
						&& rightHandle.isSelected()
						&& evt.getX() > leftHandle.getX() + leftHandle.getBitmap().getWidth()) {

					if (evt.getX() + rightHandle.getWidth() / 2 <= rightBound) {
						rightHandle.setX((int) evt.getX());
						endTrim = positionToTime(rightHandle.getX());
						notifyTrim(startTrim, endTrim, false);
						invalidate();
					}
					if (tapTracker.isTap(evt.getX(), evt.getY()) && !tapTracker.isSamePress(endTrim)) {
						listener.onEndTrimChanged(endTrim);
						tapTracker.setPressId(endTrim);
					}
					// Right-handle moves return false; every other path returns true.
					return false;
				}
				break;
		}

		return true;
	}

	private void notifyTrim(int startTime, int endTime, boolean start) {
		labelVisible = false;
		dragging = true;

		BitmapSticker currentSticker = start ? leftHandle : rightHandle;
		int currentX = currentSticker.getX();
		// Centers the label on the handle and clamps it to the view, e.g. x 10, width 40 and label
		// width 100 give -20, which becomes 0.
		dragLabelX = currentX + currentSticker.getWidth() / 2 - labelWidth / 2;
		if (dragLabelX < 0) {
			dragLabelX = 0;
		} else if (dragLabelX > viewWidth - labelWidth) {
			dragLabelX = viewWidth - labelWidth;
		}
		if (trimType == 0) {
			dragLabel = start ? Clock.formatTime(startTime) : Clock.formatTime(endTime);
		} else {
			dragLabel = start ? Clock.formatTime(startTime) : Clock.formatTime(endTime);
		}

		listener.onTrimChanged(startTime, endTime, start);
	}

	private void finishDrag() {
		dragging = false;
		labelVisible = true;
		updateLabels();
		listener.onTrimFinished();
	}

	private void updateLabels() {
		if (trimType == 0) {
			// Type 0 shows the selected length, e.g. 2000 and 9000 format 7000. Type 1 shows the
			// time after the end, and other types show the time after the start.
			durationLabel = Clock.formatTime(endTrim - startTrim);
		} else {
			startLabel = Clock.formatTime(startTrim);
			endLabel = trimType == 1 ? Clock.formatTime(duration - endTrim) : Clock.formatTime(duration - startTrim);
		}
	}

	private void drawLabels(Canvas canvas) {
		if (dragging) {
			// Drawing at y = labelHeight puts the baseline one label height below the top.
			canvas.drawText(dragLabel, dragLabelX, labelHeight, labelPaint);
		} else if (labelVisible) {
			if (trimType == 0) {
				canvas.drawText(durationLabel, durationLabelX, labelHeight, labelPaint);
			} else {
				canvas.drawText(startLabel, startLabelX, labelHeight, labelPaint);
				canvas.drawText(endLabel, endLabelX, labelHeight, labelPaint);
			}
		}
	}

	private void drawOverlay(Canvas canvas) {
	}

	private void drawSelection(Canvas canvas) {
		if (trimType == 0) {
			// Shades from leftBound to the left handle's center and from the right handle's center
			// to rightBound, across the frames strip; types other than 0 and 1 draw no shading.
			canvas.drawRect(leftBound, framesBottom, leftHandle.getX() + leftHandle.getBitmap().getWidth() / 2,
					viewHeight, selectionPaint);
			canvas.drawRect(rightHandle.getX() + rightHandle.getBitmap().getWidth() / 2, framesBottom,
					rightBound, viewHeight, selectionPaint);
		} else if (trimType == 1) {
			canvas.drawRect(leftHandle.getX() + leftHandle.getBitmap().getWidth() / 2, framesBottom,
					rightHandle.getX() + rightHandle.getBitmap().getWidth() / 2, viewHeight, selectionPaint);
		}
	}

	public void setTrimType(int type) {
		this.trimType = type;
		// Rebuilds the handles at their current x positions, which needs setSize to have created
		// them.
		createHandles(type, leftHandle.getX(), rightHandle.getX());
		updateLabels();
		invalidate();
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setTrimViewListener(TrimViewListener listener) {
		this.listener = listener;
	}

	public interface TrimViewListener {
		void onTrimChanged(int startTrim, int endTrim, boolean leftSelected);

		void onStartTrimChanged(int time);

		void onEndTrimChanged(int time);

		void onTrimFinished();
	}

	/**
	 * Tracks the down point and time for tap detection, and the last reported time as a press id
	 * used to drop duplicate reports.
	 */
	private static class TouchTracker {
		private long pressId;
		private float downX;
		private float downY;
		private long pressTime;

		public boolean isSamePress(long pressId) {
			return pressId == this.pressId;
		}

		public boolean isTap(float x, float y) {
			boolean isTap = true;
			if (Math.abs(downX - x) > 10 || Math.abs(downY - y) > 10) {
				isTap = false;
			}
			if (!isTap) {
				recordDown(x, y);
			}
			// A move within 10 px counts as a tap only after 50 ms, e.g. 5 px after 30 ms gives
			// false and after 60 ms gives true; 15 px gives false and resets the down point.
			return isTap && System.currentTimeMillis() - pressTime >= 50;
		}

		public void setPressId(long pressId) {
			this.pressId = pressId;
		}

		public void recordDown(float x, float y) {
			downX = x;
			downY = y;
			pressTime = System.currentTimeMillis();
		}
	}
}
