package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class CanvasBuffer extends BitmapTexture {

    private int width2;
    private int height;
    private Bitmap bitmap;
    private final Canvas canvas;

    /**
     * The first argument becomes the bitmap width and the second its height.
     * BufferedOverlayRenderer passes them as (width, height).
     */
    public CanvasBuffer(Context context, int height, int width) {
        Rect bitmapRect = new Rect();
        bitmapRect.set(0, 0, height, width);
        setRect(bitmapRect);

        // The bitmap must exist before createTexture and setup run, because createBitmap returns
        // it.
        bitmap = BitmapLoader.createBitmap(height, width, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

        createTexture();
        setup(context, height, width);
    }

    public void release() {
        bitmap.recycle();
        bitmap = null;
    }

    public void clear() {
        // Erasing to 0 makes every pixel fully transparent.
        bitmap.eraseColor(0);
    }

    @Override
    protected Bitmap createBitmap(Context context) {
        return bitmap;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public void setup(Context context, int height, int width) {
        this.width2 = height;
        this.height = width;
        setWidth(height);
        setHeight(width);
        // Nothing is uploaded when either size is zero or negative.
        if (height > 0 && width > 0) {
            loadBitmap(context);
        }
    }
}
