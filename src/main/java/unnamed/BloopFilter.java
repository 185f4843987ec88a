/*
 * Only fixes the filter's type; the look itself comes from LookupFilter.
 */
package unnamed;

/**
 * The BLOOP colour look, from its lookup image.
 */
public class BloopFilter extends LookupFilter {

    public BloopFilter(TextureType textureType) {
        super(textureType);
    }

    @Override
    public VideoFilter getType() {
        return VideoFilter.BLOOP;
    }
}
