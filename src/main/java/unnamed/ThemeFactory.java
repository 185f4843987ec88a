/*
 * Maps a Theme value to the overlay that draws it, passing the same context, scale, frame size and
 * project to each constructor. Three values share TitleTheme and differ only in the Theme passed
 * to it. Any value without a case gets null, so callers must handle a null result.
 */
package unnamed;

import android.content.Context;

import com.dalderel.app.entity.VideoProject;

public class ThemeFactory {

    /**
     * For the themes whose classes appear here, construction inflates a layout and loads fonts
     * from assets.
     */
    public static BaseTheme create(Theme theme, Context context, float scale, int width, int height, VideoProject project) {
        BaseTheme baseTheme;
        // The theme is logged before the switch, so a null theme throws NullPointerException here.
        Logger.debug("Initialization ot theme: " + theme.toString());
        switch (theme) {
            case NEWS:
                baseTheme = new NewsThemeLayout(context, scale, width, height, project);
                break;
            case VACAY:
                baseTheme = new VacayTheme(context, scale, width, height, project);
                break;
            case CLASSIC:
                baseTheme = new ClassicTheme(context, scale, width, height, project);
                break;
            case MUSICVID:
                baseTheme = new MusicVidTheme(context, scale, width, height, project);
                break;
            case MUSICVIDB:
                baseTheme = new MusicVidBTheme(context, scale, width, height, project);
                break;
            case REFLECT:
                baseTheme = new ReflectThemeLayout(context, scale, width, height, project);
                break;
            case SPEAKER:
                baseTheme = new SpeakerThemeLayout(context, scale, width, height, project);
                break;
            case BLUE:
                baseTheme = new TitleAuthorTheme(context, scale, width, height, project);
                break;
            case SPEEDY:
                baseTheme = new SpeedyTheme(context, scale, width, height, project);
                break;
            case BLUR:
                baseTheme = new BlurTheme(context, scale, width, height, project);
                break;
            case PUZZLER:
                baseTheme = new PuzzlerThemeLayout(context, scale, width, height, project);
                break;
            case NYC90:
                // TitleTheme receives the Theme value itself, since NYC90, SF90 and SUBURB share
                // one class.
                baseTheme = new TitleTheme(context, scale, width, height, project, Theme.NYC90);
                break;
            case SF90:
                baseTheme = new TitleTheme(context, scale, width, height, project, Theme.SF90);
                break;
            case SUBURB:
                baseTheme = new TitleTheme(context, scale, width, height, project, Theme.SUBURB);
                break;
            case CLUBBY:
                baseTheme = new ClubbyTheme(context, scale, width, height, project);
                break;
            // Values not listed above, if any, return null rather than throwing.
            default:
                baseTheme = null;
                break;
        }
        return baseTheme;
    }
}
