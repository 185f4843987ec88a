/*
 * Adds a step to GlFilter's fragment shader that sets each colour to a weighted sum of its
 * channels.
 */
package unnamed;

/**
 * Black and white: each pixel takes its luminance.
 */
public class BwFilter extends GlFilter {

    public BwFilter(TextureType textureType) {
        super(textureType);
    }

    @Override
    protected String getFragmentBody() {
        // The weights sum to 1, so white stays white; alpha is kept.
        return "float luminance = dot(gl_FragColor.rgb, vec3(0.2125, 0.7154, 0.0721));\n" +
                "gl_FragColor = vec4(vec3(luminance), gl_FragColor.a);\n";
    }

    @Override
    public VideoFilter getType() {
        return VideoFilter.BW;
    }
}
