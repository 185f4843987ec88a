/*
 * A levels-and-balance GL filter: its shader fragment is added to the base filter's shader and
 * works on `gl_FragColor`. `drawFrame` packs the eight fields into two vec4 uniforms, `balance` as
 * RGBA offsets and `levels` as shadows, highlights, gamma and offset. It uploads them before the
 * base class draws. Setters only store values, which take effect on the next `drawFrame`.
 */
package unnamed;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Levels and colour balance: offsets added to red, green, blue and alpha, the input range from
 * shadows to highlights stretched to 0..1, a gamma curve, and a shift of the mid grey to offset.
 * While stopped the picture passes unchanged.
 */
public class ColorParams extends EnableableFilter {

    private float red;
    private float green;
    private float blue;
    private float alpha;
    private float shadows;
    /**
     * Defaults give an identity pass: the range 0..1, gamma 1 and mid grey at 0.5 leave colours
     * unchanged.
     */
    private float highlights = 1f;
    private float gamma = 1f;
    private float offset = 0.5f;

    public ColorParams() {
        super(TextureType.SAMPLER_2D);
    }

    @Override
    protected String getFragmentDeclarations() {
        return "uniform vec4 balance;\n" +
                "uniform vec4 levels;\n";
    }

    @Override
    protected String getFragmentBody() {
        // For example, a channel at 0.6 with shadows 0.2 and highlights 1.0 ranges to 0.5. Gamma 2
        // raises it to about 0.707, and offset 0.6 adds 0.1, giving about 0.807. Alpha only
        // receives the balance offset; levels are applied to RGB alone.
        return "vec4 c = clamp(gl_FragColor + balance, 0.0, 1.0);\n" +
                "vec3 ranged = clamp((c.rgb - levels.x) / (levels.y - levels.x), 0.0, 1.0);\n" +
                "ranged = pow(ranged, vec3(1.0 / levels.z));\n" +
                "gl_FragColor = vec4(clamp(ranged + (levels.w - 0.5), 0.0, 1.0), c.a);\n";
    }

    @Override
    public void drawFrame(int textureId, FloatBuffer vBuffer) {
        // The program has to be in use before `glUniform4f`, because uniforms are set on the
        // current program.
        getShaderProgram().use();
        if (enabled) {
            GLES20.glUniform4f(getShaderProgram().getUniformLocation("balance"), red, green, blue, alpha);
            GLES20.glUniform4f(getShaderProgram().getUniformLocation("levels"), shadows, highlights, gamma, offset);
        } else {
            GLES20.glUniform4f(getShaderProgram().getUniformLocation("balance"), 0f, 0f, 0f, 0f);
            // These are the identity values, matching the field defaults, so the same shader
            // leaves the picture unchanged without switching programs.
            GLES20.glUniform4f(getShaderProgram().getUniformLocation("levels"), 0f, 1f, 1f, 0.5f);
        }
        super.drawFrame(textureId, vBuffer);
    }

    public void setRed(float red) {
        this.red = red;
    }

    public void setGreen(float green) {
        this.green = green;
    }

    public void setBlue(float blue) {
        this.blue = blue;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setShadows(float shadows) {
        this.shadows = shadows;
    }

    public void setHighlights(float highlights) {
        this.highlights = highlights;
    }

    public void setGamma(float gamma) {
        this.gamma = gamma;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }
}
