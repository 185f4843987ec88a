/*
 * Draws a centred title card: two thin lines grow outward from the middle while the title fades
 * in, then the author fades in below, everything holds, and all parts fade out together. The
 * constructor inflates the layout, sizes and fits both texts, and lays the whole frame out once,
 * recording the full line width. After that, draw only changes alpha, visibility and the two
 * lines' bounds for the given time in ms. refresh swaps the texts without re-measuring.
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

public class ClassicTheme extends BaseTheme {

    private FrameLayout root;

    private TextView titleView;
    private TextView authorView;
    private View topLine;
    private View bottomLine;

    /**
     * Full width of the lines as laid out in the constructor; draw grows them from 0 up to this
     * value.
     */
    private int lineWidth;

    public ClassicTheme(Context context, float scale, int width, int height, VideoProject project) {
        super(context, scale, width, height, project);
        setPosition(width / 2, height / 2);
        // Portrait and square frames get 60% of the scale, so a scale of 2 gives titles of 30 *
        // 1.2 = 36 px.
        if (width <= height) {
            scale *= 0.6f;
        }
        root = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.theme_basic, null);
        // Padding is in px from the scale, so scale 2 gives 10 px above and below each text. The
        // fit width also takes off twice this padding, e.g. 1280 - 20 = 1260 px.
        int padding = (int) (scale * 5.0f);
        titleView = root.findViewById(R.id.tvThemeTitle);
        titleView.setText(getTitle() == null ? "" : getTitle());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30.0f * scale);
        titleView.setTypeface(Typeface.createFromAsset(context.getAssets(), "Fonts/Themes/Lato-Thin.ttf"));
        titleView.setPadding(0, padding, 0, padding);
        float fitTextSize = fitTextSize(titleView, (float) (width - (padding * 2)));
        // Only a smaller fitted size is applied, so a long title shrinks to the available width
        // and a short one keeps 30 * scale px.
        if (fitTextSize < titleView.getTextSize()) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fitTextSize);
        }
        authorView = root.findViewById(R.id.tvThemeAuthor);
        authorView.setText(getAuthor() == null ? "" : getAuthor());
        authorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15.0f * scale);
        authorView.setTypeface(Typeface.createFromAsset(context.getAssets(), "Fonts/Themes/Lato-Regular.ttf"));
        authorView.setPadding(0, padding, 0, padding);
        fitTextSize = fitTextSize(authorView, (float) (width - (padding * 2)));
        if (fitTextSize < authorView.getTextSize()) {
            authorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fitTextSize);
        }
        topLine = root.findViewById(R.id.vThemeCenterLineTop);
        bottomLine = root.findViewById(R.id.vThemeCenterLineBottom);
        // This layout pass fixes each child's position and the lines' top and bottom, which draw
        // reuses when it resizes the lines.
        root.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        lineWidth = topLine.getMeasuredWidth();
    }

    @Override
    public void draw(Canvas canvas, long time) {
        float alpha = 0.0f;
        float authorAlpha = 1.0f;
        // Nothing is drawn before 350 ms. From 5350 to 5950 all parts fade out together, and after
        // 5950 nothing is drawn.
        if (time < 350 || time >= 5350) {
            if (time >= 5350 && time <= 5950) {
                // Time remaining in the fade. For example, time = 5650 gives 300/600 = 0.5 alpha.
                time = 5950 - time;
                alpha = ((float) time) / 600.0f;
                if (alpha <= 0.0f) {
                    alpha = 0.0f;
                }
                titleView.setAlpha(alpha);
                authorView.setAlpha(alpha);
                topLine.setAlpha(alpha);
                bottomLine.setAlpha(alpha);
                root.draw(canvas);
            }
            return;
        }
        // Grow both center lines from the middle outwards.
        if (time <= 1600) {
            // Fraction of full line width. For example, time = 975 gives 0.5, which is half of
            // lineWidth.
            float lineWidthNow = ((float) (time - 350)) / 1250.0f;
            if (lineWidthNow > 1.0f) {
                lineWidthNow = 1.0f;
            }
            lineWidthNow *= (float) lineWidth;
            topLine.measure(MeasureSpec.makeMeasureSpec((int) lineWidthNow, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(topLine.getMeasuredHeight(), MeasureSpec.EXACTLY));
            // Each line is laid out again around the root's horizontal middle, keeping its top and
            // bottom, so it grows equally on both sides. After 1600 the lines keep their last
            // layout.
            topLine.layout((root.getMeasuredWidth() / 2) - (topLine.getMeasuredWidth() / 2), topLine.getTop(), (root.getMeasuredWidth() / 2) + (topLine.getMeasuredWidth() / 2), topLine.getBottom());
            bottomLine.measure(MeasureSpec.makeMeasureSpec((int) lineWidthNow, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bottomLine.getMeasuredHeight(), MeasureSpec.EXACTLY));
            bottomLine.layout((root.getMeasuredWidth() / 2) - (bottomLine.getMeasuredWidth() / 2), bottomLine.getTop(), (root.getMeasuredWidth() / 2) + (bottomLine.getMeasuredWidth() / 2), bottomLine.getBottom());
            // Line alpha is set back to 1 here because the fade-out branch lowers it, which
            // matters when playback starts again.
            topLine.setAlpha(1.0f);
            bottomLine.setAlpha(1.0f);
        }
        if (time >= 350) {
            titleView.setVisibility(View.VISIBLE);
            // The title fades in over the same 1250 ms in which the lines grow, so it reaches full
            // alpha at 1600.
            float titleAlpha = ((float) (time - 350)) / 1250.0f;
            if (titleAlpha > 1.0f) {
                titleAlpha = 1.0f;
            }
            titleView.setAlpha(titleAlpha);
        } else {
            titleView.setVisibility(View.INVISIBLE);
        }
        if (time >= 1600) {
            authorView.setVisibility(View.VISIBLE);
            // Author fades in over 1000 ms starting at 1600. For example, time = 2100 gives 0.5, and
            // after 2600 it stays at 1.
            alpha = ((float) (time - 1600)) / 1000.0f;
            if (alpha <= 1.0f) {
                authorAlpha = alpha;
            }
            authorView.setAlpha(authorAlpha);
        } else {
            authorView.setVisibility(View.INVISIBLE);
        }
        root.draw(canvas);
    }

    @Override
    public void refresh() {
        // The texts are replaced without re-measuring, so sizes and positions stay as the
        // constructor set them.
        titleView.setText(getTitle() == null ? "" : getTitle());
        authorView.setText(getAuthor() == null ? "" : getAuthor());
        authorView = root.findViewById(R.id.tvThemeAuthor);
        authorView.setText(getAuthor() == null ? "" : getAuthor());
    }
}
