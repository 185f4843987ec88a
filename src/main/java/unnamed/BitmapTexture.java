/*
 * Wraps one GL 2D texture whose pixels come from a bitmap that a subclass supplies, along with a
 * stored width, height and rect. createTexture() must run before loadBitmap(). createTexture()
 * replaces any texture held in textureId with a newly generated one that uses linear filtering.
 * loadBitmap() then binds that id and uploads level 0 from createBitmap().
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public abstract class BitmapTexture {

    private int width;
    private int height;
    private Rect rect;

    /**
     * Stays -1 until createTexture() stores a generated name; loadBitmap() binds whatever value is
     * here.
     */
    public int textureId = -1;

    protected abstract Bitmap createBitmap(Context context);

    public void loadBitmap(Context context) {
        Bitmap bitmap = createBitmap(context);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    protected void createTexture() {
        int[] textures = new int[] { textureId };

        // Releases the texture this object held before, so a second call replaces the old name
        // instead of keeping it alive.
        GLES20.glDeleteTextures(1, textures, 0);

        GLES20.glFlush();

        GLES20.glGenTextures(1, textures, 0);

        GlUtil.checkGlError("glGenTextures");

        textureId = textures[0];

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    }

    public int getTextureId() {
        return textureId;
    }

    public int getHeight() {
        return height;
    }

    public Rect getRect() {
        return rect;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int h) {
        height = h;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }

    public void setWidth(int w) {
        width = w;
    }
}
