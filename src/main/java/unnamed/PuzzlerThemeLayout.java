/*
 * Plays a title as a shuffled typewriter. After a 1000 ms delay, letters are revealed one at a
 * time in random order: each is drawn large and faint over the title, then recoloured in the base
 * text. The full title then holds and fades out. The constructor keeps only the part of the title
 * that fits before the first line's ellipsis and splits a 3500 ms budget across its characters.
 * draw turns elapsed time into a per-letter progress that wraps back to 0 every letterDuration,
 * and the Typewriter takes that wrap as the signal to commit the current letter and start the
 * next.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalderel.app.entity.VideoProject;

import java.util.List;

import video.shows.videoshow.video.R;

public class PuzzlerThemeLayout extends BaseTheme{


    private TextView titleText;
    private FrameLayout root;

    private final int letterDuration;
    private int totalDuration;

    private float maxTextSize;
    private float baseTextSize;

    private int centerX;
    private int centerY;

    private int fadeOutStart;
    private Typewriter typewriter;

    /**
     * One letter's index plus a copy of the whole text with only that character given the colour
     * span. drawLetter reuses the shared titleText view, so the letter layer and base text are the
     * same view, drawn twice per frame.
     */
    private class LetterView{
        int index;
        SpannableString spannable;
        TextView view;

        public LetterView(int index, String text, ForegroundColorSpan color, TextView view) {
            this.index = index;
            spannable = new SpannableString(text);
            spannable.setSpan(color, index, index+1, 0);
            this.view = view;
        }

        private void drawLetter(Canvas canvas, float progress) {
            view.setText(spannable);
            // Size shrinks from maxTextSize at progress 0 to baseTextSize at progress 1; base 60
            // gives 75 at progress 0.5. Alpha rises from 0.1 to 0.8.
            int textSize = (int)(baseTextSize + ((maxTextSize - baseTextSize) * (1-progress)));
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            view.setAlpha(0.1f + (progress * 0.7f));
            // Re-measured at the new size so the centring below uses this frame's width and
            // height.
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            view.setX(centerX - titleText.getMeasuredWidth()/2);
            view.setY(centerY - titleText.getMeasuredHeight()/2);
            root.draw(canvas);
        }

        public int getIndex(){
            return index;
        }
    }

    /**
     * SHOW_NEW_LETTER picks the next letter, WAIT keeps animating the current one, and
     * ANIMATION_FINISHED means no letters remain.
     */
    private enum LetterState{
        SHOW_NEW_LETTER,
        WAIT,
        ANIMATION_FINISHED
    }

    private class Typewriter{

        public final int revealedColor = Color.WHITE;
        public final ForegroundColorSpan colorSpan = new ForegroundColorSpan(revealedColor);
        private LetterState state;
        private LetterView currentLetter = null;
        private String text;
        private SpannableString spannedText;
        private List<Integer> indexOrder;
        float progress;

        public Typewriter(String title){
            if (title==null || title.length()<=0)
                state = LetterState.ANIMATION_FINISHED;
            else
                state = LetterState.SHOW_NEW_LETTER;

            text = title;
            spannedText = new SpannableString(text);
            // indexOrder is consumed from the front by nextIndex, one entry per letter.
            indexOrder = DensityUtils.shuffledIndices(text.length());
            progress = 0f;
        }

        public void drawProgress(Canvas canvas, float newProgress){

            // progress wrapped around: the current letter is done, pick the next one
            if(newProgress < progress && state == LetterState.WAIT)
                state = LetterState.SHOW_NEW_LETTER;

            progress = newProgress;
            progress = progress>1f?1f:progress;

            if(state == LetterState.SHOW_NEW_LETTER){
                int letterIndex = nextIndex();

                // The previous letter is recoloured in the base text only when the next one is
                // picked. The last letter is therefore committed on the wrap that finds no index
                // left and finishes the animation.
                if(currentLetter != null) {
                    int currentLetterIndex = currentLetter.getIndex();
                    // A new span object is needed each time, because setting an already attached
                    // span on the same Spannable moves it and would un-reveal the earlier letter.
                    spannedText.setSpan(new ForegroundColorSpan(revealedColor), currentLetterIndex
                            , currentLetterIndex+1, 0);
                }

                if(letterIndex >= 0) {
                    currentLetter = new LetterView(letterIndex, text
                            , colorSpan, titleText);
                    state = LetterState.WAIT;
                }
                else
                    state = LetterState.ANIMATION_FINISHED;
            }
            // The enlarged letter is drawn first and the base text on top, each through root.draw.
            // drawText leaves titleText at base size and full alpha.
            if(state != LetterState.ANIMATION_FINISHED)
                currentLetter.drawLetter(canvas, progress);
            drawText(canvas);
        }

        private void drawText(Canvas canvas){
            titleText.setText(spannedText);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
            titleText.setAlpha(1f);
            titleText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            titleText.setX(centerX - titleText.getMeasuredWidth() / 2);
            titleText.setY(centerY - titleText.getMeasuredHeight() / 2);
            root.draw(canvas);
        }


        // next index from the shuffled order, skipping spaces; -1 when none remain
        private int nextIndex(){
            // Spaces are skipped by recursing: for "a b" with order [1, 0, 2], index 1 is a space
            // and 0 is returned.
            int next = -1;
            if(indexOrder.size() > 0) {
                next = indexOrder.remove(0);
                if(text.charAt(next) == ' ')
                    next = nextIndex();
            }
            return next;
            }
        }

    public PuzzlerThemeLayout(Context context, float scale, int width, int height, VideoProject project) {
        super(context, scale, width, height, project);
        setPosition(width/2, height/2);
        // Portrait and square frames use 60% of scale.
        float resultScale = width<=height?scale*0.6f:scale;

        LayoutInflater inflater = LayoutInflater.from(context);
        root = (FrameLayout) inflater.inflate(R.layout.theme_puzzler, null);

        titleText = root.findViewById(R.id.tvThemeTitle);
        titleText.setTypeface(Typeface.createFromAsset(context.getAssets(), "Fonts/Themes/Montserrat-Regular.otf"));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resultScale * 30f);
        titleText.setShadowLayer(2f,1f,1f,Color.BLACK);
        updateTitle();

        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth()
                , root.getMeasuredHeight());

        // The base size is read back in pixels, and letters start at 1.5 times it: base 60 gives
        // 90.
        baseTextSize = titleText.getTextSize();
        maxTextSize = baseTextSize * 1.5f;

        String text = titleText.getText().toString();
        text = text.substring(0, titleText.getLayout().getEllipsisStart(0));
        text = text.length()>0 || getTitle() == null ? text : getTitle();
        // titleText is left at maxTextSize and laid out at that size. drawText and drawLetter set
        // the size and re-measure before each draw.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
        titleText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        titleText.layout(0, 0, titleText.getMeasuredWidth()
                , titleText.getMeasuredHeight());
        centerX = root.getMeasuredWidth()/2;
        centerY = root.getMeasuredHeight()/2;

        int scatterDuration = 750;
        int waitDuration = 1500;

        // This is integer division. With 14 letters each takes 250 ms, the total is 3500 + 1500 +
        // 750 = 5750, and the fade starts at 5000. An empty title has no letters to type.
        letterDuration = text.length() > 0 ? 3500 / text.length() : 0;

        totalDuration = (letterDuration * text.length()) + waitDuration + scatterDuration;

        fadeOutStart = totalDuration - scatterDuration;
        // An empty text makes the Typewriter start finished, so draw never computes the modulo
        // with a zero letterDuration.
        typewriter = new Typewriter(text);

        titleText.setVisibility(View.VISIBLE);
    }

    @Override
    public void draw(Canvas canvas, long time) {

        if(elapsed(time) < totalDuration){
            // Nothing is drawn in the first 1000 ms, since elapsed is negative there.
            if(time > 1000){
                if(typewriter.state!= LetterState.ANIMATION_FINISHED){
                    // With 14 letters of 250 ms, elapsed 600 gives 100/250 = 0.4 into the third
                    // letter's block.
                    float blockProgress = ((float)(elapsed(time) % letterDuration))/letterDuration;
                    typewriter.drawProgress(canvas, blockProgress);
                }
                else if(elapsed(time) < fadeOutStart){
                    titleText.setX(centerX - titleText.getMeasuredWidth()/2);
                    titleText.setY(centerY - titleText.getMeasuredHeight()/2);
                    root.draw(canvas);
                }
                else{
                    float timePassed = (elapsed(time) - fadeOutStart);
                    // The fade runs from 0 to 1 over scatterDuration's 750 ms and is clamped at 1.
                    float alpha = timePassed/750f;
                    drawFade(canvas, alpha > 1f?1f:alpha);
                }
            }
        }
    }

    private void drawFade(Canvas canvas, float progress) {
        titleText.setAlpha(1f-progress);
        titleText.setX(centerX - titleText.getMeasuredWidth()/2);
        titleText.setY(centerY - titleText.getMeasuredHeight()/2);
        root.draw(canvas);
    }

    private int elapsed(long time){
        // Timeline time relative to the 1000 ms start, cast to int.
        return (int) (time - 1000);
    }

    private void updateTitle(){
        titleText.setText(getTitle() == null ? "" : getTitle());
    }

    @Override
    public void refresh() {
        // Only the view's text changes; the Typewriter and durations keep the title captured in
        // the constructor.
        updateTitle();
    }

}
