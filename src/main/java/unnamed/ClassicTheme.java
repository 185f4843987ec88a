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
 * Title drawn between two centre lines that grow outwards, with the author fading in afterwards.
 * Times are in ms.
 */
public class ClassicTheme extends BaseTheme {

    private FrameLayout root;

    private TextView titleView;
    private TextView authorView;
    private View topLine;
    private View bottomLine;

    private int lineWidth;

    public ClassicTheme(Context c, float f, int i, int i2, VideoProject myData) {
        super(c, f, i, i2, myData);
        setPosition(i / 2, i2 / 2);
        // Portrait or square frames scale the text down to 60%.
        if (i <= i2) {
            f *= 0.6f;
        }
        root = (FrameLayout) LayoutInflater.from(c).inflate(R.layout.theme_basic, null);
        // Padding of 5 × scale px. The fit width for both texts is the frame width less twice
        // this; for example, scale 2 gives padding 10 and a fit width of width - 20.
        int i3 = (int) (f * 5.0f);
        titleView = (TextView) root.findViewById(R.id.tvThemeTitle);
        titleView.setText(getTitle() == null ? "" : getTitle());
        titleView.setTextSize(0, 30.0f * f);
        titleView.setTypeface(Typeface.createFromAsset(c.getAssets(), "Fonts/Themes/Lato-Thin.ttf"));
        titleView.setPadding(0, i3, 0, i3);
        float fitTextSize = fitTextSize(titleView, (float) (i - (i3 * 2)));
        if (fitTextSize < titleView.getTextSize()) {
            titleView.setTextSize(0, fitTextSize);
        }
        authorView = (TextView) root.findViewById(R.id.tvThemeAuthor);
        authorView.setText(getAuthor() == null ? "" : getAuthor());
        authorView.setTextSize(0, 15.0f * f);
        authorView.setTypeface(Typeface.createFromAsset(c.getAssets(), "Fonts/Themes/Lato-Regular.ttf"));
        authorView.setPadding(0, i3, 0, i3);
        fitTextSize = fitTextSize(authorView, (float) (i - (i3 * 2)));
        if (fitTextSize < authorView.getTextSize()) {
            authorView.setTextSize(0, fitTextSize);
        }
        topLine = root.findViewById(R.id.vThemeCenterLineTop);
        bottomLine = root.findViewById(R.id.vThemeCenterLineBottom);
        root.measure(MeasureSpec.makeMeasureSpec(i, 1073741824), MeasureSpec.makeMeasureSpec(i2, 1073741824));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        // Full line width from the complete layout. draw() resizes the lines as a fraction of this
        // value.
        lineWidth = topLine.getMeasuredWidth();
    }

    @Override
    public void draw(Canvas canvas, long j) {
        float f2 = 0.0f;
        float f = 1.0f;
        // Timeline: nothing before 350, animation from 350 to 5350, fade-out from 5350 to 5950,
        // nothing afterwards.
        if (j < 350 || j >= 5350) {
            if (j >= 5350 && j <= 5950) {
                // Time remaining in the fade. For example, j = 5650 gives 300/600 = 0.5 alpha.
                j = 5950 - j;
                f2 = ((float) j) / 600.0f;
                if (f2 <= 0.0f) {
                    f2 = 0.0f;
                }
                titleView.setAlpha(f2);
                authorView.setAlpha(f2);
                topLine.setAlpha(f2);
                bottomLine.setAlpha(f2);
                root.draw(canvas);
            }
            return;
        }
        // Grow both center lines from the middle outwards.
        if (j <= 1600) {
            // Fraction of full line width. For example, j = 975 gives 0.5, which is half of
            // lineWidth.
            float f3 = ((float) (j - 350)) / 1250.0f;
            if (f3 > 1.0f) {
                f3 = 1.0f;
            }
            f3 *= (float) lineWidth;
            // Re-measured and re-laid out every frame around the root's centre, keeping the line's
            // existing top and bottom.
            topLine.measure(MeasureSpec.makeMeasureSpec((int) f3, 1073741824), MeasureSpec.makeMeasureSpec(topLine.getMeasuredHeight(), 1073741824));
            topLine.layout((root.getMeasuredWidth() / 2) - (topLine.getMeasuredWidth() / 2), topLine.getTop(), (root.getMeasuredWidth() / 2) + (topLine.getMeasuredWidth() / 2), topLine.getBottom());
            bottomLine.measure(MeasureSpec.makeMeasureSpec((int) f3, 1073741824), MeasureSpec.makeMeasureSpec(bottomLine.getMeasuredHeight(), 1073741824));
            bottomLine.layout((root.getMeasuredWidth() / 2) - (bottomLine.getMeasuredWidth() / 2), bottomLine.getTop(), (root.getMeasuredWidth() / 2) + (bottomLine.getMeasuredWidth() / 2), bottomLine.getBottom());
            topLine.setAlpha(1.0f);
            bottomLine.setAlpha(1.0f);
        }
        if (j >= 350) {
            titleView.setVisibility(View.VISIBLE);
            // Title fades in over the same 1250 ms that the lines grow.
            float f4 = ((float) (j - 350)) / 1250.0f;
            if (f4 > 1.0f) {
                f4 = 1.0f;
            }
            titleView.setAlpha(f4);
        } else {
            titleView.setVisibility(View.INVISIBLE);
        }
        if (j >= 1600) {
            authorView.setVisibility(View.VISIBLE);
            // Author fades in over 1000 ms starting at 1600. For example, j = 2100 gives 0.5, and
            // after 2600 it stays at 1.
            f2 = ((float) (j - 1600)) / 1000.0f;
            if (f2 <= 1.0f) {
                f = f2;
            }
            authorView.setAlpha(f);
        } else {
            authorView.setVisibility(View.INVISIBLE);
        }
        root.draw(canvas);
    }

    @Override
    public void refresh() {
        titleView.setText(getTitle() == null ? "" : getTitle());
        authorView.setText(getAuthor() == null ? "" : getAuthor());
        authorView = (TextView) root.findViewById(R.id.tvThemeAuthor);
        authorView.setText(getAuthor() == null ? "" : getAuthor());
    }
}
