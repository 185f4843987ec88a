/*
 * A GlFilter whose fragment body fades and warms the colour the base filter has already put in
 * gl_FragColor.
 */
package unnamed;

/**
 * A faded print: raised blacks, softened contrast and a warm cast.
 */
public class Filter1995 extends GlFilter {

    public Filter1995(TextureType textureType) {
        super(textureType);
    }

    @Override
    protected String getFragmentBody() {
        // Black becomes (0.12, 0.1, 0.06) times (1.05, 1.0, 0.9), about (0.126, 0.1, 0.054). White
        // becomes (0.92, 0.9, 0.86) times the same, about (0.966, 0.9, 0.774). Alpha is kept.
        return "vec3 faded = gl_FragColor.rgb * 0.8 + vec3(0.12, 0.1, 0.06);\n" +
                "gl_FragColor = vec4(clamp(faded * vec3(1.05, 1.0, 0.9), 0.0, 1.0), gl_FragColor.a);\n";
    }

    @Override
    public VideoFilter getType() {
        return VideoFilter.FILTER_1995;
    }
}
