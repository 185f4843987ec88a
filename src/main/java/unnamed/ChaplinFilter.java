/*
 * The source is drawn offscreen, then through black and white, scratches, dust and a vignette in
 * that order, with the vignette drawing to the screen.
 */
package unnamed;

/**
 * Silent film: black and white with scratches, dust and a dark edge.
 */
public class ChaplinFilter extends ChainFilter {

    public ChaplinFilter(TextureType textureType) {
        super(textureType, passes(new BwFilter(TextureType.SAMPLER_2D), new ScratchFilter(), dust(), new VignetteFilter()));
    }

    private static NoiseBlobFilter dust() {
        NoiseBlobFilter dust = new NoiseBlobFilter();
        // Two dust layers, one black and one white.
        dust.addBlob(new NoiseBlobFilter.BlobParams(200, 0.75f, 0.3f, new float[] {0f, 0f, 0f}));
        dust.addBlob(new NoiseBlobFilter.BlobParams(120, 0.8f, 0.2f, new float[] {1f, 1f, 1f}));
        return dust;
    }

    @Override
    public VideoFilter getType() {
        return VideoFilter.CHAPLIN;
    }
}
