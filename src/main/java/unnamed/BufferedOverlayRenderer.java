/*
 * Gives OverlayRenderer a CanvasBuffer that callers draw into through getCanvas and that
 * drawOverlay then uses as its texture source. setSize must run first: it allocates the buffer,
 * releasing any earlier one, and makes it the source. getCanvas and updateContext need that buffer
 * to exist.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;

public class BufferedOverlayRenderer extends OverlayRenderer {

    private CanvasBuffer buffer;

    public BufferedOverlayRenderer(Context context) {
        super(context);
    }

    public void clearBuffer() {
        if (this.buffer != null) {
            this.buffer.clear();
        }
    }

    public CanvasBuffer getBuffer() {
        return this.buffer;
    }

    /**
     * Throws on a null buffer, so this needs a setSize call with no releaseBuffer since.
     */
    public Canvas getCanvas() {
        return this.buffer.getCanvas();
    }

    public void updateContext() {
        this.buffer.loadBitmap(getContext());
    }

    public void releaseBuffer() {
        if (this.buffer != null) {
            this.buffer.release();
            this.buffer = null;
        }
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        if (this.buffer != null) {
            this.buffer.release();
        }
        // The buffer is replaced rather than resized, and the old bitmap is recycled first.
        this.buffer = new CanvasBuffer(getContext(), width, height);
        setupBuffer(width, height);
        setSource(this.buffer);
    }

    public boolean hasBuffer() {
        return this.buffer != null;
    }

    public boolean matchesSize(int width, int height) {
        return getWidth() == width && getHeight() == height;
    }

    private void setupBuffer(int width, int height) {
        this.buffer.setup(getContext(), width, height);
    }
}
