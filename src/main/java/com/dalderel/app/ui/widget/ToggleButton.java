/*
 * Draws a switch as a background bitmap, an upper-cased on or off string and a dot bitmap that
 * slides between two end positions. A click calls toggle, which flips the state, notifies the
 * listener and starts a 750 ms Scroller run. onDraw reads that Scroller on every frame and keeps
 * invalidating until the run finishes. The measured size comes from the background bitmap plus
 * padding, and subclasses can swap both bitmaps through the protected loaders.
 */
package com.dalderel.app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Scroller;


import java.util.Locale;

import unnamed.DensityUtils;

import video.shows.videoshow.video.R;

public class ToggleButton extends View {

	/**
	 * The on text is drawn at the left inset, and the off text ends at the right inset.
	 */
	private final int textLeftPadding = DensityUtils.dpToPx(12f);
	private final int textRightPadding = DensityUtils.dpToPx(12f);
	private final int textSize = DensityUtils.dpToPx(14f);

	protected Bitmap dotBitmap;
	protected Paint textPaint;
	protected boolean checked;
	private Bitmap backgroundBitmap;
	private String onText;
	private String offText;
	private Scroller scroller;
	private OnCheckedChangeListener checkedListener;

	public ToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	public ToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}

	private void readAttributes(AttributeSet attrs) {
		// Font asset path used unless the TextAppearance_typeface attribute supplies another one.
		String typefaceName = getContext().getString(R.string.typeface);
		TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.TextAppearance);
		int n = arr.getIndexCount();
		for (int i = 0; i < n; i++) {
			int attr = arr.getIndex(i);

			switch (attr) {
				case R.styleable.TextAppearance_typeface:
					typefaceName = arr.getString(attr);
					break;
			}
		}
		// The TypedArray is returned to the system pool here and is not read afterwards.
		arr.recycle();

		Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), typefaceName);
		loadBackgroundBitmap();
		loadDotBitmap();

		// Locale.US keeps the upper-casing the same whatever the device locale is.
		onText = getResources().getString(R.string.on).toUpperCase(Locale.US);
		offText = getResources().getString(R.string.off).toUpperCase(Locale.US);
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(textSize);
		textPaint.setTypeface(typeface);

		// The Scroller only computes positions over time; nothing moves unless onDraw queries it.
		scroller = new Scroller(getContext());

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				toggle();
			}
		});
	}

	protected void loadBackgroundBitmap() {
		backgroundBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.on_off_bg);
	}

	protected void loadDotBitmap() {
		dotBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.on_off_dot);
	}

	protected Bitmap getBackgroundBitmap() {
		return backgroundBitmap;
	}

	/**
	 * The listener sees the new value before the animation starts. The dot travels between the two
	 * ends, e.g. width 200, dot 40 and dpToPx(1f) = 2 give a run from 2 to 158 (dx 156), or the
	 * reverse.
	 */
	public void toggle() {
		checked = !checked;
		if (checkedListener != null) {
			checkedListener.onCheckedChanged(checked);
		}
		if (checked) {
			scroller.startScroll(getDotLeft(), 0, getDotRight() - getDotLeft(), 0, 750);
		} else {
			scroller.startScroll(getDotRight(), 0, getDotLeft() - getDotRight(), 0, 750);
		}
		invalidate();
	}

	/**
	 * Unlike toggle, this does not notify or animate, and the change appears only on the next
	 * draw.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.checkedListener = listener;
	}

	private int getDotLeft() {
		return DensityUtils.dpToPx(1f);
	}

	private int getDotRight() {
		// Depends on the view's width, so before layout this is negative.
		return getWidth() - DensityUtils.dpToPx(1f) - dotBitmap.getWidth();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawLabel(canvas, checked);

		// At rest, the dot sits at the end that matches checked. While the Scroller runs, its
		// current x is used and postInvalidate requests the next frame until the run finishes.
		if (scroller.isFinished()) {
			// Centers the dot vertically, e.g. height 60 and dot 40 give 10.
			canvas.translate(checked ? getDotRight() : getDotLeft(), (getHeight() - dotBitmap.getHeight()) / 2);
			canvas.drawBitmap(dotBitmap, getMatrix(), textPaint);
		} else {
			scroller.computeScrollOffset();
			canvas.translate(scroller.getCurrX(), (getHeight() - dotBitmap.getHeight()) / 2);
			canvas.drawBitmap(dotBitmap, getMatrix(), textPaint);
			postInvalidate();
		}

		// Pairs with the save in drawLabel, so drawLabel must run before the translate above.
		canvas.restore();
	}

	protected void drawLabel(Canvas canvas, boolean on) {
		canvas.drawBitmap(getBackgroundBitmap(), getMatrix(), textPaint);
		String text = on ? onText : offText;

		int leftTextPosition = textLeftPadding;
		int rightTextPosition = getWidth() - textRightPadding - (int) textPaint.measureText(text);

		// The baseline at half the height plus a third of the text size roughly centers the caps,
		// e.g. 60 and 42 give 30 + 14 = 44.
		canvas.drawText(text, on ? leftTextPosition : rightTextPosition, getHeight() / 2 + textPaint.getTextSize() / 3, textPaint);
		canvas.save();
	}

	@Override
	@SuppressWarnings("SuspiciousNameCombination")
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(paddingWidth + getBackgroundBitmap().getWidth(),
				paddingHeight + getBackgroundBitmap().getHeight());
	}

	public interface OnCheckedChangeListener {
		public void onCheckedChanged(boolean isChecked);
	}

}
