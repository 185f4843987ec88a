/*
 * A 2D-sampler GlFilter that multiplies red, green and blue by a constant and leaves alpha as it
 * is.
 */
package unnamed;

/**
 * Scales the colour's intensity by a fixed factor.
 */
public class IntensityFilter extends GlFilter {

    private final float intensity;

    public IntensityFilter(float intensity) {
        super(TextureType.SAMPLER_2D);
        this.intensity = intensity;
    }

    @Override
    protected String getFragmentBody() {
        // Float.toString puts the factor into the source, so 0.5f reads as 0.5 and 2f as 2.0.
        return "gl_FragColor = vec4(gl_FragColor.rgb * " + intensity + ", gl_FragColor.a);\n";
    }
}
