/*
 * Shows a quoted title and, below it, the author, place and date, fading them in one after another
 * and out together. The constructor sets one italic typeface and a common text size from the
 * frame's scale, fills the texts and lays the frame out once. draw only sets visibility and alpha
 * for the time in ms: the title fades in over 250–750, the details over 1200–1700, everything
 * holds, then all fade out over 5250–5850.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalderel.app.entity.VideoProject;

import video.shows.videoshow.video.R;

public class MusicVidTheme extends BaseTheme {

    private FrameLayout root;
    private TextView titleView;
    private TextView placeView;
    private TextView dateView;
    private TextView authorView;

    public MusicVidTheme(Context context, float scale, int width, int height, VideoProject project) {
        super(context, scale, width, height, project);
        setPosition(width / 2, height / 2);
        // Square frames use 70% of the scale and portrait frames 80%, so with scale 2 a portrait
        // frame gets 14 * 1.6 = 22.4 px text.
        if (width == height) {
            scale *= 0.7f;
        } else if (width < height) {
            scale *= 0.8f;
        }
        root = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.theme_musicvid, null);
        titleView = root.findViewById(R.id.tvThemeTitle);
        placeView = root.findViewById(R.id.tvThemePlace);
        dateView = root.findViewById(R.id.tvThemeDate);
        authorView = root.findViewById(R.id.tvThemeAuthor);
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "Fonts/Themes/JosefinSans-Italic.ttf");
        titleView.setTypeface(typeface);
        placeView.setTypeface(typeface);
        dateView.setTypeface(typeface);
        authorView.setTypeface(typeface);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14.0f * scale);
        placeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14.0f * scale);
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14.0f * scale);
        authorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14.0f * scale);
        setTexts();
        root.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
    }

    @Override
    public void draw(Canvas canvas, long time) {
        // alpha is reused for the title and detail fades. detailAlpha starts at 1 and takes the
        // computed value only while it is at most 1.
        float alpha = 0.0f;
        float detailAlpha = 1.0f;
        // Nothing is drawn at or before 250 ms or after 5850 ms.
        if (time > 250 && time < 5250) {
            if (time > 250) {
                titleView.setVisibility(View.VISIBLE);
                long titleTime = time - 250;
                // For example, time = 500 gives 250/500 = 0.5.
                alpha = ((float) titleTime) / 500.0f;
                if (alpha > 1.0f) {
                    alpha = 1.0f;
                }
                titleView.setAlpha(alpha);
            } else {
                titleView.setVisibility(View.INVISIBLE);
            }
            if (time > 1200) {
                authorView.setVisibility(View.VISIBLE);
                placeView.setVisibility(View.VISIBLE);
                dateView.setVisibility(View.VISIBLE);
                // Details start 950 ms after the title. For example, time = 1450 gives 0.5.
                time -= 1200;
                alpha = ((float) time) / 500.0f;
                if (alpha <= 1.0f) {
                    // Past 1700 the computed alpha exceeds 1, so the details stay at full alpha.
                    detailAlpha = alpha;
                }
                authorView.setAlpha(detailAlpha);
                placeView.setAlpha(detailAlpha);
                dateView.setAlpha(detailAlpha);
            } else {
                authorView.setVisibility(View.INVISIBLE);
                placeView.setVisibility(View.INVISIBLE);
                dateView.setVisibility(View.INVISIBLE);
            }
            root.draw(canvas);
        } else if (time >= 5250 && time <= 5850) {
            // For example, time = 5550 gives 300/600 = 0.5.
            time = 5850 - time;
            alpha = ((float) time) / 600.0f;
            if (alpha <= 0.0f) {
                alpha = 0.0f;
            }
            titleView.setAlpha(alpha);
            authorView.setAlpha(alpha);
            placeView.setAlpha(alpha);
            dateView.setAlpha(alpha);
            root.draw(canvas);
        }
    }

    /**
     * A null author leaves the author line empty instead of showing the "by" prefix alone; a null
     * title still gives a pair of quotes.
     */
    private void setTexts() {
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
        // The texts are replaced without re-measuring the frame.
        setTexts();
    }
}
