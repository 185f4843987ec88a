/*
 * Fragment body that slightly lowers contrast and shifts colour from green toward red.
 */
package unnamed;

public class PerciFilter extends GlFilter {

    @Override
    protected String getFragmentBody() {
        // Mid-gray 0.5 is unchanged by the contrast step, then becomes red 0.5375, green 0.4625
        // and blue 0.5; alpha passes through.
        return "lowp float contrast = 0.875;\n" +
                "highp float red = 1.075;\n" +
                "highp float green = 0.925;\n" +
                "highp float blue = 1.0;\n" +
                "\n" +
                "     lowp vec4 textureColor = texture2D(sTexture, vTextureCoord);\n" +
                "     textureColor = vec4(((textureColor.rgb - vec3(0.5)) * contrast + vec3(0.5)), textureColor.w);\n" +
                "     gl_FragColor = vec4(textureColor.r * red, textureColor.g * green, textureColor.b * blue, textureColor.a);\n";
    }

    public PerciFilter(TextureType textureType) {
        super(textureType);
    }

    @Override
    public VideoFilter getType() {
        return VideoFilter.PERCI;
    }
}
