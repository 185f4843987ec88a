/*
 * Draws a watermark bitmap as a small quad near a corner of the output and fades it in and out
 * over time. onSizeChanged picks a bitmap size for the output resolution, uploads it, and derives
 * the quad's scale and offset. drawAt chooses the alpha for a time value and draws. init must run
 * first, since it stores the application context that loading needs.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.dalderel.app.entity.VideoSettings;

import java.nio.FloatBuffer;

import video.shows.videoshow.video.R;

public class WatermarkFilter extends GlFilter {
    private Context appContext;
    private int watermarkTexture = -1;
    private int watermarkWidth;
    private int watermarkHeight;
    private float scaleX;
    private float scaleY;
    private float watermarkRotation;
    private float offsetX;
    private float offsetY;
    private float alpha = 0.85f;

    public WatermarkFilter() {
        super(TextureType.SAMPLER_2D);
    }

    @Override
    public void init(Context context) {
        super.init(context);

        // Kept so onSizeChanged can load resources.
        appContext = context.getApplicationContext();
    }

    @Override
    public void onSizeChanged(int width, int height, int rotation) {
        super.onSizeChanged(width, height, rotation);

        loadWatermark(width, height);

        float[] scaleFactor;
        // A 90 rotation swaps both the bitmap dimensions and the output dimensions before the
        // aspect calculation.
        if (rotation == 90) {
            scaleFactor = AspectCalc.calculate(watermarkHeight,
                    watermarkWidth,
                    height,
                    width);
        }
        else {
            scaleFactor = AspectCalc.calculate(watermarkWidth,
                    watermarkHeight,
                    width,
                    height);
        }

        float sizeScale = computeScale(width, height, rotation);
        scaleX = scaleFactor[0] * sizeScale;
        scaleY = scaleFactor[1] * sizeScale;

        watermarkRotation = rotation == 90 ? -90 : 0;
        // The quad spans -1..1 before scaling, so after scaling by scaleX and translating by
        // offsetX its right edge sits at 0.97; with scaleX 0.3 it covers 0.37 to 0.97. drawFrame
        // translates by -offsetY, which puts the bottom edge at -0.98.
        offsetX = 0.97f - scaleX;
        offsetY = 0.98f - scaleY;
        if (rotation == 90) {
            // Negated so that drawFrame translates by +offsetY, which moves the quad's top edge to
            // 0.98.
            offsetY = -offsetY;
        }
    }

    private void loadWatermark(int outWidth, int outHeight) {
        int resId = R.drawable.watermark;
        // The small bitmap is chosen when the output fits the low size in either orientation, and
        // the medium one when it fits the medium size; otherwise the full bitmap is used.
        if ((outWidth <= VideoSettings.VIDEO_RESOLUTION_LOW_SIZE.x && outHeight <= VideoSettings.VIDEO_RESOLUTION_LOW_SIZE.y)
                || (outWidth <= VideoSettings.VIDEO_RESOLUTION_LOW_SIZE.y && outHeight <= VideoSettings.VIDEO_RESOLUTION_LOW_SIZE.x)) {
            resId = R.drawable.watermark_small;
        } else if ((outWidth <= VideoSettings.VIDEO_RESOLUTION_MEDIUM_SIZE.x && outHeight <= VideoSettings.VIDEO_RESOLUTION_MEDIUM_SIZE.y)
                || (outWidth <= VideoSettings.VIDEO_RESOLUTION_MEDIUM_SIZE.y && outHeight <= VideoSettings.VIDEO_RESOLUTION_MEDIUM_SIZE.x)) {
            resId = R.drawable.watermark_medium;
        }
        Bitmap watermark = BitmapLoader.decodeResource(appContext.getResources(), resId);
        if (watermark != null) {
            watermarkWidth = watermark.getWidth();
            watermarkHeight = watermark.getHeight();
            // Each call uploads a new texture and stores its id.
            getShaderProgram().use();
            watermarkTexture = GlUtil.loadTexture(watermark, -1, false);
        }
    }

    private float computeScale(int width, int height, int rotation) {
        // A non-square landscape output at rotation 0 gives 0.3 (1920x1080), other non-square
        // cases give 0.55 (1080x1920), and square outputs give 0.45.
        return width != height ?
                width > height && rotation == 0 ? 0.3f : 0.55f
            :
                0.45f;
    }

    public void drawAt(long time) {
        // 0.0010625 is 0.85 / 800, so alpha ramps from 0 at 50 to 0.85 at 850, holds until 4000,
        // and returns to 0 at 4800; outside 50..4800 nothing is drawn.
        if (time >= 50 && time <= 850) {
            alpha = (time - 50) * 0.0010625f;
            drawFrame(watermarkTexture, vertexBuffer);
        }
        else if (time > 850 && time < 4000) {
            alpha = 0.85f;
            drawFrame(watermarkTexture, vertexBuffer);
        }
        else if (time >= 4000 && time <= 4800) {
            alpha = (4800 - time) * 0.0010625f;
            drawFrame(watermarkTexture, vertexBuffer);
        }
    }

    @Override
    public void drawFrame(int textureId, FloatBuffer vBuffer) {
        super.prepareToDraw();

        GlUtil.checkGlError("VideoFilter: draw start");

        // Uniform writes go to the program in use, so alpha is set after prepareToDraw.
        setTextureAlpha(alpha);
        int positionHandle = getShaderProgram().getUniformLocation("aPosition");
        int textureCoordHandle = getShaderProgram().getUniformLocation("aTextureCoord");

        vBuffer.position(0);
        GLES20.glVertexAttribPointer(positionHandle,
                3,
                GLES20.GL_FLOAT,
                false,
                5 * 4,
                vBuffer);
        GlUtil.checkGlError("glVertexAttribPointer maPosition");
        GLES20.glEnableVertexAttribArray(positionHandle);
        GlUtil.checkGlError("glEnableVertexAttribArray positionHandle");

        vBuffer.position(3);
        GLES20.glVertexAttribPointer(textureCoordHandle,
                2,
                GLES20.GL_FLOAT,
                false,
                5 * 4,
                vBuffer);
        GlUtil.checkGlError("glVertexAttribPointer maTextureHandle");
        GLES20.glEnableVertexAttribArray(textureCoordHandle);
        GlUtil.checkGlError("glEnableVertexAttribArray maTextureHandle");

        Matrix.setIdentityM(matrix, 0);
        // These calls post-multiply, so vertices are rotated, then scaled, then translated. The
        // negative Y scale flips the quad vertically.
        Matrix.translateM(matrix, 0, offsetX, -offsetY, 0.0f);
        Matrix.scaleM(matrix, 0, scaleX, -scaleY, 1.0f);
        Matrix.rotateM(matrix, 0, watermarkRotation, 0, 0, 1);
        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, matrix, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GlUtil.checkGlError("VideoFilter: glActiveTexture");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, watermarkTexture);
        GlUtil.checkGlError("VideoFilter: glBindTexture");

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtil.checkGlError("glDrawArrays");

        endDraw();
    }
}
