/*
 * Export runs in three stages on a background thread. `plan` lays the clips out on one timeline.
 * `mixAudio` decodes and mixes every sound into the encoder's audio track. The clips are then
 * drawn frame by frame through a `VideoRenderer` into a `FrameEncoder`, at each frame's timeline
 * time. The volatile `cancelled` flag is set from the dialog on the main thread. The frame loop
 * and, through the Cancellation interface, the clip decoder read it. Results, errors and progress
 * are always posted back to the main handler, which owns the dialog and calls the listener.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Looper;

import com.dalderel.app.billing.BillingHelper;
import com.dalderel.app.entity.AudioData;
import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.entity.VideoSettings;
import com.dalderel.app.exception.CancelOperationException;
import com.dalderel.app.ui.dialog.AdProgressDialog;
import com.dalderel.app.video.ErrorHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes the project's video: its clips in order (after a city theme's intro), each picture drawn
 * by the renderer with the filter, transitions, subtitles, theme and, while the app is unpaid, the
 * watermark; the clips' sound mixed with the project's sounds. Progress shows in a dialog that can
 * cancel; the listener gets the file.
 */
public class CompileVideoTask implements ClipDecoder.Cancellation {

    public interface CompileListener {
        void onFileReady(int shareType, String path);

        void onShareCancelled();

        void onExportFinished(int shareType, boolean showNotification);
    }

    /**
     * One clip's place on the output timeline, in ms.
     */
    static class Segment {
        final VideoClip clip;
        final long startMs;
        final long durationMs;

        Segment(VideoClip clip, long startMs, long durationMs) {
            this.clip = clip;
            this.startMs = startMs;
            this.durationMs = durationMs;
        }
    }

    /**
     * Spacing in µs between drawn frames of clips that are not decoded; at a rate of 30 it would
     * be 33333.
     */
    private static final long FRAME_US = 1000000L / FrameEncoder.FRAME_RATE;

    private final Activity activity;
    private final VideoProject project;
    private final int shareType;
    private final VideoSettings settings;
    private final VideoSettings.Orientation orientation;
    private final Handler main = new Handler(Looper.getMainLooper());
    private VideoFilter filterType = VideoFilter.NORMAL;
    private Theme theme = Theme.NONE;
    private CompileListener listener;
    private int postGeneratedDelay;
    private boolean showNotification;
    private int progressMessage;
    private AdProgressDialog progressDialog;
    /**
     * Volatile because it is written on the main thread and read on the compile thread.
     */
    private volatile boolean cancelled;
    /**
     * The overlay texture, decoder and extractor are created once, on the first switch to a filter
     * with an overlay video. They are kept for the whole export so the loop position carries over,
     * and are released in `render`'s finally block.
     */
    private SurfaceTexture overlay;
    private ClipDecoder overlayDecoder;
    private MediaExtractor overlayVideo;

    public CompileVideoTask(Activity activity, VideoProject project, int shareType, VideoSettings settings,
            VideoSettings.Orientation orientation) {
        this.activity = activity;
        this.project = project;
        this.shareType = shareType;
        this.settings = settings;
        this.orientation = orientation;
    }

    public void setFilterType(VideoFilter filterType) {
        this.filterType = filterType;
    }

    public void setTheme(Theme theme) {
        this.theme = theme == null ? Theme.NONE : theme;
    }

    public void setListener(CompileListener listener) {
        this.listener = listener;
    }

    /**
     * Waits this many ms after the file is made before handing it on.
     */
    public CompileVideoTask setPostGeneratedDelay(int postGeneratedDelay) {
        this.postGeneratedDelay = postGeneratedDelay;
        return this;
    }

    public void setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
    }

    public void setProgressMessage(int progressMessage) {
        this.progressMessage = progressMessage;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * The output size: the chosen resolution turned to the orientation, in whole encoder blocks.
     */
    Point outputSize() {
        Point[] resolutions = {VideoSettings.VIDEO_RESOLUTION_HIGH_SIZE, VideoSettings.VIDEO_RESOLUTION_MEDIUM_SIZE,
                VideoSettings.VIDEO_RESOLUTION_LOW_SIZE};
        // The resolution setting is clamped to an index of 0..2, so an out-of-range value such as
        // 5 picks the low size; a null settings object picks the high size.
        int index = settings == null ? 0 : Math.max(0, Math.min(2, settings.getResolution()));
        Point size = VideoSettings.getVideoSizeBasedOnOrientation(resolutions[index], orientation);
        return ExportSizing.computeExportSize(size.x, size.y, orientation);
    }

    /**
     * The clips on the output timeline: a city theme's intro first, then the project's clips at
     * their times after it.
     */
    List<Segment> plan() {
        List<Segment> segments = new ArrayList<>();
        long at = 0;
        if (theme.isCityTheme() && project.hasClips()) {
            VideoClip intro = Theme.createClip(project, theme);
            segments.add(new Segment(intro, 0, intro.getDuration()));
            // Every later clip starts after the intro. For example, with an intro of 3000 ms and
            // clips of 2000 and 4000 ms, the clips start at 3000 and 5000, and the total is 9000.
            at = intro.getDuration();
        }
        for (VideoClip clip : project.getClipList()) {
            segments.add(new Segment(clip, at, clip.getDuration()));
            at += clip.getDuration();
        }
        return segments;
    }

    static long totalMs(List<Segment> segments) {
        // This relies on the segments being in order and back to back, as `plan` builds them, so
        // the last one ends the timeline.
        Segment last = segments.isEmpty() ? null : segments.get(segments.size() - 1);
        return last == null ? 0 : last.startMs + last.durationMs;
    }

    /**
     * Shows the progress and makes the video in the background.
     */
    public void execute() {
        // The dialog is created and shown on the calling thread, so `execute` must be called on
        // the UI thread.
        progressDialog = new AdProgressDialog(activity);
        if (progressMessage != 0) {
            progressDialog.setMessage(activity.getString(progressMessage));
        }
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel();
            }
        });
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                compile();
            }
        }, "CompileVideoTask").start();
    }

    private void compile() {
        File output = new File(ProjectPaths.getBasePath(2), "Dalderel_" + project.getId() + "_"
                + FileUtils.generateFileName(".mp4"));
        // Decided once up front, so the finally block undoes the shift only when it was applied.
        boolean shifted = theme.isCityTheme() && project.hasClips();
        try {
            output.getParentFile().mkdirs();
            if (shifted) {
                // The project's timing is shifted by the intro length during the export and set
                // back to 0 in finally, whether the export succeeds, fails or is cancelled.
                project.shiftVideoDuration(theme.getDuration());
            }
            render(plan(), output.getPath());
            project.setFile(output.getPath());
            project.update();
            MediaScannerConnection.scanFile(activity, new String[] {output.getPath()}, null, null);
            finished(output.getPath(), null);
        } catch (Exception e) {
            // Any failure, including a cancel, removes the partly written file.
            output.delete();
            finished(null, e);
        } finally {
            if (shifted) {
                project.shiftVideoDuration(0);
            }
        }
    }

    private void finished(final String path, final Exception error) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (path == null) {
                    // A cancel, whether by exception or flag, is not shown as an error; the
                    // listener still gets `onShareCancelled` for both cancels and errors.
                    if (!(error instanceof CancelOperationException) && !cancelled) {
                        Logger.logException(error);
                        ErrorHandler.showError(activity, error);
                    }
                    if (listener != null) {
                        listener.onShareCancelled();
                    }
                    return;
                }
                // The file-ready and export-finished calls are delayed together by
                // `postGeneratedDelay` ms; 0 still runs them in a later message.
                main.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFileReady(shareType, path);
                            listener.onExportFinished(shareType, showNotification);
                        }
                    }
                }, postGeneratedDelay);
            }
        });
    }

    private void progress(long doneMs, long totalMs) {
        // For example, 4500 ms done of 9000 gives 50. The divisor is at least 1, so an empty
        // timeline does not divide by zero, and the result never exceeds 100.
        final int percent = (int) Math.min(100, doneMs * 100 / Math.max(1, totalMs));
        main.post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog.isShowing()) {
                    progressDialog.updateProgress(percent);
                }
            }
        });
    }

    private void render(List<Segment> segments, String path) throws IOException {
        Point size = outputSize();
        long totalMs = totalMs(segments);
        FrameEncoder encoder = new FrameEncoder(path, size.x, size.y, 0);
        try {
            // The sound is mixed and handed to the encoder before any GL setup or picture is made.
            mixAudio(segments, totalMs, encoder);
            encoder.makeCurrent();
            VideoRenderer renderer = new VideoRenderer(activity, project);
            renderer.initFilters();
            GlFilter chosen = FilterFactory.create(filterType, TextureType.SAMPLER_EXTERNAL_OES);
            GlFilter plain = FilterFactory.create(VideoFilter.NORMAL, TextureType.SAMPLER_EXTERNAL_OES);
            renderer.setTheme(theme);
            renderer.setBackgroundColor(project.getBackgroundColorArray());
            renderer.setOverlayEnabled(!BillingHelper.isPurchased());
            boolean introPlaying = false;
            for (Segment segment : segments) {
                boolean intro = segment.clip.getType() == 3;
                // The main filter is only rebuilt on the first segment and where the timeline
                // passes into or out of an intro. Intro clips (type 3) get the plain filter; all
                // others get the chosen one.
                if (segment == segments.get(0) || intro != introPlaying) {
                    useFilter(renderer, intro ? plain : chosen, size);
                    introPlaying = intro;
                }
                renderSegment(renderer, segment, size, encoder, totalMs);
            }
            renderer.release();
            // The renderer release and finish only run on success; on failure, the finally block
            // releases the overlay parts and the encoder without finishing the file.
            encoder.finish();
        } finally {
            if (overlayDecoder != null) {
                overlayDecoder.release();
                overlay.release();
                overlayVideo.release();
            }
            encoder.release();
        }
    }

    private void useFilter(VideoRenderer renderer, GlFilter filter, Point size) throws IOException {
        renderer.setMainFilter(filter);
        filter.init(activity);
        renderer.setupPipeline();
        // For a filter with an overlay video, the first call builds a SurfaceTexture on the
        // renderer's overlay texture, a decoder and an extractor over the filter's asset.
        if (filterType.isRunny()) {
            // The filter's overlay video, looped and blended over each frame as the preview does.
            renderer.getOverlayFilter().setFilterType(filterType);
            if (overlay == null) {
                overlay = new SurfaceTexture(renderer.getOverlayTexture());
                overlayDecoder = new ClipDecoder(overlay);
                overlayVideo = new MediaExtractor();
                try (AssetFileDescriptor asset = filterType.openFilterAsset(activity)) {
                    overlayVideo.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
            } else {
                // On a later switch, the same SurfaceTexture is moved to the overlay texture the
                // renderer now reports, keeping the decoder and extractor and their place in the
                // loop.
                overlay.detachFromGLContext();
                overlay.attachToGLContext(renderer.getOverlayTexture());
            }
        }
        renderer.resize(size.x, size.y, 0);
        renderer.setViewSize(size.x, size.y);
        filter.onSizeChanged(size.x, size.y, 0);
        filter.onStart();
    }

    private void renderSegment(final VideoRenderer renderer, final Segment segment, final Point size,
            final FrameEncoder encoder, final long totalMs) throws IOException {
        final VideoClip clip = segment.clip;
        // A fresh SurfaceTexture and decoder for each segment, on the renderer's texture, are
        // released in finally whatever the outcome.
        final SurfaceTexture texture = new SurfaceTexture(renderer.getTextureId());
        ClipDecoder decoder = new ClipDecoder(texture);
        try {
            renderer.fitClip(clip, size.x, size.y);
            if (clip.getType() == 1 || clip.getType() == 3) {
                MediaExtractor extractor = ClipDecoder.open(activity, clip, clip.getFile());
                try {
                    // Frames are decoded from the file's start up to the segment's length in µs.
                    // Each is drawn at the segment's timeline start plus the frame's own time.
                    // Passing this task as Cancellation lets the decoder stop when `cancelled` is
                    // set.
                    decoder.decode(extractor, 0, segment.durationMs * 1000, new ClipDecoder.FrameCallback() {
                        @Override
                        public boolean onFrame(long timeUs) throws IOException {
                            drawAt(renderer, texture, clip, segment.startMs * 1000 + timeUs, encoder, totalMs);
                            return true;
                        }
                    }, this);
                } finally {
                    extractor.release();
                }
            } else {
                if (clip.getType() == 0) {
                    // A type 0 clip puts its picture into the texture once; every frame of the
                    // segment then redraws it. Other non-decoded clips draw without loading
                    // anything.
                    decoder.showPhoto(clip.getFile());
                }
                // For example, a 2000 ms segment draws frames at 0, FRAME_US, 2×FRAME_US and so
                // on, while below 2,000,000 µs. The cancel flag is checked before each frame.
                for (long t = 0; t < segment.durationMs * 1000; t += FRAME_US) {
                    if (cancelled) {
                        throw new CancelOperationException();
                    }
                    drawAt(renderer, texture, clip, segment.startMs * 1000 + t, encoder, totalMs);
                }
            }
        } finally {
            decoder.release();
            texture.release();
        }
    }

    private void drawAt(VideoRenderer renderer, SurfaceTexture texture, VideoClip clip, long timeUs,
            FrameEncoder encoder, long totalMs) throws IOException {
        // The renderer's clock takes ms, so µs are divided by 1000; the overlay loop and the
        // encoder stamp use the same timeline µs.
        renderer.setCurrentTime(timeUs / 1000, true);
        if (overlayDecoder != null) {
            overlayDecoder.showLoopedFrame(overlayVideo, timeUs);
        }
        renderer.drawFrame(texture, overlay, clip);
        encoder.frame(timeUs);
        progress(timeUs / 1000, totalMs);
    }

    /**
     * The clips' own sound, at their volumes, and the project's sounds with their cuts, volumes
     * and fades, mixed into one AAC track.
     */
    private void mixAudio(List<Segment> segments, long totalMs, FrameEncoder encoder) throws IOException {
        AudioMix mix = new AudioMix(totalMs);
        boolean any = false;
        for (final Segment segment : segments) {
            // Only type 1 clips with a volume above 0 contribute their own sound; intros and other
            // clip types are left silent.
            if (segment.clip.getType() != 1 || segment.clip.getVolume() == 0) {
                continue;
            }
            PcmAudio pcm = decodeQuietly(ClipDecoder.open(activity, segment.clip, segment.clip.getFile()), 0,
                    segment.durationMs * 1000);
            if (pcm != null) {
                mix.add(pcm, segment.startMs, segment.durationMs, new AudioMix.VolumeCurve() {
                    @Override
                    public float at(long ms) {
                        // A clip's volume is constant over its whole segment.
                        return segment.clip.getVolumeScale();
                    }
                });
                any = true;
            }
        }
        for (final AudioData sound : project.getSoundList()) {
            // A project sound is cut from its start offset to its end offset (ms turned to µs),
            // then placed at its start time for its duration. The volume follows
            // `ClipController.volumeAt` per ms.
            PcmAudio pcm = decodeQuietly(openSound(sound), sound.getOffsetStart() * 1000L,
                    sound.getOffsetEnd() * 1000L);
            if (pcm != null) {
                mix.add(pcm, sound.getStartTime(), sound.getDuration(), new AudioMix.VolumeCurve() {
                    @Override
                    public float at(long ms) {
                        return ClipController.volumeAt(sound, ms);
                    }
                });
                any = true;
            }
        }
        // If nothing could be decoded, no audio track is given to the encoder, so the video has
        // only pictures.
        if (any) {
            MediaFormat[] format = new MediaFormat[1];
            // `encode` reports the track format through the one-element array, beside the samples
            // it returns.
            List<FrameEncoder.Sample> samples = mix.encode(format);
            encoder.setAudio(format[0], samples);
        }
    }

    private MediaExtractor openSound(AudioData sound) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        // Sounds of type 0 or 3 are read from a file path; every other type is read from the app's
        // assets.
        if (sound.getType() == 0 || sound.getType() == 3) {
            extractor.setDataSource(sound.getFile());
        } else {
            try (android.content.res.AssetFileDescriptor asset = activity.getAssets().openFd(sound.getFile())) {
                extractor.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            }
        }
        return extractor;
    }

    /**
     * The sound decoded, or null when it has none that can be read; it does not stop the export.
     */
    private static PcmAudio decodeQuietly(MediaExtractor extractor, long startUs, long endUs) {
        try {
            return PcmAudio.decode(extractor, startUs, endUs);
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        } finally {
            // The extractor is released here in every case, so callers pass in a freshly opened
            // one and must not reuse it.
            extractor.release();
        }
    }
}
