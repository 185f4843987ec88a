/*
 * Draws its source as a textured quad through a TextRenderer, copying position, texture rect,
 * translations, size and rotation into it on every draw. Callers call setSource, then setPosition,
 * which also hands over the source's texture id and size. Drawing is bracketed by beginDraw and
 * endDraw, because TextRenderer throws on a draw that was not enabled.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;

public class OverlayRenderer {

    private float positionX;
    private float positionY;
    private BitmapTexture source;
    private int height;
    private int width;
    private Context context;
    private TextRenderer textRenderer;

    public OverlayRenderer(Context context) {
        this.context = context;
        this.textRenderer = new TextRenderer(context);
    }

    public void setFilter(VideoFilter filter) {
        textRenderer.setFilterShader(filter);
    }

    public void setPosition(float x, float y) {
        // Needs a source first; texture info is captured here, not per draw, so a new source needs
        // another setPosition.
        this.textRenderer.setTextureInfo(this.source.getTextureId(), this.source.getWidth(), this.source.getHeight());
        this.textRenderer.setPosition(x, y);
        this.positionX = x;
        this.positionY = y;
    }

    public void beginDraw() {
        this.textRenderer.enableDrawing();
    }

    public void drawOverlay(float rotation, float translationX, float translationY) {
        TextRenderer renderer = this.textRenderer;
        renderer.setPosition(this.positionX, this.positionY);
        // The source rect sets both the texture coordinates and the size passed on; a 0,0,640,360
        // rect on a 640 by 360 texture gives the full 0..1 range and size 640 by 360.
        Rect rect = this.source.getRect();
        renderer.setTextureCoords(rect);
        renderer.setTranslationY(translationY);
        renderer.setTranslationX(translationX);
        renderer.setSize(rect.width(), rect.height());
        renderer.setRotation(rotation);
        renderer.drawText();
    }

    public void endDraw() {
        this.textRenderer.disableDrawing();
    }

    protected Context getContext() {
        return this.context;
    }

    protected int getHeight() {
        return this.height;
    }

    protected int getWidth() {
        return this.width;
    }

    public void setSource(BitmapTexture source) {
        this.source = source;
    }

    public void reloadFilter(VideoFilter filter) {
        this.textRenderer.reloadFilter(filter);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
