/*
 * Draws a title, its author and a large background copy of the title, each fading in on its own
 * schedule, then fades all three out together. The constructor sets fonts and pixel sizes from
 * scale, fills the texts and lays the inflated root out once at the frame size. draw only changes
 * visibility and alpha before drawing the root. The visible window is 1000–6000 ms and the fade
 * 6000–6600 ms; nothing is drawn at other times.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalderel.app.entity.VideoProject;

import video.shows.videoshow.video.R;

public class ReflectThemeLayout extends BaseTheme{

    private FrameLayout root;

    private TextView titleText;
    private TextView authorText;
    private TextView titleBackground;


    public ReflectThemeLayout(Context context, float scale, int width, int height, VideoProject project) {
        super(context, scale, width, height, project);
        setPosition(width/2, height/2);
        // Portrait and square frames use 70% of scale.
        float resultScale = width<=height?scale*0.7f:scale;

        // At scale 2 in portrait this is 10 × 1.4 = 14 px of left padding on the title block.
        int padding = (int)(10f*resultScale);

        LayoutInflater inflater = LayoutInflater.from(context);
        root = (FrameLayout) inflater.inflate(R.layout.theme_reflect, null);

        titleText = root.findViewById(R.id.tvThemeTitle);
        titleBackground = root.findViewById(R.id.tvThemeTitleBackground);

        authorText = root.findViewById(R.id.tvThemeAuthor);
        authorText.setTypeface(Typeface.createFromAsset(context.getAssets(), "Fonts/Themes/Montserrat-Light.otf"));

        titleText.setTypeface(Typeface.createFromAsset(context.getAssets(), "Fonts/Themes/Montserrat-Regular.otf"));
        titleBackground.setTypeface(Typeface.createFromAsset(context.getAssets(), "Fonts/Themes/Bebas.ttf"));

        // Sizes are in pixels; at scale 2 in landscape, title and author are 28 px and the
        // background copy 88 px.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resultScale * 14f);
        authorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resultScale * 14f);
        titleBackground.setTextSize(TypedValue.COMPLEX_UNIT_PX, resultScale * 44f);

        root.findViewById(R.id.vThemeTitleLayout).setPadding(padding,0,0,0);


        updateText();

        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth()
                , root.getMeasuredHeight());
    }

    @Override
    public void draw(Canvas canvas, long time) {
        if(time >= 1000 && time < 6000){    //ANIMATION
            if(time >= 1000){
                titleText.setVisibility(View.VISIBLE);
                // The title reaches full opacity at 2200 ms; at 1600 it is 0.5.
                float alpha = (time - 1000f)/1200f;
                alpha = alpha>1f?1f:alpha;
                titleText.setAlpha(alpha);
            }
            else
                titleText.setVisibility(View.INVISIBLE);

            if(time >= 1500){
                authorText.setVisibility(View.VISIBLE);
                // The author fades in from 1500 to 2500 ms.
                float alpha = (time - 1500f)/1000f;
                alpha = alpha>1f?1f:alpha;
                authorText.setAlpha(alpha);
            }
            else
                authorText.setVisibility(View.INVISIBLE);

            if(time >= 2000){
                titleBackground.setVisibility(View.VISIBLE);
                // The background copy fades in fastest, from 2000 to 2500 ms; at 2250 it is 0.5.
                float alpha = (time - 2000f)/500f;
                alpha = alpha>1f?1f:alpha;
                titleBackground.setAlpha(alpha);
            }
            else
                titleBackground.setVisibility(View.INVISIBLE);

            root.draw(canvas);
        }

        else if(time >= 6000 && time <= 6600){
            // At 6300 ms alpha is 0.5, and all three views share it.
            float alpha = ((6600f)-time)/600f;
            alpha = alpha<=0?0:alpha;
            // A seek straight into the fade shows the views an earlier frame hid.
            titleText.setVisibility(View.VISIBLE);
            authorText.setVisibility(View.VISIBLE);
            titleBackground.setVisibility(View.VISIBLE);
            titleText.setAlpha(alpha);
            authorText.setAlpha(alpha);
            titleBackground.setAlpha(alpha);
            root.draw(canvas);
        }
    }

    private void updateText(){
        // Null title or author is shown as an empty string, and the background always mirrors the
        // title.
        titleText.setText(getTitle() == null ? "" : getTitle());
        titleBackground.setText(getTitle() == null ? "" : getTitle());
        authorText.setText(getAuthor() == null ? "" : getAuthor());
    }

    @Override
    public void refresh() {
        updateText();
    }

}
