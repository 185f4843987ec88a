/*
 * Brightens each pixel by applying a gamma lift and a slight gain to gl_FragColor's colour in the
 * fragment shader, leaving alpha unchanged.
 */
package unnamed;

/**
 * Brightens: lifts the mid tones and adds a little glow to the highlights.
 */
public class LumiFilter extends GlFilter {

    public LumiFilter(TextureType textureType) {
        super(textureType);
    }

    @Override
    protected String getFragmentBody() {
        // For example, a channel at 0.25 becomes 0.354 and then 0.382, while 1.0 becomes 1.08 and
        // is clamped back to 1.
        return "vec3 lifted = pow(gl_FragColor.rgb, vec3(0.75));\n" +
                "gl_FragColor = vec4(clamp(lifted * 1.08, 0.0, 1.0), gl_FragColor.a);\n";
    }

    @Override
    public VideoFilter getType() {
        return VideoFilter.LUMI;
    }
}
