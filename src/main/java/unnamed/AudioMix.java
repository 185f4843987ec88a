/*
 * The mix is a float buffer of interleaved left and right frames. add() sums each sound into it,
 * so overlapping sounds add up and may pass 1. toPcm16 clips the sum to 16-bit, and encode feeds
 * that to an AAC MediaCodec, collecting the encoded samples and the output format. Use order:
 * construct, add any number of sounds, then encode.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * A stereo 44.1 kHz mix of sounds placed on a timeline, each at its own volume over time, encoded
 * to AAC for the exported video.
 */
public class AudioMix {

    static final int RATE = 44100;
    static final int CHANNELS = 2;
    private static final int AAC_BIT_RATE = 128000;
    /**
     * Each dequeue of an input or output buffer waits at most 10 ms.
     */
    private static final long TIMEOUT_US = 10000;

    /**
     * A sound's volume, 0 to 1, at a time in ms from its start on the timeline.
     */
    public interface VolumeCurve {
        float at(long ms);
    }

    /**
     * Frame f, channel c is at f * CHANNELS + c; each sound adds values of about -1 to 1 times its
     * gain.
     */
    final float[] mix;

    public AudioMix(long durationMs) {
        // E.g. 2,000 ms gives 88,200 frames, 176,400 floats; the frame count times CHANNELS must
        // fit in an int.
        mix = new float[(int) (durationMs * RATE / 1000) * CHANNELS];
    }

    /**
     * A mix holding only the given sound.
     */
    public static AudioMix ofPcm(short[] samples, int sampleRate, int channels) {
        PcmAudio pcm = new PcmAudio(samples, sampleRate, channels);
        // Length comes from the sound's own rate: 88,200 frames at 44,100 Hz give 2,000 ms.
        AudioMix mix = new AudioMix((long) pcm.frames() * 1000 / sampleRate);
        // Dividing by RATE keeps lengthMs * RATE in add from overflowing, so the sound's own
        // length limits the count.
        mix.add(pcm, 0, Long.MAX_VALUE / RATE, new VolumeCurve() {
            @Override
            public float at(long ms) {
                return 1f;
            }
        });
        return mix;
    }

    /**
     * Adds the sound from atMs on the timeline for at most lengthMs, resampled to the mix's rate;
     * a mono sound goes to both sides.
     */
    public void add(PcmAudio pcm, long atMs, long lengthMs, VolumeCurve volume) {
        int frames = pcm.frames();
        if (frames == 0 || pcm.sampleRate <= 0) {
            return;
        }
        // E.g. 1,500 ms starts at mix frame 66,150.
        int first = (int) (atMs * RATE / 1000);
        // Counted in mix frames: a 22,050 Hz sound of 22,050 frames fills 44,100 mix frames unless
        // lengthMs is shorter.
        int count = (int) Math.min(lengthMs * RATE / 1000, (long) frames * RATE / pcm.sampleRate);
        // Source frames per mix frame: 0.5 for 22,050 Hz, so each source frame spreads over two
        // mix frames.
        double step = (double) pcm.sampleRate / RATE;
        for (int i = 0; i < count; i++) {
            int at = (first + i) * CHANNELS;
            // Frames outside the mix are skipped, not ended on, so a sound placed before 0 still
            // adds its later part.
            if (at < 0 || at + 1 >= mix.length) {
                continue;
            }
            double source = i * step;
            int index = (int) source;
            // Linear interpolation between neighbouring source frames, the last frame paired with
            // itself; e.g. source 10.25 gives 0.75 of frame 10 plus 0.25 of frame 11.
            int next = Math.min(index + 1, frames - 1);
            double fraction = source - index;
            // The curve gets time since this sound's own start, not timeline time.
            float gain = volume.at(i * 1000L / RATE);
            for (int c = 0; c < CHANNELS; c++) {
                // A mono sound uses channel 0 for both sides; only the first two channels of a
                // wider sound are used.
                int channel = Math.min(c, pcm.channels - 1);
                double value = pcm.samples[index * pcm.channels + channel] * (1 - fraction)
                        + pcm.samples[next * pcm.channels + channel] * fraction;
                // Scales 16-bit values to about -1 to 1, applies the gain and adds to what is
                // already there.
                mix[at + c] += (float) (value / 32768.0) * gain;
            }
        }
    }

    /**
     * The mix as 16-bit samples, clipped to the range.
     */
    short[] toPcm16() {
        short[] pcm = new short[mix.length];
        for (int i = 0; i < mix.length; i++) {
            // E.g. 1.3 clips to 1 and becomes 32767; -1 becomes -32767.
            pcm[i] = (short) Math.round(Math.max(-1f, Math.min(1f, mix[i])) * 32767);
        }
        return pcm;
    }

    /**
     * Encodes the mix to AAC; format[0] receives the track's format.
     */
    public List<FrameEncoder.Sample> encode(MediaFormat[] format) throws IOException {
        MediaFormat input = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, RATE, CHANNELS);
        input.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        input.setInteger(MediaFormat.KEY_BIT_RATE, AAC_BIT_RATE);
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        List<FrameEncoder.Sample> samples = new ArrayList<>();
        short[] pcm = toPcm16();
        try {
            encoder.configure(input, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int position = 0;
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    int index = encoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer buffer = encoder.getInputBuffer(index);
                        buffer.clear();
                        // Counted in shorts, two bytes each, limited by the space left in the
                        // codec's buffer.
                        int count = Math.min(buffer.remaining() / 2, pcm.length - position);
                        // Writing through a short view leaves the byte buffer's position
                        // unchanged, which is why the size below is passed as count * 2 from
                        // offset 0.
                        buffer.order(ByteOrder.nativeOrder()).asShortBuffer().put(pcm, position, count);
                        // Time from the frame position: 88,200 shorts are 44,100 frames, giving
                        // 1,000,000 µs.
                        long timeUs = (long) position / CHANNELS * 1000000L / RATE;
                        position += count;
                        // The last buffer carries end of stream together with its data; an empty
                        // mix sends end of stream at once with size 0.
                        inputDone = position >= pcm.length;
                        encoder.queueInputBuffer(index, 0, count * 2, timeUs,
                                inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                }
                int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Reported before the first data sample; the caller must pass an array of at
                    // least one element.
                    format[0] = encoder.getOutputFormat();
                } else if (index >= 0) {
                    // Codec config buffers and empty buffers are left out of the samples.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        // The Sample is built before the buffer goes back to the codec.
                        samples.add(new FrameEncoder.Sample(encoder.getOutputBuffer(index), info));
                    }
                    encoder.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // Only the end-of-stream output ends the loop; the finally stops and
                        // releases the codec on any exit.
                        return samples;
                    }
                }
            }
        } finally {
            encoder.stop();
            encoder.release();
        }
    }
}
