/*
 * Wraps a surface-input H.264 MediaCodec and a MediaMuxer. Each frame swaps the drawn picture into
 * the codec with its time and drains whatever output is ready. The first output format change adds
 * the tracks, starts the muxer and writes every audio sample at once. finish ends the input and
 * waits for the rest. setAudio must come before that first format change, and release comes after
 * finish.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLContext;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Encodes drawn pictures to H.264 and writes them, with an optional ready-made audio track, into
 * an mp4 file. Draw into the current GL context after makeCurrent, then call frame with the time.
 */
public class FrameEncoder {

    public static final int FRAME_RATE = 30;
    /**
     * Bitrate is width x height x 6, so 720x720 gives 3,110,400 bit/s.
     */
    private static final int BITS_PER_PIXEL_SECOND = 6;
    /**
     * With the 10 ms wait used at the end, 200 empty polls is about 2 s.
     */
    private static final int MAX_IDLE_DRAINS = 200;

    /**
     * An encoded sample kept until the file can take it.
     */
    public static class Sample {
        /**
         * The bytes are copied out of the codec buffer, so the sample outlives that buffer.
         */
        final byte[] data;
        final long timeUs;
        final int flags;

        public Sample(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            data = new byte[info.size];
            // The buffer is read from the sample's offset for its size; its position is moved.
            buffer.position(info.offset);
            buffer.get(data, 0, info.size);
            timeUs = info.presentationTimeUs;
            flags = info.flags;
        }

        public void write(MediaMuxer muxer, int track, MediaCodec.BufferInfo info) {
            // The offset is 0 because the wrapped array holds only this sample.
            info.set(0, data.length, timeUs, flags);
            muxer.writeSampleData(track, ByteBuffer.wrap(data), info);
        }
    }

    private final MediaCodec encoder;
    private final CodecSurface surface;
    private final MediaMuxer muxer;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private MediaFormat audioFormat;
    private List<Sample> audioSamples = new ArrayList<>();
    /**
     * -1 until the first output format arrives.
     */
    private int videoTrack = -1;
    private boolean started;

    public FrameEncoder(String outputPath, int width, int height, int rotation) throws IOException {
        this(outputPath, width, height, rotation, EGL14.EGL_NO_CONTEXT);
    }

    /**
     * An encoder whose drawing context shares textures with the given one.
     */
    public FrameEncoder(String outputPath, int width, int height, int rotation, EGLContext share) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // Input comes from GL drawing on the codec's surface, not from byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * BITS_PER_PIXEL_SECOND);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // A key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface has to be made between configure and start, which is why this line
        // sits here.
        surface = new CodecSurface(encoder.createInputSurface(), share);
        encoder.start();
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // This only tags the file; the pixels are not turned, and the hint must be set before the
        // muxer starts.
        muxer.setOrientationHint(rotation);
    }

    /**
     * An audio track that goes into the file with the video.
     */
    public void setAudio(MediaFormat format, List<Sample> samples) {
        // Read only when the muxer starts, so setting it later has no effect.
        audioFormat = format;
        audioSamples = samples;
    }

    public void makeCurrent() {
        surface.makeCurrent();
    }

    /**
     * Encodes what was drawn as the picture at the time (µs).
     */
    public void frame(long timeUs) {
        surface.swap(timeUs);
        // A non-blocking drain after each frame keeps the codec's output buffers from filling up.
        drain(false);
    }

    /**
     * Ends the video and closes the file.
     */
    public void finish() {
        // Surface input ends this way, not through an input buffer flag.
        encoder.signalEndOfInputStream();
        drain(true);
        // When no output format ever arrived, the muxer never started and stop is skipped.
        if (started) {
            muxer.stop();
        }
    }

    public void release() {
        encoder.release();
        surface.release();
        muxer.release();
    }

    /**
     * Writes what the encoder has ready; at the end, waits for the rest, at most about 2 s
     * without output.
     */
    private void drain(boolean endOfStream) {
        int idle = 0;
        while (true) {
            // Mid-stream the poll returns at once; at the end each poll waits up to 10,000 µs.
            int index = encoder.dequeueOutputBuffer(info, endOfStream ? 10000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Mid-stream, an empty poll ends the drain. At the end, the drain keeps polling
                // until the end-of-stream buffer or the idle limit.
                if (!endOfStream || ++idle > MAX_IDLE_DRAINS) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Arrives before the first encoded buffer, so the tracks and muxer start before
                // any write.
                start(encoder.getOutputFormat());
            } else if (index >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(index);
                // Codec config data is skipped because the output format handed to addTrack
                // already carries it.
                boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                // Empty buffers, and any buffer before the muxer started, are released without
                // being written.
                if (!config && info.size > 0 && started) {
                    muxer.writeSampleData(videoTrack, data, info);
                }
                encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else {
                // Any other negative code, such as a buffers-changed notice, ends this drain.
                return;
            }
        }
    }

    /**
     * The file starts once the video format is known; the audio goes in first, whole.
     */
    private void start(MediaFormat videoFormat) {
        videoTrack = muxer.addTrack(videoFormat);
        // -1 when there is no audio format.
        int audioTrack = audioFormat != null ? muxer.addTrack(audioFormat) : -1;
        muxer.start();
        started = true;
        MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
        // All audio is written right after start, ahead of every video sample.
        for (Sample sample : audioSamples) {
            sample.write(muxer, audioTrack, audioInfo);
        }
    }
}
