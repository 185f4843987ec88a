/*
 * Chains filters so that each one draws into an offscreen FrameBuffer, and that buffer's texture
 * becomes the input of the next filter. Nested groups are expanded into one flat list of leaf
 * filters, and drawFrame walks that list using this group's own buffers, one per pass. The calls
 * must come in this order: addFilter, then init, then onSizeChanged (which sizes the buffers),
 * then drawFrame. With renderLast set, the final pass also lands in a buffer that getOutputBuffer
 * returns; otherwise the final pass draws into whatever framebuffer the caller had bound.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class FilterGroup extends GlFilter {
    /**
     * Leaf filters in draw order, rebuilt by flattenFilters on every addFilter. It stays null
     * until the first filter is added, so init needs at least one filter.
     */
    protected List<GlFilter> flatFilters;
    /**
     * Direct children in the order added. Lifecycle calls (init, size, start, stop, destroy,
     * onPrepare) go to these, while drawing walks flatFilters.
     */
    protected List<GlFilter> filters = new ArrayList<>();
    protected List<FrameBuffer> buffers = new ArrayList<>();
    private boolean renderLast;

    protected FilterGroup(boolean renderLast) {
        this();
        this.renderLast = renderLast;
    }

    protected FilterGroup() {
        super(TextureType.SAMPLER_2D);
    }

    public void addFilter(GlFilter filter) {
        if (filter != null) {
            filters.add(filter);
            flattenFilters();
        }
    }

    @Override
    public void init(Context context) {
        super.init(context);

        for (GlFilter filter : filters) {
            filter.init(context);
        }

        // One buffer per pass that writes offscreen. With 3 flat filters, renderLast false gives 2
        // buffers and the third pass draws to the caller's target; renderLast true gives 3
        // buffers.
        int fbCount = renderLast ? flatFilters.size() : flatFilters.size() - 1;
        buffers.clear();
        for (int i = 0; i < fbCount; i++) {
            FrameBuffer buffer = new FrameBuffer();
            buffers.add(buffer);
            buffer.release();
        }
    }

    @Override
    public void onSizeChanged(int width, int height, int rotation) {
        super.onSizeChanged(width, height, rotation);
        for (GlFilter filter : filters) {
            filter.onSizeChanged(width, height, rotation);
        }
        // A 90 rotation swaps the axes, so 1280x720 at rotation 90 gives 720x1280 buffers.
        int w = rotation == 90 ? height : width;
        int h = rotation == 90 ? width : height;
        for (FrameBuffer buffer : buffers) {
            // A buffer is reallocated only when its size differs, so repeating the same size keeps
            // the existing buffers.
            if (buffer.getWidth() != w || buffer.getHeight() != h) {
                buffer.init(w, h, 1, false);
            }
        }
    }

    @Override
    public void drawFrame(int textureId, FloatBuffer vBuffer) {
        // onPrepare reaches only the direct children, not the leaves inside nested groups.
        for (int i = 0; i < filters.size(); i++) {
            filters.get(i).onPrepare();
        }

        // The caller's target, bound again after each buffered pass so the last pass draws there.
        int[] callerTarget = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, callerTarget, 0);
        // Output of the previous pass, used as input of the next one
        FrameBuffer frameBuffer = null;
        // Trace with 3 leaves and renderLast false: pass 0 reads textureId into buffers[0], pass 1
        // reads buffers[0] into buffers[1], and pass 2 reads buffers[1] and draws to the caller's
        // framebuffer.
        for (int i = 0; i < flatFilters.size(); i++) {
            GlFilter filter = flatFilters.get(i);
            boolean isNotLast = i < flatFilters.size() - 1;
            if (isNotLast || renderLast) {
                FrameBuffer target = buffers.get(i);
                target.bind();
                target.attachTexture(0);
                GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }

            if (i == 0) {
                filter.drawFrame(textureId, vBuffer);
            }
            else {
                // frameBuffer is assigned after every buffered pass, and every pass except
                // possibly the last is buffered, so it is set whenever i > 0.
                filter.drawFrame(frameBuffer.getTextureId(0), vBuffer);
            }

            if (isNotLast || renderLast) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, callerTarget[0]);
                frameBuffer = buffers.get(i);
            }
        }
    }

    @Override
    public void onStart() {
        for (GlFilter filter : filters) {
            filter.onStart();
        }
    }

    @Override
    public void onStop() {
        for (GlFilter filter : filters) {
            filter.onStop();
        }
    }

    @Override
    public void onDestroy() {
        for (GlFilter filter : filters) {
            filter.destroy();
        }
        for (FrameBuffer buffer : buffers) {
            buffer.release();
        }
    }

    @Override
    public void setSource(VideoTransform source) {
        super.setSource(source);
        // Only the first direct child receives the source, so filters must already hold at least
        // one entry.
        filters.get(0).setSource(source);
    }

    public FrameBuffer getOutputBuffer() {
        // Holds the final pass only when renderLast is true; otherwise it holds the input of the
        // last pass.
        return buffers == null || buffers.isEmpty() ? null : buffers.get(buffers.size() - 1);
    }

    protected List<GlFilter> getFlatFilters() {
        return flatFilters;
    }

    /**
     * Recursive: [A, Group[B, C], D] flattens to [A, B, C, D]. A filter added to a nested group
     * later appears here only after this group's next addFilter.
     */
    private void flattenFilters() {
        if (filters != null) {
            if (flatFilters == null) {
                flatFilters = new ArrayList<>();
            } else {
                flatFilters.clear();
            }
            for (GlFilter filter : filters) {
                if (filter instanceof FilterGroup) {
                    ((FilterGroup) filter).flattenFilters();
                    List<GlFilter> subFilters = ((FilterGroup) filter).getFlatFilters();
                    if (subFilters != null && !subFilters.isEmpty()) {
                        flatFilters.addAll(subFilters);
                    }
                }
                else {
                    flatFilters.add(filter);
                }
            }
        }
    }
}
