/*
 * A GlFilter whose fragment step is built from three numbers fixed at construction.
 */
package unnamed;

/**
 * Tints the picture by adding a weight to each of red, green and blue, clamped to the colour
 * range; negative weights take the channel away.
 */
public class ChannelWeights extends GlFilter {

    private final float[] weights;

    public ChannelWeights(float[] weights) {
        super(TextureType.SAMPLER_2D);
        this.weights = weights;
    }

    @Override
    protected String getFragmentBody() {
        // The weights are written into the shader text, so the array needs three entries: {0.1, 0,
        // −0.1} turns a red of 0.95 into 1.0 after the clamp.
        return "gl_FragColor = vec4(clamp(gl_FragColor.rgb + vec3(" + weights[0] + ", " + weights[1] + ", "
                + weights[2] + "), 0.0, 1.0), gl_FragColor.a);\n";
    }
}
