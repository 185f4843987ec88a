/*
 * Two ways of playing share one clock interface. A clip with a video file gets a prepared
 * MediaPlayer, and position, duration and completion come from it. Any other clip is driven by the
 * main-thread handler, using `timerPosition` plus the uptime elapsed since `timerStartedAt`.
 * `load` must come before `start`; `prepared` and `currentClip` gate playback. Every seek, flush
 * and clip end is reported to the shared `frameConsumer`, so it can follow what the surface is
 * showing. The overlay player is independent of the clip player, except that it starts and pauses
 * along with it.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.dalderel.app.entity.VideoClip;

import java.io.IOException;

/**
 * Plays the preview's current clip: a video with a MediaPlayer onto the surface the video view
 * gives it, a photo, transition or other clip without a file to decode on a timer for its
 * duration. The completion listener is given the MediaPlayer, or null for a timed clip. A second
 * player loops a filter's overlay video onto the overlay surface.
 */
public class ClipPlayer {

    /**
     * Posted to the main looper, so the timer runnable and the completion listeners run on the
     * main thread.
     */
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final FrameConsumer frameConsumer = new FrameConsumer();
    protected MediaPlayer mediaPlayer;
    private MediaPlayer overlayPlayer;
    private Surface surface;
    private Surface overlaySurface;
    private MediaPlayer.OnCompletionListener completionListener;
    private VideoClip currentClip;
    private VideoClip nextClip;
    private boolean prepared;
    private boolean playing;
    /**
     * Uptime in ms at which the timer last started or seeked; only meaningful while `playing` is
     * true for a timed clip.
     */
    private long timerStartedAt;
    /**
     * Position in ms that the timer clock counts from; it is frozen on pause, set on seek and set
     * to the full duration at the end.
     */
    private int timerPosition;

    /**
     * Checks whether the timed clip has reached its end. If not, it re-posts itself for the
     * remaining time, but never sooner than 10 ms. For example, with 3000 ms duration and 2950 ms
     * position it waits 50 ms; at 2995 ms it waits 10 ms. It stops silently once `playing` is
     * false.
     */
    private final Runnable timerEnd = new Runnable() {
        @Override
        public void run() {
            if (playing && getCurrentPosition() >= getDuration()) {
                playing = false;
                timerPosition = getDuration();
                frameConsumer.clipFinished();
                notifyCompletion(null);
            } else if (playing) {
                handler.postDelayed(this, Math.max(10, getDuration() - getCurrentPosition()));
            }
        }
    };

    public ClipPlayer(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    protected void notifyCompletion(MediaPlayer player) {
        if (completionListener != null) {
            completionListener.onCompletion(player);
        }
    }

    /**
     * The surface that decoded pictures go to.
     */
    public void setSurface(Surface surface) {
        // The surface is kept so that players created by later `load` calls are also bound to it.
        this.surface = surface;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    public void setOverlaySurface(Surface overlaySurface) {
        // Only read by `playOverlay`, so an overlay player that is already running keeps its old
        // surface.
        this.overlaySurface = overlaySurface;
    }

    protected Surface getSurface() {
        return surface;
    }

    /**
     * Makes the clip current at the position, paused; next is the clip expected to follow.
     */
    public void load(VideoClip clip, VideoClip next, int position) throws IOException {
        // The timer is stopped and the old player released before the fields change, so no stale
        // callback or completion from the previous clip fires against the new one.
        stopTimer();
        releaseMediaPlayer();
        currentClip = clip;
        nextClip = next;
        frameConsumer.flush();
        timerPosition = 0;
        if (hasVideo(clip)) {
            // If `prepare` throws, `mediaPlayer` stays null and `prepared` stays false, so `start`
            // does nothing until a later load succeeds.
            mediaPlayer = prepare(clip);
            mediaPlayer.setSurface(surface);
            prepared = true;
        } else {
            // A clip without a decodable file is ready at once, because its clock is the timer.
            prepared = true;
        }
        // The seek runs after the player exists, so it is clamped against the real video duration
        // rather than the clip's stored one.
        seekTo(position);
    }

    /**
     * Moves on to the clip that was expected next, at the position; then expects next.
     */
    public void continueWith(VideoClip next, int position) throws IOException {
        // If no next clip was given, this loads null: nothing becomes current, duration is 0, and
        // `start` returns without playing.
        load(nextClip, next, position);
    }

    /**
     * Whether the clip's pictures come from decoding a video.
     */
    public static boolean decodes(VideoClip clip) {
        return clip != null && (clip.getType() == 1 || clip.getType() == 3);
    }

    static boolean hasVideo(VideoClip clip) {
        // Unlike `decodes`, this also needs a file, so a video-type clip with no file falls back
        // to the timer.
        return clip != null && (clip.getType() == 1 || clip.getType() == 3) && clip.getFile() != null;
    }

    /**
     * A prepared player of the clip's file, or of the asset for a theme intro.
     */
    protected MediaPlayer prepare(VideoClip clip) throws IOException {
        final MediaPlayer player = new VideoPlayer();
        if (clip.getType() == 3) {
            // Type 3 clips name an asset inside the app, opened through an AssetFileDescriptor;
            // the descriptor is closed once the data source holds it.
            try (AssetFileDescriptor asset = context.getAssets().openFd(clip.getFile())) {
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            }
        } else {
            player.setDataSource(clip.getFile());
        }
        player.prepare();
        player.setVolume(clip.getVolumeScale(), clip.getVolumeScale());
        // The frame consumer decides looping; `start` applies it again in case it changed after
        // prepare.
        player.setLooping(frameConsumer.isLooping());
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                frameConsumer.seekDone();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Clears `playing` before notifying, so a listener that asks `isPlaying` or loads
                // the next clip sees playback as stopped.
                playing = false;
                frameConsumer.clipFinished();
                notifyCompletion(mp);
            }
        });
        return player;
    }

    public void start() {
        if (currentClip == null || !prepared) {
            return;
        }
        playing = true;
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(frameConsumer.isLooping());
            mediaPlayer.start();
        } else {
            // Starting the timer counts from now, from whatever `timerPosition` the last seek or
            // pause left.
            timerStartedAt = SystemClock.uptimeMillis();
            // Posted rather than scheduled for the full duration: the first run measures the
            // remaining time itself, and ends at once if the position is already at the end.
            handler.post(timerEnd);
        }
        if (overlayPlayer != null) {
            overlayPlayer.start();
        }
    }

    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        } else if (mediaPlayer == null && playing) {
            // The position has to be captured while `playing` is still true, because
            // `getCurrentPosition` only adds elapsed time while playing; after `playing` is
            // cleared the frozen value is used.
            timerPosition = getCurrentPosition();
            stopTimer();
        }
        playing = false;
        if (overlayPlayer != null && overlayPlayer.isPlaying()) {
            overlayPlayer.pause();
        }
    }

    /**
     * Back to the start of the current clip, paused.
     */
    public void reset() {
        pause();
        // Flushing before the seek drops frames of the old position, so the consumer only waits
        // for the seek to 0.
        frameConsumer.flush();
        seekTo(0);
    }

    public void release() {
        // The timer is stopped first, so a pending end check cannot fire on a released player.
        stopTimer();
        playing = false;
        releaseMediaPlayer();
        stopOverlay();
        currentClip = null;
        nextClip = null;
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    private void stopTimer() {
        handler.removeCallbacks(timerEnd);
    }

    public void seekTo(int position) {
        // The target is clamped to 0..duration. For example, with a 3000 ms clip, 5000 gives 3000
        // and -20 gives 0.
        int target = Math.max(0, Math.min(position, getDuration()));
        frameConsumer.seekStarted(target);
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(target);
        } else {
            timerPosition = target;
            // A timed seek restarts the elapsed count from now. While playing, the clock then
            // continues from the target; while paused, the target is the frozen position.
            timerStartedAt = SystemClock.uptimeMillis();
            // No asynchronous seek happens for a timed clip, so completion is reported at once.
            // For a video it comes through the player's seek-complete listener.
            frameConsumer.seekDone();
        }
    }

    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        // For example, after a seek to 1000 ms and 400 ms of playing, the position is 1400 ms; the
        // result is capped at the duration so the timer never runs past the end.
        int position = playing ? timerPosition + (int) (SystemClock.uptimeMillis() - timerStartedAt) : timerPosition;
        return Math.min(position, getDuration());
    }

    public int getDuration() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        }
        // With nothing loaded the duration is 0, which also clamps every seek to 0.
        return currentClip != null ? currentClip.getDuration() : 0;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Whether a clip is loaded and its pictures move.
     */
    public boolean isActive() {
        return currentClip != null && playing;
    }

    public boolean isReady() {
        return currentClip != null && prepared;
    }

    public boolean isEmpty() {
        return currentClip == null;
    }

    /**
     * True when nothing of the project's sound needs to follow this clip: a transition.
     */
    public boolean isSilent() {
        return currentClip == null || currentClip.isTransition();
    }

    /**
     * The preview switches this off right before it starts playback, so it holds nothing back.
     */
    public void setEnabled(boolean enabled) {
    }

    public VideoClip getCurrentClip() {
        return currentClip;
    }

    public VideoClip getNextClip() {
        return nextClip;
    }

    public FrameConsumer getFrameConsumer() {
        return frameConsumer;
    }

    /**
     * Loops the asset onto the overlay surface.
     */
    public void playOverlay(AssetFileDescriptor asset) throws IOException {
        stopOverlay();
        overlayPlayer = new MediaPlayer();
        try {
            overlayPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } finally {
            // The descriptor is closed even if setting the data source fails, so the caller must
            // not close it again.
            asset.close();
        }
        overlayPlayer.setSurface(overlaySurface);
        overlayPlayer.setLooping(true);
        // The overlay is muted and loops, so only its pictures count; it is started here only if
        // the clip is already playing, and otherwise `start` will start it.
        overlayPlayer.setVolume(0f, 0f);
        overlayPlayer.prepare();
        if (playing) {
            overlayPlayer.start();
        }
    }

    public void stopOverlay() {
        if (overlayPlayer != null) {
            overlayPlayer.release();
            overlayPlayer = null;
        }
    }

    /**
     * Applies the current clip's volume again.
     */
    public void updateVolume() {
        // Needed after the clip's volume changes, since the player only takes the volume when it
        // is prepared. A timed clip has no sound to adjust.
        if (mediaPlayer != null && currentClip != null) {
            mediaPlayer.setVolume(currentClip.getVolumeScale(), currentClip.getVolumeScale());
        }
    }
}
