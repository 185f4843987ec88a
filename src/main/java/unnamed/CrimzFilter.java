/*
 * A lookup filter whose type is CRIMZ, which LookupFilter.init uses to pick its lookup image.
 */
package unnamed;

/**
 * The CRIMZ colour look, from its lookup image.
 */
public class CrimzFilter extends LookupFilter {

    public CrimzFilter(TextureType textureType) {
        super(textureType);
    }

    @Override
    public VideoFilter getType() {
        return VideoFilter.CRIMZ;
    }
}
