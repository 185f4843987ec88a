/*
 * Draws the project title as large yellow shadowed text centered in a full-frame container. It is
 * shown from just after 2000 ms up to 5056 ms while fading out along ThemeAnimator's NYC90 fade
 * curve. SUBURB gets its own typeface and every other theme shares one. refresh sets the new title
 * and remeasures the container, so the centered text follows the new text width.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalderel.app.entity.VideoProject;

public class TitleTheme extends BaseTheme {

    private FrameLayout container;
    private TextView titleView;

    public TitleTheme(Context context, float scale, int width, int height, VideoProject videoProject, Theme theme) {
        super(context, scale, width, height, videoProject);
        setPosition(width / 2, height / 2);
        this.container = new FrameLayout(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        String typefacePath =
                theme == Theme.SUBURB
                ? "Fonts/Themes/TektonPro-BoldCond.otf"
                : "Fonts/Themes/STIXGeneral-Italic.ttf";
        Typeface font = Typeface.createFromAsset(
                context.getAssets(), typefacePath);
        this.titleView = new TextView(context);
        this.titleView.setLayoutParams(layoutParams);
        // With no unit the size is in scaled pixels, unlike the raw pixels TitleAuthorTheme uses,
        // and the scale argument does not change it.
        this.titleView.setTextSize(40.0f);
        this.titleView.setTextColor(Color.YELLOW);
        this.titleView.setTypeface(font);
        this.titleView.setShadowLayer(1.6f, 1.5f, 1.3f, Color.BLACK);
        this.container.addView(this.titleView);
        setTitleText();
        // The container is measured and laid out at the full frame size; refresh measures it again
        // at that size for the new text.
        this.container.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        this.container.layout(0, 0, this.container.getMeasuredWidth(), this.container.getMeasuredHeight());
    }

    @Override
    public void draw(Canvas canvas, long timeMs) {
        // Nothing is drawn at or before 2000 or after 5056; the fade uses NYC90's curve whichever
        // theme built this object.
        if (timeMs > 2000 && timeMs <= 5056) {
            setGroupAlpha(this.container, 1.0f - ThemeAnimator.getFadeOutProgress(Theme.NYC90, timeMs));
            this.container.draw(canvas);
        }
    }

    private void setTitleText() {
        this.titleView.setText(getTitle() == null ? "" : getTitle());
    }

    @Override
    public void refresh() {
        setTitleText();
        // The container's own width and height come from the layout done in the constructor.
        this.container.measure(View.MeasureSpec.makeMeasureSpec(this.container.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(this.container.getHeight(), View.MeasureSpec.EXACTLY));
        this.container.layout(0, 0, this.container.getMeasuredWidth(), this.container.getMeasuredHeight());
    }
}
