/*
 * Gesture listener that lets the user move, scale and rotate the selected subtitle on the video
 * preview. Press-down tests the touch against the selected overlay's bounds in the overlay's own
 * rotated frame and records the result in touchedSticker. Pan moves the subtitle only when that
 * flag is set, while scale and rotate apply to the renderer without it. Each edit is queued with
 * the view's queueEvent rather than run on the calling thread.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;

import com.dalderel.app.ui.fragment.VideoPlayerFragment;
import com.dalderel.app.video.VideoView;

public class PreviewTouchListener extends PreviewGestureAdapter {
    /**
     * Set by each press-down that finds a selected overlay; a press with no selection leaves the
     * previous value.
     */
    private boolean touchedSticker;

    public PreviewTouchListener(VideoPlayerFragment fragment) {
        super(fragment);
    }

    @Override
    public void onPressDown(float x, float y) {
        VideoView previewView = this.getFragment().getVideoView();
        if(this.getFragment() != null && previewView != null && previewView.getTextureRender() != null && previewView.getTextureRender().getSubtitleRenderer() != null) {
            SubtitleOverlay overlay = previewView.getTextureRender().getSubtitleRenderer().getSelected();
            if(overlay != null) {
                Rect bounds = overlay.getBounds();
                float centerX = overlay.getPositionX();
                // The overlay's y is flipped against the view height to match touch coordinates,
                // so a view height of 1000 and a position y of 300 give a center y of 700.
                float centerY = previewView.getTextureRender().getViewHeight() - overlay.getPositionY();
                int boundsHalfWidth = bounds.width() / 2;
                int boundsHalfHeight = bounds.height() / 2;
                float rotation = overlay.getSubtitle().getAngle();
                // Rotating the touch about the overlay center by the subtitle angle lets an
                // axis-aligned box test stand in for the rotated overlay.
                PointF touched = rotatePoint(x, y, rotation, centerX, centerY);
                this.touchedSticker = true;
                // Example: bounds of 200x100 centered at (500, 700) accept rotated points with x
                // from 400 to 600 and y from 650 to 750.
                if(touched.x < centerX - boundsHalfWidth || touched.x > centerX + boundsHalfWidth || touched.y < centerY - boundsHalfHeight || touched.y > centerY + boundsHalfHeight) {
                    this.touchedSticker = false;
                }
            }

        }
    }

    @Override
    public void onPan(final float dx, final float dy) {
        if(this.getFragment() != null && this.getFragment().getVideoView() != null && this.getFragment().getVideoView().getTextureRender() != null && this.getFragment().getVideoView().getTextureRender().getSubtitleRenderer() != null && this.getFragment().getVideoView().getTextureRender().getSubtitleRenderer().getSelected() != null && this.touchedSticker) {
            this.getFragment().getVideoView().queueEvent(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The fragment's view chain is read again when the queued runnable runs,
                        // and a NullPointerException there is logged.
                        PreviewTouchListener.super.getFragment().getVideoView().getTextureRender().moveSubtitle(dx, dy);
                    } catch (NullPointerException npe) {
                        Logger.logException(npe);
                    }
                }
            });
        }
    }

    @Override
    public void onScale(final float scale) {
        if(this.getFragment() != null && this.getFragment().getVideoView() != null && this.getFragment().getVideoView().getTextureRender() != null) {
            this.getFragment().getVideoView().queueEvent(new Runnable() {
                @Override
                public void run() {
                    PreviewTouchListener.super.getFragment().getVideoView().getTextureRender().zoomSubtitle(scale);
                }
            });
        }
    }

    @Override
    public void onRotate(final float angle) {
        if(this.getFragment() != null && this.getFragment().getVideoView() != null && this.getFragment().getVideoView().getTextureRender() != null) {
            this.getFragment().getVideoView().queueEvent(new Runnable() {
                @Override
                public void run() {
                    PreviewTouchListener.super.getFragment().getVideoView().getTextureRender().rotateSubtitle(angle);
                }
            });
        }
    }

    private static PointF rotatePoint(float x, float y, float angleInDegrees, float rotationCenterX, float rotationCenterY) {
        float[] points = new float[]{x, y};
        Matrix rotationMatrix = new Matrix();
        rotationMatrix.setRotate(angleInDegrees, rotationCenterX, rotationCenterY);
        rotationMatrix.mapPoints(points);
        return new PointF(points[0], points[1]);
    }
}
