/*
 * Base for the shader filters: it assembles GLSL source from a header chosen by texture type plus
 * overridable hook strings, links it in init, caches attribute and uniform locations, and draws a
 * quad. There are two draw paths. drawTexture samples an external texture through a
 * SurfaceTexture's transform, with the source's scale, offset and rotation. drawFrame(int,
 * FloatBuffer) samples a 2D texture and applies only the source's rotation. Callers set a source,
 * call init with a GL context current, then onSizeChanged, draw, and finally destroy; an optional
 * lookup bitmap is bound on texture unit 3 as sTexture2.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import video.shows.videoshow.video.R;

public abstract class GlFilter extends BaseRenderer {
    /**
     * Four interleaved vertices of five floats each (x, y, z, u, v), ordered for a triangle strip
     * that covers clip space -1..1. The stride of 5 * 4 bytes and the texture offset of 3 floats
     * used by the draws follow from this layout.
     */
    private static final float[] VERTICES = new float[]{
            -1.0f, -1.0f, 0.0f,          // 0 bottom left
            0.0f,  0.0f,            // 0 texture bottom left
            1.0f, -1.0f, 0.0f,           // 1 bottom right
            1.0f,  0.0f ,           // 1 texture bottom right
            -1.0f, 1.0f, 0.0f,   // 2 top left
            0.0f, 1.0f,           // 2 texture top left
            1.0f, 1.0f, 0.0f,       // 3 top right
            1.0f, 1.0f             // 3 texture top right
    };

    protected float[] clearColor = {0.0f, 0.0f, 0.0f, 1.0f};
    /**
     * Direct, native-order copy of VERTICES (20 floats, 80 bytes). The draws move its position, so
     * each draw resets it before use.
     */
    protected final FloatBuffer vertexBuffer;
    /**
     * MVP matrix, rebuilt from identity on every draw.
     */
    protected float[] matrix = new float[16];

    /**
     * Texture transform; it stays identity until the SurfaceTexture draw path overwrites it
     * through getTransformMatrix.
     */
    private float[] texMatrix = new float[16];
    /**
     * -1 means no lookup texture was uploaded; destroy checks this before deleting.
     */
    private int lookupTexture = -1;

    protected int width;
    protected int height;
    protected int rotation;

    private VideoTransform source;
    private ShaderProgram shaderProgram;
    private Bitmap lookupBitmap;

    /**
     * These handles stay -1 until initLocations fills them after linking.
     */
    protected int mvpHandle = -1;
    private int alphaHandle = -1;
    private int positionHandle = -1;
    private int programId = -1;

    private int stMatrixHandle = -1;
    private int texCoordHandle = -1;

    private TextureType type;
    /**
     * Set by prepareToDraw and cleared by endDraw; the SurfaceTexture drawFrame throws while it is
     * false.
     */
    private boolean prepared;

    protected GlFilter(TextureType type) {
        this.type = type;

        vertexBuffer = ByteBuffer.allocateDirect(VERTICES.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(VERTICES).position(0);
        Matrix.setIdentityM(texMatrix, 0);
    }

    public VideoFilter getType() {
        // Default type; VhsFilter overrides it.
        return VideoFilter.NORMAL;
    }

    private void bindLookupTexture() {
        if (lookupBitmap != null) {
            // Unit 3 matches the sampler value written in loadFilterTexture. The draws select unit
            // 0 again afterwards before binding the main texture; otherwise that bind would
            // replace the lookup texture.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lookupTexture);
        }
    }

    public void releaseInput() {
        // Delegates to the source, so a source must have been set.
        source.reset();
    }

    public void endDraw() {
        prepared = false;
        // Clearing prepared means the next SurfaceTexture draw needs another prepareToDraw.
        GLES20.glDisableVertexAttribArray(positionHandle);

        // Unbind the shader program
        GLES20.glUseProgram(0);
    }

    public int getProgramId() {
        return programId;
    }

    private void initLocations() {
        positionHandle = GLES20.glGetAttribLocation(programId, "aPosition");
        GlUtil.checkGlError("glGetAttribLocation aPosition");

        texCoordHandle = GLES20.glGetAttribLocation(programId, "aTextureCoord");
        GlUtil.checkGlError("glGetAttribLocation aTextureCoord");

        mvpHandle = GLES20.glGetUniformLocation(programId, "uMVPMatrix");
        GlUtil.checkGlError("glGetUniformLocation uMVPMatrix");

        stMatrixHandle = GLES20.glGetUniformLocation(programId, "uSTMatrix");
        GlUtil.checkGlError("glGetUniformLocation uSTMatrix");

        // glUniform calls write to the program in use, so the program is made current for the
        // alpha and lookup-sampler setup and released afterwards.
        GLES20.glUseProgram(programId);

        initAlphaLocation();

        loadFilterTexture();

        GLES20.glUseProgram(0);
        GlUtil.checkGlError("VideoFilter setup complete");

    }

    public void initAlphaLocation() {
        alphaHandle = GLES20.glGetUniformLocation(programId, "uTextureAlpha");
        GlUtil.checkGlError("glGetUniformLocation uTextureAlpha");
        // Starts fully opaque. This needs the program in use, which initLocations arranges.
        setTextureAlpha(1.0f);
    }

    public void loadLookup(VideoFilter filter, Resources res) {
        // The bitmap is read only by loadFilterTexture during init, so this must be called before
        // init to take effect. Any other filter value clears the bitmap.
        if (filter.equals(VideoFilter.CRIMZ)) {
            lookupBitmap = BitmapLoader.decodeResource(res, R.drawable.lookup_crimz);
        }
        else if (filter.equals(VideoFilter.BLOOP)) {
            lookupBitmap = BitmapLoader.decodeResource(res, R.drawable.lookup_miss_etikate);
        }
        else if (filter.equals(VideoFilter.INTENSE)) {
            lookupBitmap = BitmapLoader.decodeResource(res, R.drawable.lookup_intense);
        }
        else {
            lookupBitmap = null;
        }
    }

    protected void loadFilterTexture() {
        if (lookupBitmap != null) {
            // The sampler-to-unit binding is program state, so it is set once here rather than on
            // every draw.
            int samplerLoc = GLES20.glGetUniformLocation(programId,
                    "sTexture2");
            GlUtil.checkGlError("glGetUniformLocation sTexture2");
            lookupTexture = GlUtil.loadTexture(lookupBitmap, -1, false);
            // Binding sTexture2 with texture unit 3
            GLES20.glUniform1i(samplerLoc, 3);
            GlUtil.checkGlError("glUniform1i loadFilterTexture");
        }
    }

    public void prepareToDraw() {
        GlUtil.checkGlError("prepareToDraw: Before glUseProgram");
        GLES20.glUseProgram(programId);
        GlUtil.checkGlError("prepareToDraw: glUseProgram");
        prepared = true;
    }

    public void setSource(VideoTransform source) {
        this.source = source;
        // The clear color comes from the source, so groups and framebuffer filters clear with the
        // source's color.
        this.clearColor = source.getClearColor();
    }

    public int getSourceId() {
        return source.getTextureId();
    }

    public void setTextureAlpha(float alpha) {
        // Writes to whichever program is current, so callers invoke it after prepareToDraw or
        // while the program is in use.
        GLES20.glUniform1f(alphaHandle, alpha);
        GlUtil.checkGlError("glUniform1f: setTextureAlpha error.");
    }

    public void setFilterValue(final int handle, final float value) {
        // The uniform write is wrapped in a Runnable and handed to runOnDraw instead of being
        // issued now. handle must be a location in this filter's program.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(handle, value);
                GlUtil.checkGlError("glUniform1f: setFilterValue error.");
            }
        });
    }

    public String getVertexShader() {
        // vertexMain leaves main open, so the getVertexBody statements land inside it before the
        // closing brace.
        return vertexHeader() +
                getVertexDeclarations() + vertexMain() + getVertexBody() + "}\n";
    }

    private String vertexHeader() {
        // The 2D variant passes the coordinate through unchanged; the other variant takes a vec4
        // coordinate and transforms it by uSTMatrix. The 2D shader declares no uSTMatrix, so that
        // location is -1 and GL ignores uploads to it.
        return type == TextureType.SAMPLER_2D ?
                "uniform mat4 uMVPMatrix;\n" +
                        "attribute vec4 aPosition;\n" +
                        "attribute vec2 aTextureCoord;\n" +
                        "varying vec2 vTextureCoord;\n" :
                "uniform mat4 uMVPMatrix;\n" +
                        "attribute vec4 aPosition;\n" +
                        "attribute vec4 aTextureCoord;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "uniform mat4 uSTMatrix;\n";
    }

    private String vertexMain() {
        return type == TextureType.SAMPLER_2D ?
                "void main() {\n" +
                        "gl_Position = uMVPMatrix * aPosition;\n" +
                        "vTextureCoord = aTextureCoord;\n"
                :
                "void main() {\n" +
                        "gl_Position = uMVPMatrix * aPosition;\n" +
                        "vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n";
    }

    public String getFragmentShader() {
        // Each fragment starts from the sampled texel, getFragmentBody may change gl_FragColor,
        // and the alpha is then multiplied by uTextureAlpha. For example, a texel alpha of 1.0
        // with uTextureAlpha 0.5 gives 0.5.
        return fragmentHeader() + "" +
                getFragmentDeclarations() + getFragmentHelpers() + "" +
                "void main() {\n" +
                "gl_FragColor = texture2D(sTexture, vTextureCoord);\n\n" +
                getFragmentBody() +
                "gl_FragColor = vec4(gl_FragColor.rgb, gl_FragColor.a * uTextureAlpha);\n" +
                "}\n";
    }

    private String fragmentHeader() {
        // GLSL requires the #extension directive before other statements, so it opens the
        // external-texture header.
        return type == TextureType.SAMPLER_2D ?
            "precision mediump float;\n" +
                    "uniform sampler2D sTexture;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "uniform lowp float uTextureAlpha;\n"
            :
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
                    "uniform samplerExternalOES sTexture;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "uniform lowp float uTextureAlpha;\n";
    }

    public boolean usesFramebuffer() {
        // Default false; VhsFilter overrides it with true.
        return false;
    }

    protected String getVertexDeclarations() {
        return "";
    }

    protected String getVertexBody() {
        return "";
    }

    protected String getFragmentDeclarations() {
        return "";
    }

    protected String getFragmentBody() {
        return "";
    }

    protected String getFragmentHelpers() {
        return "";
    }

    public void init(Context context) {
        shaderProgram = new ShaderProgram();
        // Both shader getters run here, so subclass hooks and overrides must be ready by the time
        // init is called, with a GL context current.
        shaderProgram.build(this.getVertexShader(), this.getFragmentShader());

        programId = shaderProgram.link();
        initLocations();
    }

    public void initWithSource(Context context, VideoTransform source) {
        // The source is set first so that anything using it during init already sees it.
        setSource(source);
        init(context);
    }

    public void onSizeChanged(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    public final void destroy() {
        // Subclass cleanup runs first, before the program and the lookup texture are released.
        onDestroy();

        if (shaderProgram != null) {
            shaderProgram.release();
        }
        if (lookupTexture != -1) {
            int[] textures = new int[] {lookupTexture};
            GLES20.glDeleteTextures(1, textures, 0);
            GLES20.glFlush();
        }
    }

    public void onDestroy() {
    }

    public void drawTexture(SurfaceTexture stTarget) {
        prepareToDraw();
        // Offset 0,0 keeps the quad where the source places it. uTextureAlpha keeps whatever value
        // the program last received.
        drawFrame(source.getTextureId(), stTarget, 0, 0);
        endDraw();
    }

    public void drawTexture(SurfaceTexture stTarget, float offsetX, float offsetY, float alpha) {
        prepareToDraw();
        setTextureAlpha(alpha);
        drawFrame(source.getTextureId(), stTarget, offsetX, offsetY);
        endDraw();
    }

    public void onPrepare() {

    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void drawFrame(int textureId, SurfaceTexture stTarget, float offsetX, float offsetY) {
        GlUtil.checkGlError("VideoFilter: draw start");

        // Guards against drawing without prepareToDraw since the last endDraw; both drawTexture
        // overloads arrange this.
        if (!prepared) throw new RuntimeException("VideoFilter: not prepared");

        beforeDraw();

        // The SurfaceTexture's matrix maps quad coordinates into its image; it is uploaded as
        // uSTMatrix below.
        stTarget.getTransformMatrix(texMatrix);

        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT,
                false, 5 * 4, vertexBuffer);
        GlUtil.checkGlError("glVertexAttribPointer maPosition");
        GLES20.glEnableVertexAttribArray(positionHandle);
        GlUtil.checkGlError("glEnableVertexAttribArray mPositionHandle");

        // Position 3 skips x, y and z, so the same buffer feeds the texture-coordinate attribute.
        vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT,
                false, 5 * 4, vertexBuffer);
        GlUtil.checkGlError("glVertexAttribPointer maTextureHandle");
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GlUtil.checkGlError("glEnableVertexAttribArray maTextureHandle");

        bindLookupTexture();

        Matrix.setIdentityM(matrix, 0);
        // These calls post-multiply, so a vertex is rotated first, then translated, then scaled.
        // offsetX and offsetY are therefore scaled too: scaleX 0.5 and offsetX 1 move the quad 0.5
        // in clip space.
        Matrix.scaleM(matrix, 0, source.getScaleX(), source.getScaleY(), 1.0f);
        Matrix.translateM(matrix, 0, offsetX, offsetY, 0.0f);
        Matrix.rotateM(matrix, 0,
                source.getRotationAngle(),
                source.getRotationX(),
                source.getRotationY(),
                source.getRotationZ());
        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, matrix, 0);
        GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, texMatrix, 0);

        // Unit 0 is selected again because bindLookupTexture may have left unit 3 active.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GlUtil.checkGlError("VideoFilter: glActiveTexture");
        // Bound as an external texture, matching samplerExternalOES in the non-2D shader.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GlUtil.checkGlError("VideoFilter: glBindTexture");

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtil.checkGlError("glDrawArrays");
    }

    public void drawFrame(int textureId, FloatBuffer vBuffer) {
        // Unlike the SurfaceTexture overload, this overload prepares and ends the draw itself.
        prepareToDraw();

        GlUtil.checkGlError("VideoFilter: draw start");
        // vBuffer must use the same layout as VERTICES: five interleaved floats per vertex, four
        // vertices.
        vBuffer.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT,
                false, 5 * 4, vBuffer);
        GlUtil.checkGlError("glVertexAttribPointer maPosition");
        GLES20.glEnableVertexAttribArray(positionHandle);
        GlUtil.checkGlError("glEnableVertexAttribArray mPositionHandle");

        vBuffer.position(3);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT,
                false, 5 * 4, vBuffer);
        GlUtil.checkGlError("glVertexAttribPointer maTextureHandle");
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GlUtil.checkGlError("glEnableVertexAttribArray maTextureHandle");

        bindLookupTexture();

        Matrix.setIdentityM(matrix, 0);
        // Only rotation is applied here; without a source the matrix stays identity.
        if (source != null) {
            Matrix.rotateM(matrix, 0,
                    source.getRotationAngle(),
                    source.getRotationX(),
                    source.getRotationY(),
                    source.getRotationZ());
        }
        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, matrix, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GlUtil.checkGlError("VideoFilter: glActiveTexture");
        // 2D target, matching sampler2D in the SAMPLER_2D shader.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GlUtil.checkGlError("VideoFilter: glBindTexture");

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtil.checkGlError("glDrawArrays");

        endDraw();
    }

    public void drawOverlay(Canvas canvas, long renderFrameTime) {

    }

    protected ShaderProgram getShaderProgram() {
        return shaderProgram;
    }

    protected VideoTransform getSource() {
        return source;
    }
}
