/*
 * Draws its string entries across the view, one third of the width apart, with the selected one
 * centred and highlighted. A swipe of at least SWIPE_DP moves the selection by one and tells the
 * listener, while setSelectedItem changes it without telling the listener.
 */
package com.dalderel.app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import unnamed.DensityUtils;

/**
 * A row of choices (android:entries) with the chosen one in the middle; a sideways swipe moves to
 * the next or previous one.
 */
public class HorizontalPicker extends View {

    public interface ItemSelectedListener {
        void onItemSelected(int index);
    }

    private static final float SWIPE_DP = 30f;

    private CharSequence[] items = new CharSequence[0];
    private int selected;
    private ItemSelectedListener listener;
    private float downX;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HorizontalPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.entries});
        CharSequence[] entries = array.getTextArray(0);
        array.recycle();
        // Without android:entries the picker stays empty and ignores every selection.
        if (entries != null) {
            items = entries;
        }
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(DensityUtils.spToPx(14f));
    }

    public void setOnItemSelectedListener(ItemSelectedListener listener) {
        this.listener = listener;
    }

    public int getSelectedItem() {
        return selected;
    }

    public void setSelectedItem(int index) {
        // Out-of-range indexes are ignored.
        if (index >= 0 && index < items.length) {
            selected = index;
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                // Only the distance between down and up counts; e.g. if dpToPx gives 60 px, a
                // release 100 px left of the touch selects the next item.
                if (Math.abs(dx) >= DensityUtils.dpToPx(SWIPE_DP)) {
                    select(selected + (dx < 0 ? 1 : -1));
                }
                return true;
            default:
                return true;
        }
    }

    private void select(int index) {
        // Swipes past either end do nothing, and the listener hears only real changes.
        if (index >= 0 && index < items.length && index != selected) {
            setSelectedItem(index);
            if (listener != null) {
                listener.onItemSelected(index);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Places the baseline so the text sits centred vertically between its ascent and descent.
        float y = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
        float step = getWidth() / 3f;
        for (int i = 0; i < items.length; i++) {
            // E.g. at width 300 the step is 100, so the selected item is drawn at 150 and its
            // neighbours at 50 and 250.
            float x = getWidth() / 2f + (i - selected) * step;
            // Items more than a step beyond either edge are skipped; nearer ones may be cut off at
            // the edge.
            if (x < -step || x > getWidth() + step) {
                continue;
            }
            paint.setColor(i == selected ? Color.rgb(255, 213, 79) : Color.LTGRAY);
            canvas.drawText(items[i].toString(), x, y, paint);
        }
    }
}
