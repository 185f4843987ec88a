/*
 * Draws film-style vertical scratches over a 2D texture using noise functions from shader
 * snippets. A first noise lookup that varies only with x selects columns below a threshold. A
 * second lookup over x and y then sets the alpha of the scratch colour that replaces the texture
 * colour in those columns. Every draw uploads the tunable values. While enabled, updateSeed picks
 * a new random seed once more than seedInterval Clock units have passed, which shifts the pattern.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.Random;

public class ScratchFilter extends EnableableFilter {
    /**
     * Both noise values are shifted by 1 and halved, mapping -1..1 onto 0..1. With the defaults, a
     * column is scratched only where the first value is under 0.09, and there the alpha is the
     * second value times 0.5.
     */
    private static final String FRAGMENT_SHADER = "precision highp float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "uniform float xScale;\n" +
            "uniform float yScale;\n" +
            "uniform float xNoiseThreshold;\n" +
            "uniform float scratchStrength;\n" +
            "uniform vec3 scratchColor;\n" +
            "uniform float seed;\n" +
            ShaderSnippet.MOD289.getSource() +
            ShaderSnippet.PERMUTE.getSource() +
            ShaderSnippet.TAYLOR_INV_SQRT.getSource() +
            ShaderSnippet.FADE.getSource() +
            ShaderSnippet.CNOISE.getSource() +
            "void main()\n" +
            "{\n" +
            "    vec4 textureColor = texture2D(sTexture, vTextureCoord);\n" +
            "    float horizontalNoise = (cnoise(seed + vTextureCoord * vec2(xScale, 0)) + 1.0) / 2.0;\n" +
            "    if(horizontalNoise < xNoiseThreshold)\n" +
            "    {\n" +
            "        float verticalNoise = (cnoise(seed + vTextureCoord * vec2(xScale, yScale)) + 1.0) / 2.0;\n" +
            "        verticalNoise = (verticalNoise * scratchStrength);\n" +
            "        textureColor = vec4(scratchColor, verticalNoise);\n" +
            "    }\n" +
            "    gl_FragColor = textureColor;\n" +
            "}\n";
    private float xScale;
    private float yScale;
    private float xNoiseThreshold;
    private float scratchStrength;
    private float[] scratchColor;
    private int seedInterval;
    /**
     * Stays 0 until the first reseed, so the pattern always starts from the same state.
     */
    private float seed = 0;
    private long currentTime;
    private long lastSeedTime;
    private Random random;

    public ScratchFilter() {
        super(TextureType.SAMPLER_2D);
        setXScale(100.0f);
        setYScale(8.0f);
        setXNoiseThreshold(0.09f);
        setScratchStrength(0.5f);
        setSeedInterval(20);
        setScratchColor(new float[]{0, 0, 0});
    }

    @Override
    public String getFragmentShader() {
        return FRAGMENT_SHADER;
    }

    @Override
    public void init(Context ctx) {
        super.init(ctx);
        // Starting the timer here delays the first reseed by one interval; updateSeed also needs
        // random, so init must run before an enabled draw.
        lastSeedTime = Clock.now();
        random = new Random();
    }

    @Override
    public void drawFrame(int textureId, FloatBuffer vertexBuffer) {
        getShaderProgram().use();
        uploadUniforms();
        super.drawFrame(textureId, vertexBuffer);
    }

    private void uploadUniforms()
    {
        GLES20.glUniform1f(getShaderProgram().getUniformLocation("xScale"), this.xScale);
        GLES20.glUniform1f(getShaderProgram().getUniformLocation("yScale"), this.yScale);
        GLES20.glUniform1f(getShaderProgram().getUniformLocation("xNoiseThreshold"), this.xNoiseThreshold);
        GLES20.glUniform1f(getShaderProgram().getUniformLocation("scratchStrength"), this.scratchStrength);
        GLES20.glUniform3fv(getShaderProgram().getUniformLocation("scratchColor"), 1, this.scratchColor, 0);

        // The seed is uploaded even when disabled, so the scratches stop moving rather than
        // vanishing.
        if(enabled)
            updateSeed();

        GLES20.glUniform1f(getShaderProgram().getUniformLocation("seed"), this.seed);

    }

    private void updateSeed()
    {
        currentTime = Clock.now();
        // Strict comparison: with interval 20, a reseed happens only once 21 or more units have
        // passed.
        if(currentTime - lastSeedTime > seedInterval)
        {
            lastSeedTime = currentTime;
            this.seed = random.nextInt((1000000));
        }
    }

    public void setXScale(float xScale)
    {
        this.xScale = xScale;
    }

    public void setYScale(float yScale)
    {
        this.yScale = yScale;
    }

    public void setXNoiseThreshold(float xNoiseThreshold)
    {
        this.xNoiseThreshold = xNoiseThreshold;
    }

    public void setScratchStrength(float scratchStrength)
    {
        this.scratchStrength = scratchStrength;
    }

    /**
     * The reference is kept, not copied, and glUniform3fv reads its first three values on each
     * draw.
     */
    public void setScratchColor(float[] scratchColor)
    {
        this.scratchColor = scratchColor;
    }

    public void setSeedInterval(int seedInterval)
    {
        this.seedInterval = seedInterval;
    }
}
