package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.TypedValue;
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

    public BlurTheme(Context context, float scale, int width, int height, VideoProject project) {
        super(context, scale, width, height, project);
        setPosition(width / 2, height / 2);
        // Portrait or square frames, where width is not greater than height, scale the text down
        // to 60%.
        if (width <= height) {
            scale *= 0.6f;
        }
        rootView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.theme_blur, null);
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "Fonts/Themes/Montserrat-Regular.otf");
        titleView = rootView.findViewById(R.id.tvThemeTitle);
        authorView = rootView.findViewById(R.id.tvThemeAuthor);
        setTexts();
        titleView.setTypeface(typeface);
        // The fitted size is applied only when it is smaller, so text is shrunk to fit the frame
        // width and never enlarged.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 32.0f * scale);
        float fitTextSize = fitTextSize(titleView, (float) width);
        if (fitTextSize < titleView.getTextSize()) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fitTextSize);
        }
        authorView.setTypeface(typeface);
        authorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 32.0f * scale);
        fitTextSize = fitTextSize(authorView, (float) width);
        if (fitTextSize < authorView.getTextSize()) {
            authorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fitTextSize);
        }
        // MeasureSpec.EXACTLY forces the root to the frame size. The child widths measured here are
        // used for centring below.
        rootView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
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
    public void draw(Canvas canvas, long time) {
        float alpha = 1.0f;
        // Nothing is drawn before time = 1000 or once elapsed reaches 6000. The timeline is fade-in
        // over 0–1200, hold until holdEnd (4800), then fade-out over the last 1200.
        if (elapsed(time) < 6000 && time > 1000) {
            if (elapsed(time) < 1200) {
                alpha = ((float) elapsed(time)) / 1200.0f;
                if (alpha > 1.0f) {
                    alpha = 1.0f;
                }
                rootView.setAlpha(alpha);
                drawFaded(canvas, alpha);
            } else if (elapsed(time) <= holdEnd) {
                rootView.setAlpha(alpha);
                authorView.setAlpha(alpha);
                titleView.setAlpha(alpha);
                authorView.setX((float) authorX);
                titleView.setX((float) titleX);
                rootView.draw(canvas);
            } else {
                // For example, elapsed 5400 gives 1 - 600/1200 = 0.5.
                alpha = 1.0f - (((float) (elapsed(time) - holdEnd)) / 1200.0f);
                if (alpha < 0.0f) {
                    alpha = 0.0f;
                }
                rootView.setAlpha(alpha);
                drawFaded(canvas, alpha);
            }
        }
    }

    // Draws the texts once, then horizontally shifted faint copies to fake a motion blur.
    private void drawFaded(Canvas canvas, float alpha) {
        // The main copy never goes below 0.1 alpha: alpha = 0 gives 0.1 and alpha = 1 gives 1.0.
        float copyAlpha = (0.9f * alpha) + 0.1f;
        authorView.setAlpha(copyAlpha);
        titleView.setAlpha(copyAlpha);
        authorView.setX((float) authorX);
        titleView.setX((float) titleX);
        rootView.draw(canvas);
        float smearScale = 0.1f;
        float shift = 0.0f;
        // Four pairs of copies at ±4, 8, 12 and 16 px. Their alpha is (1 - alpha) * 0.1, so the smear
        // is strongest when the main text is faintest.
        for (int i = 0; i < 4; i++) {
            copyAlpha = (1.0f - alpha) * smearScale;
            shift += 4.0f;
            authorView.setAlpha(copyAlpha);
            titleView.setAlpha(copyAlpha);
            authorView.setX(((float) authorX) - shift);
            titleView.setX(((float) titleX) - shift);
            rootView.draw(canvas);
            authorView.setX(((float) authorX) + shift);
            titleView.setX(((float) titleX) + shift);
            rootView.draw(canvas);
        }
    }

    private int elapsed(long time) {
        // The timeline starts at time = 1000, so elapsed is negative before that.
        return (int) (time - 1000);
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
