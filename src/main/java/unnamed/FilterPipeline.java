/*
 * Draws an external (OES) texture, such as a SurfaceTexture image, through a filter built with an
 * identity transform. setFilterType() must be called before updateTexture() or getTextureId(),
 * since both use the filter it creates.
 */
package unnamed;

import android.content.Context;
import android.graphics.SurfaceTexture;

public class FilterPipeline {

    private Context context;
    private VideoTransform transform;
    private GlFilter filter;

    public FilterPipeline(Context context) {
        this.context = context;
        transform = new VideoTransform();
        transform.setIdentity();
    }

    public void setFilterType(VideoFilter type) {
        filter = FilterFactory.create(type, TextureType.SAMPLER_EXTERNAL_OES);
        filter.initWithSource(context, transform);
    }

    public void updateTexture(SurfaceTexture surface) {
        filter.drawTexture(surface);
    }

    public VideoTransform getTransform() {
        return transform;
    }

    public int getTextureId() {
        return filter.getSourceId();
    }
}
