/*
 * Decodes an audio track through MediaCodec into one array of interleaved 16-bit samples, together
 * with the sample rate and channel count the decoder reports. decode picks the first audio track,
 * seeks to the sync sample at or before startUs, and feeds samples with ClipDecoder.queueSample.
 * It appends every output buffer to a growing array until end of stream. peak and frames then read
 * that array one frame at a time.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.dalderel.app.exception.UnsupportedAudioFileFormatException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * A sound decoded to 16-bit PCM, its channels interleaved.
 */
public class PcmAudio {

    private static final long TIMEOUT_US = 10000;

    /**
     * Interleaved: channel c of frame f is stored at f * channels + c.
     */
    final short[] samples;
    final int sampleRate;
    final int channels;

    PcmAudio(short[] samples, int sampleRate, int channels) {
        this.samples = samples;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    /**
     * Decodes the first audio track from startUs to endUs (or its end).
     */
    static PcmAudio decode(MediaExtractor extractor, long startUs, long endUs)
            throws IOException, UnsupportedAudioFileFormatException {
        MediaFormat format = null;
        // Stops at the first audio track; if there is none, format stays null and the code below
        // throws.
        for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
            MediaFormat candidate = extractor.getTrackFormat(i);
            String mime = candidate.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                extractor.selectTrack(i);
                format = candidate;
            }
        }
        if (format == null) {
            throw new UnsupportedAudioFileFormatException("no audio track");
        }
        // These are the container's values, replaced below when the decoder reports a different
        // output format.
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        MediaCodec decoder;
        try {
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        } catch (IOException | IllegalArgumentException e) {
            throw new UnsupportedAudioFileFormatException(format.getString(MediaFormat.KEY_MIME));
        }
        // Starts with room for about one second; for example, 44100 Hz stereo gives 88,200 shorts.
        short[] out = new short[sampleRate * channels];
        int length = 0;
        try {
            decoder.configure(format, null, null, 0);
            decoder.start();
            // SEEK_TO_PREVIOUS_SYNC lands at or before startUs, so output can begin slightly
            // early.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    inputDone = ClipDecoder.queueSample(decoder, extractor, endUs);
                }
                int outputIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                // The decoded format can differ from the container's, and these are the values
                // stored in the result.
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat decoded = decoder.getOutputFormat();
                    sampleRate = decoded.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = decoded.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (outputIndex >= 0) {
                    ByteBuffer data = decoder.getOutputBuffer(outputIndex);
                    // Limits the view to the valid bytes, so the short view counts size / 2
                    // samples.
                    data.position(info.offset).limit(info.offset + info.size);
                    // MediaCodec writes 16-bit PCM in native byte order.
                    ShortBuffer pcm = data.order(ByteOrder.nativeOrder()).asShortBuffer();
                    if (length + pcm.remaining() > out.length) {
                        // Doubles the array, or grows it just enough when one buffer is larger, so
                        // copying stays linear overall; for example, 88,200 full plus 4,096 more
                        // becomes 176,400.
                        out = Arrays.copyOf(out, Math.max(out.length * 2, length + pcm.remaining()));
                    }
                    int count = pcm.remaining();
                    pcm.get(out, length, count);
                    length += count;
                    // The buffer goes back to the codec after copying; false because there is no
                    // surface to draw on.
                    decoder.releaseOutputBuffer(outputIndex, false);
                    // Only end of stream ends the loop.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } finally {
            // The decoder is stopped and released even when decoding throws.
            decoder.stop();
            decoder.release();
        }
        // Trims the array to the samples actually written.
        return new PcmAudio(Arrays.copyOf(out, length), sampleRate, channels);
    }

    /**
     * The sound's level at a frame (one sample of each channel), the loudest of its channels.
     */
    int peak(int frame) {
        int peak = 0;
        for (int c = 0; c < channels; c++) {
            // Math.abs of -32768 widened to int is 32768, so the result runs from 0 to 32768.
            peak = Math.max(peak, Math.abs(samples[frame * channels + c]));
        }
        return peak;
    }

    int frames() {
        // Counts whole frames only; a channel count of zero gives 0 instead of dividing by zero.
        return channels == 0 ? 0 : samples.length / channels;
    }
}
