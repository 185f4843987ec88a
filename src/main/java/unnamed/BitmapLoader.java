/*
 * Thin wrappers around Bitmap and BitmapFactory, plus mirror and combine, which build new bitmaps
 * through a Matrix.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Making, loading and combining bitmaps.
 */
public class BitmapLoader {

    public static Bitmap decodeResource(Resources resources, int resId) {
        return BitmapFactory.decodeResource(resources, resId);
    }

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height, boolean filter) {
        return Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }

    /**
     * The picture flipped left to right.
     */
    public static Bitmap mirror(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        // Scales x by −1; createBitmap places the flipped result back at the picture's size.
        matrix.preScale(-1f, 1f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * A width x height bitmap of the source turned by angle degrees about its centre and scaled
     * to cover it, with the overlay drawn on top.
     */
    public static Bitmap combine(Bitmap source, Bitmap overlay, int width, int height, float angle) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Matrix matrix = new Matrix();
        // The angle is rounded to quarter turns, and an odd number of them swaps the sides: 90
        // gives 1 and swaps, while 170 rounds to 2 and doesn't.
        boolean turned = Math.round(angle / 90f) % 2 != 0;
        float sourceWidth = turned ? source.getHeight() : source.getWidth();
        float sourceHeight = turned ? source.getWidth() : source.getHeight();
        // The larger ratio makes the turned source cover the whole result and crops the rest: a
        // 1000 × 500 source turned 90° into 500 × 500 gets max(1, 0.5) = 1, so half of its
        // 1000-pixel side is cut off.
        float scale = Math.max(width / sourceWidth, height / sourceHeight);
        // Post operations apply in order: centre the source at the origin, turn it, scale it, then
        // move its centre to the middle of the result.
        matrix.postTranslate(-source.getWidth() / 2f, -source.getHeight() / 2f);
        matrix.postRotate(angle);
        matrix.postScale(scale, scale);
        matrix.postTranslate(width / 2f, height / 2f);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(source, matrix, paint);
        // The overlay is drawn at its own size from the top-left corner.
        canvas.drawBitmap(overlay, 0, 0, paint);
        return result;
    }
}
