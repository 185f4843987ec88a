package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalderel.app.entity.VideoProject;

import video.shows.videoshow.video.R;

/**
 * Title and details blink on in steps, hold, then blink off. Times are in ms.
 */
public class MusicVidBTheme extends BaseTheme {

    /**
     * Step boundaries as fractions of the blink duration. Seven boundaries make six steps, so this
     * array needs one more entry than onSteps and offSteps. With 500 ms the steps are 0–100,
     * 100–200, 200–275, 275–350, 350–425 and 425–500.
     */
    private final float[] stepTimes = new float[]{0.0f, 0.2f, 0.4f, 0.55f, 0.7f, 0.85f, 1.0f};
    private final boolean[] onSteps = new boolean[]{true, false, true, false, true, false};
    private final boolean[] offSteps = new boolean[]{false, true, false, true, false, true};

    private FrameLayout root;
    private TextView titleView;

    private TextView placeView;
    private TextView dateView;
    private TextView authorView;

    public MusicVidBTheme(Context c, float f, int i, int i2, VideoProject myData) {
        super(c, f, i, i2, myData);
        setPosition(i / 2, i2 / 2);
        // Square frames scale text to 70% and portrait frames to 90%.
        if (i == i2) {
            f *= 0.7f;
        } else if (i < i2) {
            f *= 0.9f;
        }
        root = (FrameLayout) LayoutInflater.from(c).inflate(R.layout.theme_musicvidb, null);
        titleView = (TextView) root.findViewById(R.id.tvThemeTitle);
        placeView = (TextView) root.findViewById(R.id.tvThemePlace);
        dateView = (TextView) root.findViewById(R.id.tvThemeDate);
        authorView = (TextView) root.findViewById(R.id.tvThemeAuthor);
        // Padding of 2 × scale px. The title gets twice this amount above and below.
        int i3 = (int) (f * 2.0f);
        titleView.setPadding(0, i3 * 2, 0, i3 * 2);
        titleView.setTypeface(Typeface.createFromAsset(c.getAssets(), "Fonts/Themes/OstrichSans-Bold.otf"));
        titleView.setTextSize(0, 32.0f * f);
        titleView.setTextColor(Color.RED);
        Typeface createFromAsset = Typeface.createFromAsset(c.getAssets(), "Fonts/Themes/OstrichSans-Black.otf");
        authorView.setTypeface(createFromAsset);
        placeView.setTypeface(createFromAsset);
        dateView.setTypeface(createFromAsset);
        authorView.setTextSize(0, 14.0f * f);
        placeView.setTextSize(0, 14.0f * f);
        placeView.setPadding(0, i3, 0, i3);
        dateView.setTextSize(0, 14.0f * f);
        // Texts are set before measuring so the layout reflects them.
        refresh();
        root.measure(MeasureSpec.makeMeasureSpec(i, 1073741824), MeasureSpec.makeMeasureSpec(i2, 1073741824));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
    }

    @Override
    public void draw(Canvas canvas, long j) {
        // Blink-in and hold run from 250 to 4250, and blink-out from 4250 to 4750. Nothing is
        // drawn outside these ranges.
        if (j >= 250 && j < 4250) {
            if (blinkOn(j, 250, stepTimes, onSteps, 500)) {
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.INVISIBLE);
            }
            // Details start their blink 500 ms after the title.
            if (blinkOn(j, 750, stepTimes, onSteps, 500)) {
                authorView.setVisibility(View.VISIBLE);
                placeView.setVisibility(View.VISIBLE);
                dateView.setVisibility(View.VISIBLE);
            } else {
                authorView.setVisibility(View.INVISIBLE);
                placeView.setVisibility(View.INVISIBLE);
                dateView.setVisibility(View.INVISIBLE);
            }
            root.draw(canvas);
        } else if (j >= 4250 && j < 4750) {
            if (blinkOn(j, 4250, stepTimes, offSteps, 500)) {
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

    // Visibility for the step of the blink sequence (starting at i, lasting i2 ms) that time j falls into.
    private boolean blinkOn(long j, int i, float[] fArr, boolean[] zArr, int i2) {
        // Hidden before the sequence starts. Once past the last step, the loop falls through and
        // returns visible.
        if (j < i) {
            return false;
        }
        int i3 = 0;
        while (i3 < zArr.length) {
            if (j >= i + (fArr[i3] * ((float) i2)) && j < i + (fArr[i3 + 1] * ((float) i2))) {
                return zArr[i3];
            }
            i3++;
        }
        return true;
    }

    @Override
    public void refresh() {
        titleView.setText(String.format("\"%s\"", getTitle() == null ? "" : getTitle()));
        placeView.setText(getPlace() == null ? "" : getPlace());
        dateView.setText(getDate() == null ? "" : getDate());
        authorView.setText(getAuthor() == null ? "" : getAuthor());
    }
}
