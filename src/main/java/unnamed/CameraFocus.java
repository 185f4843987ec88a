/*
 * Maps a touch from view pixels to the camera's area coordinates and makes a square area around
 * it. Where the camera allows, it sets that square as the focus and metering area, switches to
 * auto focus and starts a focus run.
 */
package unnamed;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;

import java.util.Collections;

/**
 * Tap to focus: the touched point of the preview becomes the camera's focus and metering area.
 */
public class CameraFocus {

    private static final int AREA_HALF_SIZE = 100;

    private final Camera camera;
    private final int viewWidth;
    private final int viewHeight;

    public CameraFocus(Camera camera, int viewWidth, int viewHeight) {
        this.camera = camera;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /**
     * The camera area (-1000..1000 both ways) around a point of the view.
     */
    Rect areaFor(float x, float y) {
        // Computes x / width × 2000 − 1000: on a 1080-wide view, x 540 gives 0 and x 0 gives
        // −1000. Math.max(1, …) keeps a zero size from dividing by zero.
        int cx = clamp(Math.round(x / Math.max(1, viewWidth) * 2000 - 1000));
        int cy = clamp(Math.round(y / Math.max(1, viewHeight) * 2000 - 1000));
        // Near an edge the square is cut rather than moved: cx 950 gives left 850 and right 1000.
        return new Rect(clamp(cx - AREA_HALF_SIZE), clamp(cy - AREA_HALF_SIZE), clamp(cx + AREA_HALF_SIZE),
                clamp(cy + AREA_HALF_SIZE));
    }

    private static int clamp(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }

    public void handleTouch(MotionEvent event) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            // Weight 1000 is the highest a Camera.Area takes.
            Camera.Area area = new Camera.Area(areaFor(event.getX(), event.getY()), 1000);
            if (parameters.getMaxNumFocusAreas() > 0) {
                parameters.setFocusAreas(Collections.singletonList(area));
            }
            if (parameters.getMaxNumMeteringAreas() > 0) {
                parameters.setMeteringAreas(Collections.singletonList(area));
            }
            if (parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            camera.setParameters(parameters);
            // No callback is given, so the focus result isn't watched.
            camera.autoFocus(null);
        } catch (RuntimeException e) {
            // Camera calls throw runtime exceptions, for example when parameters are refused; here
            // they are only logged.
            Logger.logException(e);
        }
    }
}
