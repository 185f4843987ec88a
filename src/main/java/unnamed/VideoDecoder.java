/*
 * Only declares the callback that frame decoding calls with each frame's presentation time, so
 * playback can wait or skip to keep pace.
 */
package unnamed;

import android.media.MediaExtractor;

/**
 * Decoding of video frames to a surface, paced by a listener.
 */
public class VideoDecoder {

    /**
     * Told each frame's presentation time before it is shown: throttle may wait until it is due,
     * checkDrift may skip ahead when playback lags.
     */
    public interface FrameSyncListener {
        void checkDrift(MediaExtractor extractor, long timeUs);

        void throttle(long timeUs);
    }
}
