/*
 * Preview surface that is its own GLSurfaceView.Renderer. The GL thread owns two SurfaceTextures,
 * video and overlay, that the ClipPlayer renders into, and each onDrawFrame latches new images,
 * fits the current clip once per change, sets the time and draws. Setters on the UI thread either
 * write fields that the GL thread reads or queue work with queueEvent, then call requestRender,
 * because the view draws only when asked. Clip switching and drawing hold the same lock object,
 * which callers may supply with setLock. setup must run before the GL thread starts, since
 * onSurfaceCreated uses the renderer and the player.
 */
package com.dalderel.app.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;

import com.dalderel.app.entity.SubtitleData;
import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoProject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import unnamed.ClipPlayer;
import unnamed.GlFilter;
import unnamed.Logger;
import unnamed.PreviewGestureAdapter;
import unnamed.RotationGestureDetector;
import unnamed.Theme;
import unnamed.VideoRenderer;

/**
 * The preview: a GL view whose VideoRenderer draws the clip player's pictures with the filter,
 * scene, subtitles, theme and watermark at the project time it is given. It turns touches into
 * gestures for the touch listener, and can hand one drawn frame to a frame listener.
 */
public class VideoView extends GLSurfaceView implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    /**
     * Callbacks of the preview. The fragment takes the playback ones, a gesture adapter the touch
     * ones, and a frame listener onFrameCaptured; each overrides only what it needs.
     */
    public interface VideoViewListener {
        default void onVideoStarted() {
        }

        default void onVideoStopped() {
        }

        default void onFirstFrameAvailable() {
        }

        default void onVideoSizeChanged(int width, int height) {
        }

        default void onPressDown(float x, float y) {
        }

        default void onPressUp() {
        }

        default void onScroll(float dx, float dy) {
        }

        default void onPan(float dx, float dy) {
        }

        default void onScale(float scale) {
        }

        default void onRotate(float angle) {
        }

        default void onPreviewTap() {
        }

        default void onFrameCaptured(Bitmap frame) {
        }
    }

    public interface VideoClipSwitcherListener {
        void onClipSwitched();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private VideoRenderer renderer;
    private GlFilter effect;
    private ClipPlayer player;
    private VideoProject project;
    /**
     * Can be swapped through setLock, so the caller's own player work can share it with clip
     * switching and drawing.
     */
    private Object lock = new Object();
    private VideoViewListener videoViewListener;
    private PreviewGestureAdapter touchListener;
    /**
     * Volatile because it is set on the UI thread and cleared on the GL thread after one capture.
     */
    private volatile VideoViewListener frameListener;
    private VideoClipSwitcherListener clipSwitcherListener;
    private static final int MAX_PHOTO_SIDE = 1280;

    private SurfaceTexture videoTexture;
    private Surface videoSurface;
    private SurfaceTexture overlayTexture;
    /**
     * Set by texture callbacks, which can arrive on another thread, and read and cleared by
     * onDrawFrame.
     */
    private volatile boolean frameAvailable;
    private volatile boolean surfaceReady;
    /**
     * Set when a clip is loaded and cleared by firstFrame, so onFirstFrameAvailable fires once per
     * loaded clip.
     */
    private volatile boolean firstFramePending;
    private boolean autoPlay;
    private boolean seekEnabled = true;
    private boolean showFirstFrame;
    private boolean overlayEnabled;
    private boolean themeIntro;
    private Theme theme = Theme.NONE;
    /**
     * Volatile because it is written from the UI side and read on every draw on the GL thread.
     */
    private volatile long position;
    private int viewWidth;
    private int viewHeight;
    /**
     * The clip the renderer was last fitted to; setting it to null makes the next draw fit again.
     */
    private VideoClip fittedClip;

    private final GestureDetector gestures;
    private final ScaleGestureDetector scaleGestures;
    private final RotationGestureDetector rotationGestures;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                if (touchListener != null) {
                    touchListener.onPressDown(e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A tap on the stopped preview goes to the touch listener (the editor opens the
                // current subtitle from it); otherwise it is a click, which pauses or plays.
                if (touchListener != null && player != null && !player.isPlaying()) {
                    touchListener.onPreviewTap();
                    return true;
                }
                // performClick hands the tap to the view's own click listener.
                return performClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Only one-finger scrolls count. onScroll is sent only while seeking is enabled,
                // but onPan always. The distances are negated because GestureDetector reports the
                // last position minus the current one.
                if (touchListener != null && e2.getPointerCount() == 1) {
                    if (seekEnabled) {
                        touchListener.onScroll(-distanceX, -distanceY);
                    }
                    touchListener.onPan(-distanceX, -distanceY);
                }
                return true;
            }
        });
        scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (touchListener != null) {
                    touchListener.onScale(detector.getScaleFactor());
                }
                return true;
            }
        });
        rotationGestures = new RotationGestureDetector(new RotationGestureDetector.RotationListener() {
            @Override
            public void onRotate(RotationGestureDetector detector) {
                if (touchListener != null) {
                    touchListener.onRotate(detector.getDeltaAngle());
                }
            }
        });
    }

    /**
     * Makes the renderer for the project with the filter, and starts the GL thread that drives it.
     */
    public void setup(GlFilter effect, ClipPlayer player, VideoProject project) {
        this.effect = effect;
        this.player = player;
        this.project = project;
        // Building the renderer and calling setRenderer happen only the first time, since a
        // GLSurfaceView takes setRenderer once; later calls only swap the filter.
        if (renderer == null) {
            renderer = new VideoRenderer(getContext(), project);
            renderer.initFilters();
            renderer.setMainFilter(effect);
            // The context version and preserve flag must be set before setRenderer starts the GL
            // thread.
            setEGLContextClientVersion(2);
            setPreserveEGLContextOnPause(true);
            setRenderer(this);
            // Draws only on requestRender or a texture frame, which is why every setter below
            // requests a render.
            setRenderMode(RENDERMODE_WHEN_DIRTY);
        } else {
            applyEffect(effect);
        }
    }

    public VideoRenderer getTextureRender() {
        return renderer;
    }

    public void setLock(Object lock) {
        this.lock = lock;
    }

    public void setVideoViewListener(VideoViewListener listener) {
        videoViewListener = listener;
    }

    public void setVideoTouchEventListener(PreviewGestureAdapter listener) {
        touchListener = listener;
    }

    /**
     * The listener gets the next frame drawn, once.
     */
    public void setFrameListener(VideoViewListener listener) {
        frameListener = listener;
        // Requests a draw so the capture happens even while playback is paused.
        requestRender();
    }

    public void setVideoClipSwitcherListener(VideoClipSwitcherListener listener) {
        clipSwitcherListener = listener;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setSeekEnabled(boolean seekEnabled) {
        this.seekEnabled = seekEnabled;
    }

    /**
     * Shows the watermark pass.
     */
    public void setFlipEnabled(final boolean enabled) {
        if (renderer != null) {
            renderer.setOverlayEnabled(enabled);
            requestRender();
        }
    }

    /**
     * Blends the filter's overlay video over the picture.
     */
    public void setOverlayEnabled(boolean enabled) {
        overlayEnabled = enabled;
        requestRender();
    }

    public void setShowFirstFrame(boolean showFirstFrame) {
        this.showFirstFrame = showFirstFrame;
    }

    public void setShowVideo(boolean show) {
        if (renderer != null) {
            renderer.setFilterEnabled(show);
            requestRender();
        }
    }

    public void setVideoTheme(Theme theme) {
        this.theme = theme == null ? Theme.NONE : theme;
        // City themes start in their intro: until endThemeIntro, onDrawFrame passes false as
        // setCurrentTime's second argument.
        themeIntro = this.theme.isCityTheme();
        if (renderer != null) {
            renderer.setTheme(this.theme);
        }
    }

    /**
     * Changes the theme while the preview runs: its layer is rebuilt for the view size.
     */
    public void applyTheme(Theme theme) {
        setVideoTheme(theme);
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Runs on the GL thread; before the first onSurfaceChanged there is no size, so it
                // is skipped.
                if (viewWidth > 0) {
                    renderer.resize(viewWidth, viewHeight, 0);
                }
            }
        });
        requestRender();
    }

    public void setEffect(GlFilter effect) {
        this.effect = effect;
    }

    /**
     * Swaps the filter while the preview runs.
     */
    public void applyEffect(final GlFilter newEffect) {
        final GlFilter old = effect;
        effect = newEffect;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setMainFilter(newEffect);
                // Before the surface exists only the filter is set, and onSurfaceCreated
                // initialises it later. Afterwards the old filter is destroyed on the GL thread
                // and the new one is initialised there.
                if (surfaceReady) {
                    if (old != null && old != newEffect) {
                        old.destroy();
                    }
                    startFilter();
                }
            }
        });
        requestRender();
    }

    public void setCurrentSubtitle(final SubtitleData subtitle) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (renderer != null) {
                    renderer.getSubtitleRenderer().selectSubtitle(subtitle);
                }
            }
        });
        requestRender();
    }

    /**
     * The project time to draw at; forced redraws even while paused.
     */
    public void setPosition(long absMs, boolean forced) {
        position = absMs;
        // While playing, the player's own frames already trigger draws, so a draw is forced only
        // when asked or when stopped.
        if (forced || player == null || !player.isPlaying()) {
            requestRender();
        }
    }

    long getPosition() {
        return position;
    }

    /**
     * Loads the first clip at ms into the player, with the next one expected after it.
     */
    public void playClips(VideoClip first, VideoClip next, int ms, boolean forced) throws Exception {
        // Holding the lock keeps onDrawFrame from drawing while the player changes clips.
        synchronized (lock) {
            boolean wasPlaying = player.isPlaying();
            player.load(first, next, ms);
            // Playback goes on if it was running; autoPlay also starts it, except on a forced
            // load.
            clipLoaded(wasPlaying || (autoPlay && !forced));
        }
    }

    /**
     * Moves on to the clip the player expected next; it plays on when the clip before was playing
     * or has just played to its end.
     */
    public void continueWithClip(int ms, VideoClip next) {
        synchronized (lock) {
            try {
                // A clip that has just played to its end counts as playing, so playback flows into
                // the next clip without a stop.
                boolean play = player.isPlaying() || player.getFrameConsumer().isFinished();
                player.continueWith(next, ms);
                clipLoaded(play);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * The clip is in the player: it starts when asked, and the listeners hear of it on the UI
     * thread.
     */
    private void clipLoaded(final boolean play) {
        firstFramePending = true;
        // Cleared so the next draw fits the renderer to the new clip.
        fittedClip = null;
        VideoClip clip = player.getCurrentClip();
        // Photos are not decoded by the player, so the picture is drawn straight onto the video
        // surface, which triggers onFrameAvailable.
        if (clip.getType() == 0) {
            drawPhoto(clip);
        }
        // A clip the player does not decode produces no frames to signal, so its first frame is
        // reported as soon as it is loaded.
        final boolean noDecoding = !ClipPlayer.decodes(clip);
        if (play) {
            player.start();
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (noDecoding) {
                    firstFrame();
                }
                if (play && videoViewListener != null) {
                    videoViewListener.onVideoStarted();
                }
                if (clipSwitcherListener != null) {
                    clipSwitcherListener.onClipSwitched();
                }
            }
        });
        requestRender();
    }

    /**
     * A photo goes onto the video surface once, in its own size.
     */
    private void drawPhoto(VideoClip clip) {
        // Before onSurfaceCreated there is no surface to draw on, so the photo is skipped.
        if (videoSurface == null) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(clip.getFile(), options);
        // Brings the longer side near 1280: a 4000x3000 photo gives 3, which BitmapFactory takes
        // as 2, and decodes at 2000x1500.
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / MAX_PHOTO_SIDE);
        options.inJustDecodeBounds = false;
        Bitmap photo = BitmapFactory.decodeFile(clip.getFile(), options);
        if (photo == null) {
            return;
        }
        // The buffer is sized to the photo before locking, so the canvas has the photo's
        // dimensions and the photo fills it one to one.
        videoTexture.setDefaultBufferSize(photo.getWidth(), photo.getHeight());
        Canvas canvas = videoSurface.lockCanvas(null);
        canvas.drawBitmap(photo, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
        videoSurface.unlockCanvasAndPost(canvas);
    }

    private void firstFrame() {
        if (firstFramePending) {
            firstFramePending = false;
            if (videoViewListener != null) {
                videoViewListener.onFirstFrameAvailable();
            }
        }
    }

    /**
     * The city intro is over: the chosen filter's look takes over from the plain intro.
     */
    public void endThemeIntro() {
        themeIntro = false;
        requestRender();
    }

    public void applyRotation() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Cleared on the GL thread, so the next draw fits the clip again with its
                // rotation.
                fittedClip = null;
            }
        });
        requestRender();
    }

    public void refreshLayout() {
        requestLayout();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (viewWidth > 0) {
                    // Reapplies the current size to the renderer and the filter without waiting
                    // for a real size change.
                    sizeChanged(viewWidth, viewHeight);
                }
            }
        });
        requestRender();
    }

    public boolean isReady() {
        return player != null && player.isReady();
    }

    public void pausePlayback() {
        if (player != null) {
            player.pause();
            if (videoViewListener != null) {
                videoViewListener.onVideoStopped();
            }
        }
    }

    public void resumePlayback() {
        if (player != null) {
            player.start();
            if (videoViewListener != null) {
                videoViewListener.onVideoStarted();
            }
        }
    }

    public void restartPlayback() {
        if (player != null) {
            player.seekTo(0);
            resumePlayback();
        }
    }

    public void release() {
        if (renderer != null) {
            renderer.release();
        }
        if (videoTexture != null) {
            videoTexture.release();
            videoTexture = null;
        }
        if (overlayTexture != null) {
            overlayTexture.release();
            overlayTexture = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Press-up is reported before the detectors run, and regardless of which gesture they see.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && touchListener != null) {
            touchListener.onPressUp();
        }
        // Every event goes to all three detectors, so a pinch can also rotate.
        rotationGestures.onTouch(event);
        scaleGestures.onTouchEvent(event);
        gestures.onTouchEvent(event);
        return true;
    }

    // region GL thread

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // startFilter runs first, so setupPipeline has run before the renderer's texture ids are
        // read.
        startFilter();
        videoTexture = new SurfaceTexture(renderer.getTextureId());
        videoTexture.setOnFrameAvailableListener(this);
        overlayTexture = new SurfaceTexture(renderer.getOverlayTexture());
        overlayTexture.setOnFrameAvailableListener(this);
        videoSurface = new Surface(videoTexture);
        // The player renders into these surfaces, and each new image calls onFrameAvailable.
        player.setSurface(videoSurface);
        player.setOverlaySurface(new Surface(overlayTexture));
        // Tells applyEffect that a GL context exists, so it may destroy and initialise filters.
        surfaceReady = true;
    }

    private void startFilter() {
        effect.init(getContext());
        renderer.setupPipeline();
        // viewWidth is 0 until the first onSurfaceChanged, so the size is applied only when one is
        // known.
        if (viewWidth > 0) {
            sizeChanged(viewWidth, viewHeight);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        viewWidth = width;
        viewHeight = height;
        sizeChanged(width, height);
        // The listener runs on the UI thread with the GL surface's size.
        main.post(new Runnable() {
            @Override
            public void run() {
                if (videoViewListener != null) {
                    videoViewListener.onVideoSizeChanged(width, height);
                }
            }
        });
    }

    private void sizeChanged(int width, int height) {
        renderer.resize(width, height, 0);
        renderer.setViewSize(width, height);
        effect.onSizeChanged(width, height, 0);
        fittedClip = null;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        frameAvailable = true;
        requestRender();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        synchronized (lock) {
            // One flag covers both textures, so both are latched together; updateTexImage has to
            // run on the GL thread that owns them.
            if (frameAvailable) {
                frameAvailable = false;
                videoTexture.updateTexImage();
                overlayTexture.updateTexImage();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        firstFrame();
                    }
                });
            }
            VideoClip clip = player.getCurrentClip();
            // Fitting is done only when the clip changes or fittedClip was cleared, not on every
            // frame.
            if (clip != null && clip != fittedClip) {
                renderer.fitClip(clip, viewWidth, viewHeight);
                fittedClip = clip;
            }
            // The second argument is false only while a city theme's intro runs.
            renderer.setCurrentTime(position, !themeIntro || !theme.isCityTheme());
            // The overlay texture is passed only when setOverlayEnabled turned it on.
            renderer.drawFrame(videoTexture, overlayEnabled ? overlayTexture : null, clip);
        }
        // Read once into a local and cleared, so each setFrameListener gets exactly one frame.
        // Reading it right after drawFrame, before the buffers swap, captures the frame just
        // drawn.
        VideoViewListener listener = frameListener;
        if (listener != null) {
            frameListener = null;
            deliverFrame(listener, readFrame(viewWidth, viewHeight));
        }
        // Photo clips produce no texture frames, so while playing the draw loop has to request the
        // next draw itself.
        if (player.isPlaying() && !ClipPlayer.decodes(player.getCurrentClip())) {
            requestRender();
        }
    }

    private void deliverFrame(final VideoViewListener listener, final Bitmap frame) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onFrameCaptured(frame);
            }
        });
    }

    /**
     * The drawn picture, turned right way up.
     */
    public static Bitmap readFrame(int width, int height) {
        // At least 1x1, so a view with no size yet does not make createBitmap fail.
        int w = Math.max(1, width);
        int h = Math.max(1, height);
        // Four bytes per pixel. GL's RGBA byte order is the memory layout that
        // copyPixelsFromBuffer expects for ARGB_8888.
        ByteBuffer pixels = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        Bitmap upsideDown = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        pixels.rewind();
        upsideDown.copyPixelsFromBuffer(pixels);
        android.graphics.Matrix flip = new android.graphics.Matrix();
        // glReadPixels returns rows from the bottom up, so the copy is mirrored vertically.
        flip.preScale(1f, -1f);
        return Bitmap.createBitmap(upsideDown, 0, 0, w, h, flip, false);
    }

    // endregion
}
