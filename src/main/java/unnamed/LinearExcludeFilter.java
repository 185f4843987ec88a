/*
 * Tilt-shift variant whose sharp region is a band. The shader measures each pixel's distance from
 * a line through the focus point at the stored angle and fades to the blurred input beyond the
 * radius. The angle is kept in radians: setAngle stores radians as given, while addAngle takes
 * degrees.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class LinearExcludeFilter extends ExcludeRegionFilter
{
    private float angle = 0f;

    public LinearExcludeFilter()
    {

        // With angle 0 the shader gets a quarter turn, so the cosine is about 0 and the distance
        // reduces to |y - pointY|, a horizontal band. smoothstep keeps the sharp image below
        // radius - 0.1 and the blurred image beyond radius. The white mask maps each blurred
        // channel c to c * 0.5 + 0.5.
        super("precision highp float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "varying vec2 vTextureCoord2;\n" +
                "uniform sampler2D sTexture;\n" +
                "uniform sampler2D sTexture2;\n" +
                "uniform lowp float excludeCircleRadius;\n" +
                "uniform vec2 excludeCirclePoint;\n" +
                "uniform highp float aspectRatio;\n" +
                "uniform float angle;\n" +
                "uniform lowp int whiteMaskValue;\n" +
                "lowp float excludeBlurSize = 0.1;\n" +
                "void main()\n" +
                "{\n" +
                "lowp vec4 sharpImageColor = texture2D(sTexture, vTextureCoord);\n" +
                "lowp vec4 blurredImageColor = texture2D(sTexture2, vTextureCoord2);\n" +
                "if (whiteMaskValue == 1) {\n" +
                "   lowp vec4 maskedImageColor = vec4((blurredImageColor.rgb + vec3(0.5)), blurredImageColor.w);\n" +
                "   blurredImageColor = vec4(((maskedImageColor.rgb - vec3(0.5)) * (0.5) + vec3(0.5)), maskedImageColor.w);\n" +
                "}\n" +
                "highp vec2 textureCoordinateToUse = vec2(vTextureCoord2.x, (vTextureCoord2.y * aspectRatio + 0.5 - 0.5 * aspectRatio));\n" +
                "highp float distanceFromCenter = abs((vTextureCoord2.x - excludeCirclePoint.x) * aspectRatio*cos(angle) + (vTextureCoord2.y-excludeCirclePoint.y)*sin(angle));\n" +
                "gl_FragColor = mix(sharpImageColor, blurredImageColor, smoothstep(excludeCircleRadius - excludeBlurSize, excludeCircleRadius, distanceFromCenter));\n" +
                "}\n");

    }

    @Override
    public void init(Context ctx)
    {
        super.init(ctx);
        setAngle(angle);
    }

    @Override
    public void drawFrame(int textureId, FloatBuffer vertexBuffer)
    {
        getShaderProgram().use();
        // Uploaded every draw, before the base class uploads its own uniforms and draws.
        uploadAngle();
        super.drawFrame(textureId, vertexBuffer);
    }

    private void uploadAngle()
    {
        // quarter turn: the shader measures distance along the focus line's normal
        GLES20.glUniform1f(getShaderProgram().getUniformLocation("angle"), angle + 1.5707964f);
    }

    @Override
    public float getAngle()
    {
        return angle;
    }

    @Override
    public void setAngle(float angle)
    {
        this.angle = angle;
    }

    @Override
    public void addAngle(float angle)
    {
        // Degrees in, radians stored: adding 90 adds about 1.5708.
        this.angle += degreesToRadians(angle);
    }

    public static float degreesToRadians(float degree)
    {
        return (float) Math.PI * degree / 180.f;
    }
}
