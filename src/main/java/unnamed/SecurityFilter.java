/*
 * Renders the camera frame with this filter's own shader into an offscreen framebuffer, runs that
 * texture through blurPass (a plain copy, three scan-line layers and a channel weighting, added in
 * that order) and draws the result to the default framebuffer through textureInput. A ScanOverlay
 * supplies the Canvas layer drawn by drawOverlay, and onStart and onStop enable or disable it so
 * its random text and graphs move only while running. init must precede onSizeChanged, since the
 * overlay needs its context before it is sized.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

public class SecurityFilter extends GlFilter {

    private final FrameBuffer fbo = new FrameBuffer();
    private final GlFilter textureInput = new NormalFilter(TextureType.SAMPLER_2D);
    private final FilterGroup blurPass = new FilterGroup(true);
    private final OverlayEffect overlay;

    public SecurityFilter(TextureType textureType) {
        super(textureType);

        // scan1 uses fine settings; scan2 and scan3 set larger heights, horizontal offsets and
        // frame intervals, and enable jitter.
        ScanLineFilter scan1 = new ScanLineFilter();
        scan1.setScanLineHeight(0.006f);
        scan1.setNonscanLineHeight(0.009f);
        scan1.setScanLineMultiplier(0.4f);

        ScanLineFilter scan2 = new ScanLineFilter();
        scan2.setScanLineHeight(0.05f);
        scan2.setNonscanLineHeight(5f);
        scan2.setScanLineMultiplier(0.5f);
        scan2.setHorizontalOffset(-0.01f);
        scan2.setFrameInterval(0.003f);
        scan2.setJitter(true);

        ScanLineFilter scan3 = new ScanLineFilter();
        scan3.setScanLineHeight(0.1f);
        scan3.setNonscanLineHeight(10f);
        scan3.setScanLineMultiplier(0.7f);
        scan3.setHorizontalOffset(0.05f);
        scan3.setFrameInterval(0.005f);
        scan3.setJitter(true);
        
        blurPass.addFilter(new NormalFilter(TextureType.SAMPLER_2D));
        blurPass.addFilter(scan1);
        blurPass.addFilter(scan2);
        blurPass.addFilter(scan3);
        blurPass.addFilter(new ChannelWeights(new float[] {1.0f, -0.3f, -0.3f}));

        overlay = new ScanOverlay();
    }

    @Override public void init(Context context) {
        super.init(context);
        blurPass.init(context);
        textureInput.init(context);
        overlay.setContext(context);
        // Drops any earlier framebuffer; onSizeChanged allocates the next one.
        fbo.release();
    }

    @Override
    public void onSizeChanged(int width, int height, int rotation) {
        super.onSizeChanged(width, height, rotation);
        blurPass.setSource(new VideoTransform());
        blurPass.onSizeChanged(width, height, rotation);

        textureInput.setSource(new VideoTransform());
        textureInput.onSizeChanged(width, height, rotation);

        // At 90 degrees the framebuffer has swapped sides, so blurPass reads it rotated by 90 and
        // textureInput rotates back by -90.
        if (rotation == 90) {
            blurPass.getSource().setRotation(90);
            textureInput.getSource().setRotation(-90);
        }

        int fboWidth = rotation == 90 ? height : width;
        int fboHeight = rotation == 90 ? width : height;
        // Allocated only when the required size changes, e.g. 1080x1920 at rotation 90 needs
        // 1920x1080.
        if (fbo.getWidth() != fboWidth || fbo.getHeight() != fboHeight) {
            fbo.init(fboWidth, fboHeight, 1, false);
        }
        // The overlay is laid out with the original width and height, not the swapped framebuffer
        // size.
        overlay.setSize(width, height, rotation);
    }

    @Override
    public void drawTexture(SurfaceTexture surfaceTexture, float offsetX, float offsetY,
                            float alpha) {
        if (!fbo.isReady()) return;
        // Draw texture into fbo
        fbo.bind();
        fbo.attachTexture(0);

        GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // The inherited draw samples the camera texture into the bound framebuffer, after the
        // clear has removed the previous frame.
        super.drawTexture(surfaceTexture, offsetX, offsetY, alpha);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        blurPass.drawFrame(fbo.getTextureId(0), vertexBuffer);

        // Rebinding the default framebuffer makes textureInput write blurPass's output texture
        // there rather than into a stage buffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        textureInput.drawFrame(blurPass.getOutputBuffer().getTextureId(0), vertexBuffer);
    }

    @Override
    public void drawOverlay(Canvas canvas, long drawingTimeNanos) {
        overlay.draw(canvas, drawingTimeNanos);
    }
  
    @Override public boolean usesFramebuffer() { return true; }

    @Override public VideoFilter getType() {
        return VideoFilter.SECURITY;
    }

    @Override
    public void onStart() {
        blurPass.onStart();
        overlay.enable();
    }

    @Override
    public void onStop() {
        blurPass.onStop();
        overlay.disable();
    }

    @Override
    public void onDestroy() {
        fbo.release();
        blurPass.destroy();
        textureInput.destroy();
    }

}
