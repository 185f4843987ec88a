/*
 * Feeds pictures through a Surface made on the SurfaceTexture: a decoder renders to it, or a
 * canvas draws a photo on it. Frame-available callbacks come on a HandlerThread and set a flag
 * under frameLock. awaitFrame, on the decoding thread, waits for that flag and latches the picture
 * with updateTexImage before any callback runs. decode handles one range with its own codec, while
 * showLoopedFrame keeps a codec and loop state across calls.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.exception.CancelOperationException;

import java.io.IOException;

/**
 * Puts a clip's pictures, one by one, onto the SurfaceTexture a filter samples: a video's
 * decoded frames, or a photo once. Each picture is handed to the callback after it is latched.
 */
public class ClipDecoder implements SurfaceTexture.OnFrameAvailableListener {

    /**
     * Dequeue waits last 10 ms, so the loop keeps feeding input, draining output and checking for
     * cancel.
     */
    private static final long TIMEOUT_US = 10000;
    private static final long FRAME_WAIT_MS = 2500;
    static final int MAX_PHOTO_SIDE = 1920;

    /**
     * Runs on the thread calling decode, right after updateTexImage, so it can draw from the
     * texture.
     */
    public interface FrameCallback {
        /**
         * The picture for timeUs (source time) is on the texture; false stops the decoding.
         */
        boolean onFrame(long timeUs) throws IOException;
    }

    private final SurfaceTexture texture;
    private final Surface surface;
    /**
     * Callbacks arrive on this thread, so they get through while the decoding thread is blocked in
     * awaitFrame.
     */
    private final HandlerThread callbacks = new HandlerThread("ClipDecoder");
    private final Object frameLock = new Object();
    /**
     * A single flag guarded by frameLock: two pictures posted before one wait count as one.
     */
    private boolean frameAvailable;
    private MediaCodec loopCodec;
    /**
     * −1 makes the first call decode at least one picture for any time of 0 or more.
     */
    private long loopShownUs = -1;
    private long loopOffsetUs;
    private long loopMaxUs;
    private int loopSamples;

    public ClipDecoder(SurfaceTexture texture) {
        this.texture = texture;
        // The thread is started before its Looper is used, and the listener is set before the
        // Surface exists, so no picture is missed.
        callbacks.start();
        texture.setOnFrameAvailableListener(this, new Handler(callbacks.getLooper()));
        surface = new Surface(texture);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (frameLock) {
            frameAvailable = true;
            frameLock.notifyAll();
        }
    }

    /**
     * Waits for the picture sent to the surface and latches it; false when none came in time.
     */
    private boolean awaitFrame() {
        synchronized (frameLock) {
            // The deadline is fixed once, so repeated wakeups don't stretch the wait past
            // FRAME_WAIT_MS.
            long end = System.currentTimeMillis() + FRAME_WAIT_MS;
            while (!frameAvailable) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    frameLock.wait(left);
                } catch (InterruptedException e) {
                    // The interrupt is kept set for the caller to see.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            frameAvailable = false;
        }
        // updateTexImage needs the GL context that owns the texture, so awaitFrame must run on
        // that context's thread.
        texture.updateTexImage();
        return true;
    }

    /**
     * Draws the photo onto the surface at its own size, at most MAX_PHOTO_SIDE; false when it
     * can't be read.
     */
    public boolean showPhoto(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // inSampleSize comes from the longer side: 4000 × 3000 gives 4000 / 1920 = 2, decoding
        // 2000 × 1500. An unreadable file gives 1 here and null below.
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / MAX_PHOTO_SIDE);
        options.inJustDecodeBounds = false;
        Bitmap photo = BitmapFactory.decodeFile(path, options);
        if (photo == null) {
            return false;
        }
        // The buffer takes the photo's size, so drawing to the whole canvas keeps the photo pixel
        // for pixel.
        texture.setDefaultBufferSize(photo.getWidth(), photo.getHeight());
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawBitmap(photo, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
        surface.unlockCanvasAndPost(canvas);
        return awaitFrame();
    }

    /**
     * Opens the clip's video: a file, or for a theme intro an asset.
     */
    public static MediaExtractor open(Context context, VideoClip clip, String path) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        // Type 3 means the path is an asset; any other clip, or none, means a file path.
        if (clip != null && clip.getType() == 3) {
            try (AssetFileDescriptor asset = context.getAssets().openFd(path)) {
                extractor.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            }
        } else {
            extractor.setDataSource(path);
        }
        return extractor;
    }

    /**
     * Decodes the video track of the extractor from startUs to endUs (or its end).
     */
    public void decode(MediaExtractor extractor, long startUs, long endUs, FrameCallback callback,
            Cancellation cancel) throws IOException {
        int track = MoviePlayer.selectVideoTrack(extractor);
        MediaFormat format = extractor.getTrackFormat(track);
        MediaCodec decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        try {
            decoder.configure(format, surface, null, 0);
            decoder.start();
            // Decoding must start at a sync sample, so it starts at the one at or before startUs;
            // pictures before startUs are decoded but not shown.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (true) {
                if (cancel != null && cancel.isCancelled()) {
                    throw new CancelOperationException();
                }
                if (!inputDone) {
                    // After the end is queued no more input is sent, and output is drained until
                    // the end flag comes out.
                    inputDone = queueSample(decoder, extractor, endUs);
                }
                int outputIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outputIndex >= 0) {
                    boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    // With startUs at 1 s, a picture at 0.96 s is released without rendering and
                    // one at 1.0 s is rendered. Empty buffers, such as a bare end marker, never
                    // are.
                    boolean wanted = info.size != 0 && info.presentationTimeUs >= startUs
                            && info.presentationTimeUs <= endUs;
                    decoder.releaseOutputBuffer(outputIndex, wanted);
                    // If awaitFrame times out, the callback is skipped for that picture and
                    // decoding goes on.
                    if (wanted && awaitFrame() && !callback.onFrame(info.presentationTimeUs)) {
                        return;
                    }
                    if (end) {
                        return;
                    }
                }
            }
        } finally {
            // Runs on return, cancel or error alike.
            decoder.stop();
            decoder.release();
        }
    }

    /**
     * Hands the decoder the extractor's next sample, or the end of the stream once the samples run
     * out or pass endUs; true when the end was sent.
     */
    static boolean queueSample(MediaCodec decoder, MediaExtractor extractor, long endUs) {
        // With no free input buffer within the timeout, nothing is sent and the caller tries again
        // next round.
        int inputIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
        if (inputIndex < 0) {
            return false;
        }
        int size = extractor.readSampleData(decoder.getInputBuffer(inputIndex), 0);
        long time = extractor.getSampleTime();
        // A negative size means no samples are left; a sample past endUs is left unsent.
        if (size < 0 || time > endUs) {
            decoder.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return true;
        }
        decoder.queueInputBuffer(inputIndex, 0, size, time, 0);
        extractor.advance();
        return false;
    }

    /**
     * Puts the picture of the looped video for timeUs onto the texture, decoding on from the last
     * call; the extractor is read again from its start whenever it runs out.
     */
    public void showLoopedFrame(MediaExtractor extractor, long timeUs) throws IOException {
        // Created on the first call and kept, along with the loop fields. A timeUs at or below the
        // last shown time decodes nothing and leaves the picture as it is.
        if (loopCodec == null) {
            MediaFormat format = extractor.getTrackFormat(MoviePlayer.selectVideoTrack(extractor));
            loopCodec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            loopCodec.configure(format, surface, null, 0);
            loopCodec.start();
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Input times are shifted by loopOffsetUs, so they keep growing across passes and can be
        // compared with timeUs.
        while (loopShownUs < timeUs) {
            int inputIndex = loopCodec.dequeueInputBuffer(TIMEOUT_US);
            if (inputIndex >= 0) {
                int size = extractor.readSampleData(loopCodec.getInputBuffer(inputIndex), 0);
                // For example, 30 samples with a largest time of 966,667 µs move the offset by
                // 966,667 × 30 / 29 ≈ 1,000,000 µs.
                if (size < 0) {
                    // Again from the start, a frame time after the last picture: read in any
                    // order, a pass's pictures span one frame time fewer than their count. A
                    // single picture spans none, so it lasts the export's frame time.
                    loopOffsetUs += loopSamples > 1 ? Math.round((double) loopMaxUs * loopSamples / (loopSamples - 1))
                            : 1000000L / FrameEncoder.FRAME_RATE;
                    loopMaxUs = 0;
                    loopSamples = 0;
                    extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    size = extractor.readSampleData(loopCodec.getInputBuffer(inputIndex), 0);
                    // An extractor with no samples even after rewinding leaves the texture as it
                    // was.
                    if (size < 0) {
                        return;
                    }
                }
                // Tracks the largest time and the count of this pass, which set the next pass's
                // offset.
                loopMaxUs = Math.max(loopMaxUs, extractor.getSampleTime());
                loopSamples++;
                loopCodec.queueInputBuffer(inputIndex, 0, size, loopOffsetUs + extractor.getSampleTime(), 0);
                extractor.advance();
            }
            int outputIndex = loopCodec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (outputIndex >= 0) {
                loopCodec.releaseOutputBuffer(outputIndex, info.size != 0);
                if (info.size != 0) {
                    // On a timeout loopShownUs is not moved, so a later call goes on from here.
                    if (!awaitFrame()) {
                        return;
                    }
                    loopShownUs = info.presentationTimeUs;
                }
            }
        }
    }

    public void release() {
        if (loopCodec != null) {
            loopCodec.stop();
            loopCodec.release();
        }
        surface.release();
        // quitSafely lets callbacks already queued finish before the thread ends.
        callbacks.quitSafely();
    }

    /**
     * Asked between frames whether the work was called off.
     */
    public interface Cancellation {
        /**
         * Checked once a round in decode; true there throws CancelOperationException, and finally
         * still frees the codec.
         */
        boolean isCancelled();
    }
}
