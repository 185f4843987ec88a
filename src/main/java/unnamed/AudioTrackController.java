/*
 * Holds the activity for asset access, the project, the selected AudioData and at most one
 * MediaPlayer; setProject must come before addAudio or deleteSelectedAudio. A delayed main-thread
 * callback stops playback after the cut's length, and play and delete stop what is playing first.
 * Saving goes through the DAO or AudioData's own update and delete, followed by a project refresh.
 */
package unnamed;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.dalderel.app.db.DatabaseManager;
import com.dalderel.app.entity.AudioData;
import com.dalderel.app.entity.AudioDataManager;
import com.dalderel.app.entity.VideoProject;

import java.io.IOException;
import java.sql.SQLException;

/**
 * The editor's handling of the project's sounds: adding one from a picker's result, and for the
 * sound selected on the timeline, listening to its cut, changing its volume or removing it.
 */
public class AudioTrackController {

    private final Activity activity;
    private VideoProject project;
    private AudioData selectedAudio;
    private MediaPlayer player;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted by play and removed by stop, so an older timer can't stop a newer playback.
     */
    private final Runnable endOfCut = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

    public AudioTrackController(Activity activity) {
        this.activity = activity;
    }

    public void setProject(VideoProject project) {
        this.project = project;
    }

    /**
     * Saves a new sound at the start time on the timeline, playing its file from startOffset to
     * endTime; it is cut to end with the project. Type -1 (no pick) adds nothing.
     */
    public AudioData addAudio(String title, int type, String path, long startTime, int duration, int startOffset,
            int endTime, int fadeIn, int fadeOut) {
        // A null path also adds nothing.
        if (type < 0 || path == null) {
            return null;
        }
        try {
            // The start time is adjusted by the project before saving.
            AudioData audio = new AudioData(project, title, type, path, project.adjustBubbleStartTime(startTime),
                    duration, startOffset, endTime, fadeIn, fadeOut);
            DatabaseManager.getInstance().getHelper().getDaoManager().getVideoSounds().create(audio);
            // Refreshing brings the new row into the sound list before durations are recomputed
            // against the project's duration.
            project.refresh();
            AudioDataManager.updateAudiosDurations(project.getSoundList(), project.getDuration());
            return audio;
        } catch (SQLException e) {
            Logger.logException(e);
            // A database failure also returns null, like a missing pick.
            return null;
        }
    }

    public void setSelectedAudio(AudioData audio) {
        selectedAudio = audio;
    }

    public AudioData getSelectedAudio() {
        return selectedAudio;
    }

    public void deleteSelectedAudio() throws SQLException {
        if (selectedAudio != null) {
            // Stops playback before deleting; afterwards every call that needs a selection does
            // nothing until one is set.
            stop();
            selectedAudio.delete();
            selectedAudio = null;
            project.refresh();
        }
    }

    /**
     * Plays the selected sound's cut, at its volume, from its start to its end.
     */
    public void play() {
        stop();
        if (selectedAudio == null) {
            return;
        }
        try {
            player = new MediaPlayer();
            // Types 0 and 3 are played from a path; any other type is opened as an asset, using
            // its descriptor's offset and length.
            if (selectedAudio.getType() == 0 || selectedAudio.getType() == 3) {
                player.setDataSource(selectedAudio.getFile());
            } else {
                try (AssetFileDescriptor asset = activity.getAssets().openFd(selectedAudio.getFile())) {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
            }
            player.prepare();
            // Offsets are in ms; e.g. start 2,000 and end 7,000 plays five seconds from the
            // two-second mark.
            player.seekTo(selectedAudio.getOffsetStart());
            // Maps 0 to 100 onto 0 to 1, e.g. 75 plays at 0.75.
            float volume = selectedAudio.getVolume() / 100f;
            player.setVolume(volume, volume);
            player.start();
            handler.postDelayed(endOfCut, selectedAudio.getOffsetEnd() - selectedAudio.getOffsetStart());
        } catch (IOException | RuntimeException e) {
            Logger.logException(e);
            // Releases a player left half set up and clears the timer.
            stop();
        }
    }

    public void stop() {
        // The timer is removed first so it can't fire after the player is gone.
        handler.removeCallbacks(endOfCut);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Sets and saves the selected sound's volume, 0 to 100.
     */
    public void setVolume(int volume) {
        if (selectedAudio == null) {
            return;
        }
        selectedAudio.setVolume(volume);
        if (player != null) {
            // A playing cut takes the new volume at once.
            player.setVolume(volume / 100f, volume / 100f);
        }
        try {
            // Saved whether or not the sound is playing; if saving fails, the new value stays in
            // memory only.
            selectedAudio.update();
        } catch (SQLException e) {
            Logger.logException(e);
        }
    }
}
