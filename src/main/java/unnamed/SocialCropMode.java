/*
 * Crop mode for preparing a video for sharing. configureMode reads the video size and shows the
 * share crop with a label chosen by cropType: 2 picks one share target string and any other value
 * picks the other. Zoom and reset are forwarded to the activity. saveCrop stores the crop through
 * the base class, then exports the clip with ExportDialog; on export it deletes the input file and
 * returns the exported path.
 */
package unnamed;

import android.content.Context;

import com.dalderel.app.DalderelApp;
import com.dalderel.app.entity.VideoSettings;
import com.dalderel.app.ui.activity.CropVideoActivity;

import java.io.File;

import video.shows.videoshow.video.R;

public class SocialCropMode extends CropModeBase {
    public SocialCropMode(CropVideoActivity activity) {
        super(activity);
    }

    @Override
    public void load(int cropType, int shareType, int projectId, int clipId, String filePath) {
        super.load(cropType, shareType, projectId, clipId, filePath);
        // onReady comes after the base load has configured the mode and set up the preview.
        activity.onReady();
    }

    @Override
    public void onZoom(float value) {
        super.onZoom(value);
        activity.onZoomChanged(value);
    }

    @Override
    public void onReset() {
        super.onReset();
        activity.clearCropState();
    }

    @Override
    protected void configureMode() {
        DalderelApp app = DalderelApp.getInstance();

        int[] videoSize = AspectCalc.getVideoSize(filePath);

        String shareTarget;
        if (cropType == 2) {
            shareTarget = app.getString(R.string.instagram);
        } else {
            shareTarget = app.getString(R.string.vine);
        }

        activity.showShareCrop(shareTarget, filePath, videoSize);
    }

    @Override
    public void saveCrop(float zoom, float x, float y, Context context, VideoSettings settings) {
        super.saveCrop(zoom, x, y, context, settings);
        exportCrop(context, settings);
    }

    private void exportCrop(Context context, VideoSettings settings) {
        ExportDialog exportDialog = new ExportDialog(context);
        exportDialog.setCallback(new ExportDialog.ExportCallback() {
            @Override
            public void onExported(String filePath) {
                (new File(SocialCropMode.this.filePath)).delete();
                activity.returnResult(cropType, project.getId(), filePath);
            }
        });

        exportDialog.export(clip, settings, 0, shareType);
    }
}
