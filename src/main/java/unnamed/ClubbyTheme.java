package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalderel.app.entity.VideoProject;

import video.shows.videoshow.video.R;

/**
 * Title that grows, then place text that slides out under it and fades in. Times are in ms.
 */
public class ClubbyTheme extends BaseTheme {

    private LinearLayout root;
    private FrameLayout titleLayout;

    private LinearLayout.LayoutParams placeSlideParams;
    private TextView titleView;
    private TextView placeView;


    private boolean titleGrown;
    private long lastTime;
    private ViewGroup.LayoutParams placeParams;
    private int titleSize;

    public ClubbyTheme(Context c, float f, int i, int i2, VideoProject myData) {
        super(c, f, i, i2, myData);
        // titleSize is in sp, because setTextSize(float) defaults to sp.
        titleSize = 25;
        setPosition(i / 2, i2 / 2);
        root = (LinearLayout) LayoutInflater.from(c).inflate(R.layout.theme_clubby, null);
        titleLayout = (FrameLayout) root.findViewById(R.id.flTitleLayout);
        Typeface createFromAsset = Typeface.createFromAsset(c.getAssets(), "Fonts/Themes/Michroma.ttf");
        titleView = (TextView) root.findViewById(R.id.tvThemeTitle);
        titleView.setTypeface(createFromAsset);
        placeView = (TextView) root.findViewById(R.id.tvThemePlace);
        placeView.setTypeface(createFromAsset);
        // Original place params are kept so resetLayout can restore them after slidePlace swaps in
        // placeSlideParams.
        placeParams = placeView.getLayoutParams();
        setTexts();
        resetLayout();
    }

    /**
     * Returns to the starting state. This runs from the constructor and whenever draw sees j <
     * 150, so replaying from the start restarts the animation.
     */
    private void resetLayout() {
        titleSize = 25;
        titleGrown = false;
        placeView.setLayoutParams(placeParams);
        placeView.setVisibility(View.INVISIBLE);
        measureTitle();
        root.measure(MeasureSpec.makeMeasureSpec(getWidth(), 1073741824), MeasureSpec.makeMeasureSpec(getHeight(), 1073741824));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        titleView.setVisibility(View.VISIBLE);
    }

    // Lays out the title at its enlarged size to find the width the place text slides to.
    private void measureTitle() {
        titleView.setVisibility(View.INVISIBLE);
        // 25 sp plus 7 px is the enlarged title size. Unit 0 is pixels.
        titleView.setTextSize(25.0f);
        titleView.setTextSize(0, titleView.getTextSize() + 7.0f);
        root.measure(MeasureSpec.makeMeasureSpec(getWidth(), 1073741824), MeasureSpec.makeMeasureSpec(getHeight(), 1073741824));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        int right = titleView.getRight();
        // Width is the title's right edge. Height 0 with weight 1 takes the remaining vertical
        // space. Gravity 53 is TOP | RIGHT.
        placeSlideParams = new LinearLayout.LayoutParams(right, 0);
        placeSlideParams.weight = 1.0f;
        placeSlideParams.gravity = 53;
        // The title then shows at 14 sp until growTitle.
        titleView.setTextSize(14.0f);
    }

    @Override
    public void draw(Canvas canvas, long j) {
        if (j < 150) {
            lastTime = j;
            // Resetting lastTime lets slidePlace run again on the next pass.
            resetLayout();
        }
        // Nothing is drawn outside the range 300–3400.
        if (j > 300 && j <= 3400) {
            if (j > 2300 && j <= 2600) {
                placeView.setVisibility(View.VISIBLE);
                fadePlace(j);
            }
            // titleGrown makes growTitle run only once per pass.
            if (j > 1550 && !titleGrown) {
                titleGrown = true;
                growTitle();
            }
            // Requiring j > lastTime means a repeated or earlier frame time does not grow the
            // title again.
            if (j > lastTime && j > 1850 && j < 2850) {
                lastTime = j;
                slidePlace(j);
            }
            root.draw(canvas);
        }
    }

    private void fadePlace(long j) {
        // For example, j = 2450 gives 150/300 = 0.5.
        float f = ((float) (j - 2300)) / 300.0f;
        if (f > 1.0f) {
            f = 1.0f;
        }
        placeView.setAlpha(f);
    }

    private void growTitle() {
        titleView.setTextSize((float) titleSize);
        root.measure(MeasureSpec.makeMeasureSpec(getWidth(), 1073741824), MeasureSpec.makeMeasureSpec(getHeight(), 1073741824));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
    }

    private void slidePlace(long j) {
        // Growth is cumulative at 0.5 px per call. Only titleLayout is laid out again after the
        // root is measured.
        titleView.setTextSize(0, titleView.getTextSize() + 0.5f);
        placeView.setLayoutParams(placeSlideParams);
        root.measure(MeasureSpec.makeMeasureSpec(getWidth(), 1073741824), MeasureSpec.makeMeasureSpec(getHeight(), 1073741824));
        titleLayout.layout(0, 0, titleLayout.getMeasuredWidth(), titleLayout.getMeasuredHeight());
    }

    private void setTexts() {
        titleView.setText(getTitle() == null ? "" : getTitle());
        placeView.setText(getPlace() == null ? "" : getPlace());
    }

    @Override
    public void refresh() {
        setTexts();
    }
}
