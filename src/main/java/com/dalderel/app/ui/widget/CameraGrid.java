/*
 * Draws a rule-of-thirds grid: two vertical and two horizontal bands that split the view into nine
 * parts. Each band is a 4 px rectangle centered on a third line, filled with one color and then
 * outlined with another using a 2 px stroke. The paint, the reused rectangle and both colors are
 * set up once by init from every constructor, so onDraw allocates nothing.
 */
package com.dalderel.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import video.shows.videoshow.video.R;

public class CameraGrid extends View {

    private Paint gridPaint;
    private Rect lineRect;
    private int borderColor;
    private int fillColor;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Bands are twice this thickness and start this far before the third line, so they sit
        // centered on it. For a width of 300 the lines fall at 100 and 200, and the vertical bands
        // span 98 to 102 and 198 to 202.
        int thinLineWidth = 2;
        int thickLineWidth = thinLineWidth * 2;

        // Integer division drops any remainder, so widths of 300 and 302 both put the first line
        // at 100.
        int firstVerticalLinePosX = width / 3;
        int firstVerticalLineStart = firstVerticalLinePosX - thinLineWidth;
        int secondVerticalLineStart = firstVerticalLinePosX * 2 - thinLineWidth;

        lineRect.set(firstVerticalLineStart, 0, firstVerticalLineStart + thickLineWidth, height);
        // Fill first, then stroke, so the border is drawn over the filled band rather than hidden
        // by it.
        gridPaint.setStyle(Paint.Style.FILL);
        gridPaint.setColor(fillColor);
        canvas.drawRect(lineRect, gridPaint);

        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(borderColor);
        canvas.drawRect(lineRect, gridPaint);

        lineRect.set(secondVerticalLineStart, 0, secondVerticalLineStart + thickLineWidth, height);
        gridPaint.setStyle(Paint.Style.FILL);
        gridPaint.setColor(fillColor);
        canvas.drawRect(lineRect, gridPaint);

        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(borderColor);
        canvas.drawRect(lineRect, gridPaint);


        // The horizontal bands repeat the same steps across the full width, using the measured
        // height.
        int firstHorizontalLinePosY = height / 3;
        int firstHorizontalLineStart = firstHorizontalLinePosY - thinLineWidth;
        int secondHorizontalLineStart = firstHorizontalLinePosY * 2 - thinLineWidth;

        lineRect.set(0, firstHorizontalLineStart, width, firstHorizontalLineStart + thickLineWidth);
        gridPaint.setStyle(Paint.Style.FILL);
        gridPaint.setColor(fillColor);
        canvas.drawRect(lineRect, gridPaint);

        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(borderColor);
        canvas.drawRect(lineRect, gridPaint);

        lineRect.set(0, secondHorizontalLineStart, width, secondHorizontalLineStart + thickLineWidth);
        gridPaint.setStyle(Paint.Style.FILL);
        gridPaint.setColor(fillColor);
        canvas.drawRect(lineRect, gridPaint);

        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(borderColor);
        canvas.drawRect(lineRect, gridPaint);
    }

    private void init(Context context) {
        gridPaint = new Paint();
        // The 2 px stroke matters only for the outline passes; fill passes ignore it.
        gridPaint.setStrokeWidth(2);
        lineRect = new Rect();
        
        // Colors are read once here, when the view is built.
        borderColor = context.getResources().getColor(R.color.gray_border);
        fillColor = context.getResources().getColor(R.color.gray_transparent);
    }

    public CameraGrid(Context context) {
        super(context);
        init(context);
    }

    public CameraGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CameraGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
}
