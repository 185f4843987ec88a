/*
 * Calls run in the order init, then onSizeChanged, which sizes the offscreen buffer and the chain,
 * then drawTexture for each frame. drawTexture draws the source with this filter's own program
 * into texture 0 of the buffer. It then switches back to the default framebuffer and lets the
 * chain draw that texture.
 */
package unnamed;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

/**
 * Draws its input into an offscreen buffer, then runs that texture through a chain of 2D passes
 * whose last pass draws to the screen.
 */
public abstract class ChainFilter extends GlFilter {

    private final FrameBuffer framebuffer = new FrameBuffer();
    private final GlFilter chain;

    protected ChainFilter(TextureType textureType, GlFilter chain) {
        super(textureType);
        this.chain = chain;
    }

    /**
     * A chain of the passes in order, the last one drawing to the screen.
     */
    protected static GlFilter passes(GlFilter... filters) {
        FilterGroup group = new FilterGroup(false);
        for (GlFilter filter : filters) {
            group.addFilter(filter);
        }
        return group;
    }

    protected GlFilter getChain() {
        return chain;
    }

    @Override
    public void init(Context context) {
        super.init(context);
        chain.init(context);
        // Drops any buffer held from before; onSizeChanged allocates the one that drawing uses.
        framebuffer.release();
    }

    @Override
    public void onSizeChanged(int width, int height, int rotation) {
        super.onSizeChanged(width, height, rotation);
        // The chain reads the offscreen texture, not the source, so it gets a new VideoTransform
        // and rotation 0.
        chain.setSource(new VideoTransform());
        chain.onSizeChanged(width, height, 0);
        // Reallocates only on a new size, so repeated calls with the same size keep the buffer.
        if (framebuffer.getWidth() != width || framebuffer.getHeight() != height) {
            framebuffer.init(width, height, 1, false);
        }
    }

    @Override
    public void drawTexture(SurfaceTexture texture, float offsetX, float offsetY, float alpha) {
        // Frames are skipped until onSizeChanged has allocated the buffer.
        if (!framebuffer.isReady()) {
            return;
        }
        framebuffer.bind();
        framebuffer.attachTexture(0);
        GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        // Cleared first so parts the source doesn't cover don't keep the last frame.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        super.drawTexture(texture, offsetX, offsetY, alpha);
        // Framebuffer 0 is the default one, so the chain's last pass reaches the screen.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        chain.drawFrame(framebuffer.getTextureId(0), vertexBuffer);
    }

    @Override
    public void onStart() {
        chain.onStart();
    }

    @Override
    public void onStop() {
        chain.onStop();
    }

    @Override
    public void onDestroy() {
        framebuffer.release();
        chain.destroy();
    }

    @Override
    public boolean usesFramebuffer() {
        return true;
    }
}
