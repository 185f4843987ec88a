/*
 * Replaces the base fragment shader with a horizontal wave distortion: each of five waves shifts
 * texture x by an amount that peaks near its y line and fades away from it. The shifted sample is
 * then sharpened per channel against neighbours one texel away, and its brightness range is
 * compressed. While enabled, drawFrame generates new wave parameters every frame. It uploads them
 * with the texel size and leaves the draw to the base class.
 */
package unnamed;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.Random;

public class WaveFilter extends EnableableFilter {
    private static final int COUNT_OF_WAVES = 5;

    private Random random = new Random();
    private float[] yPoints = new float[COUNT_OF_WAVES];
    private float[] amplitudes = new float[COUNT_OF_WAVES];
    private float[] frequencies = new float[COUNT_OF_WAVES];
    /**
     * Computed as 1/width and 1/height, so the shader's neighbour samples are one pixel away.
     */
    private float texelWidth;
    private float texelHeight;

    public WaveFilter() {
        super(TextureType.SAMPLER_2D);
    }

    @Override
    public String getFragmentShader() {
        // No uTextureAlpha is declared, so the base alpha location is -1 and alpha writes are
        // ignored. Per wave the shift is cos(diffY*frequency) * amplitude * min(0.001/diffY,
        // |amplitude|); with amplitude 0.05, diffY 0.1 gives a weight of 0.01 and diffY 0.01 is
        // capped at 0.05. Brightness maps 0 to 0.15 and 1 to 0.95. With all amplitudes zero the
        // shift is zero.
        return  "" +
                "precision mediump float;\n" +
                "varying highp vec2 vTextureCoord;\n" +
                "uniform sampler2D sTexture;\n" +
                "  \n" +
                "const int MAX_WAVES = " + COUNT_OF_WAVES + ";\n" +
                "uniform float yPoint[MAX_WAVES];\n" +
                "uniform float amplitude[MAX_WAVES];\n" +
                "uniform float frequency[MAX_WAVES];\n" +
                "uniform float imagePixelWidth;\n" +
                "uniform float imagePixelHeight;\n" +

                "void main()\n" +
                "{\n" +
                "    float offset = 0.0;\n" +
                "    for(int i = 0; i < MAX_WAVES; ++i)\n" +
                "    {\n" +
                "        float diffY = abs(vTextureCoord.y - yPoint[i]);\n" +
                "        float frequencyMultiplied = diffY * frequency[i];\n" +
                "        offset += cos(frequencyMultiplied) * amplitude[i] * clamp(0.001 / diffY, 0.0, abs(amplitude[i]));\n" +
                "    }\n" +
                "    vec2 texCoord = vTextureCoord + vec2(offset, 0);\n" +

                "    vec4 color = texture2D(sTexture, texCoord);\n" +
                "    vec3 colorRight = texture2D(sTexture, texCoord + vec2(imagePixelWidth, 0)).rgb;\n" +
                "    vec3 colorLeft = texture2D(sTexture, texCoord - vec2(imagePixelWidth, 0)).rgb;\n" +
                "    vec3 colorBottom = texture2D(sTexture, texCoord + vec2(0, imagePixelHeight)).rgb;\n" +
                "    vec3 colorTop = texture2D(sTexture, texCoord - vec2(0, imagePixelHeight)).rgb;\n" +
                "    color.r += (color.r - colorRight.r);\n" +
                "    color.g += (color.g - colorTop.g);\n" +
                "    color.b += (color.b - (colorBottom.b + colorLeft.b)/2.0);\n" +
                "    const float MinBrightness = 0.15;\n" +
                "    const float MaxBrightness = 0.95;\n" +
                "    const float BrightnessRange = MaxBrightness - MinBrightness;\n" +
                "    color.rgb = color.rgb * BrightnessRange + vec3(MinBrightness);\n" +
                "    gl_FragColor = color;\n" +
                "}\n";
    }

    @Override
    public void onSizeChanged(int width, int height, int rotation) {
        super.onSizeChanged(width, height, rotation);

        texelWidth = 1f / (float) width;
        texelHeight = 1f / (float) height;
    }

    @Override
    public void drawFrame(int textureId, FloatBuffer vBuffer) {
        // Uniform uploads target the current program, so the shader program is made current before
        // them.
        getShaderProgram().use();

        // When disabled, the last values are reused; these are zeros until the first
        // randomization.
        if (enabled) {
            randomizeWaves();
        }
        GLES20.glUniform1fv(
                getShaderProgram().getUniformLocation("yPoint"),
                COUNT_OF_WAVES,
                FloatBuffer.wrap(yPoints, 0, COUNT_OF_WAVES));
        GLES20.glUniform1fv(
                getShaderProgram().getUniformLocation("amplitude"),
                COUNT_OF_WAVES,
                FloatBuffer.wrap(amplitudes, 0, COUNT_OF_WAVES));
        GLES20.glUniform1fv(
                getShaderProgram().getUniformLocation("frequency"),
                COUNT_OF_WAVES,
                FloatBuffer.wrap(frequencies, 0, COUNT_OF_WAVES));
        GLES20.glUniform1f(
                getShaderProgram().getUniformLocation("imagePixelWidth"),
                texelWidth);
        GLES20.glUniform1f(
                getShaderProgram().getUniformLocation("imagePixelHeight"),
                texelHeight);

        super.drawFrame(textureId, vBuffer);
    }

    private void randomizeWaves() {
        for (int i = 0; i < COUNT_OF_WAVES; i++) {
            // yPoints spread over 0..6, amplitudes over ±0.03..0.08, and frequencies over 50..100.
            yPoints[i] = randomRange(0, 6);
            amplitudes[i] = randomRange(0.03f, 0.08f) * randomSign();
            frequencies[i] = randomRange(50, 100);
        }
    }

    private float randomRange(float min, float max) {
        // nextInt(10000)/10000 lies in 0..0.9999, so the result falls in [min, max).
        float rand = (float) random.nextInt(10000) / 10000.0f;
        return rand * (max - min) + min;
    }

    private float randomSign() {
        // Values 501..999 give +1 (499 of 1000), and 0..500 give -1.
        return random.nextInt(1000) > 500 ? 1.0f : -1.0f;
    }
}
