/*
 * Draws each preview frame with GL in a fixed order: first the current clip's texture through a
 * main filter, then the project's scene, subtitles, an optional overlay texture and a watermark.
 * Each stage uses its own blend mode. setMainFilter(), initFilters() and setupPipeline() must all
 * run before resize() or drawFrame(), since those use the filters without null checks. Rotation
 * and scale reach the main filter through one shared VideoTransform, which setRotation(),
 * setScale() and fitClip() update and pass back to it. setCurrentTime() supplies the time that
 * drawFrame() uses for the scene, subtitles and watermark.
 */
package unnamed;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoProject;

import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.opengles.GL10;

public class VideoRenderer {

    /**
     * Static, so every instance shares it; updateProjection() overwrites it with a pixel-space
     * orthographic matrix whose origin is at the bottom left.
     */
    public final static float projectionMatrix[] = new float[16];

    private Context context;
    private VideoProject project;

    private int viewWidth;
    private int viewHeight;

    private float zoomFactor = 1;

    /**
     * RGBA values in the 0..1 range; setBackgroundColor() stores the caller's array itself.
     */
    private float[] clearColor = new float[] {0, 0, 0, 1};

    private VideoTransform videoTransform;

    private Theme theme = Theme.NONE;

    public VideoRenderer(Context context, VideoProject project) {
        this.context = context;
        this.project = project;

        pendingTasks = new LinkedList<Runnable>();
        videoTransform = new VideoTransform();

        subtitleRenderer = new SubtitleRenderer(this.context, this.project);
        watermarkFilter = new WatermarkFilter();
    }

    public void initFilters() {

        overlayFilter = new FilterPipeline(context);

        sceneFilter = new SceneFilter(context, project);
    }

    public void setupPipeline() {

        videoTransform.setIdentity();

        mainFilter.setSource(videoTransform);

        overlayFilter.setFilterType(VideoFilter.NORMAL);

        sceneFilter.setInputTexture(mainFilter.getType());

        subtitleRenderer.setFilter(mainFilter);

        watermarkFilter.initWithSource(context, videoTransform);
    }

    /**
     * Surface changes are handled as unrotated; a rotation only comes in through direct resize()
     * calls.
     */
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        resize(width, height, 0);
    }

    /**
     * The projection, scene, subtitle layers and watermark all follow the new size. The subtitles
     * also receive the current theme, so a setTheme() call here reaches them only on the next
     * resize().
     */
    public void resize(int width, int height, int rotate) {
        updateProjection(width, height);

        sceneFilter.setSize(width, height);

        subtitleRenderer.setSize(width, height, theme);

        watermarkFilter.onSizeChanged(width, height, rotate);
    }

    public void updateProjection(int width, int height) {
        Matrix.orthoM(projectionMatrix, 0, 0.0f, width, 0.0f, height, -1.0f, 1.0f);
    }

    public void drawFrame(
            final SurfaceTexture videoTexture,
            final SurfaceTexture overlayTexture,
            final VideoClip newClip
    ) {
        GlUtil.checkGlError("onDrawFrame start");

        GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        GLES20.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        GlUtil.checkGlError("onDrawFrame glClear");

        if (filterEnabled) {
            // Transition clips skip the main video draw; for other clips, the clip's offsets are
            // passed to the filter.
            if (newClip != null && !newClip.isTransition()) {

                mainFilter.drawTexture(videoTexture, newClip.getOffsetX(), newClip.getOffsetY(), 1f);
            }

            // mainEnabled gates the scene, the subtitles and the overlay texture together.
            if (mainEnabled) {
                GLES20.glEnable(GL10.GL_BLEND);
                GLES20.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

                sceneFilter.drawScene(currentTime, computeAnimation());

                GLES20.glDisable(GL10.GL_BLEND);

                if (sceneEnabled) {
                    // subs
                    GLES20.glEnable(GL10.GL_BLEND);
                    // This blend expects colour that is already multiplied by alpha, unlike the
                    // SRC_ALPHA blends around it.
                    GLES20.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
                    subtitleRenderer.drawAt(currentTime, subtitlesVisible);
                    GLES20.glDisable(GL10.GL_BLEND);
                }

                if (overlayTexture != null) {
                    GLES20.glEnable(GL10.GL_BLEND);
                    // Source colour is scaled by the destination colour, which gives a
                    // multiply-like effect over the frame already drawn.
                    GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_ONE_MINUS_SRC_ALPHA);

                    overlayFilter.updateTexture(overlayTexture);

                    GLES20.glDisable(GL10.GL_BLEND);
                }
            }

            if (overlayEnabled) {
                GLES20.glEnable(GL10.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

                watermarkFilter.drawAt(currentTime);

                GLES20.glDisable(GL10.GL_BLEND);
            }

            // Blocks until GL has finished every command of this frame.
            GLES20.glFinish();
        }
    }

    public VideoTransform getVideoTransform() {
        return videoTransform;
    }

    /**
     * Copies the clear colour, scale and rotation into a new transform, so later changes to the
     * live one don't reach the copy.
     */
    public VideoTransform getVideoTransformCopy() {
        VideoTransform copy = new VideoTransform();
        copy.setClearColor(videoTransform.getClearColor().clone());
        copy.scale(videoTransform.getScaleX(), videoTransform.getScaleY());
        copy.setRotation(videoTransform.getRotationAngle());
        return copy;
    }

    public int getTextureId() {
        return mainFilter.getSourceId();
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public FilterPipeline getOverlayFilter() {
        return overlayFilter;
    }

    public int getOverlayTexture() {
        return overlayFilter.getTextureId();
    }

    public SubtitleRenderer getSubtitleRenderer() {
        return subtitleRenderer;
    }

    public SceneFilter getSceneFilter() {
        return sceneFilter;
    }

    public void rotateSubtitle(float angle) {
        subtitleRenderer.rotateSelected(angle);
    }

    public void zoomSubtitle(float scale) {
        subtitleRenderer.zoomSelected(scale);
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * mainFilter is told about the change only if it has been set; otherwise the rotation waits in
     * videoTransform for the next setSource().
     */
    public void setRotation(float angle) {
        videoTransform.setRotation(angle);

        if (mainFilter != null) {
            mainFilter.setSource(videoTransform);
        }

        Logger.debug("New video rotation: " + videoTransform.getRotationAngle());
    }

    public void setZoom(float value) {
        zoomFactor = value;
    }

    public void setScale(float x, float y) {
        applyScale(x, y, zoomFactor);
    }

    public void setBackgroundColor(float[] color) {
        clearColor = color;
        videoTransform.setClearColor(color);
    }

    public void setTheme(Theme theme) {
        this.theme = theme;
    }

    public void moveSubtitle(float x, float y) {
        subtitleRenderer.moveSelected(x, -y);
    }

    public void fitClip(VideoClip newClip, int newWidth, int newHeight) {
        // Only a 0 by 0 size is rejected; a single zero dimension still goes to AspectCalc.
        if (newWidth == 0 && newHeight == 0) {
            return;
        }

        if (newClip == null) {
            return;
        }

        float scale[] = AspectCalc.calculate(
                newClip.getVideoWidth(), newClip.getVideoHeight(),
                newWidth, newHeight);

        float scaleX = scale[0];
        float scaleY = scale[1];

        // For clips rotated a quarter turn, width and height are swapped before fitting, because
        // the picture is shown on its side.
        if (newClip.getRotateAngle() == 90 || newClip.getRotateAngle() == 270) {
            scale = AspectCalc.calculate(
                    newClip.getVideoHeight(), newClip.getVideoWidth(),
                    newWidth, newHeight);

            scaleX = scale[0];
            scaleY = scale[1];
        }

        float zoomValue = 1f;

        // Transition clips keep a zoom of 1 and their stored scale factors unchanged. Other clips
        // store zoom times fit scale; for example, zoom 1.5 with fit 0.75 gives 1.125.
        if (!newClip.isTransition()) {
            zoomValue = newClip.getZoomFactor();
            newClip.setScaleFactorX(newClip.getZoomFactor() * scaleX);
            newClip.setScaleFactorY(newClip.getZoomFactor() * scaleY);
        }

        zoomFactor = zoomValue;

        applyScale(scaleX, scaleY, zoomFactor);

        Logger.debug("New Scale: x = " + scaleX + "; y = " + scaleY + "; zoom = " + zoomValue);
    }

    /**
     * The transform is scaled by the zoomFactor field times x and y; for example, zoomFactor 2
     * with x 0.5 gives 1. Nothing changes while mainFilter is null.
     */
    private void applyScale(float x, float y, float zoomValue) {
        if (mainFilter != null) {
            videoTransform.scale(zoomFactor * x, zoomFactor * y);
            mainFilter.setSource(videoTransform);
        }

        Logger.debug("New video scale: " + x + "; " + y + " Zoom-" + zoomFactor);
    }

    private long currentTime;
    private boolean subtitlesVisible = true;

    public void setCurrentTime(long currentTimeMs, boolean visible) {
        currentTime = currentTimeMs;
        subtitlesVisible = visible;
    }

    /**
     * City themes animate from the theme and the time; all other themes animate from the project
     * and the time.
     */
    private float computeAnimation() {
        if (theme.isCityTheme()) {
            return ThemeAnimator.compute(theme, currentTime);
        }

        return ThemeAnimator.compute(project, currentTime);

    }

    /**
     * The enable flags nest: filterEnabled gates everything drawn after the clear, mainEnabled
     * gates the scene and the overlay texture, and sceneEnabled gates the subtitles inside it.
     * overlayEnabled gates the watermark.
     */
    private boolean filterEnabled = true;
    private boolean sceneEnabled = true;
    private boolean mainEnabled = true;
    private boolean overlayEnabled = false;
    private GlFilter mainFilter;
    private FilterPipeline overlayFilter;
    private SceneFilter sceneFilter;
    private SubtitleRenderer subtitleRenderer;
    private WatermarkFilter watermarkFilter;
    private final Queue<Runnable> pendingTasks;

    public void setMainFilter(GlFilter filter) {
        mainFilter = filter;
    }

    public void setMainEnabled(boolean enabled) {
        mainEnabled = enabled;
    }


    public void setOverlayEnabled(boolean enabled) {
        overlayEnabled = enabled;
    }

    public void setFilterEnabled(boolean overlayFilterEnabled) {
        filterEnabled = overlayFilterEnabled;
    }

    /**
     * Releases only the subtitle layers' buffers; the filters are not released here.
     */
    public void release() {
        if (subtitleRenderer != null) {
            subtitleRenderer.dispose();
        }
    }
}
