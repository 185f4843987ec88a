/*
 * A lookup filter whose type is INTENSE, which LookupFilter.init uses to pick its lookup image.
 */
package unnamed;

/**
 * The INTENSE colour look, from its lookup image.
 */
public class IntenseFilter extends LookupFilter {

    public IntenseFilter(TextureType textureType) {
        super(textureType);
    }

    @Override
    public VideoFilter getType() {
        return VideoFilter.INTENSE;
    }
}
