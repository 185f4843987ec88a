/*
 * Gives camera frames a multi-pass look: the external camera texture is drawn into an offscreen
 * framebuffer, that texture is run through grainPass (runny, sepia, vignette and colour
 * adjustment, added in that order), and grainPass's output texture is drawn to the default
 * framebuffer by outputFilter. init must run before onSizeChanged, which sizes the stages and
 * allocates the framebuffer; drawTexture draws nothing while the framebuffer is not ready.
 */
package unnamed;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

public class GrungeFilter extends GlFilter {
    private final FrameBuffer fbo = new FrameBuffer();
    /**
     * The stage that receives this filter's own source transform, applied as the camera frame
     * enters the framebuffer.
     */
    private final GlFilter cameraFilter = new NormalFilter(TextureType.SAMPLER_EXTERNAL_OES);
    private final GlFilter outputFilter = new NormalFilter(TextureType.SAMPLER_2D);
    private final GlFilter sourceFilter = new SepiaFilter(TextureType.SAMPLER_2D);

    private final FilterGroup grainPass = new FilterGroup(true);
    private final FilterGroup vignettePass = new FilterGroup(true);
    private final TwoInputFilter exposureFilter = new TextureMixFilter(0);
    
    private final ColorParams colorAdjuster = new ColorParams();

    public GrungeFilter(TextureType textureType) {
        super(textureType);
        
        colorAdjuster.setRed(0);
        colorAdjuster.setGreen(0);
        colorAdjuster.setBlue(0);
        colorAdjuster.setAlpha(0);
        colorAdjuster.setShadows(0);
        colorAdjuster.setHighlights(2.0f);
        colorAdjuster.setGamma(0.5f);
        colorAdjuster.setOffset(0.5f);

        VignetteFilter vignette = new VignetteFilter();
        vignette.setScale(0.683f);
        vignette.setStrength(1);
        vignette.setStartSize(0.4f);
        vignette.setEndSize(0.02f);
        vignette.setPulseAmplitude(0.13f);
        vignette.setPulseFrequency(0.2f);
        vignette.setCornerRoundness(3);
        vignette.setUniformity(0.9f);

        grainPass.addFilter(new RunnyFilter(TextureType.SAMPLER_2D, 0.4f));
        grainPass.addFilter(new SepiaFilter(TextureType.SAMPLER_2D));
        grainPass.addFilter(vignette);
        grainPass.addFilter(colorAdjuster);
        vignettePass.addFilter(new BwFilter(TextureType.SAMPLER_2D));
    }

    @Override public String getFragmentShader() {
        // Reports the sepia stage's fragment shader as this filter's own.
        return sourceFilter.getFragmentShader();
    }

    @Override public void init(Context context) {
        super.init(context);
        cameraFilter.init(context);
        // Releases any framebuffer from an earlier init; only onSizeChanged allocates a new one.
        fbo.release();
        grainPass.init(context);
        vignettePass.init(context);
        exposureFilter.init(context);
        outputFilter.init(context);
    }


    @Override
    public void onSizeChanged(int width, int height, int rotation) {
        super.onSizeChanged(width, height, rotation);
        cameraFilter.setSource(getSource());
        cameraFilter.onSizeChanged(width, height, rotation);

        grainPass.setSource(new VideoTransform());
        grainPass.onSizeChanged(width, height, rotation);
        outputFilter.setSource(new VideoTransform());
        outputFilter.onSizeChanged(width, height, rotation);

        // At 90 degrees the framebuffer is allocated with swapped sides, so grainPass rotates by
        // 90 when reading it and outputFilter rotates back by -90 when drawing it out.
        if (rotation == 90) {
            grainPass.getSource().setRotation(90);
            outputFilter.getSource().setRotation(-90);
        }

        vignettePass.onSizeChanged(width, height, rotation);
        exposureFilter.onSizeChanged(width, height, rotation);

        // Example: 1080x1920 at rotation 90 gives a 1920x1080 framebuffer; any other rotation
        // keeps 1080x1920.
        int fboWidth = rotation == 90 ? height : width;
        int fboHeight = rotation == 90 ? width : height;
        Logger.debug("onSizeChanged: size=" + width + "x" + height + " " + rotation +
                " fbo_size=" + fbo.getWidth() + "x" + fbo.getHeight());
        if (fbo.getWidth() != fboWidth || fbo.getHeight() != fboHeight) {
            fbo.init(fboWidth, fboHeight, 1, false);
        }
    }

    @Override
    public void drawTexture(SurfaceTexture surfaceTexture, float offsetX, float offsetY,
                            float alpha) {
        if (!fbo.isReady()) return;
        // Draw texture into fbo
        fbo.bind();
        fbo.attachTexture(0);

        // Clearing with the inherited clearColor keeps the previous frame from showing where the
        // camera draw leaves gaps.
        GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        cameraFilter.drawTexture(surfaceTexture, offsetX, offsetY, alpha);

        // Unbinding before grainPass stops further writes to fbo while its texture 0 is read as
        // input.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        grainPass.drawFrame(fbo.getTextureId(0), vertexBuffer);
        
        // Rebinding the default framebuffer sends outputFilter's draw there instead of to a stage
        // buffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        outputFilter.drawFrame(grainPass.getOutputBuffer().getTextureId(0), vertexBuffer);
    }

    @Override public VideoFilter getType() {
        return VideoFilter.GRUNGE;
    }

    @Override
    public void onStart() {
        // Only the colour adjustment stage receives start and stop notifications.
        colorAdjuster.onStart();
    }

    @Override
    public void onStop() {
        colorAdjuster.onStop();
    }

    @Override
    public void onDestroy() {
        // Releases the framebuffer and the stages that init initialised.
        cameraFilter.destroy();
        fbo.release();
        grainPass.destroy();
        outputFilter.destroy();
        vignettePass.destroy();
        exposureFilter.destroy();
    }

}
