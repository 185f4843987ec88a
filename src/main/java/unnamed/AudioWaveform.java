/*
 * Turns a sound into a list of peak values, one for each 20 ms of a given duration. fromFile and
 * fromAudio open a MediaExtractor on a file or an asset, decode the whole sound through
 * PcmAudio.decode from 0 to Long.MAX_VALUE, and pass the result to fromPcm, which splits its
 * frames into buckets. The constructor then records the largest and smallest bucket. The extractor
 * is released in finally, also when decoding throws.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaExtractor;

import com.dalderel.app.entity.AudioData;
import com.dalderel.app.exception.UnsupportedAudioFileFormatException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The loudness of a sound over time: one value (the peak, 0 to 32767) for each 20 ms.
 */
public class AudioWaveform {

    static final int BUCKET_MS = 20;

    /**
     * The list passed in, kept as it is; getSamples returns this same list.
     */
    private final List<Integer> samples;
    private final int maxAmplitude;
    private final int minAmplitude;

    AudioWaveform(List<Integer> samples) {
        this.samples = samples;
        int max = 0;
        // Starting at Integer.MAX_VALUE lets the first sample set the minimum; with no samples
        // both extremes stay 0.
        int min = samples.isEmpty() ? 0 : Integer.MAX_VALUE;
        for (int sample : samples) {
            max = Math.max(max, sample);
            min = Math.min(min, sample);
        }
        maxAmplitude = max;
        minAmplitude = min;
    }

    public static AudioWaveform fromFile(File file, int durationMs) throws IOException, UnsupportedAudioFileFormatException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(file.getPath());
            return fromPcm(PcmAudio.decode(extractor, 0, Long.MAX_VALUE), durationMs);
        } finally {
            extractor.release();
        }
    }

    /**
     * The waveform of a project sound: a file for music and voice, an asset for tracks and
     * effects.
     */
    public static AudioWaveform fromAudio(AudioData audio, Context context, int durationMs)
            throws IOException, UnsupportedAudioFileFormatException {
        // Types 0 and 3 are opened as file paths; every other type is opened as an asset of the
        // app.
        if (audio.getType() == 0 || audio.getType() == 3) {
            return fromFile(new File(audio.getFile()), durationMs);
        }
        MediaExtractor extractor = new MediaExtractor();
        try (AssetFileDescriptor asset = context.getAssets().openFd(audio.getFile())) {
            extractor.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return fromPcm(PcmAudio.decode(extractor, 0, Long.MAX_VALUE), durationMs);
        } finally {
            extractor.release();
        }
    }

    /**
     * Buckets the sound into one peak per 20 ms of its duration.
     */
    static AudioWaveform fromPcm(PcmAudio pcm, int durationMs) {
        // The bucket count comes from durationMs, not from the decoded length: 1000 ms gives 50
        // buckets, and anything under 40 ms gives 1.
        int buckets = Math.max(1, durationMs / BUCKET_MS);
        int frames = pcm.frames();
        List<Integer> samples = new ArrayList<>(buckets);
        for (int b = 0; b < buckets; b++) {
            // Bounds are worked in long so frames × b can't overflow: with 44100 frames and 50
            // buckets, bucket 0 covers frames 0 to 881 and bucket 1 covers 882 to 1763. Each end
            // is the next start, so every frame falls in exactly one bucket. With fewer frames
            // than buckets, some buckets are empty and hold 0.
            int from = (int) ((long) frames * b / buckets);
            int to = (int) ((long) frames * (b + 1) / buckets);
            int peak = 0;
            for (int f = from; f < to; f++) {
                peak = Math.max(peak, pcm.peak(f));
            }
            samples.add(peak);
        }
        return new AudioWaveform(samples);
    }

    public List<Integer> getSamples() {
        return samples;
    }

    public int getMaxAmplitude() {
        return maxAmplitude;
    }

    public int getMinAmplitude() {
        return minAmplitude;
    }
}
