/*
 * Overlays random comet streaks on a 2D texture. On each drawFrame while enabled, randomizeComets
 * picks 10 to 19 comets and fills parallel arrays of centre y, start x and length in texture
 * coordinates. drawFrame then uploads all 20 slots and the count before the base draw. The
 * fragment shader blends over the texture colour each comet, a copy shifted half a width along x,
 * and midpoint comets between neighbours. onSizeChanged sets the shared streak thickness from the
 * frame height.
 */
package unnamed;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.Random;

public class CometFilter extends EnableableFilter {
    private static final int MAX_COMETS = 20;
    private float speed = 1.0f;
    private float threshold = 0.55f;
    /**
     * Computed once at construction from the initial speed and threshold: 1 * (1 - 0.55) = 0.45.
     */
    private float minSpeed = speed * (1.0f - threshold);
    private Random random = new Random();
    private int cometCount;
    /**
     * Slots at or beyond cometCount keep values from an earlier frame, or 0; they are uploaded but
     * the shader never reads them.
     */
    private float[] cometCenterYs = new float[MAX_COMETS];
    private float[] cometStartXs = new float[MAX_COMETS];
    private float[] cometLengths = new float[MAX_COMETS];
    private float cometHalfHeight;

    public CometFilter() {
        super(TextureType.SAMPLER_2D);
    }

    @Override
    public void onSizeChanged(int width, int height, int rotation) {
        super.onSizeChanged(width, height, rotation);
        // Half of one pixel row in texture units, so each streak is about one row tall; for height
        // 1080 this is 1/2160, about 0.00046.
        cometHalfHeight = (1.0f / height) / 2.0f;

    }

    @Override
    public String getFragmentShader() {
        // In DrawComet, intensity falls from 1 at the start x to 0 at the end, so the grey fades
        // from 0.8 to 0.2. Alpha, |intensity - 0.25| * 1.5, starts clamped at 1, reaches 0 three
        // quarters along and ends at 0.375. The loop reads index + 1, so it stops one short of the
        // last comet, which is drawn once after it.
        return "precision mediump float;\n" +
                "varying highp vec2 vTextureCoord;\n" +
                "uniform sampler2D sTexture;\n" +
                "  \n" +
                "const int MAX_COMETS = 20;\n" +
                "uniform float cometHalfHeight;\n" +
                "uniform float cometCenterY[MAX_COMETS];\n" +
                "uniform float cometStartX[MAX_COMETS];\n" +
                "uniform float cometLength[MAX_COMETS];\n" +
                "uniform int cometCount;\n" +
                "vec4 DrawComet(float cometCenterY, float cometStartX, float cometLength)\n" +
                "{\n" +
                "    float yDist = abs(vTextureCoord.y - cometCenterY);\n" +
                "    float yAlpha = 1.0 - step(cometHalfHeight, yDist);\n" +
                "    float xDist = abs(vTextureCoord.x - (cometStartX + cometLength * 0.5));\n" +
                "    float xAlpha = 1.0 - step(cometLength * 0.5, xDist);\n" +
                "    float intensity = 1.0 - (vTextureCoord.x - cometStartX) / cometLength;\n" +
                "    float alpha = abs(intensity - 0.25) * 1.5;\n" +
                "    alpha = clamp(alpha * yAlpha * xAlpha, 0.0, 1.0);\n" +
                "    vec3 cometColor = vec3(0.2 + intensity * 0.6);\n" +
                "    return vec4(cometColor, alpha);\n" +
                "}\n" +
                "void main()\n" +
                "{\n" +
                "    int maxIndex = cometCount - 1;\n" +
                "    vec4 color = texture2D(sTexture, vTextureCoord);\n" +
                "    vec4 cometComponent;\n" +
                "    for(int index = 0; index < maxIndex; ++index)\n" +
                "    {\n" +
                "        cometComponent = DrawComet(cometCenterY[index], fract(cometStartX[index]), cometLength[index]);\n" +
                "        color.rgb = mix(color.rgb, cometComponent.rgb, cometComponent.a);\n" +
                "        cometComponent = DrawComet((cometCenterY[index] + cometCenterY[index + 1]) / 2.0,                ((cometStartX[index] + cometStartX[index + 1]) / 2.0),                (cometLength[index] + cometLength[index + 1]) / 2.0);\n" +
                "        color.rgb = mix(color.rgb, cometComponent.rgb, cometComponent.a);\n" +
                "        cometComponent = DrawComet(cometCenterY[index], fract(cometStartX[index] + 0.5), cometLength[index]);\n" +
                "        color.rgb = mix(color.rgb, cometComponent.rgb, cometComponent.a);\n" +
                "        cometComponent = DrawComet((cometCenterY[index] + cometCenterY[index + 1]) / 2.0,                ((cometStartX[index] + cometStartX[index + 1]) / 2.0) + 0.5,                (cometLength[index] + cometLength[index + 1]) / 2.0);\n" +
                "        color.rgb = mix(color.rgb, cometComponent.rgb, cometComponent.a);\n" +
                "    }\n" +
                "    if(cometCount > 0)\n" +
                "    {\n" +
                "        cometComponent = DrawComet(cometCenterY[maxIndex], cometStartX[maxIndex], cometLength[maxIndex]);\n" +
                "        color.rgb = mix(color.rgb, cometComponent.rgb, cometComponent.a);\n" +
                "    }\n" +
                "    gl_FragColor = color;\n" +
                "}\n";
    }

    @Override
    public void drawFrame(int textureId, FloatBuffer vertexBuffer) {
        getShaderProgram().use();
        // When disabled the arrays are left as they are, so the last comets are uploaded again and
        // freeze; before the first enabled frame cometCount is 0 and nothing is drawn.
        if(enabled)
            randomizeComets();
        GLES20.glUniform1f(getShaderProgram().getUniformLocation("cometHalfHeight"), cometHalfHeight);
        GLES20.glUniform1fv(getShaderProgram().getUniformLocation("cometCenterY"), MAX_COMETS, FloatBuffer.wrap(cometCenterYs, 0, MAX_COMETS));
        GLES20.glUniform1fv(getShaderProgram().getUniformLocation("cometStartX"), MAX_COMETS, FloatBuffer.wrap(cometStartXs, 0, MAX_COMETS));
        GLES20.glUniform1fv(getShaderProgram().getUniformLocation("cometLength"), MAX_COMETS, FloatBuffer.wrap(cometLengths, 0, MAX_COMETS));
        GLES20.glUniform1i(getShaderProgram().getUniformLocation("cometCount"), cometCount);
        super.drawFrame(textureId, vertexBuffer);

    }

    private void randomizeComets() {
        // randomRange never reaches its max, so the cast yields 10 to 19.
        cometCount = (int) randomRange(10, 20);
        for(int index = 0; index < cometCount; ++index)
        {
            float randomFraction = randomRange(0.0f, 1.0f);
            // Squaring biases the fraction toward 0: a raw 0.5 becomes 0.25.
            randomFraction = randomFraction * randomFraction;
            // With the defaults, fraction 0.25 gives 1 - 0.25 * 0.45 = 0.8875, which is centre y
            // 0.1125 when rotation is 0.
            float halfRandomSpeed = randomFraction * (-minSpeed) + speed;
            // unrotated frames are flipped vertically
            cometCenterYs[index] = rotation == 0 ? 1.0f - halfRandomSpeed : halfRandomSpeed;
            cometStartXs[index] = randomRange(0.0f, 1.0f);
            // The upper bound is 0.08 + 0.5 * (1 - f) * 0.45: 0.305 at f = 0 and 0.08 at f = 1, so
            // comets nearer speed can be longer.
            cometLengths[index] = randomRange(0.02f, (0.08f + 0.5f * (1.0f - randomFraction) * minSpeed));
        }

    }

    private float randomRange(float min, float max)
    {
        // The result lies in [min, max) in 10000 equal steps.
        return (((float) random.nextInt(10000) / 10000.0f) * (max - min) + min);
    }
}
