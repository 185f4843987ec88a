/*
 * Draws one textured quad with OpenGL ES 2.0 using shaders built from a VideoFilter, sampling a
 * lookup texture on unit 3 when one is loaded. setFilterShader must run before drawing: it
 * compiles the program, looks up attribute and uniform locations and uploads the lookup texture. A
 * draw goes enableDrawing, setTextureInfo, setTextureCoords and the transform setters, drawText,
 * then disableDrawing; drawText throws unless enableDrawing ran since the last disable.
 * reloadFilter queues its uniform changes through runOnDraw instead of applying them at once.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import video.shows.videoshow.video.R;

public class TextRenderer extends BaseGlRenderer {

    // GL
    private Context context;
    private int mvpMatrixLocation = -1;
    private int positionLocation = -1;
    /**
     * Static, so every instance shares this location and each setFilterShader call overwrites it.
     */
    private static int textureCoordLocation = -1;
    /**
     * One vertex position buffer shared by all instances; each vertex is two floats, hence the
     * 8-byte stride below.
     */
    private static FloatBuffer vertexBuffer = createVertexBuffer();
    private FloatBuffer textureCoordBuffer;
    private static float[] tempMatrix = new float[16];

    private int program = -1;
    private int textureId = -1;

    // Texture
    private int textureAlphaLocation = -1;
    private int height = -1;
    private int width = -1;

    private float rotation = 0.0f;
    private float rotationAxisX = 0.0f;
    private float rotationAxisY = 0.0f;
    private float rotationAxisZ = 1.0f;
    private float translationX = 0.0f;
    private float translationY = 0.0f;
    private float translationZ = 0.0f;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;

    private boolean prepared;

    private int filterTypeLocation;

    private Bitmap lookupBitmap;
    private int lookupTexture;

    public TextRenderer(Context context) {
        super();
        this.context = context;

        FloatBuffer textureCoordsSrc = createTextureCoords();

        // Two 4-byte floats per vertex gives vertexCount * 8 bytes; glVertexAttribPointer reads
        // Java buffers from direct memory in native byte order.
        ByteBuffer coordBytes = ByteBuffer.allocateDirect(vertexCount * 8);
        coordBytes.order(ByteOrder.nativeOrder());
        textureCoordBuffer = coordBytes.asFloatBuffer();
        textureCoordBuffer.put(textureCoordsSrc);
        // The source is rewound after being copied, and the copy is rewound so GL and
        // setTextureCoords start at index 0.
        textureCoordsSrc.position(0);
        textureCoordBuffer.position(0);
    }

    private void bindLookupTexture() {
        if (lookupBitmap != null) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lookupTexture);
        }
    }

    public void setFilterShader(VideoFilter filter) {
        GlFilter glFilter = FilterFactory.create(filter, TextureType.SAMPLER_2D);
        // A night-vision filter is swapped for its base filter, whose shaders are the ones
        // compiled.
        if (glFilter instanceof NightVizFilter) {
            glFilter = ((NightVizFilter) glFilter).getBaseFilter();
        }
        program = GlUtil.createProgram(glFilter.getVertexShader(), glFilter.getFragmentShader());
        initLocations();
    }

    private void initLocations() {
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        GlUtil.checkGlError("glGetAttribLocation");
        textureCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
        GlUtil.checkGlError("glGetAttribLocation");
        mvpMatrixLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        GlUtil.checkGlError("glGetUniformLocation");
        // Uniforms can be set only on the current program, so it is bound for initUniforms and
        // loadLookupTexture and unbound afterwards.
        GLES20.glUseProgram(program);
        initUniforms();
        loadLookupTexture();
        GLES20.glUseProgram(0);
        GlUtil.checkGlError("TexturedAlignedRect setup complete");
    }

    private void initUniforms() {
        int textureSamplerLocation = GLES20.glGetUniformLocation(program, "sTexture");
        GlUtil.checkGlError("glGetUniformLocation sTexture");
        // sTexture reads unit 0, the unit drawText binds the source texture to.
        GLES20.glUniform1i(textureSamplerLocation, 0);
        GlUtil.checkGlError("glUniform1i");

        textureAlphaLocation = GLES20.glGetUniformLocation(program, "uTextureAlpha");
        GlUtil.checkGlError("glGetUniformLocation uTextureAlpha");
        setTextureAlpha(1.0f);

        // Starts with the CRIMZ lookup table and filter type NORMAL; loadLookupTexture, called
        // next in initLocations, uploads that bitmap.
        loadLookupBitmap(VideoFilter.CRIMZ, this.context.getResources());
        filterTypeLocation = GLES20.glGetUniformLocation(program, "uFilterType");
        GLES20.glUniform1i(filterTypeLocation, VideoFilter.NORMAL.ordinal());
    }

    public void setTextureAlpha(float alpha) {
        GLES20.glUniform1f(textureAlphaLocation, alpha);
        GlUtil.checkGlError("glUniform1f: setTextureAlpha error.");
    }

    public void disableDrawing() {
        prepared = false;
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glUseProgram(0);
    }

    private void loadLookupTexture() {
        if (lookupBitmap != null) {
            int lookupTextureLocation = GLES20.glGetUniformLocation(program, "sTexture2");
            GlUtil.checkGlError("glGetUniformLocation sTexture2");
            // Uploads the current bitmap as a new texture and points sTexture2 at unit 3, where
            // bindLookupTexture attaches it on each draw.
            lookupTexture = GlUtil.loadTexture(lookupBitmap, -1, false);
            GLES20.glUniform1i(lookupTextureLocation, 3);
        }
    }

    public void enableDrawing() {
        GLES20.glUseProgram(program);
        GlUtil.checkGlError("glUseProgram");
        GLES20.glEnableVertexAttribArray(positionLocation);
        GlUtil.checkGlError("glEnableVertexAttribArray");
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8,
                vertexBuffer);
        GlUtil.checkGlError("glEnableVertexAttribPointer");
        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        GlUtil.checkGlError("glEnableVertexAttribArray");
        // This is the flag drawText checks; it stays true until disableDrawing.
        prepared = true;
    }


    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setTranslationX(float translationX) {
        this.translationX = translationX;
    }

    public void setTranslationY(float translationY) {
        this.translationY = translationY;
    }

    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }


    public void drawText() {
        GlUtil.checkGlError("Text Render: draw start");

        if (!prepared) {
            throw new RuntimeException("Text Render: not prepared");
        }

        prepareDraw();

        // Texture coordinates
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 8, textureCoordBuffer);
        GlUtil.checkGlError("Text Render: glVertexAttribPointer");

        // Bind the lookup texture
        bindLookupTexture();

        // Set transformation matrix
        float[] scratch = tempMatrix;
        // Each Matrix call right-multiplies, giving projection * model * rotation * scale *
        // translation, so vertices are translated first, then scaled, then rotated about the axis
        // (z by default) by rotation degrees.
        Matrix.multiplyMM(scratch, 0, VideoRenderer.projectionMatrix, 0, modelMatrix, 0);
        Matrix.rotateM(scratch, 0, this.rotation, this.rotationAxisX, this.rotationAxisY, this.rotationAxisZ);
        Matrix.scaleM(scratch, 0, this.scaleX, this.scaleY, 1.0f);
        Matrix.translateM(scratch, 0, this.translationX, this.translationY, this.translationZ);
        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, scratch, 0);
        GlUtil.checkGlError("Text Render: glUniformMatrix4fv");

        // Set the active texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GlUtil.checkGlError("Text Render: glActiveTexture");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GlUtil.checkGlError("Text Render: glBindTexture");

        // Draw the texture
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        GlUtil.checkGlError("Text Render: glDrawArrays");
    }

    public void loadLookupBitmap(VideoFilter filter, Resources res) {
        // Only CRIMZ, BLOOP and INTENSE have lookup tables; any other filter sets the bitmap to
        // null, and then bindLookupTexture and loadLookupTexture skip their work.
        if (filter.equals(VideoFilter.CRIMZ)) {
            lookupBitmap = BitmapLoader.decodeResource(res, R.drawable.lookup_crimz);
        } else if (filter.equals(VideoFilter.BLOOP)) {
            lookupBitmap = BitmapLoader.decodeResource(res, R.drawable.lookup_miss_etikate);
        } else if (filter.equals(VideoFilter.INTENSE)) {
            lookupBitmap = BitmapLoader.decodeResource(res, R.drawable.lookup_intense);
        } else {
            lookupBitmap = null;
        }
    }

    public void reloadFilter(final VideoFilter filter) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Only premium filters reload the lookup table; for the rest the table already
                // loaded stays, and only uFilterType changes to the filter's ordinal.
                if (filter.isPremium()) {
                    loadLookupBitmap(filter, context.getResources());
                    loadLookupTexture();
                }
                GLES20.glUniform1i(filterTypeLocation, filter.ordinal());
                GlUtil.checkGlError("glUniform1i: reloadFilterTextureAndValue error.");
            }
        });
    }

    public void setTextureInfo(int textureID, int width, int height) {
        this.textureId = textureID;
        this.width = width;
        this.height = height;
    }

    public void setTextureCoords(Rect textRect) {
        // Converts the pixel rect to 0..1 texture coordinates, e.g. left 160 on a 640-wide texture
        // gives 0.25; setTextureInfo must have set the size, or the divisions use -1.
        float textureLeft = textRect.left / (float) this.width;
        float textureRight = textRect.right / (float) this.width;
        float textureTop = textRect.top / (float) this.height;
        float textureBottom = textRect.bottom / (float) this.height;
        FloatBuffer cubeTexBuffer = this.textureCoordBuffer;
        // Four vertices in strip order: left-bottom, right-bottom, left-top, right-top.
        cubeTexBuffer.put(textureLeft);
        cubeTexBuffer.put(textureBottom);
        cubeTexBuffer.put(textureRight);
        cubeTexBuffer.put(textureBottom);
        cubeTexBuffer.put(textureLeft);
        cubeTexBuffer.put(textureTop);
        cubeTexBuffer.put(textureRight);
        cubeTexBuffer.put(textureTop);
        // Rewinding lets the next call overwrite the same eight floats and lets GL read from the
        // start.
        cubeTexBuffer.position(0);
    }
}
