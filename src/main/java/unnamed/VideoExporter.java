/*
 * transcode opens the source (there is none for a photo) and reads its size and rotation. It
 * creates a FrameEncoder at even dimensions, optionally copies the audio track first, then makes
 * the encoder current and sets up the filter over a SurfaceTexture that a ClipDecoder fills. Each
 * decoded or repeated picture is drawn through the filter and encoded at the time outputTime
 * gives, and progress goes to the listener. All setters take effect only if called before
 * transcode. cancelled is volatile so another thread can stop a running export; it is checked on
 * every photo frame, and the exporter is handed to the decoder as its Cancellation. Everything
 * opened is released in the finally block, also on failure.
 */
package unnamed;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.exception.CancelOperationException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes one clip anew through a filter: each picture of the clip (a video's frames, or a photo
 * for its duration) is drawn by the filter into an H.264 encoder, and the clip's sound is copied
 * when asked. In speed mode only the chosen part is written, its times divided by the speed.
 */
public class VideoExporter implements ClipDecoder.Cancellation {

    public interface ExportProgressListener {
        void onProgress(int percent);
    }

    private final Context context;
    private GlFilter filter;
    private boolean includeAudio;
    private String outputPath;
    private String inputFile;
    private ExportProgressListener progressListener;
    private volatile boolean cancelled;
    /**
     * -1 means unset, in which case the source's rotation is written.
     */
    private int rotation = -1;
    /**
     * Stays 0 until setOutputSize is called, and while it is 0 transcode keeps the source size.
     */
    private int outputWidth;
    private int outputHeight;
    private boolean speedMode;
    /**
     * A value of 0 or less means no crop, and the transform keeps its default scale of 1.
     */
    private float cropZoom;
    private float cropX;
    private float cropY;
    private SpeedSettings speedSettings = new SpeedSettings();

    public VideoExporter(Context context, VideoProject project) {
        this.context = context;
    }

    public void setFilter(GlFilter filter) {
        this.filter = filter;
    }

    public void setIncludeAudio(boolean includeAudio) {
        this.includeAudio = includeAudio;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    /**
     * The file to read instead of the clip's own.
     */
    public void setInputFile(String inputFile) {
        this.inputFile = inputFile;
    }

    public void setProgressListener(ExportProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * The rotation written into the file; by default the source's.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * The size of the picture as shown, turned by rotation.
     */
    public void setOutputSize(int width, int height, int rotation) {
        // For example, 1920 by 1080 at rotation 90 stores 1080 wide and 1920 high, while rotations
        // 0 and 180 keep the order.
        boolean turned = rotation % 180 != 0;
        outputWidth = turned ? height : width;
        outputHeight = turned ? width : height;
    }

    /**
     * Fills the output with the picture zoomed by zoom and moved by the offsets (fractions of the
     * frame), as the crop screen placed it.
     */
    public void setCrop(float zoom, float offsetX, float offsetY) {
        cropZoom = zoom;
        cropX = offsetX;
        cropY = offsetY;
    }

    public void setSpeedMode(boolean speedMode) {
        this.speedMode = speedMode;
    }

    public void setSpeedSettings(SpeedSettings speedSettings) {
        this.speedSettings = speedSettings;
    }

    /**
     * Where a source time (µs) goes in the output, or -1 when it is left out.
     */
    long outputTime(long sourceUs) {
        if (!speedMode) {
            return sourceUs;
        }
        // Times outside the speed part are dropped, so the output holds only that part and starts
        // at 0.
        return speedSettings.contains(sourceUs) ? speedSettings.map(sourceUs) : -1;
    }

    /**
     * Writes the clip to the output path; blocks until done.
     */
    public void transcode(VideoClip clip) throws IOException {
        String input = inputFile != null ? inputFile : clip.getFile();
        boolean photo = clip.getType() == 0;
        // The decoder draws photos straight from the file, so only videos get an extractor.
        MediaExtractor extractor = photo ? null : ClipDecoder.open(context, clip, input);
        int width = clip.getVideoWidth();
        int height = clip.getVideoHeight();
        int sourceRotation = 0;
        if (extractor != null) {
            // The video track's format overrides the clip's stored size and supplies the rotation,
            // which is 0 when the format has none.
            MediaFormat format = extractor.getTrackFormat(MoviePlayer.selectVideoTrack(extractor));
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
            sourceRotation = format.containsKey(MediaFormat.KEY_ROTATION) ? format.getInteger(MediaFormat.KEY_ROTATION) : 0;
        }
        // A size set through setOutputSize overrides both the stored size and the track's size.
        if (outputWidth > 0) {
            width = outputWidth;
            height = outputHeight;
        }
        // The same even() values go to the encoder, the crop fit and onSizeChanged, so all three
        // agree on the frame size.
        final FrameEncoder encoder = new FrameEncoder(outputPath, even(width), even(height),
                rotation >= 0 ? rotation : sourceRotation);
        // The clip's duration ends the output, so that a share copy keeps its cap.
        final long endUs = clip.getDuration() > 0 ? clip.getDuration() * 1000L : Long.MAX_VALUE;
        // Audio is copied only for videos, and in speed mode only at speed 1, because copyAudio
        // passes samples on unchanged and only moves their times.
        if (includeAudio && !photo && (!speedMode || speedSettings.getSpeed() == 1f)) {
            copyAudio(clip, input, encoder, endUs);
        }
        // The filter's GL setup and draws below run against the encoder's context, made current
        // here.
        encoder.makeCurrent();
        // Without a filter, a NormalFilter samples the external texture that the SurfaceTexture
        // fills.
        final GlFilter pass = filter != null ? filter : new NormalFilter(TextureType.SAMPLER_EXTERNAL_OES);
        VideoTransform transform = new VideoTransform();
        if (cropZoom > 0) {
            // fit holds the per-axis scale that fits the clip into the output. Dividing cropZoom
            // by the smaller value and multiplying both makes the smaller axis exactly cropZoom.
            // For example, fit (1, 0.5) with zoom 1 gives cover 2 and a scale of (2, 1).
            float[] fit = AspectCalc.calculate(clip.getVideoWidth(), clip.getVideoHeight(), even(width), even(height));
            float cover = cropZoom / Math.min(fit[0], fit[1]);
            transform.scale(fit[0] * cover, fit[1] * cover);
        }
        pass.initWithSource(context, transform);
        pass.onSizeChanged(even(width), even(height), 0);
        pass.onStart();
        // The SurfaceTexture is attached to the filter's source texture, so the filter has to be
        // initialised first to own that id.
        SurfaceTexture texture = new SurfaceTexture(pass.getSourceId());
        final ClipDecoder decoder = new ClipDecoder(texture);
        // At least 1 µs, so report never divides by zero when the duration is 0.
        final long totalUs = Math.max(1, clip.getDuration() * 1000L);
        try {
            if (photo) {
                decoder.showPhoto(input);
                // Repeats the photo once per frame interval for the clip duration. With a
                // FRAME_RATE of 25, frameUs is 40000 and a 3000 ms clip gives 75 frames.
                long frameUs = 1000000L / FrameEncoder.FRAME_RATE;
                for (long t = 0; t < totalUs; t += frameUs) {
                    if (cancelled) {
                        throw new CancelOperationException();
                    }
                    draw(pass, texture);
                    encoder.frame(t);
                    report(t, totalUs);
                }
            } else {
                final SurfaceTexture frames = texture;
                decoder.decode(extractor, 0, endUs, new ClipDecoder.FrameCallback() {
                    @Override
                    public boolean onFrame(long timeUs) {
                        long outUs = outputTime(timeUs);
                        // Frames outside the speed part are decoded but neither drawn nor encoded,
                        // yet they still advance the progress.
                        if (outUs >= 0) {
                            draw(pass, frames);
                            encoder.frame(outUs);
                        }
                        report(timeUs, totalUs);
                        // Returning true asks for more frames. Decoding is bounded by endUs, and
                        // the exporter itself is passed as the Cancellation.
                        return true;
                    }
                }, this);
            }
            // finish runs only when every frame went through. A cancel or an error skips it and
            // goes straight to the releases.
            encoder.finish();
        } finally {
            decoder.release();
            texture.release();
            encoder.release();
            if (extractor != null) {
                extractor.release();
            }
        }
    }

    private void draw(GlFilter pass, SurfaceTexture texture) {
        pass.drawTexture(texture, cropX, cropY, 1f);
    }

    private void report(long doneUs, long totalUs) {
        if (progressListener != null) {
            // Capped at 100 because done times can run past totalUs; with a zero duration, for
            // instance, totalUs is 1.
            progressListener.onProgress((int) Math.min(100, doneUs * 100 / totalUs));
        }
    }

    /**
     * The clip's audio samples up to endUs, at their output times, go into the file unchanged.
     */
    private void copyAudio(VideoClip clip, String input, FrameEncoder encoder, long endUs) throws IOException {
        MediaExtractor audio = ClipDecoder.open(context, clip, input);
        try {
            // Only the first audio track is copied. With no audio track the output gets no sound
            // and nothing is thrown here.
            for (int i = 0; i < audio.getTrackCount(); i++) {
                MediaFormat format = audio.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    audio.selectTrack(i);
                    encoder.setAudio(format, readSamples(audio, endUs));
                    return;
                }
            }
        } finally {
            audio.release();
        }
    }

    private List<FrameEncoder.Sample> readSamples(MediaExtractor audio, long endUs) {
        List<FrameEncoder.Sample> samples = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.allocate(256 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int size = audio.readSampleData(buffer, 0);
            // Stops at the end of the data, where the size is negative, or at the first sample
            // later than endUs.
            if (size < 0 || audio.getSampleTime() > endUs) {
                return samples;
            }
            // Sample times pass through outputTime just as frames do, so in speed mode at speed 1
            // the kept audio shifts back by the part's start.
            long outUs = outputTime(audio.getSampleTime());
            if (outUs >= 0) {
                info.set(0, size, outUs, audio.getSampleFlags());
                samples.add(new FrameEncoder.Sample(buffer, info));
            }
            buffer.clear();
            if (!audio.advance()) {
                return samples;
            }
        }
    }

    static int even(int size) {
        // Drops an odd last pixel and never goes below 2, so 1081 gives 1080 and 1 gives 2.
        return Math.max(2, size - size % 2);
    }
}
