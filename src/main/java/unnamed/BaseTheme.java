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

    public BaseTheme(Context context, float f, int i, int i2, VideoProject myData) {
        super(context, i, i2);
        project = myData;
        scale = f;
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

    protected void setGroupAlpha(ViewGroup viewGroup, float f) {
        // alpha caches the last value applied, so repeated calls with the same value do nothing.
        // It starts at -1, which no call gives, so the first call always applies.
        if (alpha != f) {
            alpha = f;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                viewGroup.getChildAt(i).setAlpha(f);
            }
            viewGroup.setAlpha(f);
        }
    }

    protected float ramp(long j, int i, int i2) {
        // Returns 0 before start i, rises linearly over i2 ms, then returns 1. For example, i =
        // 1000, i2 = 500 and j = 1250 give 0.5.
        if (j < i) {
            return 0.0f;
        }
        if (j < i || j >= i + i2) {
            return 1.0f;
        }
        float f = ((float) (j - i)) / ((float) i2);
        if (f > 1.0f) {
            return 1.0f;
        }
        return f;
    }

    protected float pulse(long j, int i, int i2, int i3) {
        // Uses the same duration for fading in and fading out.
        return fadeInOut(j, i, i2, i3, i3);
    }

    // Fades in from i over i3 ms, fades out from i2 over i4 ms; -1 when outside both fades and the hold.
    protected float fadeInOut(long j, int i, int i2, int i3, int i4) {
        float f = 1.0f;
        if (j < i || j >= i + i3) {
            if (j < i + i3 || j >= i2) {
                if (j < i2 || j > i2 + i4) {
                    return -1.0f;
                }
                // For example, i2 = 4000, i4 = 500 and j = 4250 give 0.5. During the hold the
                // result is 1.
                f = 1.0f - (((float) (j - i2)) / ((float) i4));
                if (f < 0.0f) {
                    return 0.0f;
                }
                return f;
            }
        } else {
            f = ((float) (j - i)) / ((float) i3);
            if (f > 1.0f) {
                f = 1.0f;
            }
        }
        return f;
    }

    // Text size at which the view's text would span the given width.
    protected static float fitTextSize(TextView textView, float f) {
        float textSize = textView.getTextSize();
        textView.measure(0, 0);
        // Size scales linearly with width. For example, size 40, target 1000 and measured width
        // 1600 give 25. Empty text measures 0 wide and yields Infinity, which callers ignore
        // because they only apply smaller sizes.
        return (textSize * f) / ((float) textView.getMeasuredWidth());
    }

    public abstract void refresh();

    public abstract void draw(Canvas canvas, long j);
}
