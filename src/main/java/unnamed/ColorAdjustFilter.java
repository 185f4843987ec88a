/*
 * Applies six colour adjustments to frames from an external OES texture in one fragment shader
 * pass, in the fixed order brightness, contrast, saturation, haze, highlight/shadow, then hue.
 * Each adjustment value lives in a Java field and in a matching shader uniform whose location init
 * looks up. Setters store the value and hand it, with its location, to setFilterValue. init pushes
 * every stored value at once through uploadUniforms after the program is in use. Hue is kept in
 * degrees on the Java side and sent to the shader in radians.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLES20;

public class ColorAdjustFilter extends GlFilter {
    /**
     * Uniform locations filled in by init. glGetUniformLocation returns -1 for a name the linked
     * program lacks, and OpenGL ignores glUniform1f calls on location -1.
     */
    private int brightnessLocation;
    private int contrastLocation;
    private int saturationLocation;
    private int hazeLocation;
    private int hueLocation;
    private int shadowsLocation;
    /**
     * Current adjustment values in the units the shader expects, except hue, which stays in
     * degrees. Java starts each at 0 until a setter or setAll runs.
     */
    private float brightness;
    private float contrast;
    private float saturation;
    private float haze;
    private float hue;
    private float shadows;

    public ColorAdjustFilter(TextureType textureType) {
        super(textureType);
    }

    @Override
    public String getFragmentShader() {
                // Each stage rewrites textureColor and the next stage reads it, so moving a stage
                // changes the output. Contrast pivots on 0.5: a channel of 0.8 with contrast 1.5
                // becomes (0.8-0.5)*1.5+0.5 = 0.95. Saturation mixes from the luminance grey, so 0
                // gives grey, 1 keeps the colour and 2 pushes it further away. Haze sets d =
                // -hazeDistance and computes (c - d)/(1 - d) on all four channels, alpha included;
                // hazeDistance 0.3 maps 0 to 0.3/1.3, about 0.23. Hue converts to YIQ, rotates the
                // I/Q angle by -hueAdjust radians and converts back.
                return "#extension GL_OES_EGL_image_external : require\n" +
                "precision highp float;\n"+
                "varying highp vec2 vTextureCoord;\n"+
                "uniform samplerExternalOES sTexture;\n"+
                "uniform lowp float uTextureAlpha;\n"+
               " \n"+
               " uniform lowp float brightness;\n"+
               " \n"+
               " uniform lowp float contrast;\n"+
               " \n"+
               " uniform lowp float saturation;\n"+
               " // Values from \"Graphics Shaders: Theory and Practice\" by Bailey and Cunningham\n"+
               " const mediump vec3 saturationLuminanceWeight = vec3(0.2125, 0.7154, 0.0721);\n"+
               " \n"+
               " uniform lowp float hazeDistance;\n"+
               " \n"+
               " uniform lowp float shadows;\n"+
               " const mediump vec3 shadowsLuminanceWeight = vec3(0.3, 0.3, 0.3);\n"+
               " \n"+
               " uniform  mediump float hueAdjust;\n"+
                 "const highp vec4 kRGBToYPrime = vec4 (0.299, 0.587, 0.114, 0.0);\n"+
                 "const highp vec4 kRGBToI = vec4 (0.595716, -0.274453, -0.321263, 0.0);\n"+
                 "const highp vec4 kRGBToQ = vec4 (0.211456, -0.522591, 0.31135, 0.0);\n"+
                 "const highp vec4 kYIQToR = vec4 (1.0, 0.9563, 0.6210, 0.0);\n"+
                 "const highp vec4 kYIQToG = vec4 (1.0, -0.2721, -0.6474, 0.0);\n"+
                 "const highp vec4 kYIQToB = vec4 (1.0, -1.1070, 1.7046, 0.0);\n"+
               " \n"+
               " void main()\n"+
               " {\n"+
               "     highp vec4 textureColor = texture2D(sTexture, vTextureCoord);\n"+
               "     \n"+
               "         //Brightness \n"+
               "     textureColor = vec4((textureColor.rgb + vec3(brightness)), textureColor.w);\n"+
               "     \n"+
               "         //Contrast \n"+
               "     textureColor = vec4(((textureColor.rgb - vec3(0.5)) * contrast + vec3(0.5)), textureColor.w);\n"+
               "     \n"+
               "         //Saturation \n"+
               "    lowp float saturationLuminance = dot(textureColor.rgb, saturationLuminanceWeight);\n"+
               "    lowp vec3 greyScaleColor = vec3(saturationLuminance);\n"+
               "    textureColor = vec4(mix(greyScaleColor, textureColor.rgb, saturation), textureColor.w);\n"+
               "     \n"+
               "         //Haze (Vibrance) \n"+
               "    lowp float distanceInverse = -1.0 * hazeDistance; \n"+
               "    highp float slope = 0.0; \n"+
               "   //todo reconsider precision modifiers    \n"+
               "    highp vec4 color = vec4(1.0);//todo reimplement as a parameter\n"+
               "    highp float d = vTextureCoord.y * slope  +  distanceInverse; \n"+
               "    textureColor = (textureColor - d * color) / (1.0 - d);\n"+
               "     \n"+
               "         //Highlight Shadow \n"+
               "   lowp float highlights = 1.0; \n"+
               "   mediump float shadowLuminance = dot(textureColor.rgb, shadowsLuminanceWeight);\n"+
               "   mediump float shadow = clamp((pow(shadowLuminance, 1.0/(shadows+1.0)) + (-0.76)*pow(shadowLuminance, 2.0/(shadows+1.0))) - shadowLuminance, 0.0, 1.0);\n"+
               "   mediump float highlight = clamp((1.0 - (pow(1.0-shadowLuminance, 1.0/(2.0-highlights)) + (-0.8)*pow(1.0-shadowLuminance, 2.0/(2.0-highlights)))) - shadowLuminance, -1.0, 0.0);\n"+
               "   lowp vec3 result = vec3(0.0, 0.0, 0.0) + ((shadowLuminance + shadow + highlight) - 0.0) * ((textureColor.rgb - vec3(0.0, 0.0, 0.0))/(shadowLuminance - 0.0));\n"+
               "   textureColor = vec4(result.rgb, textureColor.a);\n"+
               "     \n"+
               "         //Hue \n"+
               "    // Convert to YIQ\n"+
               "    highp float YPrime = dot(textureColor, kRGBToYPrime);\n"+
               "    highp float I = dot (textureColor, kRGBToI);\n"+
               "    highp float Q = dot (textureColor, kRGBToQ);\n"+
               "    // Calculate the hue and chroma\n"+
               "    highp float hue = atan (Q, I);\n"+
               "    highp float chroma = sqrt (I * I + Q * Q);\n"+
               "    // Make the user's adjustments\n"+
               "    hue += (-hueAdjust); //why negative rotation?\n"+
               "    // Convert back to YIQ\n"+
               "    Q = chroma * sin (hue);\n"+
               "    I = chroma * cos (hue);\n"+
               "    // Convert back to RGB\n"+
               "    highp vec4 yIQ = vec4 (YPrime, I, Q, 0.0);\n"+
               "    textureColor.r = dot (yIQ, kYIQToR);\n"+
               "    textureColor.g = dot (yIQ, kYIQToG);\n"+
               "    textureColor.b = dot (yIQ, kYIQToB);\n"+
               "    // Save the result\n"+
               "    gl_FragColor = textureColor;\n"+
               " }";
    }

    @Override
    public void init(Context context) {
        // Runs before the lookups below, which read getProgramId() and getShaderProgram() from the
        // base class.
        super.init(context);

        // glUniform1f writes to the program currently in use, so the program is bound before
        // uploadUniforms runs.
        getShaderProgram().use();

        // The names must match the uniform declarations in getFragmentShader. The haze and hue
        // fields map to hazeDistance and hueAdjust.
        brightnessLocation = GLES20.glGetUniformLocation(getProgramId(), "brightness");
        contrastLocation = GLES20.glGetUniformLocation(getProgramId(), "contrast");
        saturationLocation = GLES20.glGetUniformLocation(getProgramId(), "saturation");
        hazeLocation = GLES20.glGetUniformLocation(getProgramId(), "hazeDistance");
        shadowsLocation = GLES20.glGetUniformLocation(getProgramId(), "shadows");
        hueLocation = GLES20.glGetUniformLocation(getProgramId(), "hueAdjust");

        // Pushes values stored earlier, including those from setAll, now that the locations are
        // known.
        uploadUniforms();

        Logger.debug("Uniform locations: " +
                "brightness " + brightnessLocation +
                "; contrast " + contrastLocation +
                "; saturation " + saturationLocation +
                "; hazeDistance " + hazeLocation +
                "; shadows " + shadowsLocation +
                "; hue " + hueLocation);
        GlUtil.checkGlError("glUniform1f initFilterUniformVariables");
    }

    /**
     * Sends all six stored values in one go. It relies on the caller having made this filter's
     * program current, as init does.
     */
    private void uploadUniforms() {
        GLES20.glUniform1f(brightnessLocation, brightness);
        GLES20.glUniform1f(contrastLocation, contrast);
        GLES20.glUniform1f(saturationLocation, saturation);
        GLES20.glUniform1f(hazeLocation, haze);
        GLES20.glUniform1f(shadowsLocation, shadows);
        // Hue goes through toRadians because the shader adds hueAdjust to an angle from atan,
        // which is in radians.
        GLES20.glUniform1f(hueLocation, toRadians(hue));
        GlUtil.checkGlError("glUniform1f init filters");
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
        // The value and its location go to setFilterValue from the base class. The field keeps a
        // copy so a later init can upload it again.
        setFilterValue(brightnessLocation, this.brightness);
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
        setFilterValue(contrastLocation, this.contrast);
    }

    /**
     * Stores degrees and sends radians, so setHue(90) keeps 90 here and forwards about 1.5708.
     */
    public void setHue(float hue) {
        this.hue = hue;
        setFilterValue(hueLocation, toRadians(hue));
    }

    /**
     * The remainder wraps at 360 before conversion: 450 becomes 90, about 1.5708 rad. Java's %
     * keeps the dividend's sign, so -90 stays -90 and gives about -1.5708.
     */
    private float toRadians(float hue) {
        return (hue % 360.0f) * (float)Math.PI / 180.0f;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
        setFilterValue(saturationLocation, this.saturation);
    }

    public void setHaze(float haze) {
        this.haze = haze;
        setFilterValue(hazeLocation, this.haze);
    }

    public void setShadows(float shadows) {
        this.shadows = shadows;
        setFilterValue(shadowsLocation, this.shadows);
    }

    /**
     * Only stores the values. Nothing reaches the shader until uploadUniforms runs again in
     * init.
     */
    public void setAll(float brightness, float contrast, float hue, float saturation, float haze, float shadows) {
        // hue is stored in degrees here; uploadUniforms converts it.
        this.brightness = brightness;
        this.contrast = contrast;
        this.hue = hue;
        this.saturation = saturation;
        this.haze = haze;
        this.shadows = shadows;
    }
}
