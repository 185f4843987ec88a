/*
 * Crop mode that also lets the user pick the project's background color from the subtitle color
 * palette. load runs the base load, hands the palette to the activity and marks the project's
 * current color, and configureMode shows the orientation label. onColorSelected previews a pick
 * and remembers it. saveCrop stores the crop, persists a changed color and, for projects with
 * photo clips, rebuilds the photo backgrounds on an io thread before finishing.
 */
package unnamed;

import android.content.Context;

import com.dalderel.app.DalderelApp;
import com.dalderel.app.entity.VideoSettings;
import com.dalderel.app.ui.activity.CropVideoActivity;

import java.sql.SQLException;
import java.util.Locale;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import video.shows.videoshow.video.R;

public class BackgroundCropMode extends CropModeBase {
    private SubtitleResources.SubtitleColors colorPalette;
    /**
     * 0 means no color has been picked since the screen opened, and saveCrop treats it as no
     * change.
     */
    private int backgroundColor = 0;

    public BackgroundCropMode(CropVideoActivity activity) {
        super(activity);

        this.colorPalette = new SubtitleResources.SubtitleColors(activity);
    }

    @Override
    public void load(int cropType, int shareType, int projectId, int clipId, String filePath) {
        super.load(cropType, shareType, projectId, clipId, filePath);

        activity.setColors(this.colorPalette);

        selectCurrentColor();
    }

    @Override
    protected void configureMode() {
        DalderelApp app = DalderelApp.getInstance();

        String orientation;

        // Landscape is tested before square, and a project that is neither is labeled portrait.
        if (project.isInLandscape()) {
            orientation = app.getString(R.string.landscape);
        } else if (project.isInSquare()) {
            orientation = app.getString(R.string.square);
        } else {
            orientation = app.getString(R.string.portrait);
        }

        activity.setOrientationText(orientation.toLowerCase(Locale.US));
    }

    @Override
    public void saveCrop(float zoom, float x, float y, Context context, VideoSettings settings) {
        super.saveCrop(zoom, x, y, context, settings);

        // Example: with project color A, a non-zero pick B saves B, while picking A again or never
        // picking skips the save. An SQLException from update is only printed, and the flow goes
        // on.
        if (backgroundColor != 0 && backgroundColor != project.getBackgroundColor()) {
            project.saveBackgroundColor(backgroundColor);
            try {
                project.update();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            if (project.hasPhotoClips()) {
                // Returning here leaves finishOk to the background task's callbacks, so the
                // activity closes only after the photo backgrounds are rebuilt or the rebuild
                // fails.
                refreshPhotoBackground();
                return;
            }
        }

        activity.finishOk();
    }

    @Override
    public void onColorSelected(int color) {
        activity.setBackgroundColor(color);
        this.backgroundColor = color;
    }

    private void selectCurrentColor() {
        int color = project.getBackgroundColor();

        // The palette is searched by color value; when the project color is not in it, nothing is
        // selected or previewed.
        for (int i = 0; i < colorPalette.getColorCount(); i++) {
            if (colorPalette.getColor(i) == color) {
                activity.setBackgroundColor(color);
                activity.setSelectedColor(i);
                break;
            }
        }
    }

    private void refreshPhotoBackground() {
        activity.showProcessing(true);
        new PhotoBackgroundTask(project).asObservable().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new ResultSubscriber<Boolean>() {

                @Override
                public void onSuccess(Boolean result) {
                    activity.showProcessing(false);
                    activity.finishOk();
                }

                @Override
                public void onError(Throwable e) {
                    Logger.logException(e);
                    activity.finishOk();
                }
            });
    }
}
