/*
 * A bitmap sticker drawn at an integer position on a canvas and scaled at construction to a target
 * height, keeping its aspect ratio. containsPoint hit-tests with a 150-pixel margin on every side
 * and marks the sticker selected on a hit.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class BitmapSticker {
    private Bitmap bitmap;
    private int x, y;
    private int width;
    private boolean selected;
    private boolean visible;

    public BitmapSticker(Bitmap b, int dstHeight, int x, int y) {
        this.x = x;
        this.y = y;
        this.selected = false;
        this.visible = true;
        this.bitmap = b;
        this.width = bitmap.getWidth();

        resizeToHeight(dstHeight);
    }

    public void resizeToHeight(int height) {
        if (bitmap.getHeight() != height) {
            // The width keeps the aspect ratio using integer division, so 200x100 resized to
            // height 50 gives 100x50. If scaleBitmap returns null, the old bitmap and width stay.
            int nw = (bitmap.getWidth() * height) / bitmap.getHeight();
            Bitmap scaled = BitmapLoader.scaleBitmap(bitmap, nw, height, false);
            if (scaled != null) {
                width = scaled.getWidth();
                bitmap = scaled;
            }
        }
    }

    public void draw(Canvas canvas) {
        if (visible) {
            canvas.drawBitmap(bitmap, x, y, null);
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getX() {
        return x;
    }

    public int getWidth() {
        return width;
    }

    /**
     * A hit never clears selection, and a miss returns false without changing it. Example: x 100
     * and width 50 accept touchX strictly between -50 and 300.
     */
    public boolean containsPoint(float touchX, float touchY) {
        if (touchX > x - 150 && touchX < bitmap.getWidth() + x + 150
                && touchY > y - 150 && touchY < bitmap.getHeight() + y + 150)
            setSelected(true);
        else
            return false;

        return true;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setX(int x) {
        // Negative x is clamped to 0; there is no right-hand bound.
        if (x < 0) x = 0;
        this.x = x;
    }
}
