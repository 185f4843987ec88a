/*
 * Decodes a file's video track straight onto a Surface with MediaExtractor and MediaCodec, pacing
 * frames through a FrameSyncListener and keeping playback between a start and an end time. The
 * constructor only reads the width, height and rotation, then releases its extractor. play opens
 * its own extractor and decoder and runs decodeLoop on the calling thread until end of stream, a
 * stop request or an interrupt. Seeks and stops arrive from other threads through volatile fields
 * that decodeLoop reads on every pass. PlayTask runs play on a thread of its own, can pause it and
 * resume from the last frame shown, and posts results to the main looper.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Plays a video file's pictures onto a surface with MediaCodec, each frame released when the
 * sync listener lets it, between a start and an end position, once or in a loop.
 */
public class MoviePlayer {

    /**
     * Each dequeueOutputBuffer waits up to this many microseconds (10 ms) before the loop checks
     * for seeks and stops again.
     */
    private static final long TIMEOUT_US = 10000;

    /**
     * PlayTask posts these on the main thread, and it calls only playbackStopped and onVideoError.
     */
    public interface PlayerFeedback {
        void playbackStopped();

        void onAudioError(Exception e);

        void onVideoError(Exception e);
    }

    private final File sourceFile;
    private final Surface outputSurface;
    private final VideoDecoder.FrameSyncListener syncListener;
    private int videoWidth;
    private int videoHeight;
    private int rotation;
    private boolean loop;
    /**
     * Written from other threads and read by decodeLoop on every pass; volatile makes the change
     * visible to it.
     */
    private volatile boolean stopRequested;
    private volatile boolean playing;
    /**
     * A pending seek in microseconds, or -1 when none is pending; decodeLoop applies it and clears
     * it.
     */
    private volatile long seekToUs = -1;
    private long startUs;
    /**
     * The last presentation time that is drawn; Long.MAX_VALUE means there is no end limit.
     */
    private long endUs = Long.MAX_VALUE;
    /**
     * The time of the last frame drawn, which PlayTask.resume uses to carry on from there.
     */
    private volatile long positionUs;

    public MoviePlayer(File sourceFile, Surface outputSurface, VideoDecoder.FrameSyncListener syncListener)
            throws IOException {
        this.sourceFile = sourceFile;
        this.outputSurface = outputSurface;
        this.syncListener = syncListener;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(sourceFile.toString());
            // With no video track, selectVideoTrack throws and construction fails, but the finally
            // still releases the extractor.
            MediaFormat format = extractor.getTrackFormat(selectVideoTrack(extractor));
            videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
            videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
            // The rotation is 0 when the format carries no rotation key.
            rotation = format.containsKey(MediaFormat.KEY_ROTATION) ? format.getInteger(MediaFormat.KEY_ROTATION) : 0;
        } finally {
            extractor.release();
        }
    }

    /**
     * The index of the first video track.
     */
    static int selectVideoTrack(MediaExtractor extractor) throws IOException {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                // Selects the track so that later sample reads on this extractor come from it.
                extractor.selectTrack(i);
                return i;
            }
        }
        throw new FileNotFoundException("no video track in " + extractor);
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getRotation() {
        return rotation;
    }

    public void setLoopMode(boolean loop) {
        this.loop = loop;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void seekTo(long timeMs) {
        // Converts milliseconds to microseconds; a negative time reads as no seek, because
        // decodeLoop tests for >= 0.
        seekToUs = timeMs * 1000;
    }

    public void setStartPosition(int timeMs) {
        // The 1000L avoids int overflow; for example, 3,000,000 ms times an int 1000 would pass
        // the int maximum. Setting seekToUs as well makes a running loop jump to the new start.
        startUs = timeMs * 1000L;
        seekToUs = startUs;
    }

    /**
     * 0 or less plays to the end.
     */
    public void setEndPosition(int timeMs) {
        // For example, 5000 ms gives 5,000,000 µs; frames stamped later than this are released
        // without being drawn.
        endUs = timeMs > 0 ? timeMs * 1000L : Long.MAX_VALUE;
    }

    void requestStop() {
        stopRequested = true;
    }

    /**
     * Decodes until the end (or for ever in loop mode) or a stop request.
     */
    void play() throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        // Set before setup so that isPlaying is true at once; the finally clears it even when
        // setup throws.
        playing = true;
        try {
            extractor.setDataSource(sourceFile.toString());
            MediaFormat format = extractor.getTrackFormat(selectVideoTrack(extractor));
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            // Output goes to the surface, so a frame is shown when its buffer is released with
            // render true.
            decoder.configure(format, outputSurface, null, 0);
            decoder.start();
            // Starts from the sync sample closest to startUs, so decoding begins on a key frame.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            decodeLoop(extractor, decoder);
        } finally {
            playing = false;
            if (decoder != null) {
                decoder.stop();
                decoder.release();
            }
            extractor.release();
        }
    }

    private void decodeLoop(MediaExtractor extractor, MediaCodec decoder) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        boolean outputDone = false;
        // stopRequested is read once per pass, so a stop takes effect after at most one dequeue
        // timeout plus any wait inside throttle.
        while (!outputDone && !stopRequested) {
            // Flushing drops frames from before the jump, and clearing inputDone reopens input
            // even after end of stream. A PlaybackClock listener is reset so that pacing starts
            // again from the new time.
            if (seekToUs >= 0) {
                extractor.seekTo(seekToUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                decoder.flush();
                seekToUs = -1;
                inputDone = false;
                if (syncListener instanceof PlaybackClock) {
                    ((PlaybackClock) syncListener).reset();
                }
            }
            if (!inputDone) {
                // Returns true once input is finished; the end position is passed along with the
                // call.
                inputDone = ClipDecoder.queueSample(decoder, extractor, endUs);
            }
            int outputIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (outputIndex >= 0) {
                boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                // Empty buffers, such as a bare end-of-stream buffer, and frames past endUs are
                // released without being drawn.
                boolean render = info.size != 0 && info.presentationTimeUs <= endUs;
                if (render && syncListener != null) {
                    // Called before the buffer is released, so the listener can hold the frame
                    // back until its time.
                    syncListener.checkDrift(extractor, info.presentationTimeUs);
                    syncListener.throttle(info.presentationTimeUs);
                }
                // true draws the buffer on the surface, and false just hands it back.
                decoder.releaseOutputBuffer(outputIndex, render);
                if (render) {
                    positionUs = info.presentationTimeUs;
                }
                if (end) {
                    if (loop) {
                        // Loop mode replays from the start position, not from zero, through the
                        // same seek path used above.
                        seekToUs = startUs;
                    } else {
                        outputDone = true;
                    }
                }
            } else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER && inputDone && Thread.interrupted()) {
                outputDone = true;
            }
        }
    }

    /**
     * Runs a player on a thread of its own and tells the feedback when it stops.
     */
    public static class PlayTask implements Runnable {

        private final MoviePlayer player;
        private final PlayerFeedback feedback;
        /**
         * Guards stopped, and run signals on it when play returns.
         */
        private final Object lock = new Object();
        private final Handler main = new Handler(Looper.getMainLooper());
        /**
         * Set by execute; every resume starts a new thread.
         */
        private Thread thread;
        private boolean stopped;

        public PlayTask(MoviePlayer player, PlayerFeedback feedback) {
            this.player = player;
            this.feedback = feedback;
        }

        public void execute() {
            thread = new Thread(this, "MoviePlayer");
            thread.start();
        }

        public void pause() {
            requestStop();
        }

        /**
         * Plays on from the last frame shown.
         */
        public void resume() {
            // Waits for the old thread first, so its loop cannot see the cleared stop request and
            // keep running alongside the new one.
            waitForStop();
            player.stopRequested = false;
            // play first seeks to startUs, then decodeLoop applies this seek on its first pass, so
            // decoding continues from the last frame drawn.
            player.seekToUs = player.positionUs;
            // Cleared under the lock so that a later waitForStop waits for the new thread.
            synchronized (lock) {
                stopped = false;
            }
            execute();
        }

        public void requestStop() {
            player.requestStop();
        }

        public void waitForStop() {
            synchronized (lock) {
                // Waits in 200 ms steps and also returns if the thread died without setting
                // stopped; it returns at once if execute was never called.
                while (thread != null && !stopped) {
                    try {
                        lock.wait(200);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and stops waiting.
                        Thread.currentThread().interrupt();
                        return;
                    }
                    if (!thread.isAlive()) {
                        return;
                    }
                }
            }
        }

        @Override
        public void run() {
            try {
                player.play();
            } catch (final Exception e) {
                Logger.logException(e);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        feedback.onVideoError(e);
                    }
                });
            } finally {
                // Runs after an error too, so waiters are released. Both posts go to the same
                // handler, so playbackStopped always comes after onVideoError.
                synchronized (lock) {
                    stopped = true;
                    lock.notifyAll();
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        feedback.playbackStopped();
                    }
                });
            }
        }
    }
}
