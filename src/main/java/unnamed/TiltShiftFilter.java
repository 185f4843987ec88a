/*
 * Produces a tilt-shift effect in two passes. First the base class draws the input into an
 * offscreen framebuffer. Then that texture goes through the selected group, which holds a blur
 * filter followed by an exclude filter. The exclude filter takes the framebuffer texture as its
 * sharp input and mixes it with what the group passes it. Radial and linear groups are both built
 * up front and setFocusType switches between them; every setter is queued with runOnDraw so it
 * runs in call order on the draw path.
 */
package unnamed;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

public class TiltShiftFilter extends GlFilter {
    private final FrameBuffer frameBuffer = new FrameBuffer();
    private ExcludeRegionFilter radialFilter = new RadialExcludeFilter();
    private ExcludeRegionFilter linearFilter = new LinearExcludeFilter();
    private FilterGroup radialGroup = new FilterGroup();
    private FilterGroup linearGroup = new FilterGroup();
    private ExcludeRegionFilter currentFilter;
    private FilterGroup currentGroup;

    public TiltShiftFilter(TextureType textureType) {
        super(textureType);
        radialGroup.addFilter(new BlurParams(new float[]{3.0f, 2.0f}, 2));
        radialGroup.addFilter(radialFilter);
        linearGroup.addFilter(new BlurParams(new float[]{3.0f, 2.0f}, 2));
        linearGroup.addFilter(linearFilter);
    }

    @Override
    public void init(Context ctx) {
        super.init(ctx);
        radialGroup.init(ctx);
        linearGroup.init(ctx);
        // Every init resets the selection to radial, dropping an earlier setFocusType.
        currentFilter = radialFilter;
        currentGroup = radialGroup;
        frameBuffer.release();
    }

    @Override
    public void onSizeChanged(int width, int height, int rotation) {
        super.onSizeChanged(width, height, rotation);
        // The groups always get rotation 0, whatever rotation this filter receives.
        radialGroup.onSizeChanged(width, height, 0);
        linearGroup.onSizeChanged(width, height, 0);
        // The framebuffer is reallocated only when the size actually changes.
        if ((frameBuffer.getWidth() != width) || (frameBuffer.getHeight() != height)) {
            frameBuffer.init(width, height, 1, false);
        }
    }

    @Override
    public void drawTexture(SurfaceTexture surfaceTexture, float offsetX, float offsetY, float alpha) {
        frameBuffer.bind();
        frameBuffer.attachTexture(0);
        GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        super.drawTexture(surfaceTexture, offsetX, offsetY, alpha);
        // Framebuffer 0 is rebound before the group draws, so the group does not render into the
        // texture it reads.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        // Must come before drawFrame: a TwoInputFilter still holding texture id -1 draws nothing.
        currentFilter.setTextureId(frameBuffer.getTextureId(0));
        currentGroup.drawFrame(frameBuffer.getTextureId(0), vertexBuffer);

    }

    /**
     * Returns null before init; the result can change once a queued setFocusType runs.
     */
    public ExcludeRegionFilter getCurrentFilter() {
        return currentFilter;
    }

    public void setFocusType(final FocusType focusType) {
        runOnDraw(new Runnable() {
            public void run() {
                if (focusType == FocusType.RADIAL) {
                    currentFilter = radialFilter;
                    currentGroup = radialGroup;
                } else {
                    currentFilter = linearFilter;
                    currentGroup = linearGroup;
                }
            }
        });
    }

    public void setExcludeCirclePoint(final float x, final float y) {
        runOnDraw(new Runnable() {
            public void run() {
                // currentFilter is read when the task runs, not when this method is called, so the
                // point goes to whichever filter is selected at that time.
                currentFilter.setExcludeCirclePoint(x, y);
            }
        });
    }

    public void moveExcludeCirclePoint(final float distanceX, final float distanceY) {
        runOnDraw(new Runnable() {
            public void run() {
                currentFilter.moveExcludeCirclePoint(distanceX, distanceY);
            }
        });
    }

    public void scaleExcludeCircleRadius(final float scaleFactor) {
        runOnDraw(new Runnable() {
            public void run() {
                currentFilter.scaleExcludeCircleRadius(scaleFactor);
            }
        });
    }

    public void rotate(final float rotateFactor) {
        runOnDraw(new Runnable() {
            public void run() {
                currentFilter.rotate(rotateFactor);
            }
        });
    }

    public void setWhiteMask(final boolean whiteMask) {
        runOnDraw(new Runnable() {
            public void run() {
                currentFilter.setWhiteMask(whiteMask);
            }
        });
    }

    public void configure(FocusType type, final float x, final float y, final float radius, final float angle) {
        // The focus switch is queued first, so the circle values queued next reach the newly
        // selected filter.
        setFocusType(type);
        runOnDraw(new Runnable() {
            public void run() {
                currentFilter.setExcludeCircle(x, y, radius, angle);
            }
        });
    }

    public enum FocusType {RADIAL, LINEAR}
}
