/*
 * Rounds the encoder's width and height each to the nearest multiple of 16, never below 16.
 */
package unnamed;

import android.graphics.Point;

/**
 * Output sizes the video encoder takes.
 */
public class SizeUtils {

    /**
     * The size rounded to whole 16-pixel blocks, as H.264 encoders code them, at least one block.
     */
    public static Point calculateSize(int width, int height) {
        return new Point(block(width), block(height));
    }

    /**
     * For example, 1080 gives 67.5 blocks, which rounds to 68, so 1088. An input of 5 rounds to 0
     * and is raised to 16.
     */
    private static int block(int size) {
        return Math.max(16, Math.round(size / 16f) * 16);
    }
}
