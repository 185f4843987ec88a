package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalderel.app.entity.VideoProject;

import video.shows.videoshow.video.R;

/**
 * Title fades in first, then author, place and date. All four fade out together. Times are in ms.
 */
public class MusicVidTheme extends BaseTheme {

    private FrameLayout root;
    private TextView titleView;
    private TextView placeView;
    private TextView dateView;
    private TextView authorView;

    public MusicVidTheme(Context c, float f, int i, int i2, VideoProject myData) {
        super(c, f, i, i2, myData);
        setPosition(i / 2, i2 / 2);
        // Square frames scale text to 70% and portrait frames to 80%. Landscape frames keep the
        // full scale.
        if (i == i2) {
            f *= 0.7f;
        } else if (i < i2) {
            f *= 0.8f;
        }
        root = (FrameLayout) LayoutInflater.from(c).inflate(R.layout.theme_musicvid, null);
        titleView = (TextView) root.findViewById(R.id.tvThemeTitle);
        placeView = (TextView) root.findViewById(R.id.tvThemePlace);
        dateView = (TextView) root.findViewById(R.id.tvThemeDate);
        authorView = (TextView) root.findViewById(R.id.tvThemeAuthor);
        Typeface createFromAsset = Typeface.createFromAsset(c.getAssets(), "Fonts/Themes/JosefinSans-Italic.ttf");
        titleView.setTypeface(createFromAsset);
        placeView.setTypeface(createFromAsset);
        dateView.setTypeface(createFromAsset);
        authorView.setTypeface(createFromAsset);
        titleView.setTextSize(0, 14.0f * f);
        placeView.setTextSize(0, 14.0f * f);
        dateView.setTextSize(0, 14.0f * f);
        authorView.setTextSize(0, 14.0f * f);
        setTexts();
        root.measure(MeasureSpec.makeMeasureSpec(i, 1073741824), MeasureSpec.makeMeasureSpec(i2, 1073741824));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
    }

    @Override
    public void draw(Canvas canvas, long j) {
        float f = 0.0f;
        float f2 = 1.0f;
        // Visible from 250 to 5250, with a fade-out from 5250 to 5850.
        if (j > 250 && j < 5250) {
            if (j > 250) {
                titleView.setVisibility(View.VISIBLE);
                long j2 = j - 250;
                // For example, j = 500 gives 250/500 = 0.5.
                f = ((float) j2) / 500.0f;
                if (f > 1.0f) {
                    f = 1.0f;
                }
                titleView.setAlpha(f);
            } else {
                titleView.setVisibility(View.INVISIBLE);
            }
            if (j > 1200) {
                authorView.setVisibility(View.VISIBLE);
                placeView.setVisibility(View.VISIBLE);
                dateView.setVisibility(View.VISIBLE);
                // Details start 950 ms after the title. For example, j = 1450 gives 0.5.
                j -= 1200;
                f = ((float) j) / 500.0f;
                if (f <= 1.0f) {
                    f2 = f;
                }
                authorView.setAlpha(f2);
                placeView.setAlpha(f2);
                dateView.setAlpha(f2);
            } else {
                authorView.setVisibility(View.INVISIBLE);
                placeView.setVisibility(View.INVISIBLE);
                dateView.setVisibility(View.INVISIBLE);
            }
            root.draw(canvas);
        } else if (j >= 5250 && j <= 5850) {
            // For example, j = 5550 gives 300/600 = 0.5.
            j = 5850 - j;
            f = ((float) j) / 600.0f;
            if (f <= 0.0f) {
                f = 0.0f;
            }
            titleView.setAlpha(f);
            authorView.setAlpha(f);
            placeView.setAlpha(f);
            dateView.setAlpha(f);
            root.draw(canvas);
        }
    }

    private void setTexts() {
        // The title is always wrapped in quotes, so a missing title still shows the quote marks.
        // The author gets a "by" prefix only when it is non-null.
        titleView.setText(String.format("\"%s\"", getTitle() == null ? "" : getTitle()));
        placeView.setText(getPlace() == null ? "" : getPlace());
        dateView.setText(getDate() == null ? "" : getDate());
        if (getAuthor() != null) {
            authorView.setText(String.format("by %s", getAuthor()));
        } else {
            authorView.setText("");
        }
    }

    @Override
    public void refresh() {
        setTexts();
    }
}
