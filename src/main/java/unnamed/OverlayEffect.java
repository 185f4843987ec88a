/*
 * Base for effects that draw onto a Canvas at a given time. It holds a shared Paint, the target
 * size, an enabled flag and a Context, plus a helper that sizes text to fill a width.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Base class for overlay effects drawn onto a canvas.
 */
public abstract class OverlayEffect {
    protected Paint paint;
    protected int width;
    protected int height;
    protected volatile boolean enabled = true;
    private Context context;

    public OverlayEffect() {
        paint = new Paint();
    }

    public abstract void draw(Canvas canvas, long timeMs);

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Only width and height are kept; rotation is not stored.
     */
    public void setSize(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
    }

    public void enable() {
        this.enabled = true;
    }

    public void disable() {
        this.enabled = false;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Measures the text at 30dp converted to pixels, then scales linearly: if that is 90px and the
     * text spans 300px, w = 600 gives 180px. The paint is left at the 30dp size, so callers must
     * apply the returned size themselves.
     */
    protected static float scaleTextToWidth(Paint paint, float w, String text) {
        float minTextSizeDp = 30.0f;
        float minTextSize = DensityUtils.dpToPx(minTextSizeDp);
        paint.setTextSize(minTextSize);

        final Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        float targetSizePixels = minTextSize * w / bounds.width();
        return targetSizePixels;
    }
}
