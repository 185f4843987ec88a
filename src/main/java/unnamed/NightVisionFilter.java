/*
 * Turns each pixel into a noisy green night-vision tone that washes out to white where colour is
 * strong and bright.
 */
package unnamed;

/**
 * Filter that mimics Night Vision camera filter
 */
public class NightVisionFilter extends GlFilter {

    public NightVisionFilter(TextureType textureType) {
        super(textureType);
    }

    /**
     * Both snippets are supplied because the body calls Rand and rgb2hsv.
     */
    @Override protected String getFragmentHelpers() {
        return
                ShaderSnippet.RANDOMIZE.getSource() +
                        ShaderSnippet.RGB2HSV.getSource();
    }
    
    @Override
    protected String getFragmentBody() {
        // Noise comes from Rand on the coordinate scaled by brightness, and the offset sample c
        // only supplies alpha. expf divides the second and third rgb2hsv components by 0.35 and
        // 0.75, so values of 0.35 and 0.75 already reach 1 and give pure white.
        return  "lowp float seed = 1.0;\n" +
                "vec4 resultColor = vec4(texture2D(sTexture, vTextureCoord).rgb, 1.0);\n" +
                "vec3 hsvColor = rgb2hsv(resultColor.rgb);\n" +
                "//night vision\n" +
                "vec3 n = vec3(Rand(vTextureCoord.st * length(resultColor.rgb) * seed));\n" +
                "vec4 c = texture2D(sTexture, vTextureCoord.st + (n.xy*0.0045)).rgba;\n" +
                "float expf = clamp((hsvColor.g / 0.35) * (hsvColor.b/ 0.75), 0.0, 1.0);\n" +
                "vec3 visionColor = vec3(vec3(0.05, 0.95, 0.05) * ((hsvColor.b + (n*0.2))));\n" +
                "resultColor = vec4(mix(visionColor, vec3(1.0, 1.0, 1.0), expf), c.a);\n" +
                "gl_FragColor = resultColor;";
    }

    @Override public VideoFilter getType() {
        return VideoFilter.NIGHT_VIZ;
    }
}
