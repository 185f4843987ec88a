/*
 * Animates a title and a place line. The title is drawn small and enlarges at about 1.55 s, then
 * grows a little on each new frame while the place text moves into a slot as wide as the enlarged
 * title and fades in below it. The constructor, and any frame before 150 ms, call resetLayout,
 * which pre-measures the enlarged title to build the slot's layout parameters and then restores
 * the small state. draw steps through the timeline, using the titleGrown flag and lastTime so that
 * each step runs only for new frames.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalderel.app.entity.VideoProject;

import video.shows.videoshow.video.R;

public class ClubbyTheme extends BaseTheme {

    private LinearLayout root;
    private FrameLayout titleLayout;

    private LinearLayout.LayoutParams placeSlideParams;
    private TextView titleView;
    private TextView placeView;


    /**
     * Set once the title has been enlarged, so growTitle runs only once until resetLayout clears
     * the flag.
     */
    private boolean titleGrown;
    /**
     * Time of the last frame that slid the place text; set to the current time when draw sees a
     * frame before 150.
     */
    private long lastTime;
    /**
     * Original layout parameters of the place text, restored by resetLayout after slidePlace has
     * swapped them out.
     */
    private ViewGroup.LayoutParams placeParams;
    private int titleSize;

    public ClubbyTheme(Context context, float scale, int width, int height, VideoProject project) {
        super(context, scale, width, height, project);
        // The scale argument goes only to the base class; sizes here are sp values and fixed pixel
        // steps.
        titleSize = 25;
        setPosition(width / 2, height / 2);
        root = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.theme_clubby, null);
        titleLayout = root.findViewById(R.id.flTitleLayout);
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "Fonts/Themes/Michroma.ttf");
        titleView = root.findViewById(R.id.tvThemeTitle);
        titleView.setTypeface(typeface);
        placeView = root.findViewById(R.id.tvThemePlace);
        placeView.setTypeface(typeface);
        placeParams = placeView.getLayoutParams();
        // The texts are set before the layout pass, so the measured title width matches the real
        // title.
        setTexts();
        resetLayout();
    }

    /**
     * Returns to the starting state. This runs from the constructor and whenever draw sees time <
     * 150, so replaying from the start restarts the animation.
     */
    private void resetLayout() {
        titleSize = 25;
        titleGrown = false;
        placeView.setLayoutParams(placeParams);
        placeView.setVisibility(View.INVISIBLE);
        measureTitle();
        root.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        titleView.setVisibility(View.VISIBLE);
    }

    // Lays out the title at its enlarged size to find the width the place text slides to.
    private void measureTitle() {
        titleView.setVisibility(View.INVISIBLE);
        // 25 sp plus 7 px is the enlarged title size.
        titleView.setTextSize(25.0f);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getTextSize() + 7.0f);
        root.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        int right = titleView.getRight();
        // Width is the title's right edge. Height 0 with weight 1 takes the remaining vertical
        // space.
        placeSlideParams = new LinearLayout.LayoutParams(right, 0);
        placeSlideParams.weight = 1.0f;
        placeSlideParams.gravity = Gravity.TOP | Gravity.RIGHT;
        // The title goes back to its small 14 sp size, and resetLayout then lays the frame out
        // again at that size.
        titleView.setTextSize(14.0f);
    }

    @Override
    public void draw(Canvas canvas, long time) {
        if (time < 150) {
            lastTime = time;
            resetLayout();
        }
        // Only frames from 300 to 3400 ms are drawn. Once the place text is shown after 2300, it
        // stays visible until the next reset.
        if (time > 300 && time <= 3400) {
            if (time > 2300 && time <= 2600) {
                placeView.setVisibility(View.VISIBLE);
                fadePlace(time);
            }
            if (time > 1550 && !titleGrown) {
                titleGrown = true;
                growTitle();
            }
            // Requiring time > lastTime means a repeated or earlier frame time does not grow the
            // title again.
            if (time > lastTime && time > 1850 && time < 2850) {
                lastTime = time;
                slidePlace(time);
            }
            root.draw(canvas);
        }
    }

    private void fadePlace(long time) {
        // For example, time = 2450 gives 150/300 = 0.5.
        float alpha = ((float) (time - 2300)) / 300.0f;
        if (alpha > 1.0f) {
            alpha = 1.0f;
        }
        placeView.setAlpha(alpha);
    }

    private void growTitle() {
        titleView.setTextSize((float) titleSize);
        root.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
    }

    private void slidePlace(long time) {
        // The title grows by 0.5 px on each accepted frame, so the total growth depends on the
        // frame rate: 30 frames inside the 1850–2850 window add 15 px.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getTextSize() + 0.5f);
        placeView.setLayoutParams(placeSlideParams);
        root.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        // After the whole root is measured, only the title container is laid out again.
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
