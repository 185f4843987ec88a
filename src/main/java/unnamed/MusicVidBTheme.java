/*
 * Shows a red quoted title with author, place and date lines, which blink on in steps at the start
 * and blink off at the end instead of fading. The constructor scales the sizes to the frame and
 * lays the frame out once. draw only toggles visibility from the time in ms, using blinkOn to find
 * which step of a fixed on/off sequence the time falls in. refresh fills the texts and is also
 * called by the constructor before layout.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalderel.app.entity.VideoProject;

import video.shows.videoshow.video.R;

public class MusicVidBTheme extends BaseTheme {

    /**
     * Step boundaries as fractions of a blink's duration; with 500 ms they fall at 0, 100, 200,
     * 275, 350, 425 and 500 ms. The array has one more entry than the on/off arrays, since each
     * step needs a start and an end.
     */
    private final float[] stepTimes = new float[]{0.0f, 0.2f, 0.4f, 0.55f, 0.7f, 0.85f, 1.0f};
    /**
     * Blink-in pattern: with start 250 the title is on 250–350, off 350–450, on 450–525, off
     * 525–600, on 600–675 and off 675–750, then on for good.
     */
    private final boolean[] onSteps = new boolean[]{true, false, true, false, true, false};
    /**
     * Blink-out pattern, the inverse: from 4250 everything is off 4250–4350, on 4350–4450 and so
     * on, ending on at 4675–4750; nothing is drawn from 4750.
     */
    private final boolean[] offSteps = new boolean[]{false, true, false, true, false, true};

    private FrameLayout root;
    private TextView titleView;

    private TextView placeView;
    private TextView dateView;
    private TextView authorView;

    public MusicVidBTheme(Context context, float scale, int width, int height, VideoProject project) {
        super(context, scale, width, height, project);
        setPosition(width / 2, height / 2);
        // Square frames use 70% of the scale and portrait frames 90%; landscape frames keep the
        // full scale.
        if (width == height) {
            scale *= 0.7f;
        } else if (width < height) {
            scale *= 0.9f;
        }
        root = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.theme_musicvidb, null);
        titleView = root.findViewById(R.id.tvThemeTitle);
        placeView = root.findViewById(R.id.tvThemePlace);
        dateView = root.findViewById(R.id.tvThemeDate);
        authorView = root.findViewById(R.id.tvThemeAuthor);
        int padding = (int) (scale * 2.0f);
        titleView.setPadding(0, padding * 2, 0, padding * 2);
        titleView.setTypeface(Typeface.createFromAsset(context.getAssets(), "Fonts/Themes/OstrichSans-Bold.otf"));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 32.0f * scale);
        titleView.setTextColor(Color.RED);
        Typeface detailTypeface = Typeface.createFromAsset(context.getAssets(), "Fonts/Themes/OstrichSans-Black.otf");
        authorView.setTypeface(detailTypeface);
        placeView.setTypeface(detailTypeface);
        dateView.setTypeface(detailTypeface);
        authorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14.0f * scale);
        placeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14.0f * scale);
        placeView.setPadding(0, padding, 0, padding);
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14.0f * scale);
        refresh();
        root.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
    }

    @Override
    public void draw(Canvas canvas, long time) {
        if (time >= 250 && time < 4250) {
            if (blinkOn(time, 250, stepTimes, onSteps, 500)) {
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.INVISIBLE);
            }
            // The details start their own blink at 750, when the title's blink ends; before that
            // blinkOn returns false, so they stay hidden.
            if (blinkOn(time, 750, stepTimes, onSteps, 500)) {
                authorView.setVisibility(View.VISIBLE);
                placeView.setVisibility(View.VISIBLE);
                dateView.setVisibility(View.VISIBLE);
            } else {
                authorView.setVisibility(View.INVISIBLE);
                placeView.setVisibility(View.INVISIBLE);
                dateView.setVisibility(View.INVISIBLE);
            }
            root.draw(canvas);
        } else if (time >= 4250 && time < 4750) {
            if (blinkOn(time, 4250, stepTimes, offSteps, 500)) {
                titleView.setVisibility(View.VISIBLE);
                authorView.setVisibility(View.VISIBLE);
                placeView.setVisibility(View.VISIBLE);
                dateView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.INVISIBLE);
                authorView.setVisibility(View.INVISIBLE);
                placeView.setVisibility(View.INVISIBLE);
                dateView.setVisibility(View.INVISIBLE);
            }
            root.draw(canvas);
        }
    }

    // Visibility for the step of the blink sequence (starting at start, lasting duration ms) that
    // time falls into.
    private boolean blinkOn(long time, int start, float[] stepTimes, boolean[] steps, int duration) {
        if (time < start) {
            return false;
        }
        int step = 0;
        while (step < steps.length) {
            if (time >= start + (stepTimes[step] * ((float) duration)) && time < start + (stepTimes[step + 1] * ((float) duration))) {
                return steps[step];
            }
            step++;
        }
        // Past the last step the result is true, so the views stay visible after the blink.
        return true;
    }

    @Override
    public void refresh() {
        // The title is wrapped in double quotes; a null title gives just the two quotes.
        titleView.setText(String.format("\"%s\"", getTitle() == null ? "" : getTitle()));
        placeView.setText(getPlace() == null ? "" : getPlace());
        dateView.setText(getDate() == null ? "" : getDate());
        authorView.setText(getAuthor() == null ? "" : getAuthor());
    }
}
