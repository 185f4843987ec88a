/*
 * Draws a full-frame colour layer whose colour comes from the transition ThemeAnimator finds at
 * the given time and whose alpha is the animation value. setSize has to run first, on the GL
 * thread, to build the bitmap texture and the OverlayRenderer. drawScene then fills the texture,
 * uploads it and draws it centred. setInputTexture passes the filter type to the renderer, now or
 * when setSize builds it.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;

import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoProject;

/**
 * The colour layer of transitions and theme intros: a full-frame colour drawn at the cover that
 * ThemeAnimator gives, in the look of the main filter.
 */
public class SceneFilter {

    private final Context context;
    private final VideoProject project;
    /**
     * Kept so that a renderer built later by setSize gets the same filter.
     */
    private VideoFilter inputType = VideoFilter.NORMAL;
    private OverlayRenderer renderer;
    private BlankTexture texture;

    public SceneFilter(Context context, VideoProject project) {
        this.context = context;
        this.project = project;
    }

    public void setInputTexture(VideoFilter type) {
        inputType = type;
        if (renderer != null) {
            renderer.setFilter(type);
        }
    }

    /**
     * Builds the layer for the frame size; runs on the GL thread.
     */
    public void setSize(int width, int height) {
        if (texture != null) {
            texture.recycle();
        }
        // Each size change replaces both the texture and the renderer.
        texture = new BlankTexture(context, width, height);
        renderer = new OverlayRenderer(context);
        renderer.setFilter(inputType);
        renderer.setSource(texture);
        // Centres the overlay; for example, 1280x720 gives 640, 360.
        renderer.setPosition(width / 2f, height / 2f);
    }

    /**
     * The colour of the transition playing at the time, black when none plays.
     */
    int colorAt(long timeMs, float animation) {
        VideoClip transition = ThemeAnimator.transitionAt(project, timeMs);
        int color = transition != null ? ThemeAnimator.getTransitionColor(transition) : Color.BLACK;
        // animation is clamped to 0..1 and scaled to alpha, so 0.5 gives 128 (127.5 rounded); the
        // colour's own alpha is replaced.
        return Color.argb(Math.round(Math.max(0f, Math.min(1f, animation)) * 255), Color.red(color),
                Color.green(color), Color.blue(color));
    }

    public void drawScene(long timeMs, float animation) {
        // Nothing is drawn before setSize or when the layer is fully transparent.
        if (renderer == null || animation <= 0f) {
            return;
        }
        // The bitmap is refilled and uploaded on every call, because the colour and alpha change
        // over time.
        texture.eraseColor(colorAt(timeMs, animation));
        texture.loadBitmap(context);
        renderer.beginDraw();
        renderer.drawOverlay(0f, 0f, 0f);
        renderer.endDraw();
    }
}
