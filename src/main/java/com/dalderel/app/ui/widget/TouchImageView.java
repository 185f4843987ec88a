/*
 * Shows a drawable through an image matrix made of a fit-to-view base scale times a user zoom. It
 * is placed so that a stored image point (centerX, centerY, as fractions of the image) sits at the
 * view's centre. A pinch changes the zoom within minZoom..maxZoom and a one-finger drag moves that
 * point against the finger. Every change goes through moved(), which rebuilds the matrix, clamping
 * the centre, and then tells the listener. The matrix can only be built once the view has a size
 * and a drawable, which is why size changes and new bitmaps apply it again.
 */
package com.dalderel.app.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that is zoomed with two fingers and moved with one. Zoom 1 fits the whole image in the
 * view; the visible part never leaves the image.
 */
public class TouchImageView extends ImageView {

    public interface OnTouchImageViewListener {
        void onMove();
    }

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private OnTouchImageViewListener listener;
    private float minZoom = 1f;
    private float maxZoom = 3f;
    /**
     * Multiplies baseScale, so the fit-to-view scale is applied before any zoom.
     */
    private float zoom = 1f;
    // The image point (0..1) at the centre of the view.
    private float centerX = .5f;
    private float centerY = .5f;
    private float lastX;
    private float lastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without the MATRIX scale type, ImageView would ignore the matrix passed to
        // setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The pinch factor compounds on the current zoom and is clamped: with maxZoom 3,
                // zoom 2.8 times a factor of 1.2 gives 3.36, which becomes 3.
                zoom = Math.max(minZoom, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                moved();
                return true;
            }
        });
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        this.listener = listener;
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public float getCurrentZoom() {
        return zoom;
    }

    public void resetZoom() {
        setZoom(1f, .5f, .5f);
    }

    public void setZoom(float zoom) {
        setZoom(zoom, centerX, centerY);
    }

    /**
     * Zooms to the scale with the image point (0..1) at the centre of the view.
     */
    public void setZoom(float zoom, float focusX, float focusY) {
        // Unlike the pinch path, this zoom is taken as given, without minZoom or maxZoom;
        // applyMatrix then pulls only the centre back inside the image.
        this.zoom = zoom;
        centerX = focusX;
        centerY = focusY;
        moved();
    }

    /**
     * Zooms so that the image is as wide as the view.
     */
    public void fitImageToWidth() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0) {
            return;
        }
        // The displayed width at zoom 1 is intrinsic width times baseScale, so this ratio is the
        // zoom that fills the width. A 1000x4000 image in a 1080x1920 view has baseScale min(1.08,
        // 0.48) = 0.48, a fitted width of 480 and zoom 2.25.
        setZoom(getWidth() / (drawable.getIntrinsicWidth() * baseScale(drawable)));
    }

    /**
     * The image point (0..1) at the centre of the view.
     */
    public PointF getScrollPosition() {
        return new PointF(centerX, centerY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, so isInProgress below reflects a pinch that
        // this same event has just begun.
        scaleDetector.onTouchEvent(event);
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return true;
        }
        // Only one-finger moves outside a pinch pan the image, so lifting one finger of a pinch
        // does not also drag it.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                && !scaleDetector.isInProgress()) {
            float scale = baseScale(drawable) * zoom;
            // The finger's pixel delta divided by the displayed image size is a fraction of the
            // image, and it is subtracted so the image follows the finger. A 100 px drag right
            // over an image shown 1000 px wide moves the centre 0.1 to the left.
            centerX -= (event.getX() - lastX) / (drawable.getIntrinsicWidth() * scale);
            centerY -= (event.getY() - lastY) / (drawable.getIntrinsicHeight() * scale);
            moved();
        }
        // Updated on every event, including ACTION_DOWN, so the first move is measured from where
        // the finger landed.
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMatrix();
    }

    @Override
    public void setImageBitmap(android.graphics.Bitmap bm) {
        super.setImageBitmap(bm);
        applyMatrix();
    }

    private void moved() {
        applyMatrix();
        if (listener != null) {
            listener.onMove();
        }
    }

    private float baseScale(Drawable drawable) {
        // The smaller ratio makes the whole image fit: an image of 2000x1000 in a 1080x1920 view
        // gets min(0.54, 1.92) = 0.54.
        return Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                (float) getHeight() / drawable.getIntrinsicHeight());
    }

    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = baseScale(drawable) * zoom;
        float imageWidth = drawable.getIntrinsicWidth() * scale;
        float imageHeight = drawable.getIntrinsicHeight() * scale;
        // The span is the part of the image the view covers on that axis. A view 1080 wide over an
        // image shown 2160 wide has a span of 0.5, which keeps centerX within 0.25..0.75.
        centerX = keepInside(centerX, getWidth() / imageWidth);
        centerY = keepInside(centerY, getHeight() / imageHeight);
        matrix.setScale(scale, scale);
        // Shifts the scaled image so that the point at centerX, centerY lands on the middle of the
        // view.
        matrix.postTranslate(getWidth() / 2f - centerX * imageWidth, getHeight() / 2f - centerY * imageHeight);
        setImageMatrix(matrix);
    }

    /**
     * Keeps a view span (as a part of the image) around the centre inside the image; a span wider
     * than the image stays centred.
     */
    private static float keepInside(float center, float span) {
        // A span of 1 or more means the image is no larger than the view on that axis, so there is
        // nothing to scroll and it is centred.
        if (span >= 1f) {
            return .5f;
        }
        return Math.max(span / 2, Math.min(1f - span / 2, center));
    }
}
