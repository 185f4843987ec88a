/*
 * Extends ClipPlayer by preparing a MediaPlayer for the next clip each time a clip loads, then
 * returning that player when prepare is later asked for the same clip.
 */
package unnamed;

import android.content.Context;
import android.media.MediaPlayer;

import com.dalderel.app.entity.VideoClip;

import java.io.IOException;

/**
 * A clip player that prepares the next video while the current one plays, so moving on to it
 * needs no new prepare.
 */
public class MultiClipPlayer extends ClipPlayer {

    /**
     * Owned here until prepare hands it over; after that, the caller owns it.
     */
    private MediaPlayer preloaded;
    private VideoClip preloadedClip;

    public MultiClipPlayer(Context context) {
        super(context);
    }

    @Override
    public void load(VideoClip clip, VideoClip next, int position) throws IOException {
        super.load(clip, next, position);
        // Runs after the base load. Any earlier preload is released first, and a failed preload is
        // only logged, so prepare then prepares the clip normally.
        preload(next);
    }

    private void preload(VideoClip next) {
        releasePreloaded();
        if (hasVideo(next)) {
            try {
                // super.prepare bypasses this class's override, so a preload is never served from
                // itself.
                preloaded = super.prepare(next);
                preloadedClip = next;
            } catch (IOException e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Hands over the prepared player when it is the one asked for.
     */
    @Override
    protected MediaPlayer prepare(VideoClip clip) throws IOException {
        // The match is by identity, not equals: the same VideoClip object must be passed in.
        if (preloaded != null && preloadedClip == clip) {
            MediaPlayer player = preloaded;
            preloaded = null;
            preloadedClip = null;
            return player;
        }
        return super.prepare(clip);
    }

    @Override
    public void release() {
        // The preloaded player is released here because this class alone holds it.
        releasePreloaded();
        super.release();
    }

    private void releasePreloaded() {
        if (preloaded != null) {
            preloaded.release();
            preloaded = null;
            preloadedClip = null;
        }
    }
}
