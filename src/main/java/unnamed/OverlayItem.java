/*
 * Holds the context, a fixed size and a changeable position for one overlay element; subclasses
 * read the size and context through protected getters and can extend setPosition and translate.
 */
package unnamed;

import android.content.Context;

public abstract class OverlayItem {

    private Context context;
    private int width;
    private int height;
    private float positionX;
    private float positionY;

    public OverlayItem(Context context, int width, int height) {
        this.context = context;
        this.width = width;
        this.height = height;
    }

    protected Context getContext() {
        return this.context;
    }

    public float getPositionX() {
        return this.positionX;
    }

    public float getPositionY() {
        return this.positionY;
    }

    protected int getHeight() {
        return this.height;
    }

    protected int getWidth() {
        return this.width;
    }

    public void setPosition(float x, float y) {
        this.positionX = x;
        this.positionY = y;
    }

    /**
     * Adds to the current position, so repeated drag steps accumulate.
     */
    public void translate(float x, float y) {
        this.positionX += x;
        this.positionY += y;
    }
}
