/*
 * Fragment body that scales blue to 0.75, keeps red and green, then pulls every channel toward 0.5
 * at contrast 0.75 while keeping alpha; getType reports it as TUMBO.
 */
package unnamed;

public class ContrastFilter extends GlFilter
{
    public ContrastFilter(TextureType textureType)
    {
        super(textureType);
    }

    @Override
    public VideoFilter getType()
    {
        return VideoFilter.TUMBO;
    }

    @Override
    protected String getFragmentBody()
    {
        // A white pixel ends as 0.875 in red and green and 0.6875 in blue, because blue is cut to
        // 0.75 first.
        return "lowp float contrast = 0.75;" +
                "\n" +
                "highp float red = 1.0;" +
                "\n" +
                "highp float green = 1.0;" +
                "\n" +
                "highp float blue = 0.75;" +
                "\n" +
                "\n" +
                "     lowp vec4 textureColor = texture2D(sTexture, vTextureCoord);" +
                "\n" +
                "\n" +
                "     textureColor = vec4(textureColor.r * red, textureColor.g * green, textureColor.b * blue, textureColor.a);" +
                "\n" +
                "     gl_FragColor = vec4(((textureColor.rgb - vec3(0.5)) * contrast + vec3(0.5)), textureColor.w);\n";

    }
}
