/*
 * Shared base for crop screens. load stores the arguments, reads the project and either the given
 * clip or a fresh copy of the project's first clip, then calls the subclass's configureMode. It
 * then pushes a preview image with zoom, offsets and rotation to the activity's crop view.
 * saveCrop writes zoom and offsets onto the clip and updates it, while onZoom, onReset and
 * onColorSelected do nothing here and are overridden by subclasses as needed.
 */
package unnamed;

import android.content.Context;

import com.dalderel.app.db.DaoManager;
import com.dalderel.app.db.DatabaseManager;
import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.entity.VideoSettings;
import com.dalderel.app.ui.activity.CropVideoActivity;

import java.sql.SQLException;

public abstract class CropModeBase {
    protected CropVideoActivity activity;

    protected int cropType;
    protected VideoProject project;
    protected VideoClip clip;
    protected int shareType;
    protected String filePath;

    public CropModeBase(CropVideoActivity activity) {
        this.activity = activity;
    }

    public void load(int cropType, int shareType, int projectId, int clipId, String filePath) {
        this.cropType = cropType;
        this.shareType = shareType;
        this.filePath = filePath;

        // A failed lookup is only logged, and configureMode and updatePreview still run with
        // whatever was loaded.
        try {
            this.project = getDaoManager().getVideoProjects().queryForId(projectId);

            if (clipId != -1) {
                this.clip = getDaoManager().getVideoClips().queryForId(clipId);
            } else {
                // A clipId of -1 builds a copy of the first clip that points at filePath.
                this.clip = createClipCopy(project.getClipByIndex(0));
                this.clip.setProject(project);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        configureMode();
        // Import mode is on for every cropType except 1.
        updatePreview(this.cropType != 1);
    }

    protected abstract void configureMode();

    public void onZoom(float value) {

    }

    public void onReset() {

    }

    public void saveCrop(float zoom, float x, float y, Context context, VideoSettings settings) {
        try {
            clip.setZoomFactor(zoom);
            clip.setOffsetX(x);
            clip.setOffsetY(y);
            clip.update();
        } catch (SQLException ex) {
            Logger.logException(ex);
        }
    }

    public void onColorSelected(int color) {

    }

    private VideoClip createClipCopy(VideoClip srcClip) {
        VideoClip clip = new VideoClip(srcClip);
        clip.setFile(filePath);
        clip.setType(1);
        clip.setRotateAngle(0);
        // Instagram crops are capped at 60 s, Vine crops at 6.5 s.
        if (cropType == 2) {
            // Example: a 90000 ms project with cropType 2 gets a 60000 ms clip, and a 40000 ms one
            // keeps 40000. Other crop types keep the copied duration.
            if (project.getDuration() > 60000) {
                clip.setDuration(60000);
            } else {
                clip.setDuration(project.getDuration());
            }
        } else if (cropType == 3) {
            if (project.getDuration() > 6500) {
                clip.setDuration(6500);
            } else {
                clip.setDuration(project.getDuration());
            }
        }
        return clip;
    }

    private void updatePreview(boolean importMode) {
        // A photo clip's picture is its own file.
        String tempFilePath = clip.getType() == 0 ? clip.getFile() : clip.generateThumbnailFromVideoFile();
        float scale;

        // Scale 4 is used in import mode, for square projects, or when the clip and project
        // orientations differ; otherwise the scale is 2.
        if (importMode || project.isInSquare() || project.getOrientation() != clip.getOrientation()) {
            scale = 4;
        } else {
            scale = 2;
        }

        activity.setupCropView(tempFilePath, project.getOrientation(), importMode, .7f, scale, clip.getRotateAngle(), clip.getZoomFactor(), clip.getOffsetX(), clip.getOffsetY());
    }

    private DaoManager getDaoManager() {
        return DatabaseManager.getInstance().getHelper().getDaoManager();
    }
}
