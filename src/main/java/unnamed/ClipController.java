/*
 * Keeps one MediaPlayer per sound id, opened the first time its sound is due. update, called with
 * the preview's position, pauses sounds outside their time, seeks only when a player drifts more
 * than MAX_DRIFT_MS, and sets the volume on each call. stop pauses all players; release frees them
 * and empties the map, so a later update opens new ones. A sound that fails is logged and the
 * others go on.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.SparseArray;

import com.dalderel.app.entity.AudioData;
import com.dalderel.app.entity.VideoProject;

import java.io.IOException;

/**
 * Plays the project's sounds with the preview: at each update, every sound whose time on the
 * timeline covers the position plays from the matching point of its cut, with its volume and
 * fades; the others are paused.
 */
public class ClipController {

    /**
     * How far a sound may drift from the preview before it is put back in step.
     */
    private static final int MAX_DRIFT_MS = 300;
    static final int FADE_MS = 1000;

    private final Context context;
    private final VideoProject project;
    private final SparseArray<MediaPlayer> players = new SparseArray<>();

    public ClipController(Context context, VideoProject project) {
        this.context = context;
        this.project = project;
    }

    /**
     * Brings the sounds in line with the preview at absMs on the project's timeline.
     */
    public void update(long absMs) {
        for (AudioData sound : project.getSoundList()) {
            long into = absMs - sound.getStartTime();
            MediaPlayer player = players.get(sound.getId());
            // A sound plays while into is in [0, duration): start 5000 and duration 3000 cover
            // 5000 to 7999.
            if (into < 0 || into >= sound.getDuration()) {
                if (player != null && player.isPlaying()) {
                    player.pause();
                }
                continue;
            }
            try {
                if (player == null) {
                    player = open(sound);
                    // Stored only after open succeeds, so a failed open is tried again at the next
                    // update.
                    players.put(sound.getId(), player);
                }
                // offsetStart 2000 and into 1500 give 3500 ms into the file.
                int target = (int) (sound.getOffsetStart() + into);
                if (Math.abs(player.getCurrentPosition() - target) > MAX_DRIFT_MS) {
                    player.seekTo(target);
                }
                float volume = volumeAt(sound, into);
                player.setVolume(volume, volume);
                if (!player.isPlaying()) {
                    player.start();
                }
            } catch (IOException | RuntimeException e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * The sound's volume at a point of its play time: its own volume, ramped over the first and
     * last second when it fades in or out.
     */
    static float volumeAt(AudioData sound, long into) {
        float volume = sound.getVolume() / 100f;
        // Volume 80 with a fade in, at into 250, gives 0.8 × 0.25 = 0.2. A sound shorter than two
        // seconds can take both ramps at once.
        if (sound.isFadeIn() && into < FADE_MS) {
            volume *= (float) into / FADE_MS;
        }
        long left = sound.getDuration() - into;
        if (sound.isFadeOut() && left < FADE_MS) {
            // left is at least 1 when update calls this; Math.max keeps other callers from getting
            // a negative volume.
            volume *= (float) Math.max(0, left) / FADE_MS;
        }
        return volume;
    }

    /**
     * Music and voice recordings are files; tracks and effects are assets.
     */
    private MediaPlayer open(AudioData sound) throws IOException {
        MediaPlayer player = new MediaPlayer();
        if (sound.getType() == 0 || sound.getType() == 3) {
            player.setDataSource(sound.getFile());
        } else {
            try (AssetFileDescriptor asset = context.getAssets().openFd(sound.getFile())) {
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            }
        }
        // prepare blocks until the player is ready, so update can seek and start it at once.
        player.prepare();
        return player;
    }

    public void stop() {
        for (int i = 0; i < players.size(); i++) {
            MediaPlayer player = players.valueAt(i);
            if (player.isPlaying()) {
                player.pause();
            }
        }
    }

    public void release() {
        for (int i = 0; i < players.size(); i++) {
            players.valueAt(i).release();
        }
        players.clear();
    }
}
