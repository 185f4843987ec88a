/*
 * Draws an author band that widens from the left, with the author name and the title each slid
 * into place by shrinking padding, then fades everything out. The constructor sizes views from
 * scale, fills the texts and lays out the root at the frame size. It also records the band's
 * target width and the measured heights of both texts, which draw uses as slide distances. draw
 * animates from 350 to 4350 ms and fades from 4350 to 4950.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalderel.app.entity.VideoProject;

import video.shows.videoshow.video.R;

public class SpeakerThemeLayout extends BaseTheme{

    private FrameLayout root;

    private View authorLayer;
    private TextView authorText;
    private TextView titleText;
    private float authorWidth;
    private float titleHeight;
    private float authorHeight;


    public SpeakerThemeLayout(Context context, float scale, int width, int height, VideoProject project) {
        super(context, scale, width, height, project);
        setPosition(width/2, height/2);
        // Portrait and square frames use 60% of scale.
        float resultScale = width<=height?scale*0.6f:scale;

        // The left text inset, 5 × 1.2 = 6 px at scale 2 in portrait.
        int padding = (int) (5f*resultScale);

        LayoutInflater inflater = LayoutInflater.from(context);
        root = (FrameLayout) inflater.inflate(R.layout.theme_speaker, null);

        authorLayer = root.findViewById(R.id.vThemeAuthorLayer);
        // The band is 28·resultScale high, which is 56 px at scale 2 in landscape.
        authorLayer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
               (int)(28f*resultScale)
        ));

        authorText = root.findViewById(R.id.tvThemeAuthor);
        authorText.setTypeface(Typeface.createFromAsset(context.getAssets(), "Fonts/Themes/Raleway-Light.ttf"));
        authorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24f*resultScale);
        authorText.setPadding(padding,0,0,0);

        titleText = root.findViewById(R.id.tvThemeTitle);
        titleText.setTypeface(Typeface.createFromAsset(context.getAssets(), "Fonts/Themes/Lato-Italic.ttf"));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f*resultScale);
        titleText.setPadding(padding,0,0,0);

        refresh();

        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth()
                , root.getMeasuredHeight());


        // The band stops at three quarters of its measured width: 1000 measured gives 750. The
        // text heights are measured with zero top and bottom padding, so they equal the full slide
        // distance.
        authorWidth = authorLayer.getMeasuredWidth() * 0.75f;
        titleHeight = titleText.getMeasuredHeight();
        authorHeight = authorText.getMeasuredHeight();
    }

    @Override
    public void draw(Canvas canvas, long time) {
        if(time >= 350 && time <= 350+4000){    //ANIMATION
            // Resets alpha in case an earlier frame was in the fade, for example after seeking
            // back.
            authorLayer.setAlpha(1f);
            if(time <= 350+1200){
                // The band grows over 1200 ms; at 950 ms it is half of authorWidth. After 1550 it
                // is not re-measured and keeps its last width.
                float widthProgress = (time-350f)/1200f;
                widthProgress = widthProgress>1f ? 1f : widthProgress;
                authorLayer.measure(View.MeasureSpec.makeMeasureSpec((int)(widthProgress * authorWidth), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(authorLayer.getMeasuredHeight(), View.MeasureSpec.EXACTLY));

                authorLayer.layout(authorLayer.getLeft(), authorLayer.getTop(), authorLayer.getMeasuredWidth()
                        , authorLayer.getBottom());
            }


            if(time >= 1000){
                authorText.setVisibility(View.VISIBLE);
                authorText.setAlpha(1f);
                // Top padding goes from the author's full height at 1000 ms to zero at 1350; at
                // 1175 it is half.
                float padding = 1f - ((time - 1000f)/(1350f-1000f));
                padding = padding<0f ? 0f : padding;
                authorText.setPadding(authorText.getPaddingLeft(), (int)(padding*authorHeight),
                        authorText.getPaddingRight(), authorText.getPaddingBottom());
            }
            else
                authorText.setVisibility(View.INVISIBLE);

            if(time > 1250){
                titleText.setVisibility(View.VISIBLE);
                titleText.setAlpha(1f);
                // The title's bottom padding shrinks the same way from 1250 to 1550 ms.
                float padding = 1f - ((time - 1250f)/(1550f-1250f));
                padding = padding<0f ? 0f : padding;
                titleText.setPadding(titleText.getPaddingLeft(), titleText.getPaddingTop(),
                        titleText.getPaddingRight(), (int) (padding * titleHeight));
            }
            else
                titleText.setVisibility(View.INVISIBLE);

            root.draw(canvas);
        }

        else if(time >= 4350 && time <= 4350+600){
            // At 4650 ms alpha is 0.5; the band, author and title fade together.
            float alpha = ((4950f)-time)/600f;
            alpha = alpha<=0?0:alpha;
            authorLayer.setAlpha(alpha);
            authorText.setAlpha(alpha);
            titleText.setAlpha(alpha);
            root.draw(canvas);
        }
    }




    @Override
    public void refresh() {
        // Null title or author is shown as an empty string.
        titleText.setText(getTitle() == null ? "" : getTitle());
        authorText.setText(getAuthor() == null ? "" : getAuthor());
    }

}
