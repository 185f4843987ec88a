/*
 * Fragment body that lowers contrast and gives the image a warm tint by scaling green and blue
 * down.
 */
package unnamed;

public class HumidFilter extends GlFilter {

    @Override
    protected String getFragmentBody() {
        // Contrast pulls each channel toward 0.5 before tinting: white 1.0 becomes 0.875, then red
        // stays 0.875, green becomes 0.7 and blue 0.4375; alpha passes through.
        return "lowp float contrast = 0.75;\n" +
                "highp float red = 1.0;\n" +
                "highp float green = 0.8;\n" +
                "highp float blue = 0.5;\n" +
                "\n" +
                "     lowp vec4 textureColor = texture2D(sTexture, vTextureCoord);\n" +
                "     \n" +
                "     textureColor = vec4(((textureColor.rgb - vec3(0.5)) * contrast + vec3(0.5)), textureColor.w);\n" +
                "     gl_FragColor = vec4(textureColor.r * red, textureColor.g * green, textureColor.b * blue, textureColor.a);\n";
    }

    public HumidFilter(TextureType textureType) {
        super(textureType);
    }

    @Override
    public VideoFilter getType() {
        return VideoFilter.HUMID;
    }

}
