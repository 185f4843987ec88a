/*
 * Draws views into ARGB bitmaps and places them by their window coordinates. createBackground
 * takes a full snapshot from captureView and cuts out and blurs the part behind a smaller view.
 * composeOverlay draws a root view and puts a separately decoded video frame over the video view's
 * area.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

/**
 * Snapshots of views, for the blurred backgrounds of panels and the share sheet's preview.
 */
public class FrameCaptureUtils {

    /**
     * The view as drawn now, or null before it has a size.
     */
    public static Bitmap captureView(View view) {
        // A view that has not been laid out has zero size, and createBitmap rejects zero sizes.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The part of the source's snapshot that lies behind the target view, blurred by scaling it
     * down and up again; null when they don't overlap.
     */
    public static Bitmap createBackground(View source, View target, Bitmap capture) {
        if (capture == null) {
            return null;
        }
        int[] sourceAt = new int[2];
        int[] targetAt = new int[2];
        source.getLocationInWindow(sourceAt);
        target.getLocationInWindow(targetAt);
        // The target's bounds in the source's coordinates. A source at (0, 100) and a 300x200
        // target at (20, 400) give (20, 300, 320, 500).
        Rect area = new Rect(targetAt[0] - sourceAt[0], targetAt[1] - sourceAt[1],
                targetAt[0] - sourceAt[0] + target.getWidth(), targetAt[1] - sourceAt[1] + target.getHeight());
        // intersect also clips area to the snapshot, so the later cut never reads past its edges.
        if (!area.intersect(0, 0, capture.getWidth(), capture.getHeight())) {
            return null;
        }
        Bitmap behind = Bitmap.createBitmap(capture, area.left, area.top, area.width(), area.height());
        // Shrinking to an eighth and filtering back up gives the blur: 300x200 goes to 37x25 and
        // back. max(1) keeps areas under 8 px valid.
        Bitmap small = Bitmap.createScaledBitmap(behind, Math.max(1, area.width() / 8), Math.max(1, area.height() / 8), true);
        return Bitmap.createScaledBitmap(small, area.width(), area.height(), true);
    }

    /**
     * A width x height picture of the root view with the video frame put where the video view
     * shows it.
     */
    public static Bitmap composeOverlay(View root, View videoView, Bitmap frame, int width, int height) {
        // max(1) lets zero or negative sizes still give a 1x1 bitmap; the root is drawn unscaled
        // and clipped to this size.
        Bitmap result = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        root.draw(canvas);
        if (frame != null) {
            int[] rootAt = new int[2];
            int[] videoAt = new int[2];
            root.getLocationInWindow(rootAt);
            videoView.getLocationInWindow(videoAt);
            int left = videoAt[0] - rootAt[0];
            int top = videoAt[1] - rootAt[1];
            // The frame is stretched to fill the video view's rectangle, measured from the root's
            // top-left corner.
            canvas.drawBitmap(frame, null, new Rect(left, top, left + videoView.getWidth(), top + videoView.getHeight()), null);
        }
        return result;
    }
}
