package unnamed;

import android.media.MediaPlayer;

/**
 * The player of a clip's video and sound.
 */
public class VideoPlayer extends MediaPlayer {
}
