/*
 * Lists the selectable themes, each with a title and a thumbnail resource for the preview list.
 * Only the four city themes NYC90, SF90, SUBURB and CLUBBY have a clip path. getFilePath builds
 * that path for an orientation, getDuration gives the length, and createClip combines both into a
 * VideoClip added to a project's clip settings.
 */
package unnamed;

import android.graphics.Point;

import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.entity.VideoSettings;
import com.dalderel.app.video.PreviewItem;

import video.shows.videoshow.video.R;

public enum Theme implements PreviewItem {
    NONE(R.string.theme_none, R.drawable.theme_none),
    NEWS(R.string.theme_news, R.drawable.theme_news),
    CLASSIC(R.string.theme_classic, R.drawable.theme_classic),
    VACAY(R.string.theme_vacay, R.drawable.theme_vacay),
    SPEAKER(R.string.theme_speaker, R.drawable.theme_speaker),
    MUSICVID(R.string.theme_musicvid, R.drawable.theme_musicvid),
    MUSICVIDB(R.string.theme_musicvidb, R.drawable.theme_musicvidb),
    SPEEDY(R.string.theme_speedy, R.drawable.theme_speedy),
    BLUR(R.string.theme_blur, R.drawable.theme_blur),
    PUZZLER(R.string.theme_puzzler, R.drawable.theme_puzzler),
    REFLECT(R.string.theme_reflect, R.drawable.theme_reflect),
    BLUE(R.string.theme_blue, R.drawable.theme_blue),
    NYC90(R.string.theme_90s_nyc, R.drawable.theme_90s_nyc),
    SF90(R.string.theme_90s_sf, R.drawable.theme_90s_sf),
    SUBURB(R.string.theme_suburb, R.drawable.theme_suburb),
    CLUBBY(R.string.theme_clubby, R.drawable.theme_clubby);

    private final int titleResId;
    private final int thumbnailResId;

    Theme(int titleResId, int thumbnailResId) {
        this.titleResId = titleResId;
        this.thumbnailResId = thumbnailResId;
    }

    @Override
    public int getTitleResId() {
        return this.titleResId;
    }

    @Override
    public int getThumbnailResId() {
        return this.thumbnailResId;
    }

    public boolean isCityTheme() {
        return this == NYC90 || this == SF90 || this == SUBURB || this == CLUBBY;
    }

    public static VideoClip createClip(VideoProject videoProject, Theme theme) {
        // The clip takes the high-resolution size for the project's orientation and the codec of
        // the project's clip at index 0.
        Point size = VideoSettings.getVideoSizeBasedOnOrientation(VideoSettings.VIDEO_RESOLUTION_HIGH_SIZE, videoProject.getOrientation());
        // For a non-city theme the file is null and the duration 3667.
        int clipDuration = theme.getDuration();
        VideoClip clip = new VideoClip();
        clip.setProject(videoProject);
        clip.setCodec(videoProject.getClipByIndex(0).getCodec());
        clip.setFile(theme.getFilePath(videoProject.getOrientation()));
        clip.setOrder(0);
        clip.setVideoWidth(size.x);
        clip.setVideoHeight(size.y);
        clip.setDuration(clipDuration);
        clip.setType(3);
        clip.setVolume(0);
        return clip;
    }

    public String getFilePath(VideoSettings.Orientation orientation) {
        String path = null;
        if (this == Theme.NYC90) {
            path = "Themes" + "/" + "NY";
        } else if (this == Theme.SF90) {
            path = "Themes" + "/" + "SF";
        } else if (this == Theme.SUBURB) {
            path = "Themes" + "/" + "Suburb";
        } else if (this == Theme.CLUBBY) {
            path = "Themes" + "/" + "Clubby";
        } else {
            return null;
        }
        // Any orientation other than LANDSCAPE or PORTRAIT, null included, gets the square file;
        // SF90 in portrait gives Themes/SF_portrait.mp4.
        if (orientation == VideoSettings.Orientation.LANDSCAPE) {
            return path + "_landscape" + ".mp4";
        }
        if (orientation == VideoSettings.Orientation.PORTRAIT) {
            return path + "_portrait" + ".mp4";
        }
        return path + "_square" + ".mp4";
    }

    public int getDuration() {
        // CLUBBY falls through to 3667 like the non-city themes; 5056 equals the end of
        // TitleTheme's draw window.
        if (this == Theme.NYC90 || this == Theme.SF90 || this == Theme.SUBURB) {
            return 5056;
        }
        return 3667;
    }
}
