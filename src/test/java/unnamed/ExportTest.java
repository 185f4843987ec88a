/*
 * Exercises the media side under Robolectric's media shadows. A custom extractor shadow feeds a
 * looped overlay to the clip decoder, and the trimmer copies samples from a shadow track.
 * Durations and waveforms are read from shadow metadata and a pass-through audio decoder, and the
 * export task plans its segments and output size from the settings. Exports run asynchronously and
 * report to a listener through the main looper, so those tests idle it until the expected calls
 * arrive. Only pass-through codecs are registered, so the checks cover timing, ordering and
 * plumbing, not picture content.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.dalderel.app.db.DaoManager;
import com.dalderel.app.db.DatabaseManager;
import com.dalderel.app.entity.AudioData;
import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.entity.VideoSettings;
import com.dalderel.app.ui.widget.MusicView;
import com.dalderel.app.video.ErrorHandler;
import com.dalderel.app.video.VideoDurationReader;
import com.dalderel.app.video.encoder.Encoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Trimming, durations, waveforms and the project export, through Robolectric's media shadows
 * where they reach (no GL or surface codecs run here).
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    /**
     * JUnit creates a new instance for each test, so each test gets a fresh resumed activity to
     * use for its files folder and context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A looped overlay video as the shipped one is stored: 30 pictures at 15 a second, handed out
     * in file order (each P picture before the B pictures shown ahead of it), each with its own
     * presentation time.
     */
    @Implements(android.media.MediaExtractor.class)
    public static class ThirtyPictures {
        /**
         * Presentation indexes in the order the samples are read; the sample counter walks this
         * array, and each entry sets the time of its picture.
         */
        private static final int[] ORDER = {0, 4, 2, 1, 3, 8, 6, 5, 7, 12, 10, 9, 11, 16, 14, 13, 15,
                20, 18, 17, 19, 24, 22, 21, 23, 28, 26, 25, 27, 29};
        /**
         * Index of the current sample; advance and seekTo change it, and readSampleData reports
         * the end of the stream once it reaches the array length.
         */
        private int sample;

        @Implementation
        protected int getTrackCount() {
            return 1;
        }

        @Implementation
        protected MediaFormat getTrackFormat(int index) {
            // This MIME type matches the pass-through decoder registered in the test, so the codec
            // shadow takes these samples.
            return MediaFormat.createVideoFormat("video/loop", 16, 16);
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            // Writes one byte, the sample index, so each read returns size 1 until the index runs
            // past the table, and then -1.
            buffer.put((byte) sample);
            return sample < ORDER.length ? 1 : -1;
        }

        @Implementation
        protected long getSampleTime() {
            // Converts a presentation index to µs at 15 pictures a second; an entry of 29 gives
            // round(29 × 1,000,000 / 15) = 1,933,333.
            return Math.round(ORDER[sample] * 1000000.0 / 15);
        }

        @Implementation
        protected boolean advance() {
            return ++sample < ORDER.length;
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            // Any seek goes back to the first sample, which is how each loop pass starts again
            // from the start of the file.
            sample = 0;
        }
    }

    @Test
    @Config(shadows = ThirtyPictures.class)
    public void loopedOverlayGoesOnAtItsOwnFrameTime() throws Exception {
        // Pass-through decoder for the 16×16 loop type, so decoding only copies input to output.
        ShadowMediaCodec.addDecoder("video/loop", new ShadowMediaCodec.CodecConfig(16, 16, (in, out) -> out.put(in)));
        ClipDecoder decoder = new ClipDecoder(new android.graphics.SurfaceTexture(0));
        // A second thread keeps sending frame-available callbacks for as long as showLoopedFrame
        // runs on the test thread; the interrupt stops it once that call returns.
        Thread display = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                decoder.onFrameAvailable(null);
                Thread.yield();
            }
        });
        display.start();
        // 4,050,000 µs falls in the third pass of the 2 s loop, so the offset must be 2 ×
        // 2,000,000 = 4,000,000.
        decoder.showLoopedFrame(new android.media.MediaExtractor(), 4050000);
        display.interrupt();
        assertEquals("each pass lasts 2 s, so its first picture comes a frame time after the last's 1,933,333",
                4000000L, (long) org.robolectric.util.ReflectionHelpers.getField(decoder, "loopOffsetUs"));
    }

    @Test
    public void trimCopiesTheClipsSamplesIntoANewFile() throws Exception {
        String input = new File(activity.getFilesDir(), "clip.mp4").getPath();
        // Each byte holds i mod 256, so any byte dropped, repeated or moved breaks the array
        // compare below.
        byte[] video = new byte[4096];
        for (int i = 0; i < video.length; i++) {
            video[i] = (byte) i;
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(input),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240), video);
        File output = new File(activity.getFilesDir(), "trimmed.mp4");
        final List<Integer> progress = new ArrayList<>();

        Encoder encoder = new Encoder();
        encoder.setInputPath(input);
        encoder.setOutputPath(output.getPath());
        encoder.setStartTime(0);
        // The whole shadow track must fall inside this range, since the output has to match the
        // input byte for byte.
        encoder.setEndTime(2.5);
        encoder.setProgressListener(new com.dalderel.app.video.encoder.BaseEncoder.EncoderProgressListener() {
            @Override
            public void onProgress(int percent) {
                progress.add(percent);
            }
        });
        encoder.encode();

        assertArrayEquals(video, Files.readAllBytes(output.toPath()));
        // Only the last report is checked: the run must end at 100.
        assertEquals(100, (int) progress.get(progress.size() - 1));
    }

    @Test
    public void readsDurationsAndBucketsSoundIntoAWaveform() throws Exception {
        // Metadata is keyed by path. The unregistered path below has none, and readDuration must
        // return 0 for it.
        ShadowMediaMetadataRetriever.addMetadata("/videos/a.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "4321");
        assertEquals(4321, VideoDurationReader.readDuration("/videos/a.mp4"));
        assertEquals(0, VideoDurationReader.readDuration("/videos/none.mp4"));

        // one second of mono sound at 1000 Hz: loud in the first half, quiet in the second
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(4096, 4096,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }
                }));
        // 1000 16-bit samples in native order fill 2000 bytes: one second of mono at 1000 Hz.
        ByteBuffer pcm = ByteBuffer.allocate(2000).order(ByteOrder.nativeOrder());
        for (int i = 0; i < 1000; i++) {
            // Alternating ±20000 makes the loud half and a steady 100 the quiet half, so bucket
            // peaks are 20000 and then 100.
            pcm.putShort((short) (i < 500 ? (i % 2 == 0 ? 20000 : -20000) : 100));
        }
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 1000, 1);
        String song = new File(activity.getFilesDir(), "song.wav").getPath();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song), format, pcm.array());

        AudioWaveform waveform = AudioWaveform.fromFile(new File(song), 1000);
        // There are 1000 / BUCKET_MS buckets; the first lies in the loud half, and bucket 49 is
        // asserted to lie in the quiet half.
        assertEquals(1000 / AudioWaveform.BUCKET_MS, waveform.getSamples().size());
        assertEquals(20000, (int) waveform.getSamples().get(0));
        assertEquals(100, (int) waveform.getSamples().get(49));
        assertEquals(20000, waveform.getMaxAmplitude());
        assertEquals(100, waveform.getMinAmplitude());

        // a view made in code draws the waveform too
        MusicView view = new MusicView(activity);
        // The view is laid out and drawn into a 200×50 bitmap; this step passes as long as drawing
        // the waveform doesn't throw.
        view.initCut(waveform, MusicView.CutType.FROM_START, 0.5);
        view.layout(0, 0, 200, 50);
        view.draw(new Canvas(Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888)));
    }

    /**
     * Unsaved 640×480 clip. The tests use type 0 with photo files, 1 with video files and 2 for
     * fileless transitions, matching the other tests' asserts.
     */
    private static VideoClip clip(VideoProject project, int type, int order, int duration, String file) {
        VideoClip clip = new VideoClip();
        clip.setType(type);
        clip.setOrder(order);
        clip.setDuration(duration);
        clip.setFile(file);
        clip.setVideoWidth(640);
        clip.setVideoHeight(480);
        clip.setProject(project);
        return clip;
    }

    @Test
    public void projectExportPlansItsTimelineAndSizeFromTheSettings() throws Exception {
        VideoProject project = ErrorHandler.createProject(activity);
        DaoManager daos = DatabaseManager.getInstance().getHelper().getDaoManager();
        daos.getVideoClips().create(clip(project, 0, 0, 2000, "/p/a.jpg"));
        // The fileless transition sits between the 2000 ms photo and the 3000 ms video.
        daos.getVideoClips().create(clip(project, 2, 1, 1000, null));
        daos.getVideoClips().create(clip(project, 1, 2, 3000, "/v/b.mp4"));
        project.setOrientation(VideoSettings.Orientation.PORTRAIT);
        project.update();
        project.refresh();
        project.recountVideoDurationAndFrames();

        VideoSettings medium = new VideoSettings("{\"resolution\":1}");
        CompileVideoTask task = new CompileVideoTask(activity, project, 2, medium, project.getOrientation());
        // With the project in portrait and resolution 1 in the settings, the frame must be 544
        // wide and 960 tall.
        assertEquals(new Point(544, 960), task.outputSize());
        List<CompileVideoTask.Segment> plan = task.plan();
        assertEquals(3, plan.size());
        // The third segment starts at 2000 + 1000 = 3000, so the transition takes its own time on
        // the timeline, and the total is 2000 + 1000 + 3000 = 6000.
        assertEquals(3000, plan.get(2).startMs);
        assertEquals(6000, CompileVideoTask.totalMs(plan));

        CompileVideoTask square = new CompileVideoTask(activity, project, 0, new VideoSettings("{}"),
                VideoSettings.Orientation.SQUARE);
        // A theme puts an intro segment of type 3 first, which moves the first clip's start to the
        // theme's duration.
        square.setTheme(Theme.NYC90);
        // Square orientation with empty settings gives 720×720.
        assertEquals(new Point(720, 720), square.outputSize());
        List<CompileVideoTask.Segment> withIntro = square.plan();
        assertEquals(3, withIntro.get(0).clip.getType());
        assertEquals(Theme.NYC90.getDuration(), withIntro.get(1).startMs);
    }

    @Test
    public void soundsAreMixedAtTheirTimesWithVolumeAndFades() {
        // 16384 is half of 32768, so each sample stands for 0.5 as a float, and at volume 0.5 it
        // mixes to 0.25.
        PcmAudio tone = new PcmAudio(new short[] {16384, 16384, 16384, 16384}, AudioMix.RATE, 1);
        AudioMix mix = new AudioMix(1000);
        mix.add(tone, 500, 1000, new AudioMix.VolumeCurve() {
            @Override
            public float at(long ms) {
                return 0.5f;
            }
        });
        // Index of the first float mixed at 500 ms: samples per ms at RATE, times 500, times
        // CHANNELS.
        int at = 500 * AudioMix.RATE / 1000 * AudioMix.CHANNELS;
        // The slot two floats earlier stays 0, so nothing is written ahead of the start time.
        assertEquals(0f, mix.mix[at - 2], 0f);
        assertEquals(0.25f, mix.mix[at], 0.001f);
        assertEquals(0.25f, mix.mix[at + 1], 0.001f);
        // toPcm16 scales back, 0.25 × 32768 = 8192, allowing 1 for rounding.
        assertEquals(8192, mix.toPcm16()[at], 1);

        AudioData sound = new AudioData(null, "s", 1, "x", 0, 4000, 0, 4000, 1, 1);
        // The asserts trace a linear 1000 ms fade at both ends: 500 ms in gives 0.5, the middle
        // plays at 1, and 250 ms before the 4000 ms end gives 0.25.
        assertEquals(0f, ClipController.volumeAt(sound, 0), 0f);
        assertEquals(0.5f, ClipController.volumeAt(sound, 500), 0.001f);
        assertEquals(1f, ClipController.volumeAt(sound, 2000), 0f);
        assertEquals(0.25f, ClipController.volumeAt(sound, 3750), 0.001f);
    }

    /**
     * Records each callback's name in order, so tests can compare the whole sequence as a string.
     */
    private static CompileVideoTask.CompileListener recording(final List<String> calls) {
        return new CompileVideoTask.CompileListener() {
            @Override
            public void onFileReady(int shareType, String path) {
                calls.add("ready");
            }

            @Override
            public void onShareCancelled() {
                calls.add("cancelled");
            }

            @Override
            public void onExportFinished(int shareType, boolean showNotification) {
                calls.add("finished");
            }
        };
    }

    /**
     * An export of a project holding one transition of the duration.
     */
    private CompileVideoTask transitionExport(VideoProject project, int durationMs, List<String> calls)
            throws Exception {
        // A single fileless transition keeps source media out of the export; its duration sets how
        // long the export runs.
        DatabaseManager.getInstance().getHelper().getDaoManager().getVideoClips()
                .create(clip(project, 2, 0, durationMs, null));
        project.refresh();
        CompileVideoTask task = new CompileVideoTask(activity, project, 2, new VideoSettings("{}"),
                VideoSettings.Orientation.LANDSCAPE);
        task.setListener(recording(calls));
        return task;
    }

    /**
     * Idles the main looper for up to 20 s until the count is reached. A cancelled call ends the
     * wait early, so a cancelled export is checked without waiting out the limit.
     */
    private static void waitForCalls(List<String> calls, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (calls.size() < count && !calls.contains("cancelled") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void exportedProjectReachesTheListener() throws Exception {
        // Pass-through AVC encoder, so the export's video encoding has a codec under the shadows.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }
                }));
        VideoProject project = ErrorHandler.createProject(activity);
        final List<String> calls = new ArrayList<>();
        CompileVideoTask task = transitionExport(project, 500, calls);
        // The listener calls arrive as waitForCalls idles the main looper.
        task.execute();
        waitForCalls(calls, 2);
        // On success, onFileReady must come before onExportFinished, and the project's output must
        // be an .mp4 file.
        assertEquals("[ready, finished]", calls.toString());
        assertTrue(project.getFile().endsWith(".mp4"));
    }

    @Test
    public void photoClipsFollowTheProjectsNewPhotoDuration() throws Exception {
        VideoProject project = ErrorHandler.createProject(activity);
        DaoManager daos = DatabaseManager.getInstance().getHelper().getDaoManager();
        daos.getVideoClips().create(clip(project, 0, 0, 2000, "/p/a.jpg"));
        daos.getVideoClips().create(clip(project, 1, 1, 3000, "/v/b.mp4"));
        project.refresh();
        // The new photo duration is set only in memory. The task applies it to the photo clips and
        // stores them, so the fresh query below sees it.
        project.setPhotoDuration(4000);

        // toBlocking().single() waits on this thread for the task's one result, which must be
        // true.
        assertTrue(new PhotoBackgroundTask(project).asObservable().toBlocking().single());

        VideoProject read = daos.getVideoProjects().queryForId(project.getId());
        // Only the photo clip changes; the video keeps its 3000 ms, so the total is 4000 + 3000 =
        // 7000.
        assertEquals(4000, read.getClipByIndex(0).getDuration());
        assertEquals(3000, read.getClipByIndex(1).getDuration());
        assertEquals(7000, read.getDuration());
        // The in-memory project's photo clip gets a new frame list as well.
        assertEquals(3, project.getClipByIndex(0).getVideoFrames().size());
    }

    @Test
    public void cancellingTheExportEndsInShareCancelled() throws Exception {
        VideoProject project = ErrorHandler.createProject(activity);
        final List<String> calls = new ArrayList<>();
        // A 60000 ms transition keeps the export running long enough for the cancel to land before
        // it finishes.
        CompileVideoTask task = transitionExport(project, 60000, calls);
        task.execute();
        task.cancel();
        waitForCalls(calls, 1);
        // A cancelled export ends in onShareCancelled alone and leaves the project with no output
        // file.
        assertEquals("[cancelled]", calls.toString());
        assertNull(project.getFile());
        assertTrue(task.isCancelled());
    }
}
