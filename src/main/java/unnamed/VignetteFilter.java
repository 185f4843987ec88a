/*
 * Darkens the frame edges of a 2D texture toward black, with a noisy transition band. Java fields
 * hold the vignette bounds, strength and shape. Each drawFrame binds the program and computes
 * pulse-scaled bounds. It then adjusts them for orientation with the aspectRatio from
 * onSizeChanged and uploads them as uniforms before the base draw. The bounds are distances from
 * the nearest edge in texture coordinates, and the shader treats all four corners alike by folding
 * coordinates into 0..0.5.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class VignetteFilter extends GlFilter {
    /**
     * These hold half the sizes given to setStartSize and setEndSize. widthStart must stay at
     * least widthEnd, which the setters check against each other.
     */
    private float widthStart;
    private float widthEnd;
    /**
     * Shorter side over longer side, so at most 1. It stays 1 until onSizeChanged sees a non-zero
     * size.
     */
    private float aspectRatio;
    private float scale;
    private float strength;
    private float pulseAmplitude;
    private float pulseFrequency;
    private float uniformity;
    private float cornerRoundness;
    private final long startTime;

    public VignetteFilter() {
        super(TextureType.SAMPLER_2D);

        aspectRatio = 1.0f;
        scale = 1.0f;

        // The order of these calls matters. Each setter halves its argument and stores it only if
        // the ordering against the other bound holds. Start 0.2 is stored as 0.1 because widthEnd
        // is still 0. End 0.02 is then stored as 0.01. If end were set first, 0.01 <= 0 fails and
        // widthEnd stays 0.
        setStrength(1.0f);
        setScale(1.0f);
        setStartSize(0.2f);
        setEndSize(0.02f);
        // An amplitude of 1 makes each pulse factor swing 0.1 either side of 0.75.
        pulseAmplitude = 1.0f;
        pulseFrequency = 1.0f;
        uniformity = 0.0f;
        cornerRoundness = 1.0f;

        startTime = Clock.now();
    }

    @Override
    public String getFragmentShader() {
        // Folding turns x = 0.95 into 0.05. With widthStart 0.1 and widthEnd 0.01, relativeX =
        // (0.05-0.01)/0.09, about 0.44, and the clamp keeps it in 0..1. A pixel with relativeX and
        // relativeY both at 1 is left unchanged. In the band, relative is 1 minus the distance of
        // (relativeX, relativeY) from (1, 1). vignetteUniformity blends the noise-shaped and plain
        // factors, cornerRoundness scales the result, and the colour mixes toward black with alpha
        // strength.
        return "precision highp float;\n" +
                "varying highp vec2 vTextureCoord;\n" +
                "uniform sampler2D sTexture;\n" +
                "uniform float widthStart;\n" +
                "uniform float heightStart;\n" +
                "uniform float widthEnd;\n" +
                "uniform float heightEnd;\n" +
                "uniform float strength;\n" +
                "uniform float cornerRoundness;\n" +
                "uniform float vignetteUniformity;\n" +
                ShaderSnippet.MOD289.getSource() +
                ShaderSnippet.PERMUTE.getSource() +
                ShaderSnippet.TAYLOR_INV_SQRT.getSource() +
                ShaderSnippet.FADE.getSource() +
                ShaderSnippet.CNOISE.getSource() +
                "void main()\n" +
                "{\n" +
                "    vec4 textureColor = texture2D(sTexture, vTextureCoord);\n" +
                "    vec2 texCoordTemp = vTextureCoord;\n" +
                "    if(texCoordTemp.x > 0.5) texCoordTemp.x = 1.0 - texCoordTemp.x;\n" +
                "    if(texCoordTemp.y > 0.5) texCoordTemp.y = 1.0 - texCoordTemp.y;\n" +
                "    float relativeX = (texCoordTemp.x - widthEnd) / (widthStart - widthEnd);\n" +
                "    float relativeY = (texCoordTemp.y - heightEnd) / (heightStart - heightEnd);\n" +
                "    relativeX = clamp(relativeX, 0.0, 1.0);\n" +
                "    relativeY = clamp(relativeY, 0.0, 1.0);\n" +
                "    if(relativeX < 0.0 || relativeY < 0.0)\n" +
                "    {\n" +
                "        //At or past vignetting end... use end color\n" +
                "        textureColor = vec4(0, 0, 0, 1);\n" +
                "    }\n" +
                "    else if(relativeX < 1.0 || relativeY < 1.0)\n" +
                "    {\n" +
                "        //In transition area\n" +
                "        float relativeXSq = (1.0 - relativeX) * (1.0 - relativeX);\n" +
                "        float relativeYSq = (1.0 - relativeY) * (1.0 - relativeY);\n" +
                "        float relative = 1.0 - sqrt(relativeXSq + relativeYSq);\n" +
                "        float xNoise = (cnoise(vec2(vTextureCoord.x, 0) * 16.0) + 1.0) / 2.0;\n" +
                "        float yNoise = (cnoise(vec2(0, vTextureCoord.y) * 16.0) + 1.0) / 2.0;\n" +
                "        float noiseFactor = (xNoise + yNoise) / 2.0;\n" +
                "        float noiseMixFactor = (relative / noiseFactor) * 0.8;\n" +
                "        float mixFactor = mix(noiseMixFactor, relative, vignetteUniformity);\n" +
                "        mixFactor = mix(0.0, cornerRoundness, mixFactor);\n" +
                "        mixFactor = clamp(mixFactor, 0.0, 1.0);\n" +
                "        if(mixFactor < 1.0)\n" +
                "        {\n" +
                "            textureColor = mix(vec4(0, 0, 0, strength), textureColor, mixFactor);\n" +
                "        }\n" +
                "    }\n" +
                "    gl_FragColor = textureColor;\n" +
                "}\n";
    }

    @Override
    public void init(Context context) {
        super.init(context);
    }

    @Override
    public void onSizeChanged(int width, int height, int rotation) {
        super.onSizeChanged(width, height, rotation);
        if(width != 0 && height != 0)
        {
            if(height < width)  //Landscape
            {
                aspectRatio = (float)height / (float) width;
            }
            else    //Portrait
            {
                aspectRatio = (float)width / (float) height;
            }
        }
    }

    @Override
    public void drawFrame(int textureId, FloatBuffer vertexBuffer) {
        // glUniform1f writes to the current program, so the program is bound before the uploads.
        getShaderProgram().use();

        uploadUniforms();

        super.drawFrame(textureId, vertexBuffer);
    }

    /**
     * Each uniform location is looked up by name on every frame.
     */
    private void uploadUniforms() {
        float currentTime = 1.0f;
        // Each pulse factor takes the phase of currentTime within a period of 0.333/frequency for
        // width or 0.2/frequency for height, and becomes 0.75 plus 0.1·amplitude·sin(2π·phase).
        // With amplitude 1 both factors lie in 0.65..0.85, so finalScale falls between about 0.42
        // and 0.72 times scale.
        float pulseTimeWidthScale = currentTime % (0.333f / pulseFrequency);
        pulseTimeWidthScale /= (0.333f / pulseFrequency);
        pulseTimeWidthScale *= Math.PI * 2.0f;
        pulseTimeWidthScale = (float) (pulseAmplitude * 0.1f * Math.sin(pulseTimeWidthScale) + 0.75);

        float pulseTimeHeightScale = currentTime % (0.2f / pulseFrequency);
        pulseTimeHeightScale /= (0.2f / pulseFrequency);
        pulseTimeHeightScale *= Math.PI * 2.0f;
        pulseTimeHeightScale = (float) (pulseAmplitude * 0.1f * Math.sin(pulseTimeHeightScale) + 0.75);

        float finalScale = pulseTimeWidthScale * pulseTimeHeightScale * scale;
        float finalStart = widthStart * finalScale;
        float finalEnd = widthEnd * finalScale;

        // Landscape: height gets the unscaled bounds and width is multiplied by aspectRatio, so
        // both bands cover the same number of pixels. At 1920x1080 with finalStart 0.1,
        // heightStart 0.1 covers 108px and widthStart 0.05625 covers 0.05625*1920 = 108px.
        if(height < width)
        {
            GLES20.glUniform1f(getShaderProgram().getUniformLocation("heightStart"), finalStart);
            GLES20.glUniform1f(getShaderProgram().getUniformLocation("widthStart"), finalStart * aspectRatio);
            GLES20.glUniform1f(getShaderProgram().getUniformLocation("heightEnd"), finalEnd);
            GLES20.glUniform1f(getShaderProgram().getUniformLocation("widthEnd"), finalEnd * aspectRatio);
        }
        else
        {
            // Portrait or square: the roles swap and height gets the aspectRatio factor.
            GLES20.glUniform1f(getShaderProgram().getUniformLocation("widthStart"), finalStart);
            GLES20.glUniform1f(getShaderProgram().getUniformLocation("heightStart"), finalStart * aspectRatio);
            GLES20.glUniform1f(getShaderProgram().getUniformLocation("widthEnd"), finalEnd);
            GLES20.glUniform1f(getShaderProgram().getUniformLocation("heightEnd"), finalEnd * aspectRatio);
        }
        // strength becomes the alpha of the black that the shader mixes toward.
        GLES20.glUniform1f(getShaderProgram().getUniformLocation("strength"), strength);
        GLES20.glUniform1f(getShaderProgram().getUniformLocation("cornerRoundness"), cornerRoundness);
        GLES20.glUniform1f(getShaderProgram().getUniformLocation("vignetteUniformity"), uniformity);
    }

    /**
     * The stored value is half the argument, accepted only when it is at least the current end.
     */
    public void setStartSize(float widthStart) {
        if(widthStart / 2.0f >= widthEnd)
        {
            this.widthStart = widthStart / 2.0f;
        }
    }

    /**
     * The stored value is half the argument, accepted only when it is at most the current start.
     */
    public void setEndSize(float widthEnd) {
        if(widthEnd / 2.0f <= widthStart)
        {
            this.widthEnd = widthEnd / 2.0f;
        }
    }

    /**
     * Scale is applied as a factor at upload time, so it needs no ordering check against the
     * bounds.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setStrength(float strength) {
        this.strength = strength;
    }

    public void setPulseAmplitude(float amplitude)
    {
        pulseAmplitude = amplitude;
    }

    public void setPulseFrequency(float frequency)
    {
        pulseFrequency = frequency;
    }

    /**
     * Uniformity 0 uses only the noise-shaped factor; 1 uses only the plain radial one.
     */
    public void setUniformity(float uniformity)
    {
        this.uniformity = uniformity;
    }

    public void setCornerRoundness(float roundness)
    {
        cornerRoundness = roundness;
    }
}
