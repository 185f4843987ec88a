/*
 * The two sampler kinds a filter can be constructed to read.
 */
package unnamed;

public enum TextureType {
    SAMPLER_2D,
    SAMPLER_EXTERNAL_OES
}
