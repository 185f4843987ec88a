/*
 * Darkens in two passes: an RGB multiply that keeps 70%, 72% and 85% of red, green and blue, then
 * a vignette.
 */
package unnamed;

/**
 * Dark and cold: the channels are dimmed, blue least, under a heavy vignette.
 */
public class DarkoFilter extends ChainFilter {

    public DarkoFilter(TextureType textureType) {
        super(textureType, passes(dimmed(), new VignetteFilter()));
    }

    /**
     * Builds a new multiply filter on every call, so each Darko instance has its own.
     */
    private static RgbMultiplyFilter dimmed() {
        RgbMultiplyFilter dimmed = new RgbMultiplyFilter();
        dimmed.setRed(0.7f);
        dimmed.setGreen(0.72f);
        dimmed.setBlue(0.85f);
        return dimmed;
    }

    @Override
    public VideoFilter getType() {
        return VideoFilter.DARKO;
    }
}
