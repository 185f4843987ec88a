/*
 * Recolours each pixel with an eight-stop heat palette: black, blue, cyan, green-cyan, green,
 * yellow, orange and red. Heat comes from hue, saturation and value after rgb2hsv, plus a small
 * noise term from the Rand helper. Fully transparent pixels are discarded.
 */
package unnamed;

public class ThermalFilter extends GlFilter
{
    public ThermalFilter(TextureType textureType)
    {
        super(textureType);
    }

    @Override
    protected String getFragmentBody()
    {
        // Hue near 0 or 1 scores 1 and hue 0.5 scores 0.5; saturation counts fully from 0.45 and
        // value from 0.65. The heat is cut into seven segments of 0.1428. Heat 0.5 gives ix 4 and
        // strength about 0.50, halfway between colors[3] and colors[4]. Heat 1.0 clamps ix to 7
        // and strength to 1, giving pure red.
        return
                "lowp float seed = 1.0;" +
                "\n" +
                "lowp vec4 resultColor = texture2D(sTexture, vTextureCoord);" +
                "\n" +
                "if (resultColor.a <= 0.0) { discard; }" +
                "\n" +
                "vec3 n = vec3(Rand(vTextureCoord.st * length(resultColor.rgb) * seed));" +
                "\n" +
                "vec3 hsvColor = rgb2hsv(resultColor.rgb);" +
                "\n" +
                "\n" +
                "vec3 colors[8];" +
                "\n" +
                "colors[0] = vec3(0.,0.,0.);" +
                "\n" +
                "colors[1] = vec3(0.,0.,1.);" +
                "\n" +
                "colors[2] = vec3(0.,1.,1.);" +
                "\n" +
                "colors[3] = vec3(0.,1.,.5);" +
                "\n" +
                "colors[4] = vec3(0.,1.,0.);" +
                "\n" +
                "colors[5] = vec3(1.,1.,0.);" +
                "\n" +
                "colors[6] = vec3(1.,.5,0.);" +
                "\n" +
                "colors[7] = vec3(1.,0.,0.);" +
                "\n" +
                "float heatLevel = clamp((1.0 - min(hsvColor.r, 1.0 - hsvColor.r)) * clamp(hsvColor.g / 0.45, 0.0, 1.0) * clamp(hsvColor.b / 0.65, 0.0, 1.0) + n.x * 0.075, 0.0, 1.0);" +
                "\n" +
                "float ix = clamp(float(int(heatLevel / 0.1428)) + 1.0, 0.0, 7.0);" +
                "\n" +
                "float strength = clamp((heatLevel - (ix - 1.0) * 0.1428) / 0.1428, 0.0, 1.0);" +
                "\n" +
                "resultColor = vec4(mix(colors[int(ix) - 1],colors[int(ix)], strength), 1.0);" +
                "\n" +
                "gl_FragColor = resultColor;";
    }

    @Override
    protected String getFragmentHelpers()
    {
        return ShaderSnippet.HSV2RGB.getSource() + ShaderSnippet.RANDOMIZE.getSource() + ShaderSnippet.RGB2HSV.getSource();
    }

    @Override
    public VideoFilter getType()
    {
        return VideoFilter.THERMAL;
    }
}
