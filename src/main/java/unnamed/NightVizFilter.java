/*
 * A ChainFilter built on the given NightVisionFilter; getBaseFilter returns that filter through
 * getChain, and getType reports NIGHT_VIZ.
 */
package unnamed;

/**
 * Night vision in two passes: the input is copied offscreen, then the night-vision pass draws it.
 */
public class NightVizFilter extends ChainFilter {

    public NightVizFilter(TextureType textureType, NightVisionFilter baseFilter) {
        super(textureType, baseFilter);
    }

    public GlFilter getBaseFilter() {
        return getChain();
    }

    @Override
    public VideoFilter getType() {
        return VideoFilter.NIGHT_VIZ;
    }
}
