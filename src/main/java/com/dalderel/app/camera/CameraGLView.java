/*
 * Runs a GL renderer that draws only on demand. A SurfaceTexture bound to the filter's source
 * texture receives camera frames, and each new frame requests a render. onDrawFrame latches that
 * texture, draws it through the filter, then passes it to the attached recorder and to a one-shot
 * frame listener. Opening and releasing the camera run under the object's lock: from the GL thread
 * on creation and resume, and from the calling thread on pause or switch. Listener callbacks are
 * always posted to the main thread.
 */
package com.dalderel.app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import com.dalderel.app.video.VideoView;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import unnamed.GlFilter;
import unnamed.Logger;
import unnamed.NormalFilter;
import unnamed.TextureType;
import unnamed.VideoTransform;

/**
 * The camera preview: the camera's pictures drawn with GL, filling the view (scale mode 0) or
 * cropped to a centred square (1). It hands each drawn picture to an attached recorder and can
 * give one picture to a preview listener.
 */
public class CameraGLView extends GLSurfaceView implements GLSurfaceView.Renderer,
        SurfaceTexture.OnFrameAvailableListener {

    public interface CameraPreviewListener {
        void onPreviewStarted(Camera camera, Camera.CameraInfo info);

        void onPreviewStopped();
    }

    /**
     * Used to move listener callbacks onto the UI thread, since startPreview and onDrawFrame run
     * on the GL thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Refilled by Camera.getCameraInfo each time a camera opens. Before the first open its facing
     * is the default 0, so isMirrored reports false.
     */
    private final Camera.CameraInfo info = new Camera.CameraInfo();
    private CameraPreviewListener previewListener;
    /**
     * Volatile because it is set on the caller's thread but read and cleared on the GL thread.
     */
    private volatile PreviewListener frameListener;
    private volatile CameraRecorder recorder;
    private Camera camera;
    private int cameraId;
    private SurfaceTexture texture;
    private GlFilter filter;
    private final VideoTransform transform = new VideoTransform();
    private volatile boolean previewRunning;
    /**
     * Set on the caller's thread and read by applyScale on the GL thread.
     */
    private volatile int scaleMode;
    private int viewWidth;
    private int viewHeight;

    public CameraGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setRenderer(this);
        // Draws only when requestRender is called, which onFrameAvailable does for each camera
        // frame.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setCameraPreviewListener(CameraPreviewListener listener) {
        previewListener = listener;
    }

    void setRecorder(CameraRecorder recorder) {
        this.recorder = recorder;
    }

    public boolean isPreviewRunning() {
        return previewRunning;
    }

    /**
     * The front camera shows the picture mirrored.
     */
    public boolean isMirrored() {
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * 1 crops the preview to a centred square, 0 fills the view.
     */
    public void setScaleMode(int scaleMode) {
        this.scaleMode = scaleMode;
        // The transform is changed through queueEvent so that it happens on the GL thread, between
        // draws.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                applyScale();
            }
        });
        requestRender();
    }

    public int getScaleMode() {
        return scaleMode;
    }

    /**
     * The turn that makes a shot upright when the device is held at the orientation (degrees).
     */
    public int getRotationFor(int deviceOrientation) {
        return rotationFor(info.facing, info.orientation, deviceOrientation);
    }

    /**
     * Example: a back camera with sensor 90, held at 270, gives (90 + 270) % 360 = 0. A front
     * camera with sensor 270, held at 90, gives (270 - 90 + 360) % 360 = 180. The added 360 keeps
     * the front result non-negative.
     */
    static int rotationFor(int facing, int sensorOrientation, int deviceOrientation) {
        if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (sensorOrientation - deviceOrientation + 360) % 360;
        }
        return (sensorOrientation + deviceOrientation) % 360;
    }

    public void requestPreviewFrame(PreviewListener listener) {
        // Only the next drawn frame is delivered. A second call before that replaces the first
        // listener, which is then never called.
        frameListener = listener;
        requestRender();
    }

    @Override
    public void onResume() {
        super.onResume();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // On the first start the texture does not exist yet; onSurfaceCreated starts the
                // preview instead.
                if (texture != null) {
                    startPreview();
                }
            }
        });
    }

    /**
     * Stops the preview and lets go of the camera.
     */
    @Override
    public void onPause() {
        stopPreview();
        super.onPause();
    }

    /**
     * The next preview opens the other camera.
     */
    public void releaseCamera() {
        stopPreview();
        int count = Camera.getNumberOfCameras();
        // Steps to the next camera index and wraps: with 2 cameras, id 1 becomes 0. The new camera
        // opens on the next startPreview.
        cameraId = count > 0 ? (cameraId + 1) % count : 0;
    }

    private synchronized void startPreview() {
        // Returns early when a camera is already open, so the starts from both onSurfaceCreated
        // and onResume open it once.
        if (camera != null || Camera.getNumberOfCameras() == 0) {
            return;
        }
        try {
            camera = Camera.open(cameraId);
            Camera.getCameraInfo(cameraId, info);
            camera.setPreviewTexture(texture);
            camera.startPreview();
            previewRunning = true;
            // A final copy for the posted callback, because stopPreview may null the field before
            // the callback runs.
            final Camera opened = camera;
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (previewListener != null) {
                        previewListener.onPreviewStarted(opened, info);
                    }
                }
            });
        } catch (IOException | RuntimeException e) {
            Logger.logException(e);
            // Releases a camera that opened but failed to start, leaving the field null so a later
            // start can try again.
            stopPreview();
        }
    }

    private synchronized void stopPreview() {
        // The stop callback is posted only when a running preview ends, so pausing an idle view
        // sends nothing.
        boolean wasRunning = previewRunning;
        previewRunning = false;
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (wasRunning && previewListener != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (previewListener != null) {
                        previewListener.onPreviewStopped();
                    }
                }
            });
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Builds the filter and the camera texture for each new GL context. The camera writes into
        // the texture named by the filter's source id.
        filter = new NormalFilter(TextureType.SAMPLER_EXTERNAL_OES);
        filter.initWithSource(getContext(), transform);
        texture = new SurfaceTexture(filter.getSourceId());
        texture.setOnFrameAvailableListener(this);
        startPreview();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        GLES20.glViewport(0, 0, width, height);
        // The scale depends on the view size, so it is worked out again after every resize.
        filter.onSizeChanged(width, height, 0);
        applyScale();
    }

    /**
     * In square mode the picture is stretched so that a centred square of it fills the view.
     */
    private void applyScale() {
        if (filter == null || viewWidth == 0) {
            return;
        }
        // Example: a 1080 by 1920 view gives 1920 / 1080 ≈ 1.78 on both axes; mode 0 sets the
        // scale back to 1.
        float scale = scaleMode == 1 ? (float) Math.max(viewWidth, viewHeight) / Math.min(viewWidth, viewHeight) : 1f;
        transform.scale(scale, scale);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        requestRender();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (texture == null) {
            return;
        }
        // Must come first on the GL thread, to latch the newest camera frame before it is drawn.
        texture.updateTexImage();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        filter.drawTexture(texture);
        // Read once into a local, since the volatile field may change on another thread during the
        // frame.
        CameraRecorder attached = recorder;
        if (attached != null) {
            attached.onFrame(filter, texture, texture.getTimestamp());
        }
        final PreviewListener listener = frameListener;
        if (listener != null) {
            // Cleared before the read so that the listener gets only this one picture.
            frameListener = null;
            // Taken after the recorder has switched back to the view's surface, at the view's
            // size.
            final Bitmap picture = VideoView.readFrame(viewWidth, viewHeight);
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPreviewFrame(picture);
                }
            });
        }
    }
}
