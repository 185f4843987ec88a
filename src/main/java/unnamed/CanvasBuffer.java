/*
 * Backs a bitmap texture with an ARGB_8888 bitmap that callers draw on through one fixed Canvas.
 * createBitmap hands the loader that same bitmap, so loadBitmap uploads whatever has been drawn.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class CanvasBuffer extends BitmapTexture {

    private int width;
    private int height;
    private Bitmap bitmap;
    private final Canvas canvas;

    public CanvasBuffer(Context context, int width, int height) {
        Rect bitmapRect = new Rect();
        bitmapRect.set(0, 0, width, height);
        setRect(bitmapRect);

        bitmap = BitmapLoader.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

        createTexture();
        // setup uploads only when both sizes are positive, so a zero-sized buffer leaves the
        // texture unloaded.
        setup(context, width, height);
    }

    public void release() {
        // Afterwards the bitmap field is null, so clear and later uploads need a new buffer.
        bitmap.recycle();
        bitmap = null;
    }

    public void clear() {
        bitmap.eraseColor(0);
    }

    @Override
    protected Bitmap createBitmap(Context context) {
        return bitmap;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public void setup(Context context, int width, int height) {
        this.width = width;
        this.height = height;
        setWidth(width);
        setHeight(height);
        if (width > 0 && height > 0) {
            loadBitmap(context);
        }
    }
}
