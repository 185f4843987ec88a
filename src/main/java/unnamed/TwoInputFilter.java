/*
 * Runs a two-texture shader pass whose fragment source is the string given to the constructor. The
 * vertex shader passes two coordinate sets through. drawFrame binds the texture stored by
 * setTextureId to unit 0 as sTexture and the texture passed in to unit 3 as sTexture2. It then
 * points the attributes at an interleaved buffer and draws a four-vertex triangle strip. Nothing
 * is drawn while the stored id is still -1.
 */
package unnamed;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class TwoInputFilter extends GlFilter {
    private final String label;
    /**
     * -1 means unset; drawFrame skips drawing until setTextureId replaces it.
     */
    private int textureId = -1;

    public TwoInputFilter(String label) {
        super(TextureType.SAMPLER_2D);
        this.label = label;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    @Override
    protected String getVertexDeclarations() {
        return null;
    }

    @Override
    protected String getVertexBody() {
        return null;
    }

    @Override
    protected String getFragmentDeclarations() {
        return null;
    }

    @Override
    protected String getFragmentBody() {
        return null;
    }

    @Override
    public String getVertexShader() {
        return "attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "attribute vec4 aTextureCoord2;\n" +
                " \n" +
                "varying vec2 vTextureCoord;\n" +
                "varying vec2 vTextureCoord2;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = aPosition;\n" +
                "    vTextureCoord = aTextureCoord.xy;\n" +
                "    vTextureCoord2 = aTextureCoord2.xy;\n" +
                "}";
    }

    @Override
    public String getFragmentShader() {
        return this.label;
    }

    @Override
    public void drawFrame(int externalTextureId, FloatBuffer vertexBuffer) {
        if (this.textureId != -1) {
            this.getShaderProgram().use();
            int vertexCoordHandle = this.getShaderProgram().getUniformLocation("aPosition");
            int textureCoordHandle = this.getShaderProgram().getUniformLocation("aTextureCoord");
            int textureCoordHandle2 = this.getShaderProgram().getUniformLocation("aTextureCoord2");
            int textureHandle = this.getShaderProgram().getUniformLocation("sTexture");
            int textureHandle2 = this.getShaderProgram().getUniformLocation("sTexture2");
            vertexBuffer.position(0);
            // Each vertex holds five floats, three for position and then two for texture
            // coordinates, hence the 20-byte stride.
            GLES20.glVertexAttribPointer(vertexCoordHandle, 3, GLES20.GL_FLOAT, false, 20, vertexBuffer);
            // Moving to float 3 makes the following pointers start at the texture coordinates; the
            // buffer stays at this position afterwards.
            vertexBuffer.position(3);
            GLES20.glEnableVertexAttribArray(textureCoordHandle);
            GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 20, vertexBuffer);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
            GLES20.glUniform1i(textureHandle, 0);
            // Skipped when the lookup returns -1; otherwise both coordinate sets read the same
            // offset, so both textures are sampled at the same coordinates.
            if(textureCoordHandle2 != -1)
            {
                GLES20.glEnableVertexAttribArray(textureCoordHandle2);
                GLES20.glVertexAttribPointer(textureCoordHandle2, 2, GLES20.GL_FLOAT, false, 20, vertexBuffer);
            }
            // Unit 3 keeps the second texture apart from the first one on unit 0.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, externalTextureId);
            GLES20.glUniform1i(textureHandle2, 3);
            GLES20.glEnableVertexAttribArray(vertexCoordHandle);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }

    }
}
