/*
 * Produces a VHS look in three stages. First, the source is drawn with this filter's own shader
 * into a private FrameBuffer. Second, that texture runs through a four-pass FilterGroup (normal,
 * wave, comet, intensity) whose last pass lands in the group's final buffer. Third, outputFilter
 * copies that buffer to framebuffer 0. A timestamp overlay is drawn separately onto a Canvas. init
 * must precede onSizeChanged, which sizes the framebuffer, and drawTexture does nothing until the
 * framebuffer is ready.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

public class VhsFilter extends GlFilter {
    private final FrameBuffer framebuffer = new FrameBuffer();
    private final GlFilter outputFilter = new NormalFilter(TextureType.SAMPLER_2D);
    /**
     * true, so the chain's last pass stays in a buffer that getOutputBuffer can hand to
     * outputFilter.
     */
    private final FilterGroup filterChain = new FilterGroup(true);
    private final OverlayEffect overlay;
    public VhsFilter(TextureType texType) {
        super(texType);
        filterChain.addFilter(new NormalFilter(TextureType.SAMPLER_2D));
        filterChain.addFilter(new WaveFilter());
        filterChain.addFilter(new CometFilter());
        filterChain.addFilter(new IntensityFilter(0.8f));
        overlay = new TimestampOverlay();
    }

    @Override
    public void init(Context context) {
        super.init(context);
        filterChain.init(context);
        outputFilter.init(context);
        overlay.setContext(context);
        framebuffer.release();
    }

    @Override
    public void onSizeChanged(int width, int height, int rotation) {
        super.onSizeChanged(width, height, rotation);
        // A fresh transform each time resets any earlier rotation. The group hands the same object
        // to its first filter, so the rotation set below is applied in that pass.
        filterChain.setSource(new VideoTransform());
        filterChain.onSizeChanged(width, height, rotation);
        outputFilter.setSource(new VideoTransform());
        outputFilter.onSizeChanged(width, height, rotation);

        if (rotation == 90) {
            filterChain.getSource().setRotation(90.0f);
            // The chain turns the image by 90 and the output pass turns it back by -90.
            outputFilter.getSource().setRotation(-90.0f);
        }
        int w = rotation == 90 ? height : width;
        int h = rotation == 90 ? width : height;
        if (framebuffer.getWidth() != w || framebuffer.getHeight() != h) {
            framebuffer.init(w, h, 1, false);
        }
        overlay.setSize(width, height, rotation);
    }

    @Override
    public void drawTexture(SurfaceTexture texture, float offsetX, float offsetY, float alpha) {
        if (!framebuffer.isReady()) {
            return;
        }
        framebuffer.bind();
        framebuffer.attachTexture(0);
        GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        super.drawTexture(texture, offsetX, offsetY, alpha);

        // FilterGroup reads the bound framebuffer as its caller target, so binding 0 here is what
        // its passes rebind between buffers.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        filterChain.drawFrame(framebuffer.getTextureId(0), vertexBuffer);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // The chain leaves 0 bound; outputFilter then draws the finished image to the default
        // framebuffer.
        outputFilter.drawFrame(filterChain.getOutputBuffer().getTextureId(0), vertexBuffer);
    }

    @Override
    public void drawOverlay(Canvas canvas, long renderFrameTime) {
        overlay.draw(canvas, renderFrameTime);
    }

    @Override
    public VideoFilter getType() {
        return VideoFilter.VHS;
    }

    @Override
    public void onStart() {
        filterChain.onStart();
        overlay.enable();
    }

    @Override
    public void onStop() {
        filterChain.onStop();
        overlay.disable();
    }

    @Override
    public void onDestroy() {
        // Called by the final destroy before the base program is released.
        framebuffer.release();
        filterChain.destroy();
        outputFilter.destroy();
    }

    @Override
    public boolean usesFramebuffer() {
        return true;
    }

}
