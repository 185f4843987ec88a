/*
 * Adds nothing to GlFilter, so it draws with GlFilter's shader as it is.
 */
package unnamed;

/**
 * Draws its input unchanged.
 */
public class NormalFilter extends GlFilter {

    public NormalFilter(TextureType textureType) {
        super(textureType);
    }
}
