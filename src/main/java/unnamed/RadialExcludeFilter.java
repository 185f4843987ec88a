/*
 * Tilt-shift variant with a circular sharp region. The shader squeezes the longer axis of the
 * coordinates by the aspect ratio so the circle stays round. It then blends from sharp to blurred
 * as the distance from the focus point passes the radius. A circle has no orientation, so both
 * angle methods do nothing.
 */
package unnamed;

public class RadialExcludeFilter extends ExcludeRegionFilter {

    public RadialExcludeFilter()
    {
        // With aspectRatio 0.5625, y maps to y * 0.5625 + 0.21875, which keeps the centre at 0.5;
        // the fade band is 30/320 = 0.09375 wide.
        super("precision highp float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "varying vec2 vTextureCoord2;\n" +
                "uniform sampler2D sTexture;\n" +
                "uniform sampler2D sTexture2;\n" +
                "uniform lowp float excludeCircleRadius;\n" +
                "uniform vec2 excludeCirclePoint;\n" +
                "uniform highp float aspectRatio;\n" +
                "uniform lowp int whiteMaskValue;\n" +
                "lowp float excludeBlurSize = 30.0/320.0;\n" +
                "void main()\n" +
                "{\n" +
                "lowp vec4 sharpImageColor = texture2D(sTexture, vTextureCoord);\n" +
                "lowp vec4 blurredImageColor = texture2D(sTexture2, vTextureCoord2);\n" +
                "if (whiteMaskValue == 1) {\n" +
                "   lowp vec4 maskedImageColor = vec4((blurredImageColor.rgb + vec3(0.5)), blurredImageColor.w);\n" +
                "   blurredImageColor = vec4(((maskedImageColor.rgb - vec3(0.5)) * (0.5) + vec3(0.5)), maskedImageColor.w);\n" +
                "}\n" +
                "highp vec2 textureCoordinateToUse;\n" +
                "if (aspectRatio <= 1.0) {\n" +
                "   textureCoordinateToUse = vec2(vTextureCoord2.x, (vTextureCoord2.y * aspectRatio + 0.5 - 0.5 * aspectRatio));\n" +
                "} else {\n" +
                "   textureCoordinateToUse = vec2((vTextureCoord2.x * (1.0 / aspectRatio) + 0.5 - 0.5 * (1.0 / aspectRatio)), vTextureCoord2.y);\n" +
                "}\n" +
                "highp float distanceFromCenter = distance(excludeCirclePoint, textureCoordinateToUse);\n" +
                "gl_FragColor = mix(sharpImageColor, blurredImageColor, smoothstep(excludeCircleRadius - excludeBlurSize, excludeCircleRadius, distanceFromCenter));\n" +
                "}\n");
    }

    /**
     * Angle changes from rotate or setExcludeCircle are ignored here.
     */
    @Override
    public void setAngle(float angle) {	}

    @Override
    public void addAngle(float angle) {	}
}
