/*
 * Renders a timed news lower-third onto a canvas. The constructor inflates the layout and sizes
 * the globe layers, bars and texts in pixels from an adjusted scale. It then measures and lays out
 * the root once at the frame size, and records the positions and widths that the animation reuses
 * on every frame. draw maps time to a visible window from 250 to 5250 ms, where animateScales and
 * animateWhiteBar scale, move and resize child views before the root is drawn. A further 400 ms
 * tail only slides the whole bar off to the left, and nothing is drawn outside these windows.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalderel.app.entity.VideoProject;

import video.shows.videoshow.video.R;

/**
 * News overlay with a globe badge and sliding coloured bars. Views are sized in pixels from scale,
 * laid out once against the frame size, and drawn by hand with root.draw.
 */
public class NewsThemeLayout extends BaseTheme{

    private TextView breakingNewsText;
    private TextView titleText;
    private TextView timeText;
    private TextView dateText;

    private FrameLayout root;

    private View bar;
    private View shine;
    private View grayBar;
    private View whiteBar;
    private View blackBar;
    private View orangeBar;
    private View globe;
    private View globeBackground;
    private View globeDashes;
    private View seven;

    /**
     * barStartX, barWidth, grayBarHeight, blackBarWidth and shineWidth come only from the measured
     * layout at the end of the constructor. whiteBarWidth and grayBarY are first set by setupBars
     * and then replaced there by measured values.
     */
    private float barStartX;
    private int barWidth;
    private int barOffset;
    private int whiteBarWidth;
    private int orangeBarWidth;
    private int grayBarHeight;
    private float grayBarY;
    private int blackBarX;
    private int blackBarWidth;
    private int barMargin;
    private int globeSize;
    private int gap;
    private int shineWidth;

    public NewsThemeLayout(Context context, float scale, int width, int height, VideoProject project) {
        super(context, scale, width, height, project);
        setPosition(width/2, height/2);
        // A scale of at most 2 on frames at least 1080 wide gets +0.5 in landscape and +1 otherwise;
        // square frames then take ×0.8 and portrait ×0.7. For example scale 2 at 1080x1920 gives 3 ×
        // 0.7 = 2.1, and at 1920x1080 gives 2.5.
        float resultScale = scale;
        if(scale<= 2 && width >= 1080)
            resultScale = width > height?scale+0.5f : scale+1f;
        if(width == height)
            resultScale *= 0.8f;
        else if(width < height)
            resultScale *= 0.7f;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, the root is never attached to a window; it is measured and
        // laid out by hand below and drawn straight onto the frame canvas.
        root = (FrameLayout) inflater.inflate(R.layout.theme_news, null);

        // setupViews assigns titleText through setupText, so it must run before refresh, which
        // writes the title into that view.
        setupViews(context, resultScale);

        refresh();

        // EXACTLY specs force the root to the full frame size, so the bottom-start gravity of the
        // bars places them against the frame's bottom edge.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth()
                , root.getMeasuredHeight());


        // bar.getX() is the resting left edge that draw restores on every visible frame, and
        // barWidth is how far the exit slide moves it.
        barStartX = bar.getX();
        barWidth = bar.getMeasuredWidth();
        // These replace the widths from setupBars with measured width plus barOffset;
        // animateWhiteBar grows each bar toward this full width. At scale 2 a white bar measuring
        // its layout width of 216 gives 276.
        whiteBarWidth = whiteBar.getMeasuredWidth()+barOffset;
        orangeBarWidth = orangeBar.getMeasuredWidth()+barOffset;
        grayBarHeight = grayBar.getMeasuredHeight();
        // The laid-out Y becomes the resting position that animateGrayBar settles the gray bar
        // onto.
        grayBarY = grayBar.getY();
        blackBarWidth = blackBar.getMeasuredWidth();
        // The shine sweeps a distance tied to the orange bar's full width.
        shineWidth = orangeBarWidth;
    }


    private void setupViews(Context context, float scale){
        setupGlobe(context, scale);
        setupBars(context, scale);
    }

    /**
     * The four globe layers are globeSize squares that overlap, and padding insets each one's
     * content. The seven layer is inset three times as far: at scale 2, globeSize is 120 and
     * gPadding 10, so it is inset 30 per side.
     */
    private void setupGlobe(Context context, float scale){
        globeSize = (int) (60f*scale);
        int gPadding = (int) (5f*scale);

        globeBackground = root.findViewById(R.id.vThemeNewsGlobeBkd);
        globeBackground.setLayoutParams(new FrameLayout.LayoutParams(
                globeSize,globeSize));
        globeBackground.setPadding(gPadding,gPadding,gPadding,gPadding);

        globe = root.findViewById(R.id.vThemeNewsGlobe);
        globe.setLayoutParams(new FrameLayout.LayoutParams(
                globeSize,globeSize));
        globe.setPadding(gPadding,gPadding,gPadding,gPadding);

        seven = root.findViewById(R.id.vThemeNewsSeven);
        seven.setLayoutParams(new FrameLayout.LayoutParams(
               globeSize,globeSize));
        seven.setPadding(gPadding*3, gPadding*3, gPadding*3, gPadding*3);

        globeDashes = root.findViewById(R.id.vThemeNewsGlobeDashes);
        globeDashes.setLayoutParams(new FrameLayout.LayoutParams(
                globeSize,globeSize));
        // At scale 2 the dashes are inset 3 per side, less than the other layers.
        int dPadding = (int) (1.5f*scale);
        globeDashes.setPadding(dPadding,dPadding,dPadding,dPadding);
    }
    private void setupBars(Context context, float scale){
        // Portrait and square frames get a wider margin: 20 at scale 2, against 12 in landscape.
        barMargin = getWidth()<=getHeight() ? (int) (10f*scale) : (int) (6f*scale);
        bar = root.findViewById(R.id.vThemeNewsBar);
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START);
        // Only the left and bottom margins are set, matching the bottom-start gravity.
        barParams.setMargins(barMargin, 0,0, barMargin);
        bar.setLayoutParams(barParams);

        // The bars start under the globe's centre. At scale 2, globeSize 120 gives barOffset 60 and
        // whiteBarWidth 60 + 156 = 216.
        barOffset = globeSize/2;

        int whiteBlackHeight = (int) (13f*scale);
        whiteBarWidth = (int) (barOffset + (globeSize*1.3f));
        int orangeGrayHeight = (int)(30f*scale);

        whiteBar = root.findViewById(R.id.vThemeNewsWhiteBar);
        FrameLayout.LayoutParams wParams = new FrameLayout.LayoutParams(
                whiteBarWidth,
                whiteBlackHeight,
                Gravity.BOTTOM | Gravity.START);
        // The white bar's bottom edge is lifted by the full orange-plus-gray height (60 at scale
        // 2) above barMargin, so it sits above both.
        wParams.setMargins(barOffset, 0, 0, barMargin + orangeGrayHeight);
        whiteBar.setLayoutParams(wParams);

        gap = (int) (10f*scale);

        // The black bar overlaps the white bar's end by gap. At scale 2 this is 60 + 216 − 20 = 256.
        blackBarX = barOffset + whiteBarWidth - gap;

        blackBar = root.findViewById(R.id.vThemeNewsBlackBar);
        // The black bar is globeSize/1.3 wide and 8·scale high; at scale 2 this is 92 by 16, on
        // the same baseline as the white bar.
        FrameLayout.LayoutParams bParams = new FrameLayout.LayoutParams(
                (int) (globeSize/1.3),
                (int) (8*scale),
                Gravity.BOTTOM | Gravity.START);
        bParams.setMargins(blackBarX, 0, 0, barMargin + orangeGrayHeight);
        blackBar.setLayoutParams(bParams);

        // From here orangeGrayHeight is the orange bar's lift above barMargin; scale 2 gives 60 −
        // 26 = 34.
        orangeGrayHeight -= whiteBlackHeight;

        orangeBar = root.findViewById(R.id.vThemeNewsOrangeBar);
        // The orange bar reaches three globe sizes past barOffset: 60 + 360 = 420 at scale 2, with
        // the white bar's height of 26.
        FrameLayout.LayoutParams oParams = new FrameLayout.LayoutParams(
                barOffset + (globeSize*3),
                whiteBlackHeight,
                Gravity.BOTTOM | Gravity.START);
        oParams.setMargins(barOffset, 0, 0, barMargin + orangeGrayHeight);
        orangeBar.setLayoutParams(oParams);

        // The shine keeps the size set by the layout file; only its X, alpha and visibility change
        // later.
        shine = root.findViewById(R.id.vThemeNewsShine);

        int gbHeight = (int) (11f*scale);

        // The gray bar sits below the orange one; scale 2 gives 34 − 22 = 12 above barMargin.
        grayBarY = orangeGrayHeight - gbHeight;

        grayBar = root.findViewById(R.id.vThemeNewsGrayBar);
        // At scale 2 the gray bar is 60 + 264 = 324 wide and 22 high.
        FrameLayout.LayoutParams gParams = new FrameLayout.LayoutParams(
                (int) (barOffset + (globeSize*2.2f)),
                gbHeight,
                Gravity.BOTTOM | Gravity.START);
        gParams.setMargins(barOffset, 0, 0, (int) (barMargin + grayBarY));
        grayBar.setLayoutParams(gParams);

        setupText(context, scale);
    }

    private void setupText(Context context, float scale){

        Typeface robotoBold = Typeface.createFromAsset(context.getAssets(), "Fonts/Themes/Roboto-Bold.ttf");

        // Headline, title and date start past the globe's centre: 60 + 4 = 64 at scale 2. The time
        // text uses gap plus 2·scale instead, which is 24 at scale 2.
        int padding = globeSize/2 + (int)(2f*scale);

        breakingNewsText = root.findViewById(R.id.tvThemeNewsBreakingNews);
        breakingNewsText.setTypeface(robotoBold);
        breakingNewsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 8);
        breakingNewsText.setPadding(padding,0,0,0);

        titleText = root.findViewById(R.id.tvThemeNewsTitle);
        titleText.setTypeface(robotoBold);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 11);
        titleText.setPadding(padding,0,0,0);

        timeText = root.findViewById(R.id.tvThemeNewsTime);
        // Time and date are set only here, not in refresh, so they keep their values from
        // construction.
        timeText.setText(getCurrentDate());
        timeText.setTypeface(robotoBold);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 7);
        timeText.setPadding(gap + (int)(2f*scale),0,0,0);

        dateText = root.findViewById(R.id.tvThemeNewsDate);
        dateText.setText(getDate());
        dateText.setTypeface(robotoBold);
        dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 8);
        dateText.setPadding(padding,0,0,0);

    }

    @Override
    public void draw(Canvas canvas, long time) {
        if(time >= 250 && time < (250+5000)) {
            // Rebased so that every animate method measures time from the start of the visible
            // window.
            time -= 250;
            // Restoring the resting X undoes any exit slide left by an earlier frame, for example
            // after seeking back.
            bar.setX(barStartX);
            animateScales(time);
            animateWhiteBar(time);
            root.draw(canvas);
        }
        else if(time >= (250+5000) && time <= (250+5000+400)){
            // slide the bar out to the left
            float alpha = (((float) (250+5000+400)) - (float)time) / 400f;
            alpha = alpha<=0f?0f:alpha;
            bar.setX((barWidth*alpha)-barWidth);
            root.draw(canvas);
        }
    }

    /**
     * Each globe layer's scale comes from ramp with its own timing arguments, applied equally on
     * both axes.
     */
    private void animateScales(long time){

        float globeBScale = ramp(time, 250, 750);
        globeBackground.setScaleX(globeBScale);
        globeBackground.setScaleY(globeBScale);

        float globeScale = ramp(time, 400, 600);
        globe.setScaleX(globeScale);
        globe.setScaleY(globeScale);

        float sevenScale = ramp(time, 800, 250);
        seven.setScaleX(sevenScale);
        seven.setScaleY(sevenScale);

        animateDashes(time);
    }

    private void animateDashes(long time){
        // Before 250 ms the dashes are collapsed to nothing. From 250 to 925 they follow ramp
        // times 1.1, and up to 1000 the expression equals 1.1 − 0.1·r for ramp's result r. Past
        // 1000 the scale is no longer set and keeps its last value.
        if (time<250){
            globeDashes.setScaleX(0);
            globeDashes.setScaleY(0);
        }
        else if(time>=250 && time < 925) {
            float dashesScale = ramp(time, 250, 675) * 1.1f;
            globeDashes.setScaleX(dashesScale);
            globeDashes.setScaleY(dashesScale);
        }
        else if(time>=925 && time <= 1000) {
            float dashesScale = 1+ (ramp(time, 925, 75) * -0.1f) +0.1f;
            globeDashes.setScaleX(dashesScale);
            globeDashes.setScaleY(dashesScale);
        }
        if(time>=1000 && time<=(1000+5000))
            globeDashes.setRotation(time/60);
    }

    private void animateWhiteBar(long time){
        // One ramp value drives both the white and orange bar widths, so they grow together.
        float scale = ramp(time, 1250, 500);

        // Width is changed by re-measuring with an EXACTLY spec and re-laying out this view alone,
        // without a layout pass on the root.
        whiteBar.measure(View.MeasureSpec.makeMeasureSpec((int)(whiteBarWidth*scale), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(whiteBar.getMeasuredHeight(), View.MeasureSpec.EXACTLY));
        whiteBar.layout(whiteBar.getLeft(), whiteBar.getTop(), whiteBar.getMeasuredWidth()
                , whiteBar.getBottom());

        orangeBar.measure(View.MeasureSpec.makeMeasureSpec((int)(orangeBarWidth*scale), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(orangeBar.getMeasuredHeight(), View.MeasureSpec.EXACTLY));
        orangeBar.layout(orangeBar.getLeft(), orangeBar.getTop(), orangeBar.getMeasuredWidth()
                , orangeBar.getBottom());
        // The black bar, gray bar and shine are updated after the widths, on the same relative
        // time.
        animateBlackBar(time);

        animateGrayBar(time);

        animateShine(time);
    }

    private void animateBlackBar(long time){
        if(time>=1750){
            float scale = ramp(time, 1750, 250);
            blackBar.setVisibility(View.VISIBLE);
            // The bar moves from one full width left of blackBarX to blackBarX itself. At scale 2
            // with width 92 it travels from 164 to 256.
            blackBar.setX(blackBarX + ((scale-1f)*blackBarWidth));
        }
        else
            blackBar.setVisibility(View.INVISIBLE);
    }

    private void animateGrayBar(long time){
        if(time>=2000){
            float scale = ramp(time, 2000, 250);
            grayBar.setVisibility(View.VISIBLE);
            // The offset shrinks from one bar height above grayBarY to zero; at scale 2 that
            // height is 22.
            grayBar.setY(grayBarY - ((1f-scale)*grayBarHeight));
        }
        else
            grayBar.setVisibility(View.INVISIBLE);
    }

    private void animateShine(long time){
        if(time>=2000){
            shine.setVisibility(View.VISIBLE);
            float scale = ramp(time, 2000, 1750);
            // Integer divisions on shineWidth apply. With shineWidth 480, X runs from −240 to −240
            // + 600 = 360 as the ramp value goes from 0 to 1, while alpha falls from 1 to 0.
            shine.setX(-shineWidth/2 + ((shineWidth+(shineWidth/4))*scale));
            shine.setAlpha(1f-scale);
        }
        else
            shine.setVisibility(View.INVISIBLE);
    }

    @Override
    public void refresh() {
        // A null title is shown as an empty string.
        titleText.setText(getTitle() == null?"":getTitle());
    }

}
