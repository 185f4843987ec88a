/*
 * Draws a camcorder-style caption: the time as HH:mm and the date in the lower-left corner, plus a
 * PLAY label near the top while timeMs is at most 3000. Each string is drawn twice, a black stroke
 * then a white fill, which gives outlined text. Layout is computed in setSize from the smaller
 * side. The date is captured once at construction, while the time is refreshed on every draw while
 * enabled.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimestampOverlay extends OverlayEffect {
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM.d y", Locale.US);
    private final Paint textPaint = new Paint();
    private final int padding = DensityUtils.dpToPx(10f);
    /**
     * Runs during field initialization, so it must stay declared after dateFormat, which would
     * otherwise still be null; the date is not refreshed afterwards.
     */
    private final String dateText = getDateText();
    private float margin;
    private float textX;
    private float timeY;
    private float dateY;
    private float playX;
    private float playY;
    private String timeText;
    private Rect textBounds = new Rect();

    public TimestampOverlay() {
        paint.setColor(0xFF000000);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(11);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void setContext(Context ctx) {
        setupPaint(ctx);
    }

    @Override
    public void setSize(int w, int h, int rotation) {
        super.setSize(w, h, rotation);
        computeMargin(w, h);
        layoutText(w);
    }

    private void computeMargin(int w, int h) {
        // A 1920 by 1080 frame gives 1080 / 14, about 77.1.
        margin = Math.min(w, h) / 14f;
    }

    private void setupPaint(Context ctx) {
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(4f);
        textPaint.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "Fonts/Themes/VCR_OSD_Mono.ttf"));
    }

    private void layoutText(int w) {
        timeText = getTimeText();
        // Text size comes from scaleTextToWidth with the date string and a target of w / 3.4,
        // about 565 px for w = 1920.
        textPaint.setTextSize(scaleTextToWidth(textPaint, w / 3.4f, dateText));

        textPaint.getTextBounds(timeText, 0, timeText.length(), textBounds);
        final float maxHeight = textBounds.height();

        textX = margin + 2 * padding;
        // The time line sits one text height plus half a padding above the date line.
        timeY = height - margin - (2 * padding) - maxHeight;
        dateY = height - margin - (1.5f * padding);
        playX = textX;
        playY = maxHeight + (2 * margin);
    }

    @Override
    public void draw(Canvas canvas, long timeMs) {
        drawOverlay(canvas, timeMs);
    }

    private void drawOverlay(Canvas canvas, long timeMs) {
        // Stroke settings are reset on each draw because the previous call ended with the paint
        // set to white fill.
        textPaint.setColor(0xFF000000);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(4f);
        if (enabled)
            timeText = getTimeText();
        canvas.drawText(timeText, textX, timeY, textPaint);
        canvas.drawText(dateText, textX, dateY, textPaint);
        if (timeMs <= 3000) {
            canvas.drawText("PLAY", playX, playY, textPaint);
        }
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(0xFFFFFFFF);
        canvas.drawText(timeText, textX, timeY, textPaint);
        canvas.drawText(dateText, textX, dateY, textPaint);
        if (timeMs <= 3000) {
            canvas.drawText("PLAY", playX, playY, textPaint);
        }
    }

    private String getTimeText() {
        return timeFormat.format(Calendar.getInstance().getTime());
    }

    private String getDateText() {
        return dateFormat.format(Calendar.getInstance().getTime());
    }
}
