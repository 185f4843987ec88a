package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalderel.app.entity.VideoProject;

import video.shows.videoshow.video.R;

/**
 * Title and author overlay that fades in, holds, and fades out, with faint shifted copies of the
 * text during the fades. Times are in ms.
 */
public class BlurTheme extends BaseTheme {

    private ViewGroup rootView;
    private TextView titleView;
    private TextView authorView;

    private int holdEnd;

    private int authorX;
    private int titleX;

    public BlurTheme(Context c, float f, int i, int i2, VideoProject myData) {
        super(c, f, i, i2, myData);
        setPosition(i / 2, i2 / 2);
        // Portrait or square frames, where width is not greater than height, scale the text down
        // to 60%.
        if (i <= i2) {
            f *= 0.6f;
        }
        rootView = (ViewGroup) LayoutInflater.from(c).inflate(R.layout.theme_blur, null);
        Typeface createFromAsset = Typeface.createFromAsset(c.getAssets(), "Fonts/Themes/Montserrat-Regular.otf");
        titleView = (TextView) rootView.findViewById(R.id.tvThemeTitle);
        authorView = (TextView) rootView.findViewById(R.id.tvThemeAuthor);
        setTexts();
        titleView.setTypeface(createFromAsset);
        // Unit 0 is pixels. The fitted size is applied only when it is smaller, so text is shrunk
        // to fit the frame width and never enlarged.
        titleView.setTextSize(0, 32.0f * f);
        float fitTextSize = fitTextSize(titleView, (float) i);
        if (fitTextSize < titleView.getTextSize()) {
            titleView.setTextSize(0, fitTextSize);
        }
        authorView.setTypeface(createFromAsset);
        authorView.setTextSize(0, 32.0f * f);
        fitTextSize = fitTextSize(authorView, (float) i);
        if (fitTextSize < authorView.getTextSize()) {
            authorView.setTextSize(0, fitTextSize);
        }
        // 1073741824 is MeasureSpec.EXACTLY, which forces the root to the frame size. The child
        // widths measured here are used for centring below.
        rootView.measure(MeasureSpec.makeMeasureSpec(i, 1073741824), MeasureSpec.makeMeasureSpec(i2, 1073741824));
        rootView.layout(0, 0, rootView.getMeasuredWidth(), rootView.getMeasuredHeight());
        holdEnd = 4800;
        // Left edge that centres the view. For example, a frame 1080 wide with an author view 400
        // wide gives 340.
        authorX = (rootView.getMeasuredWidth() / 2) - (authorView.getMeasuredWidth() / 2);
        titleX = (rootView.getMeasuredWidth() / 2) - (titleView.getMeasuredWidth() / 2);
        authorView.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
    }

    @Override
    public void draw(Canvas canvas, long j) {
        float fo = 1.0f;
        // Nothing is drawn before j = 1000 or once elapsed reaches 6000. The timeline is fade-in
        // over 0–1200, hold until holdEnd (4800), then fade-out over the last 1200.
        if (elapsed(j) < 6000 && j > 1000) {
            if (elapsed(j) < 1200) {
                fo = ((float) elapsed(j)) / 1200.0f;
                if (fo > 1.0f) {
                    fo = 1.0f;
                }
                rootView.setAlpha(fo);
                drawFaded(canvas, fo);
            } else if (elapsed(j) <= holdEnd) {
                rootView.setAlpha(fo);
                authorView.setAlpha(fo);
                titleView.setAlpha(fo);
                authorView.setX((float) authorX);
                titleView.setX((float) titleX);
                rootView.draw(canvas);
            } else {
                // For example, elapsed 5400 gives 1 - 600/1200 = 0.5.
                fo = 1.0f - (((float) (elapsed(j) - holdEnd)) / 1200.0f);
                if (fo < 0.0f) {
                    fo = 0.0f;
                }
                rootView.setAlpha(fo);
                drawFaded(canvas, fo);
            }
        }
    }

    // Draws the texts once, then horizontally shifted faint copies to fake a motion blur.
    private void drawFaded(Canvas canvas, float f) {
        // The main copy never goes below 0.1 alpha: f = 0 gives 0.1 and f = 1 gives 1.0.
        float f2 = (0.9f * f) + 0.1f;
        authorView.setAlpha(f2);
        titleView.setAlpha(f2);
        authorView.setX((float) authorX);
        titleView.setX((float) titleX);
        rootView.draw(canvas);
        float f3 = 0.1f;
        float f4 = 0.0f;
        // Four pairs of copies at ±4, 8, 12 and 16 px. Their alpha is (1 - f) * 0.1, so the smear
        // is strongest when the main text is faintest.
        for (int i = 0; i < 4; i++) {
            f3 -= 0.0f;
            f2 = (1.0f - f) * f3;
            f4 += 4.0f;
            authorView.setAlpha(f2);
            titleView.setAlpha(f2);
            authorView.setX(((float) authorX) - f4);
            titleView.setX(((float) titleX) - f4);
            rootView.draw(canvas);
            authorView.setX(((float) authorX) + f4);
            titleView.setX(((float) titleX) + f4);
            rootView.draw(canvas);
        }
    }

    private int elapsed(long j) {
        // The timeline starts at j = 1000, so elapsed is negative before that.
        return (int) (j - 1000);
    }

    private void setTexts() {
        titleView.setText(getTitle() == null ? "" : getTitle());
        authorView.setText(getAuthor() == null ? "" : getAuthor());
    }

    @Override
    public void refresh() {
        setTexts();
    }
}
