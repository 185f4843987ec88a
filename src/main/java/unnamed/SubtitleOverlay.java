/*
 * Renders one subtitle onto a Canvas by laying out a TextView with the subtitle's text, size,
 * color, typeface and angle. User edits (drag, rotate, zoom, opacity) are written back into the
 * SubtitleData as a relative position, an angle and an unscaled size. setSubtitle must come before
 * setPosition, which builds the views and paints, and setPosition before draw. A volatile dirty
 * flag is set by edits and cleared by draw, so another thread can poll isDirty to decide when to
 * redraw.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalderel.app.entity.SubtitleData;

public class SubtitleOverlay extends OverlayItem {

    private volatile boolean dirty = true;
    private String text;
    private float textSize;
    private SubtitleData subtitle;
    private Typeface typeface;
    private TextView textView;
    private TextView measureView;
    private Rect bounds;
    private Paint strokePaint;
    private int alpha;
    private float angle;
    private int color;
    private int paddingX;
    private int paddingY;
    private float scale;
    private final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    public SubtitleOverlay(Context context, int width, int height, float videoScale) {
        super(context, width, height);
        this.scale = videoScale;
    }

    @Override
    public void setPosition(float x, float y) {
        super.setPosition(x, y);
        // Reads the subtitle from setSubtitle; textSize is the stored size times the video scale,
        // and zoom divides that scale out again.
        text = subtitle.getText();
        textSize = subtitle.getSize() * scale;
        color = Color.parseColor(subtitle.getColor());
        typeface = SubtitleResources.SubtitleFontManager.getInstance(getContext())
                .getTypeface(subtitle.getFont());
        angle = subtitle.getAngle();
        alpha = 255;
        textView = new TextView(getContext());
        textView.setMaxWidth(getWidth());
        textView.setMaxHeight(getHeight());
        // 17 is Gravity.CENTER.
        textView.setGravity(17);
        textView.setTextColor(color);
        textView.setTypeface(typeface);
        textView.setText(text);
        textView.layout(0, 0, getWidth(), getHeight());
        // A second view with the same settings is used in draw only to measure the text at its
        // natural size, so measuring leaves the drawn view's layout alone.
        measureView = copyTextView(getContext(), textView);
        bounds = new Rect();
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(6.0f);
        strokePaint.setColor(Color.WHITE);
        // Padding widens the bounds: a quarter of the width sideways, and vertically the whole
        // height when landscape or half of it otherwise; for 1920 by 1080 that is 480 and 1080.
        paddingX = getWidth() / 4;
        paddingY = getWidth() > getHeight() ? getHeight() : getHeight() / 2;
    }

    private TextView copyTextView(Context context, TextView baseText) {
        TextView textView = new TextView(context);
        textView.setLayoutParams(layoutParams);
        textView.setMaxWidth(baseText.getMaxWidth());
        textView.setMaxHeight(baseText.getMaxHeight());
        textView.setGravity(baseText.getGravity());
        textView.setTextColor(color);
        textView.setTypeface(typeface);
        textView.setText(text);
        return textView;
    }

    public void draw(Canvas canvas) {
        measureView.setTextSize(textSize);
        measureView.measure(-2, -2);
        // vMargin is the horizontal margin and hMargin the vertical one; in a 1080-wide frame,
        // text measured at 400 gives vMargin 340.
        int vMargin = (getWidth() - measureView.getMeasuredWidth()) / 2;
        int hMargin = (getHeight() - measureView.getMeasuredHeight()) / 2;
        bounds.set(vMargin - paddingX, hMargin - paddingY, (getWidth() - vMargin) + paddingX, (getHeight() - hMargin) + paddingY);
        textView.setTextSize(textSize);
        // Top padding of hMargin pushes the text down to the vertical center of the full-size
        // view.
        textView.setPadding(0, hMargin, 0, 0);
        canvas.save();
        // Positions use y upward: a position of width/2, height/2 leaves the view untranslated,
        // and a larger y moves the text up.
        canvas.translate(getPositionX() - getWidth() / 2, getHeight() / 2 - getPositionY());
        // Rotates about the view center; the angle is negated, so positive angles turn
        // counterclockwise on the canvas.
        canvas.rotate(-angle, (float) (getWidth() / 2), (float) (getHeight() / 2));
        textView.draw(canvas);
        canvas.restore();
        dirty = false;
    }

    public Rect getBounds() {
        return this.bounds;
    }

    public SubtitleData getSubtitle() {
        return this.subtitle;
    }

    @Override
    public void translate(float dx, float dy) {
        super.translate(dx, dy);
        // Stores the position as fractions of the frame, e.g. x 540 in a 1080-wide frame is 0.5.
        subtitle.setPosX(getPositionX() / ((float) getWidth()));
        subtitle.setPosY(getPositionY() / ((float) getHeight()));
        dirty = true;
    }

    private void setAlpha(float alpha) {
        // A change of the truncated alpha marks the overlay dirty; a pending redraw stays. For
        // example, 0.5 becomes 127.
        int intAlpha = (int) (255.0f * alpha);
        if (this.alpha != intAlpha) {
            this.alpha = intAlpha;
            textView.setTextColor(Color.argb(intAlpha, Color.red(color), Color.green(color),
                    Color.blue(color)));
            dirty = true;
        }
    }

    public void setSubtitle(SubtitleData subtitle) {
        this.subtitle = subtitle;
    }

    public void rotate(float angle) {
        // Angles accumulate, so the argument is a delta, not an absolute angle.
        this.angle += angle;
        subtitle.setAngle(this.angle);
        dirty = true;
    }

    public void setOpacity(float opacity) {
        setAlpha(opacity);
    }

    public void zoom(float scale) {
        this.textSize *= scale;
        // Size is clamped to at least 2, so repeated zoom-outs never reach zero; with a video
        // scale of 2, the clamped size is stored as 1.
        if (this.textSize < 2.0f) {
            this.textSize = 2.0f;
        }
        subtitle.setSize(this.textSize / this.scale);
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }
}
