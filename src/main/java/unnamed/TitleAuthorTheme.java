/*
 * Animates a lower-third caption with the project's title and author onto a Canvas. A background
 * bar slides in from the left, then the title, then the author, and all three slide back out near
 * the end. The constructor inflates the layout, adjusts the scale for frame size and orientation,
 * fits both texts to 45% of the frame width and lays the container out once at full frame size. It
 * also precomputes how far each view slides, so draw only sets x positions for the given time and
 * draws the container.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalderel.app.entity.VideoProject;

import video.shows.videoshow.video.R;

public class TitleAuthorTheme extends BaseTheme {

    private FrameLayout container;
    private View textBackground;
    private TextView titleView;
    private int titleOffset;
    private int authorOffset;
    private int backgroundWidth;
    private TextView authorView;

    public TitleAuthorTheme(Context context, float scale, int width, int height, VideoProject videoProject) {
        super(context, scale, width, height, videoProject);
        setPosition(width / 2, height / 2);

        // Large frames at low scale get a boost: 1920 by 1080 at scale 2 becomes 2.5; 1080 by 1920
        // becomes 3, then 2.1 after the portrait factor below.
        if (scale <= 2.0F && width >= 1080) {
            if (width > height) {
                scale += 0.5f;
            } else {
                scale += 1F;
            }
        }

        // The test is width <= height, so square frames also get the 0.7 factor.
        if (width <= height) {
            scale *= 0.7f; // PORTRAIT SCALE
        }

        this.container = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.theme_blue, null);
        View textBar = this.container.findViewById(R.id.vThemeTextBar);
        FrameLayout.LayoutParams barLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                (int) (44.0f * scale), Gravity.START | Gravity.BOTTOM);
        barLayoutParams.setMargins(0, 0, 0, (int) (20.0f * scale));
        textBar.setLayoutParams(barLayoutParams);

        this.textBackground = this.container.findViewById(R.id.vThemeTextBackground);
        this.textBackground.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (30.0f * scale), Gravity.BOTTOM));
        this.titleView = this.container.findViewById(R.id.tvThemeTitle);
        this.authorView = this.container.findViewById(R.id.tvThemeAuthor);
        refresh();
        float maxTextViewWidth = ((float) width) * 0.45f;
        this.titleView.setTypeface(Typeface
                .createFromAsset(context.getAssets(), "Fonts/Themes/Lato-Bold.ttf"));
        // Raw pixels, so sizes are scaled here rather than by display density.
        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20.0f * scale);
        float fitFontSize = fitTextSize(this.titleView, maxTextViewWidth);
        // The fitted size is applied only when it is smaller, so text never grows past 20 times
        // scale.
        if (fitFontSize < this.titleView.getTextSize()) {
            this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fitFontSize);
        }

        this.authorView.setTypeface(Typeface
                .createFromAsset(context.getAssets(), "Fonts/Themes/Lato-Light.ttf"));
        this.authorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14.0f * scale);
        this.authorView.setPadding(0, 0, 0, (int) (2.0f * scale));
        // The author's limit is 2 times scale narrower than the title's.
        float authorFitFontSize = fitTextSize(this.authorView, maxTextViewWidth - (2.0f * scale));
        if (authorFitFontSize < this.authorView.getTextSize()) {
            this.authorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, authorFitFontSize);
        }

        this.container.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        this.container.layout(0, 0, this.container.getMeasuredWidth(), this.container.getMeasuredHeight());
        // Remeasures the background at 45% of its laid-out width, keeping its height; layout then
        // uses that width as the right coordinate, so the drawn width matches it only while the
        // left edge is 0.
        this.textBackground.measure(View.MeasureSpec.makeMeasureSpec((int) (this.textBackground.getMeasuredWidth() * 0.45f), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(this.textBackground.getMeasuredHeight(), View.MeasureSpec.EXACTLY));
        this.textBackground.layout(
                this.textBackground.getLeft(),
                this.textBackground.getTop(),
                this.textBackground.getMeasuredWidth(),
                this.textBackground.getBottom());
        this.backgroundWidth = this.textBackground.getMeasuredWidth();
        // titleOffset is the x where the title ends flush with the background's right end; a
        // background of 486 and a title of 300 give 186.
        this.titleOffset = this.backgroundWidth - this.titleView.getMeasuredWidth();
        // Centers the title vertically on the background's top edge.
        this.titleView.setY((float) (this.textBackground.getTop() - (this.titleView.getMeasuredHeight() / 2)));
        // A wider author is right-aligned to the background; otherwise it is centered under the
        // title, e.g. title 300 at 186 and author 200 give 186 + 50 = 236.
        if (this.authorView.getMeasuredWidth() > this.titleView.getMeasuredWidth()) {
            this.authorOffset = this.backgroundWidth - this.authorView.getMeasuredWidth();
        } else {
            this.authorOffset = this.titleOffset + ((this.titleView.getMeasuredWidth() - this.authorView.getMeasuredWidth()) / 2);
        }
    }

    @Override
    public void draw(Canvas canvas, long timeMs) {
        float animationOffset;
        // Timeline in ms: the background slides in over 350 to 750, the title over 850 to 1250 and
        // the author over 1250 to 1650; all hold until 3850 and slide out by 4250. Outside 350 to
        // 4250 nothing is drawn.
        if (timeMs >= 350 && timeMs < 3850) {
            if (timeMs <= 750) {
                animationOffset = ((float) (timeMs - 350)) / 400.0f;
                if (animationOffset > 1.0f) {
                    animationOffset = 1.0f;
                }
                // x runs from -backgroundWidth at progress 0 to 0 at progress 1; at 550 ms with
                // width 486 it is -243.
                this.textBackground.setX(((float) this.backgroundWidth) * animationOffset - ((float) this.backgroundWidth));
            }
            if (timeMs >= 850) {
                this.titleView.setVisibility(View.VISIBLE);
                animationOffset = ((float) (timeMs - 850)) / 400.0f;
                if (animationOffset > 1.0f) {
                    animationOffset = 1.0f;
                }
                // The title moves from -width, fully left of the frame, to titleOffset at progress
                // 1.
                this.titleView.setX(((float) (this.titleOffset + this.titleView.getMeasuredWidth())) * animationOffset - ((float) this.titleView.getMeasuredWidth()));
            } else {
                // INVISIBLE, so the title keeps its layout space while hidden.
                this.titleView.setVisibility(View.INVISIBLE);
            }

            if (timeMs >= 1250) {
                this.authorView.setVisibility(View.VISIBLE);
                animationOffset = ((float) (timeMs - 1250)) / 400.0f;
                if (animationOffset > 1.0f) {
                    animationOffset = 1.0f;
                }
                this.authorView.setX(((float) (this.authorOffset + this.authorView.getMeasuredWidth())) * animationOffset - ((float) this.authorView.getMeasuredWidth()));
            } else {
                this.authorView.setVisibility(View.INVISIBLE);
            }

            this.container.draw(canvas);
        } else if (timeMs >= 3850 && timeMs <= 4250) {
            // Progress runs back from 1 at 3850 to 0 at 4250, returning every view to its starting
            // x; 4250 is included, so that frame still draws them fully out.
            animationOffset = ((float) (4250 - timeMs)) / 400.0f;
            if (animationOffset <= 0.0f) {
                animationOffset = 0.0f;
            }
            this.textBackground.setX(((float) this.backgroundWidth) * animationOffset - ((float) this.backgroundWidth));
            this.titleView.setX(((float) (this.titleOffset + this.titleView.getMeasuredWidth())) * animationOffset - ((float) this.titleView.getMeasuredWidth()));
            this.authorView.setX(((float) (this.authorOffset + this.authorView.getMeasuredWidth())) * animationOffset - ((float) this.authorView.getMeasuredWidth()));
            this.container.draw(canvas);
        }
    }

    @Override
    public void refresh() {
        // A null title or author shows as empty; nothing is remeasured here, so the slide offsets
        // keep the sizes from construction.
        this.titleView.setText(getTitle() == null ? "" : getTitle());
        this.authorView.setText(getAuthor() == null ? "" : getAuthor());
    }
}
