package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalderel.app.entity.VideoProject;

/**
 * Shared base for theme overlays. Texts come from the project, and times are in ms.
 */
public abstract class BaseTheme extends OverlayItem {

    private float alpha = -1;
    private VideoProject project;
    private float scale;

    public BaseTheme(Context context, float scale, int width, int height, VideoProject project) {
        super(context, width, height);
        this.project = project;
        this.scale = scale;
    }

    public String getAuthor() {
        return project.getAuthor();
    }

    public String getPlace() {
        return project.getPlace();
    }

    public String getTitle() {
        return project.getTitle();
    }

    public String getDate() {
        return Clock.formatOutputDate(project.getOutputVideoDate());
    }

    public String getCurrentDate() {
        return Clock.formatDate(Clock.now());
    }

    protected void setGroupAlpha(ViewGroup viewGroup, float value) {
        // alpha caches the last value applied, so repeated calls with the same value do nothing.
        // It starts at -1, which no call gives, so the first call always applies.
        if (alpha != value) {
            alpha = value;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                viewGroup.getChildAt(i).setAlpha(value);
            }
            viewGroup.setAlpha(value);
        }
    }

    protected float ramp(long time, int start, int duration) {
        // Returns 0 before start, rises linearly over duration ms, then returns 1. For example,
        // start = 1000, duration = 500 and time = 1250 give 0.5.
        if (time < start) {
            return 0.0f;
        }
        if (time < start || time >= start + duration) {
            return 1.0f;
        }
        float progress = ((float) (time - start)) / ((float) duration);
        if (progress > 1.0f) {
            return 1.0f;
        }
        return progress;
    }

    protected float pulse(long time, int start, int fadeOutStart, int fadeDuration) {
        // Uses the same duration for fading in and fading out.
        return fadeInOut(time, start, fadeOutStart, fadeDuration, fadeDuration);
    }

    // Fades in from start over fadeInDuration ms, fades out from fadeOutStart over fadeOutDuration
    // ms; -1 when outside both fades and the hold.
    protected float fadeInOut(long time, int start, int fadeOutStart, int fadeInDuration, int fadeOutDuration) {
        float alpha = 1.0f;
        if (time < start || time >= start + fadeInDuration) {
            if (time < start + fadeInDuration || time >= fadeOutStart) {
                if (time < fadeOutStart || time > fadeOutStart + fadeOutDuration) {
                    return -1.0f;
                }
                // For example, fadeOutStart = 4000, fadeOutDuration = 500 and time = 4250 give 0.5.
                // During the hold the result is 1.
                alpha = 1.0f - (((float) (time - fadeOutStart)) / ((float) fadeOutDuration));
                if (alpha < 0.0f) {
                    return 0.0f;
                }
                return alpha;
            }
        } else {
            alpha = ((float) (time - start)) / ((float) fadeInDuration);
            if (alpha > 1.0f) {
                alpha = 1.0f;
            }
        }
        return alpha;
    }

    // Text size at which the view's text would span the given width.
    protected static float fitTextSize(TextView textView, float width) {
        float textSize = textView.getTextSize();
        textView.measure(0, 0);
        // Size scales linearly with width. For example, size 40, target 1000 and measured width
        // 1600 give 25. Empty text measures 0 wide and yields Infinity, which callers ignore
        // because they only apply smaller sizes.
        return (textSize * width) / ((float) textView.getMeasuredWidth());
    }

    public abstract void refresh();

    public abstract void draw(Canvas canvas, long time);
}
