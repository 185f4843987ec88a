/*
 * Draws a theme's title overlay. The constructor builds a full-frame FrameLayout holding one
 * centred TextView, fills in the text, and measures and lays out the container once at the output
 * size. After that, draw only changes the title's translation and the group's alpha on each frame,
 * then draws the container onto the given canvas.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalderel.app.entity.VideoProject;

/**
 * The title races in from the left edge across the middle, stays, then fades away.
 */
public class SpeedyTheme extends BaseTheme {

    private final FrameLayout container;
    private final TextView titleView;

    public SpeedyTheme(Context context, float scale, int width, int height, VideoProject project) {
        super(context, scale, width, height, project);
        setPosition(width / 2, height / 2);
        Typeface font = Typeface.createFromAsset(context.getAssets(), "Fonts/Themes/Michroma.ttf");
        container = new FrameLayout(context);
        // Reuses VacayTheme's white, shadowed text style with this theme's font at 40 scaled
        // units.
        titleView = VacayTheme.themeText(context, font, 40 * scale);
        titleView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        container.addView(titleView);
        // The text must be set before measuring, because the wrap-content TextView takes its size
        // from it.
        refresh();
        container.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, width, height);
    }

    @Override
    public void refresh() {
        titleView.setText(getTitle() == null ? "" : getTitle());
    }

    /**
     * Slides in over the first 400 ms, then fades out over 400 ms from 3000 ms.
     */
    @Override
    public void draw(Canvas canvas, long timeMs) {
        // After 3400 ms the fade-out has ended, so nothing is drawn.
        if (timeMs > 3400) {
            return;
        }
        // Shifts the title left by (1 - ramp) of the frame width. When ramp gives 0 the title sits
        // a full width left of centre, and when it gives 1 the title is centred.
        titleView.setTranslationX(-(1f - ramp(timeMs, 0, 400)) * getWidth());
        // Alpha stays 1 until 3000 ms, then drops by the ramp over the next 400 ms.
        setGroupAlpha(container, timeMs < 3000 ? 1f : 1f - ramp(timeMs, 3000, 400));
        container.draw(canvas);
    }
}
