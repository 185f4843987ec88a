/*
 * Adds a fragment shader step that takes the per-channel maximum of the pixel and four samples
 * spaced 0.012 texture units apart along y, then blends that maximum in by strength.
 */
package unnamed;

/**
 * Colours run downwards: each pixel takes in, by the strength, the brightest of the pixels above
 * it.
 */
public class RunnyFilter extends GlFilter {

    private final float strength;

    public RunnyFilter(TextureType textureType, float strength) {
        super(textureType);
        this.strength = strength;
    }

    @Override
    protected String getFragmentBody() {
        // strength is spliced into the source as text. 0 keeps the pixel, 1 uses the maximum, and
        // 0.5 averages the two.
        return "vec4 runs = gl_FragColor;\n" +
                "for (int i = 1; i <= 4; i++) {\n" +
                "    runs = max(runs, texture2D(sTexture, vTextureCoord + vec2(0.0, 0.012 * float(i))));\n" +
                "}\n" +
                "gl_FragColor = mix(gl_FragColor, runs, " + strength + ");\n";
    }

    @Override
    public VideoFilter getType() {
        return VideoFilter.RUNNY;
    }
}
