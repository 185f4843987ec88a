/*
 * A texture backed by a single in-memory ARGB bitmap created in the constructor. eraseColor()
 * repaints that bitmap, and configure() records a size and uploads the bitmap only when both
 * dimensions are positive.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

public class BlankTexture extends BitmapTexture {

    private Bitmap bitmap;

    public BlankTexture(Context context, int width, int height) {
        Rect rect = new Rect();
        rect.set(0, 0, width, height);

        setRect(rect);

        bitmap = BitmapLoader.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

        // The texture name must exist before configure() can upload into it.
        createTexture();

        configure(context, width, height);
    }

    public void eraseColor(int color) {
        bitmap.eraseColor(color);
    }

    public void recycle() {
        bitmap.recycle();

        bitmap = null;
    }

    @Override
    protected Bitmap createBitmap(Context context) {
        return bitmap;
    }

    public void configure(Context context, int width, int height) {
        setWidth(width);
        setHeight(height);
        if (width > 0 && height > 0) {
            loadBitmap(context);
        }
    }
}
