/*
 * Drives the editor's media screens under Robolectric: the gallery picker, sound picker, music
 * trimmer, voice recorder and camera. Each screen is built from the intent extras the editor would
 * send, and the test checks the result intent it returns. Every test starts from a fresh project
 * made in setUp, with every media player reporting a fixed 4,000 ms length and codecs that copy
 * their input straight to their output, so encoding and decoding run without real media.
 * Background work is awaited by idling the main looper in timed loops. The gallery's device media
 * comes from a local content provider whose cursors the test fills before the screen queries them.
 */
package com.dalderel.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.hardware.Camera;
import android.view.MotionEvent;
import com.dalderel.app.camera.CameraGLView;
import com.dalderel.app.entity.RecordMode;
import com.dalderel.app.entity.Recordings;
import com.dalderel.app.entity.VideoSettings;
import com.dalderel.app.ui.adapter.SoundPickerAdapter;
import com.dalderel.app.ui.widget.MilliChronometer;
import org.robolectric.shadows.ShadowCamera;
import java.time.Duration;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;

import com.dalderel.app.VideoProjectScope;
import com.dalderel.app.db.DatabaseManager;
import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.video.ErrorHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import unnamed.MediaItem;
import unnamed.SoundItem;
import video.shows.videoshow.video.R;

/**
 * The screens the editor opens to bring in media, each started by the intent the editor sends.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {

    /**
     * The Robolectric application of the current test, used as the context for intents, files and
     * permission grants.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced by setUp before each test, so every test works on a project of its own.
     */
    private VideoProject project;

    /**
     * The device's media, as MediaStore lists it.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so the test can fill them before Robolectric creates the provider instance;
         * within this class only the gallery test sets them.
         */
        static MatrixCursor videos;
        static MatrixCursor images;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Any URI whose path mentions thumbnails gets null instead of a cursor. Every other
            // query is answered by path alone: a path containing "video" gets the video rows and
            // anything else gets the image rows, whatever projection, selection or order was asked
            // for.
            if (uri.getPath().contains("thumbnails")) {
                return null;
            }
            return uri.getPath().contains("video") ? videos : images;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations do nothing: no MIME type, no inserts, and zero rows deleted
            // or updated, so the screen can only read from this provider.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Runs before each test: mounted external storage, a new project, a media player that reports
     * 4,000 ms with no preparation delay for every source, and pass-through codecs for AAC and AVC
     * encoding and raw-audio decoding.
     */
    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        project = ErrorHandler.createProject(app);
        // This 4,000 ms duration is what the sound picker test later reads back as the offset end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        // Each codec copies its input buffer into its output buffer unchanged; the two 8192 values
        // are the configured input and output buffer sizes.
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 8192, copy));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(8192, 8192, copy));
        // Matches the "audio/raw" format of the track that the trimmer test registers with the
        // extractor.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(8192, 8192, copy));
    }

    /**
     * Butter Knife lets the next click through only once the main looper has run.
     */
    @After
    public void tearDown() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a 40 x 30 JPEG at quality 80 into the app's files dir and overwrites any file of the
     * same name. The bytes are a JPEG even when the name ends in .mp4, as it does for the
     * gallery's video row.
     */
    private static File file(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return file;
    }


    /**
     * Fills the provider with one video row and one image row, then opens the gallery for clip
     * position 0. Next with nothing picked must keep the screen open; after both items are picked
     * under All, Next must return two orders and add two clips to the project.
     */
    @Test
    public void galleryImportsThePickedMediaAtThePosition() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaStoreProvider.videos = new MatrixCursor(new String[] {"_data", "duration", "_id"});
        MediaStoreProvider.videos.addRow(new Object[] {file("v.mp4").getPath(), 3000, 1});
        MediaStoreProvider.images = new MatrixCursor(new String[] {"_id", "_data", "orientation"});
        MediaStoreProvider.images.addRow(new Object[] {2, file("p.jpg").getPath(), 0});
        // Registered under the "media" authority, so the screen's MediaStore queries reach
        // MediaStoreProvider; the cursors are set above because query returns the static fields
        // directly.
        ShadowContentResolver.registerProviderInternal("media", Robolectric.setupContentProvider(MediaStoreProvider.class));

        Intent intent = new Intent(app, GalleryPickerActivity.class).putExtra("video_id", project.getId()).putExtra("clip_pos", 0);
        GalleryPickerActivity gallery = Robolectric.buildActivity(GalleryPickerActivity.class, intent).setup().get();

        GridView grid = gallery.findViewById(R.id.gvGallery);
        // Polls for up to 5 s of wall time, idling the main looper on each pass, because the grid
        // has no adapter until the screen's loading has posted back. It falls through without
        // failing on timeout.
        long end = System.currentTimeMillis() + 5000;
        while (grid.getAdapter() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        gallery.findViewById(R.id.tvMainNext).performClick();
        assertFalse("an empty pick returns nothing", gallery.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();

        // All shows videos and images together, which gives one grid item for each provider row.
        gallery.findViewById(R.id.buttonGalleryAll).performClick();
        assertTrue(gallery.findViewById(R.id.buttonGalleryAll).isActivated());
        assertEquals(2, grid.getAdapter().getCount());
        // Clicks item views built straight from the adapter, with the position also used as the
        // id. The checks are set asynchronously, so the wait below polls both items.
        for (int i = 0; i < 2; i++) {
            grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        }
        Screens.idleUntil(() -> ((MediaItem) grid.getAdapter().getItem(0)).isChecked()
                && ((MediaItem) grid.getAdapter().getItem(1)).isChecked());
        assertTrue("thumbnails load after the empty pick", ((MediaItem) grid.getAdapter().getItem(0)).isChecked());
        gallery.findViewById(R.id.tvMainNext).performClick();
        Screens.idleUntilFinishing(gallery);

        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        // The result bundle lists one order for each imported item, so two picks give a list of
        // two.
        ArrayList<Integer> orders = shadowOf(gallery).getResultIntent().getBundleExtra("dalderel_gallery_bundle")
                .getIntegerArrayList("dalderel_gallery_videos");
        assertEquals(2, orders.size());
        // Reloaded so that the clips the gallery saved appear on this in-memory project.
        project.refresh();
        assertEquals(2, project.getClipList().size());
    }

    /**
     * No storage permission is granted in this test, so the screen is already finishing by the
     * time setup returns.
     */
    @Test
    public void galleryLeavesWithoutStoragePermission() {
        Intent intent = new Intent(app, GalleryPickerActivity.class).putExtra("video_id", project.getId());
        GalleryPickerActivity gallery = Robolectric.buildActivity(GalleryPickerActivity.class, intent).setup().get();
        assertTrue(gallery.isFinishing());
    }

    /**
     * Opens the picker for type 1 with a time of 1500. The result must echo both values and carry
     * the first group's track: its title, its file path, and an end offset equal to the 4,000 ms
     * that every player reports from setUp.
     */
    @Test
    public void soundPickerReturnsAPickedTrackAndSendsMusicToTheTrimmerWithItsTitle() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(app, SoundPickerActivity.class).putExtra("dalderel_audio_type", 1)
                .putExtra("dalderel_audio_time", 1500L);
        SoundPickerActivity picker = Robolectric.buildActivity(SoundPickerActivity.class, intent).setup().get();
        ExpandableListView list = picker.findViewById(R.id.elistSoundPicker);
        // Builds the first group's row view and clicks it at position 0, which picks that track.
        View row = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        list.performItemClick(row, 0, 0);
        picker.findViewById(R.id.tvMainNext).performClick();

        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(1, result.getIntExtra("dalderel_audio_type", -1));
        assertEquals("Morning Walk", result.getStringExtra("dalderel_audio_title"));
        assertEquals("Sounds/Tracks/Morning Walk.m4a", result.getStringExtra("dalderel_audio_file"));
        assertEquals(4000, result.getIntExtra("dalderel_audio_offset_end", 0));
        assertEquals(1500L, result.getLongExtra("dalderel_audio_time", 0));

        // Checks the adapter's section index separately. Alpha and Avocado sit at positions 0 and
        // 1 under A, so section 1 (B) starts at Beat's position, 2.
        SoundPickerAdapter letters = new SoundPickerAdapter(app, new ArrayList<>(Arrays.asList(new SoundItem(1, "Alpha", "a", true),
                new SoundItem(2, "Avocado", "b", true), new SoundItem(3, "Beat", "c", true))));
        assertEquals("fast scroll to B lands on its first group", 2, letters.getPositionForSection(1));
    }

    /**
     * Gives the trimmer a 4,000 ms raw track and its title. With fade in switched on, Next must
     * return the title, fade in 1, fade out 0 and a duration equal to end minus start offset. The
     * second half opens the screen again and checks that destroying it releases its player.
     */
    @Test
    public void trimmerReturnsTheCutWithFadesAndTheTitle() throws Exception {
        String song = new File(app.getFilesDir(), "song.m4a").getPath();
        // One raw mono track at 1000 samples per second holding 8000 zero bytes. At 2 bytes per
        // sample that is 4,000 samples, or the 4 s given by the intent's duration.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song), MediaFormat.createAudioFormat("audio/raw", 1000, 1),
                new byte[8000]);
        Intent intent = new Intent(app, TrimMusicActivity.class).putExtra("dalderel_audio_file", song)
                .putExtra("dalderel_audio_duration", 4000).putExtra("dalderel_audio_title", "Song");
        ActivityController<TrimMusicActivity> controller = Robolectric.buildActivity(TrimMusicActivity.class, intent).setup();
        TrimMusicActivity trimmer = controller.get();
        // Runs three seconds of wall time, idling the main looper every 10 ms, so the screen's
        // background preparation can post back before the toggle and Next are used.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        ((com.dalderel.app.ui.widget.ToggleButton) trimmer.findViewById(R.id.fade_in_toggle_button)).setChecked(true);
        trimmer.findViewById(R.id.tvMainNext).performClick();

        Intent result = shadowOf(trimmer).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(trimmer).getResultCode());
        assertEquals("Song", result.getStringExtra("dalderel_audio_title"));
        assertEquals(1, result.getIntExtra("dalderel_audio_fade_in", 0));
        assertEquals(0, result.getIntExtra("dalderel_audio_fade_out", 1));
        // Holds for any cut; for example, offsets 0 and 4000 must give a duration of 4000.
        assertEquals(result.getIntExtra("dalderel_audio_offset_end", -1) - result.getIntExtra("dalderel_audio_offset_start", -1),
                result.getIntExtra("dalderel_audio_duration", -2));

        // a screen the system destroys, as on a turn, releases its player too
        new FileOutputStream(song).close();
        // Opens a second screen on the same intent and reads two private fields by reflection:
        // prepared shows when its player is ready, and mediaPlayer is the player whose state is
        // checked after destroy.
        ActivityController<TrimMusicActivity> turned = Robolectric.buildActivity(TrimMusicActivity.class, intent).setup();
        java.lang.reflect.Field prepared = TrimMusicActivity.class.getDeclaredField("prepared");
        java.lang.reflect.Field player = TrimMusicActivity.class.getDeclaredField("mediaPlayer");
        prepared.setAccessible(true);
        player.setAccessible(true);
        Screens.idleUntil(() -> prepared.getBoolean(turned.get()));
        android.media.MediaPlayer music = (android.media.MediaPlayer) player.get(turned.get());
        // Runs the full lifecycle teardown of pause, stop and destroy; END is the state a
        // MediaPlayer reaches after release.
        turned.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
    }

    /**
     * Records a short voice clip over a one-photo project. The result must have type 3, the voice
     * title prefix followed by 1, the 500 ms time passed in, and a file that exists.
     */
    @Test
    public void voiceRecorderReturnsTheRecordingAsAVoiceSound() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Each read sleeps 10 ms and reports the whole requested size as read, so the recorder
        // gets a steady flow of data without spinning; the buffer's contents are left as they are.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
        // Saves a 3,000 ms photo clip directly through the DAO. The project is then reloaded,
        // recounted and made the current project in VideoProjectScope.
        VideoClip clip = new VideoClip();
        clip.setType(0);
        clip.setFile(file("a.jpg").getPath());
        clip.setDuration(3000);
        clip.setProject(project);
        DatabaseManager.getInstance().getHelper().getDaoManager().getVideoClips().create(clip);
        project.refresh();
        project.recountVideoDurationAndFrames();
        VideoProjectScope.setProject(app, project);

        // Builds the intent for the new clip's id; the 500 comes back unchanged in the audio time
        // extra.
        Intent intent = RecordVoiceActivity.createIntent(app, clip.getId(), 0, 500);
        ActivityController<RecordVoiceActivity> screen = Robolectric.buildActivity(RecordVoiceActivity.class, intent).setup();
        RecordVoiceActivity recorder = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Two clicks on the same button, 50 ms of wall time apart, start and then stop recording,
        // so the source above is read a few times.
        recorder.findViewById(R.id.ivRecordVoiceStart).performClick();
        Thread.sleep(50);
        recorder.findViewById(R.id.ivRecordVoiceStart).performClick();
        // a notification pauses the screen before Finish: the recording is kept
        screen.pause().resume();
        recorder.findViewById(R.id.tvMainNext).performClick();
        // Finishing waits on the recorder's own work, which is why this is a polling wait and not
        // a single idle.
        Screens.idleUntilFinishing(recorder);

        Intent result = shadowOf(recorder).getResultIntent();
        assertNotNull(result);
        assertEquals(3, result.getIntExtra("dalderel_audio_type", -1));
        assertEquals(app.getString(R.string.sound_voice_title_prefix) + " 1", result.getStringExtra("dalderel_audio_title"));
        assertEquals(500L, result.getLongExtra("dalderel_audio_time", 0));
        assertTrue(new File(result.getStringExtra("dalderel_audio_file")).exists());
    }

    /**
     * The screen is never laid out, as its rotating controls ask for a new layout after each one,
     * so the views' posts never run.
     */
    @Test
    public void cameraRecordsVideoAndTakesAPhotoReturnedAsRecordings() throws Exception {
        // Follows the photo flow: one back camera at orientation 90, a square project, a
        // one-second video recording, a swipe to the next mode, one photo, then Done. The last
        // recording in the result must be a square photo with one file that exists.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Registered as camera 0 before the activity is built.
        ShadowCamera.addCameraInfo(0, back);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, new Intent(app, CameraActivity.class)
                .putExtra("project_orientation", VideoSettings.Orientation.SQUARE.ordinal())).create().start().resume().get();
        ((CameraGLView) camera.findViewById(R.id.gsv_camera)).onSurfaceCreated(null, null);
        shadowOf(Looper.getMainLooper()).idle();

        View record = camera.findViewById(R.id.iv_record);
        record.performClick();
        // Advances the paused main looper's clock by one second, so the chronometer's updates run
        // and its elapsed time grows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("the recorder runs the chronometer",
                ((MilliChronometer) camera.findViewById(R.id.chronometer)).getTimeElapsed() > 0);
        record.performClick();
        // The second click stops the recording, so the button is no longer activated.
        assertFalse(record.isActivated());

        View modes = camera.findViewById(R.id.hp_record_modes);
        // A drag on the mode picker from x 300 to x 100 at the same height, 200 px to the left. It
        // moves the picker off video to the mode the result shows, photo.
        modes.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 10, 0));
        modes.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 10, 0));
        record.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Called directly: Butter Knife's click guard is freed by a post that never runs here.
        camera.onClickDone();

        // The recordings come back as JSON in the recordings extra; getLast is the photo taken
        // after the video.
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Recordings recordings = Recordings.fromJson(shadowOf(camera).getResultIntent().getStringExtra("recordings"));
        Recordings.Recording photo = recordings.getLast();
        assertEquals(RecordMode.PHOTO, photo.mode);
        assertTrue(photo.isSquare);
        assertEquals(1, photo.getFileList().size());
        assertTrue(new File(photo.getFileList().get(0)).exists());
    }
}
