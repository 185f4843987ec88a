/*
 * Creates, edits and deletes subtitle records for one video project and tracks which one is being
 * edited. New subtitles are added through the project's list, and then the project is updated.
 * Text and duration edits change the current record and save it through a background task.
 * setProject() must be called before addSubtitle() or deleteCurrent(), since both read the
 * project's list.
 */
package unnamed;

import android.content.Context;

import com.dalderel.app.db.DaoManager;
import com.dalderel.app.db.DatabaseManager;
import com.dalderel.app.entity.SubtitleData;
import com.dalderel.app.entity.VideoProject;

import java.sql.SQLException;
import java.util.Collection;

import video.shows.videoshow.video.R;

public class SubtitleManager {

    private Context context;
    /**
     * Null when nothing is being edited; every edit method then returns early or does nothing.
     */
    private SubtitleData currentSubtitle;
    private VideoProject project;
    private DaoManager daoManager;

    public SubtitleManager(Context context) {
        this.context = context;
        daoManager = DatabaseManager
                .getInstance().getHelper().getDaoManager();
    }

    public void addSubtitle(long startTime, float posX, float posY) {
        SubtitleData subtitle = new SubtitleData();
        subtitle.setText(context.getString(R.string.subtitle_default_text));
        subtitle.setStartTime(startTime);
        subtitle.setDuration(3000);
        subtitle.setSize(0.03f);
        subtitle.setColor("white");
        // Defaults to the last font the font manager lists.
        subtitle.setFont(SubtitleResources.SubtitleFontManager
                .getInstance(context).getFonts().size() - 1);
        subtitle.setAngle(0);
        subtitle.setPosX(posX);
        subtitle.setPosY(posY);
        subtitle.setFadeFlag(false);
        subtitle.setEmpty(true);
        // If anything in this block throws, the error is only printed and the subtitle still
        // becomes current.
        try {
            subtitle.setDao(daoManager.getVideoSubtitles());
            subtitle.setProject(project);
            // Added through the project's list, which creates the row, so that the strip and
            // the preview see this same subtitle.
            project.getSubtitleList().add(subtitle);
            project.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Saves the previously current subtitle before switching, so its edits are written.
        saveCurrent();
        currentSubtitle = subtitle;
    }

    public SubtitleData getCurrentSubtitle() {
        return currentSubtitle;
    }

    public void setCurrentSubtitle(SubtitleData subtitle) {
        currentSubtitle = subtitle;
    }

    public boolean hasSubtitle() {
        return currentSubtitle != null;
    }

    public void saveCurrent() {
        if (currentSubtitle != null)
            saveSubtitle(currentSubtitle);
    }

    /**
     * Hands subtitle.update() to AsyncRunner inside a BackgroundTask instead of calling it here;
     * doInBackground() returns true once the update has succeeded.
     */
    public static void saveSubtitle(final SubtitleData subtitle) {
        AsyncRunner.execute(new BackgroundTask() {
            @Override
            public Object doInBackground() throws Exception {
                return doUpdate();
            }

            public Boolean doUpdate() throws Exception {
                subtitle.update();
                return true;
            }
        });
    }

    /**
     * Runs on the caller's thread; if the delete throws, the current subtitle is kept.
     */
    public void deleteCurrent() throws SQLException {
        if (currentSubtitle != null) {
            // Deleted through the project's list, so that the strip and the preview lose it.
            followProjectList();
            project.getSubtitleList().remove(currentSubtitle);
            currentSubtitle = null;
        }
    }

    public void setProject(VideoProject project) {
        this.project = project;
    }

    public void updateText(String text, String color, int font) {
        if (currentSubtitle == null)
            return;
        currentSubtitle.setText(text);
        currentSubtitle.setEmpty(false);
        currentSubtitle.setColor(color);
        currentSubtitle.setFont(font);
        saveSubtitle(currentSubtitle);
    }

    /**
     * The editor reads the project again on every pause; the current subtitle becomes the project's
     * copy of it, the one that the strip and the preview show.
     */
    private void followProjectList() {
        // Matches by id; if no entry matches, currentSubtitle is left as it was.
        for (SubtitleData subtitle : project.getSubtitleList()) {
            if (subtitle.getId() == currentSubtitle.getId()) {
                currentSubtitle = subtitle;
            }
        }
    }

    public void updateDuration(int duration, boolean fadeFlag) {
        if (currentSubtitle == null)
            return;
        currentSubtitle.setDuration(duration);
        currentSubtitle.setFadeFlag(fadeFlag);
        saveSubtitle(currentSubtitle);
    }

    /**
     * Any subtitle starting at or past the project's end is moved to the start time the project
     * computes for its duration. It is then saved at once on this thread; SQL errors are printed
     * and the loop continues.
     */
    public static void adjustStartTimes(
            Collection<SubtitleData> subtitles, VideoProject project
    ) {
        for (SubtitleData subtitle : subtitles) {
            if (subtitle.getStartTime() >= project.getDuration()) {
                try {
                    subtitle.setStartTime((int)project.adjustBubbleStartTime
                            (project.getDuration()));
                    subtitle.update();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
