/*
 * Blends a second 2D texture over the first and keeps the first texture's alpha. The weight is the
 * second texture's alpha times mixturePercent, sent to the shader as a uniform before every draw.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class TextureMixFilter extends TwoInputFilter {
    private int mixLocation;
    private float mixturePercent;

    /**
     * mixturePercent is used directly as the mix factor: 0.5 with an opaque overlay gives an even
     * blend, and a fully transparent overlay leaves the base colour.
     */
    public TextureMixFilter(float mixturePercent) {
        super( "precision highp float;\n" +
                " varying vec2 vTextureCoord;\n" +
                " varying vec2 vTextureCoord2;\n" +
                "\n" +
                " uniform sampler2D sTexture;\n" +
                " uniform sampler2D sTexture2;\n" +
                " \n" +
                " uniform lowp float mixturePercent;\n" +
                "\n" +
                " void main()\n" +
                " {\n" +
                "   lowp vec4 textureColor = texture2D(sTexture, vTextureCoord);\n" +
                "   lowp vec4 textureColor2 = texture2D(sTexture2, vTextureCoord2);\n" +
                "\n" +
                "   gl_FragColor = vec4(mix(textureColor.rgb, textureColor2.rgb, textureColor2.a * mixturePercent), textureColor.a);\n" +
                " }");
        this.mixturePercent = mixturePercent;
    }

    @Override
    public void init(Context context) {
        super.init(context);
        // The location is fetched once here and reused on every frame.
        mixLocation = getShaderProgram().getUniformLocation("mixturePercent");
    }

    @Override
    public void drawFrame(int textureId, FloatBuffer vertexBuffer) {
        uploadUniforms();
        super.drawFrame(textureId, vertexBuffer);
    }

    private void uploadUniforms() {
        // Makes the program current so that glUniform1f targets it.
        getShaderProgram().use();

        GLES20.glUniform1f(mixLocation, mixturePercent);
    }
}
