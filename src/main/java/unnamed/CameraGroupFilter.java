/*
 * Renders the camera texture into an offscreen framebuffer with the inherited draw. It then runs
 * that image through a filter chain: a plain copy, three scan-line passes and a channel-weight
 * pass. A final copy sends the chain's output to the system framebuffer, while a separate overlay
 * draws a HUD onto a Canvas. init releases the offscreen buffer, and drawTexture returns early
 * until onSizeChanged allocates a new one, so no frame appears before a size change. onStart and
 * onStop switch the chain's and the overlay's animation together.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

public class CameraGroupFilter extends GlFilter {
	private final FilterGroup filterChain;
	private final OverlayEffect overlay;
	private final FrameBuffer offscreenBuffer = new FrameBuffer();
	private final GlFilter passthroughFilter = new NormalFilter(TextureType.SAMPLER_2D);

	public CameraGroupFilter(TextureType textureType) {
		super(textureType);

		filterChain = new FilterGroup(true);
		// Coarse pass: the band period is 1.15 in texture height, the last 0.15 of it is shifted
		// and brightened, and the bands scroll 0.003 per frame.
		ScanLineFilter coarseGrain = new ScanLineFilter();
		coarseGrain.setScanLineHeight(0.150f);
		coarseGrain.setNonscanLineHeight(1.00f);
		coarseGrain.setScanLineMultiplier(1.05f);
		coarseGrain.setHorizontalOffset(0.0f);
		coarseGrain.setFrameInterval(0.003f);
		
		ScanLineFilter fineGrain = new ScanLineFilter();
		fineGrain.setScanLineHeight(0.040f);
		fineGrain.setNonscanLineHeight(1.00f);
		fineGrain.setScanLineMultiplier(1.05f);
		fineGrain.setHorizontalOffset(0.0f);
		fineGrain.setFrameInterval(0.005f);
		
		filterChain.addFilter(new NormalFilter(TextureType.SAMPLER_2D));
		filterChain.addFilter(new ScanLineFilter());
		filterChain.addFilter(coarseGrain);
		filterChain.addFilter(fineGrain);
		ChannelWeights channelWeights = new ChannelWeights(new float[] {-0.3f, -0.1f, 0.3f});
		filterChain.addFilter(channelWeights);

		overlay = new CameraOverlay();
	}

	@Override
	public void init(Context context) {
		super.init(context);
		filterChain.init(context);
		passthroughFilter.init(context);
		overlay.setContext(context);
		offscreenBuffer.release();
	}

	@Override
	public void onSizeChanged(int width, int height, int rotation) {
		super.onSizeChanged(width, height, rotation);

		filterChain.setSource(new VideoTransform());
		filterChain.onSizeChanged(width, height, rotation);

		passthroughFilter.setSource(new VideoTransform());
		passthroughFilter.onSizeChanged(width, height, rotation);

		// Only a rotation of exactly 90 swaps the buffer's width and height. The chain turns +90
		// and the final copy turns -90, so the two rotations cancel on screen. The fresh
		// VideoTransform sources set above keep an earlier rotation from carrying over.
		final boolean landscape = (rotation == 90);
		if (landscape)
		{
			filterChain.getSource().setRotation(90.0f);
			passthroughFilter.getSource().setRotation(-90.0f);
		}
		
		int bufferWidth = landscape ? height : width;
		int bufferHeight = landscape ? width : height;
		if(offscreenBuffer.getWidth() != width || offscreenBuffer.getHeight() != height) {
			offscreenBuffer.init(bufferWidth, bufferHeight, 1, false);
		}

		overlay.setSize(width, height, rotation);
	}

	@Override
	public void drawTexture(SurfaceTexture texture, float offsetX, float offsetY, float alpha) {
		if (!offscreenBuffer.isReady()) {
			return;
		}

		offscreenBuffer.bind();
		offscreenBuffer.attachTexture(0);
		GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		super.drawTexture(texture, offsetX, offsetY, alpha);

		// Always return back the system managed frame buffer
		// after rendering offscreen
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		filterChain.drawFrame(offscreenBuffer.getTextureId(0), vertexBuffer);

		// Rebinding 0 again makes the final copy land on screen rather than in the chain's own
		// output buffer, whose texture it reads.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		passthroughFilter.drawFrame(filterChain.getOutputBuffer().getTextureId(0), vertexBuffer);
	}

	@Override
	public void drawOverlay(Canvas canvas, long timestamp) {
		overlay.draw(canvas, timestamp);
	}
	
	@Override
	public VideoFilter getType() { return VideoFilter.SECURITY; }
	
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
		offscreenBuffer.release();
		filterChain.destroy();
		passthroughFilter.destroy();
	}

	@Override
	public boolean usesFramebuffer() {
		return true;
	}
}
