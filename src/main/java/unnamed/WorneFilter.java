/*
 * Chains three passes under the given texture type: a sepia pass that is always built on a 2D
 * sampler, then a scratch pass, then an ellipse pass. The filter reports WORNE as its type.
 */
package unnamed;

/**
 * A worn print: sepia with scratches and spots of dust.
 */
public class WorneFilter extends ChainFilter {

    public WorneFilter(TextureType textureType) {
        super(textureType, passes(new SepiaFilter(TextureType.SAMPLER_2D), new ScratchFilter(), new EllipseFilter()));
    }

    @Override
    public VideoFilter getType() {
        return VideoFilter.WORNE;
    }
}
