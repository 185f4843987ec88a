/*
 * Builds a full-frame FrameLayout holding a vertical card of two TextViews in the bottom-start
 * corner. The constructor fills in the texts and measures and lays out everything once at the
 * output size, and draw afterwards only sets the group alpha on each frame. themeText is the
 * shared text style that SpeedyTheme also uses.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalderel.app.entity.VideoProject;

/**
 * A holiday card in the lower left: the place in large letters over the date, fading in at the
 * start and out again.
 */
public class VacayTheme extends BaseTheme {

    private final FrameLayout container;
    private final TextView placeView;
    private final TextView dateView;

    public VacayTheme(Context context, float scale, int width, int height, VideoProject project) {
        super(context, scale, width, height, project);
        setPosition(width / 2, height / 2);
        Typeface font = Typeface.createFromAsset(context.getAssets(), "Fonts/Themes/Lato-Bold.ttf");
        container = new FrameLayout(context);
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        // The card sits 24 scaled units in from the start edge and from the bottom edge.
        int margin = (int) (24 * scale);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
        params.setMargins(margin, 0, 0, margin);
        card.setLayoutParams(params);
        placeView = themeText(context, font, 44 * scale);
        dateView = themeText(context, font, 20 * scale);
        card.addView(placeView);
        card.addView(dateView);
        container.addView(card);
        // The texts are set before measure and layout, because the wrap-content views take their
        // size from their text.
        refresh();
        container.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, width, height);
    }

    /**
     * Gives white text with a black shadow of radius 2, offset 1.5 both ways, so it stays readable
     * over light video. setTextSize with only a float takes the size in sp.
     */
    static TextView themeText(Context context, Typeface font, float size) {
        TextView text = new TextView(context);
        text.setTypeface(font);
        text.setTextSize(size);
        text.setTextColor(0xFFFFFFFF);
        text.setShadowLayer(2f, 1.5f, 1.5f, 0xFF000000);
        return text;
    }

    @Override
    public void refresh() {
        String place = getPlace();
        // An empty or null place falls back to the title.
        placeView.setText(place == null || place.isEmpty() ? getTitle() : place);
        dateView.setText(getDate());
    }

    /**
     * Fades in over 500 ms from 300 ms, holds, and fades out over 500 ms from 3000 ms.
     */
    @Override
    public void draw(Canvas canvas, long timeMs) {
        float alpha = fadeInOut(timeMs, 300, 3000, 500, 500);
        // Nothing is drawn when the alpha is 0, which is outside the fade span.
        if (alpha > 0f) {
            setGroupAlpha(container, alpha);
            container.draw(canvas);
        }
    }
}
