/*
 * Owns one GL framebuffer object and the textures generated with it, all sized together by init().
 * init() first releases earlier objects, then generates the framebuffer and count textures, sets
 * clamp-to-edge wrapping with nearest minify and linear magnify, and allocates storage for 2D
 * textures only. bind() makes the framebuffer current and attachTexture() picks the texture that
 * receives colour output. release() deletes everything and returns the object to its empty state.
 */
package unnamed;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

public final class FrameBuffer {

    private int framebufferId = -1;

    /**
     * Empty rather than null before init() and after release(), so release() can always pass its
     * length.
     */
    private int[] textureIds = new int[0];

    private int width;
    private int height;

    public int getHeight() {
        return height;
    }

    public int getTextureId(int i) {
        return textureIds[i];
    }

    public int getWidth() {
        return width;
    }

    /**
     * Example: init(640, 480, 2, false) yields two 640x480 RGBA textures; init(0, 0, ...) still
     * creates the objects but leaves isReady() false.
     */
    public void init(int w, int h, int count, boolean externalTextures) {
        release();

        width = w;
        height = h;

        int[] temp = new int[1];
        GLES20.glGenFramebuffers(1, temp, 0);
        framebufferId = temp[0];

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);

        textureIds = new int[count];

        GLES20.glGenTextures(count, textureIds, 0);

        int type = GLES20.GL_TEXTURE_2D;

        if (externalTextures) {
            type = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        }

        for (int texId : textureIds) {
            GLES20.glBindTexture(type, texId);

            GLES20.glTexParameteri(type,
                    GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);

            GLES20.glTexParameteri(type,
                    GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            GLES20.glTexParameteri(type,
                    GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);

            GLES20.glTexParameteri(type,
                    GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

            // storage is allocated only for 2D textures
            if (type == GLES20.GL_TEXTURE_2D) {
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0,
                        GLES20.GL_RGBA, width,
                        height, 0, GLES20.GL_RGBA,
                        GLES20.GL_UNSIGNED_BYTE, null);
            }
        }

        // Unbinds both objects so later GL calls can't modify them by accident.
        GLES20.glBindTexture(type, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        ready = width > 0 && height > 0;

        Logger.info("FB init: size=" + w + "x" + h);
    }

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
    }

    /**
     * Call after bind(); index must be below the count passed to init().
     */
    public void attachTexture(int index) {
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
                GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                textureIds[index], 0);
    }

    private boolean ready;

    public boolean isReady() {
        return ready;
    }

    public void release() {
        GLES20.glDeleteFramebuffers(1, new int[] { framebufferId }, 0);
        GLES20.glDeleteTextures(textureIds.length, textureIds, 0);

        framebufferId = -1;
        textureIds = new int[0];

        width = height = 0;

        ready = false;
    }
}
