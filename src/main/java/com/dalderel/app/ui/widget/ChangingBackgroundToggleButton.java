/*
 * A toggle button whose background bitmap follows its checked state, one image for checked and
 * another for unchecked, while the dot comes from a single resource. The overridden load hooks
 * decode the default images, and getBackgroundBitmap chooses between them by state.
 * setBackgroundResources swaps both images at runtime and invalidates the view so the change shows
 * on the next draw.
 */
package com.dalderel.app.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;

import video.shows.videoshow.video.R;

public class ChangingBackgroundToggleButton extends ToggleButton {

    private Bitmap redBackground;
    private Bitmap transparentBackground;

    public ChangingBackgroundToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ChangingBackgroundToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void loadBackgroundBitmap() {
        redBackground = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.on_off_bg_red_b);
        transparentBackground = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.on_off_bg_tr_b);
    }

    @Override
    protected void loadDotBitmap() {
        dotBitmap = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.on_off_dot_b);
    }

    @Override
    protected Bitmap getBackgroundBitmap() {
        // Checked selects the first image and unchecked the second, matching the argument order of
        // setBackgroundResources.
        return checked
                ? redBackground
                : transparentBackground;
    }

    public void setBackgroundResources(int redBackgroundId, int transparentBackgroundId) {
        redBackground = BitmapFactory.decodeResource(getContext().getResources(),
                redBackgroundId);
        transparentBackground = BitmapFactory.decodeResource(getContext().getResources(),
                transparentBackgroundId);
        invalidate();
    }

    @Override
    protected void drawLabel(Canvas canvas, boolean checked) {
        // Draws the current state's background using the view's own transform matrix and the
        // inherited text paint.
        canvas.drawBitmap(getBackgroundBitmap(), getMatrix(), textPaint);
        canvas.save();
    }
}
