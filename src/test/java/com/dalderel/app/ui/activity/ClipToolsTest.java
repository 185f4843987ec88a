/*
 * Drives the clip tool screens under Robolectric against one project that holds one video clip.
 * setUp writes a 4096-byte file of zeros and registers it with the shadow media extractor as a 320
 * by 240 AVC track, so the screens can open the clip without real video. Each test starts a screen
 * with the ids the editor passes, acts on its views and idles the main looper so posted work runs.
 * It then refreshes the clip and project from the database to see what was saved or left alone.
 */
package com.dalderel.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import com.dalderel.app.db.DaoManager;
import com.dalderel.app.db.DatabaseManager;
import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.ui.fragment.VideoPlayerFragment;
import com.dalderel.app.ui.widget.TouchImageView;
import com.dalderel.app.ui.widget.TrimView;
import com.dalderel.app.video.ErrorHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

import video.shows.videoshow.video.R;

/**
 * The clip tools, each started with the project and clip ids as the editor starts it. Exports that
 * draw through GL can't make frames here, so those checks stop at what the screen does without
 * the new file.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipToolsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These DAOs create and refresh the rows that the screens read.
     */
    private final DaoManager daos = DatabaseManager.getInstance().getHelper().getDaoManager();
    private VideoProject project;
    private VideoClip clip;

    @Before
    public void setUp() throws Exception {
        // External storage is reported as mounted before any project is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        project = ErrorHandler.createProject(app);
        File file = new File(app.getFilesDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only zeros are written; the track the screens see comes from the extractor
            // registration below.
            out.write(new byte[4096]);
        }
        // The data source is keyed by the exact path later given to the clip, so both must match
        // for the extractor to serve this track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240), new byte[4096]);
        clip = new VideoClip();
        // Type 1 is used for the video clip here, and type 0 for the photo clips further down.
        clip.setType(1);
        clip.setFile(file.getPath());
        // 5000 ms is the full length that the trim tests cut from and that the export checks
        // expect to find unchanged.
        clip.setDuration(5000);
        clip.setVideoWidth(320);
        clip.setVideoHeight(240);
        clip.setProject(project);
        // The row is created before the project refresh so the project's clip list includes it;
        // recounting then sets the project length from that clip.
        daos.getVideoClips().create(clip);
        project.refresh();
        project.recountVideoDurationAndFrames();
    }

    @After
    public void tearDown() {
        // Runs anything a screen left posted on the main looper, so it does not carry over into
        // the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T start(Class<T> screen) {
        Intent intent = new Intent(app, screen).putExtra("video_id", project.getId()).putExtra("clip_id", clip.getId());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Idling runs the work a screen posts while loading, so its views are ready before the
        // test acts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }



    @Test
    public void trimRefusesUnderASecondClosesOnTheFullRangeAndCutsTheClip() throws Exception {
        // With the range untouched, Next just finishes with RESULT_CANCELED and cuts nothing.
        TrimVideoActivity full = start(TrimVideoActivity.class);
        full.findViewById(R.id.tvMainNext).performClick();
        assertTrue("the whole clip just closes", full.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(full).getResultCode());

        TrimVideoActivity trim = start(TrimVideoActivity.class);
        TrimView range = trim.findViewById(R.id.cvTrimView);
        // 1000 to 1800 is 800 ms, under a second, so Next shows the error dialog and the screen
        // stays open.
        range.setStartTrim(1000);
        range.setEndTrim(1800);
        trim.findViewById(R.id.tvMainNext).performClick();
        assertEquals(app.getString(R.string.video_can_not_be_less_than_1_second), Screens.dialogMessage());
        assertFalse(trim.isFinishing());

        // Widening the end to 3000 gives 2000 ms; the idle lets the range change reach the screen
        // before Next is pressed.
        range.setEndTrim(3000);
        shadowOf(Looper.getMainLooper()).idle();
        trim.findViewById(R.id.tvMainNext).performClick();
        Screens.idleUntilFinishing(trim);

        assertEquals(Activity.RESULT_OK, shadowOf(trim).getResultCode());
        clip.refresh();
        // The cut is written to a new file that replaces the clip's path, and the project length
        // then matches the trimmed clip.
        assertNotEquals(new File(app.getFilesDir(), "clip.mp4").getPath(), clip.getFile());
        assertTrue(new File(clip.getFile()).exists());
        project.refresh();
        assertEquals("the length is the clips' as they now are", clip.getDuration(), project.getDuration());
    }

    /**
     * Stands where the trim screen hands the chosen cut to the encoder.
     */
    public static class CutRecordingTrim extends TrimVideoActivity {
        /**
         * Holds the start and end seconds handed to runTrim, and stays null until the task calls
         * it.
         */
        double[] cut;

        @Override
        public void startTrimTask() {
            // Only runTrim is overridden; the task's other steps are inherited unchanged.
            new TrimTask() {
                @Override
                protected void runTrim(String sourcePath, String destPath, double seconds, double endSeconds) {
                    cut = new double[] {seconds, endSeconds};
                }
            }.execute();
        }
    }

    @Test
    public void trimHandsTheCutOverInSeconds() throws Exception {
        CutRecordingTrim trim = start(CutRecordingTrim.class);
        TrimView range = trim.findViewById(R.id.cvTrimView);
        range.setStartTrim(1500);
        range.setEndTrim(4000);
        shadowOf(Looper.getMainLooper()).idle();
        trim.findViewById(R.id.tvMainNext).performClick();
        // Polls until runTrim has recorded the cut, since it is reached through the task and not
        // directly by the click.
        Screens.idleUntil(() -> trim.cut != null);
        // The range is given in milliseconds and handed over in seconds: 1500 becomes 1.5 and 4000
        // becomes 4.0.
        assertEquals(1.5, trim.cut[0], 0.001);
        assertEquals(4.0, trim.cut[1], 0.001);
    }

    /**
     * Without GL no frames are drawn, so no output file comes; the clip keeps its file.
     */
    private void assertExportKeptTheClip(Activity screen) throws Exception {
        // Waits for a dialog other than the progress one, which is the failure message shown once
        // the export ends.
        Screens.idleUntil(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertNotNull("the failure is shown", ShadowDialog.getLatestDialog());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(screen.isFinishing());
        clip.refresh();
        assertEquals(new File(app.getFilesDir(), "clip.mp4").getPath(), clip.getFile());
        // The original path and the 5000 ms length together show that nothing was written back to
        // the clip.
        assertEquals(5000, clip.getDuration());
    }

    @Test
    public void speedFinishesAtOneAndExportsAtAnotherSpeed() throws Exception {
        AdjustSpeedVideoActivity unchanged = start(AdjustSpeedVideoActivity.class);
        unchanged.findViewById(R.id.tvMainNext).performClick();
        // At the starting speed, Next just finishes the screen.
        assertTrue(unchanged.isFinishing());

        AdjustSpeedVideoActivity faster = start(AdjustSpeedVideoActivity.class);
        SeekBar bar = faster.findViewById(R.id.sbAdjustSpeed);
        // The listener is called directly as if the user dragged the bar; progress 75 is shown as
        // 2.0x.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 75, true);
        assertEquals("2.0x", ((TextView) faster.findViewById(R.id.tvSpeedValue)).getText().toString());
        faster.findViewById(R.id.tvMainNext).performClick();
        assertExportKeptTheClip(faster);
    }

    @Test
    public void colourTabsSwitchTheBarAndDoneExports() throws Exception {
        AdjustDisplayActivity adjust = start(AdjustDisplayActivity.class);
        SeekBar bar = adjust.findViewById(R.id.sbAdjustDisplayVolume);
        // Brightness is the tab shown first; its value is kept here to check that it survives a
        // tab switch.
        int brightness = bar.getProgress();
        assertEquals(View.VISIBLE, adjust.findViewById(R.id.ivAdjustDisplayBrightnessArrow).getVisibility());
        // Switching tabs moves the arrow and the activated state, and loads that tab's value into
        // the same shared bar.
        adjust.findViewById(R.id.llAdjustDisplayHue).performClick();
        assertEquals(View.INVISIBLE, adjust.findViewById(R.id.ivAdjustDisplayBrightnessArrow).getVisibility());
        assertEquals(View.VISIBLE, adjust.findViewById(R.id.ivAdjustDisplayHueArrow).getVisibility());
        assertTrue(adjust.findViewById(R.id.llAdjustDisplayHue).isActivated());
        // Hue is set 20 above where it stood, so the value restored later can be told apart.
        int hue = bar.getProgress() + 20;
        bar.setProgress(hue);
        adjust.findViewById(R.id.llAdjustDisplayBrightness).performClick();
        assertEquals("each tab keeps its own value", brightness, bar.getProgress());
        adjust.findViewById(R.id.llAdjustDisplayHue).performClick();
        assertEquals(hue, bar.getProgress());
        // Idles so the posted value change reaches the preview before the export starts.
        shadowOf(Looper.getMainLooper()).idle();
        adjust.findViewById(R.id.tvMainNext).performClick();
        assertExportKeptTheClip(adjust);
    }

    @Test
    public void tiltShiftSwitchesFocusAndExports() throws Exception {
        TiltShiftActivity tiltShift = start(TiltShiftActivity.class);
        // the GL thread's first call, which readies the focus filters
        ((VideoPlayerFragment) tiltShift.getFragmentManager().findFragmentById(R.id.flPlayerContainer)).getVideoView()
                .onSurfaceCreated(null, null);
        // Radial focus is active when the screen opens, and pressing Linear moves the activated
        // state to it.
        assertTrue(tiltShift.findViewById(R.id.buttonTiltShiftRadial).isActivated());
        tiltShift.findViewById(R.id.buttonTiltShiftLinear).performClick();
        assertFalse(tiltShift.findViewById(R.id.buttonTiltShiftRadial).isActivated());
        assertTrue(tiltShift.findViewById(R.id.buttonTiltShiftLinear).isActivated());
        tiltShift.findViewById(R.id.tvMainNext).performClick();
        assertExportKeptTheClip(tiltShift);
    }

    @Test
    public void cancellingAColourOrTiltShiftExportRebuildsThePreview() throws Exception {
        AdjustDisplayActivity adjust = start(AdjustDisplayActivity.class);
        SeekBar bar = adjust.findViewById(R.id.sbAdjustDisplayVolume);
        bar.setProgress(bar.getProgress() + 20);
        assertCancelRebuildsThePreview(adjust);
        TiltShiftActivity tiltShift = start(TiltShiftActivity.class);
        ((VideoPlayerFragment) tiltShift.getFragmentManager().findFragmentById(R.id.flPlayerContainer)).getVideoView()
                .onSurfaceCreated(null, null);
        assertCancelRebuildsThePreview(tiltShift);
    }

    private void assertCancelRebuildsThePreview(Activity screen) throws Exception {
        screen.findViewById(R.id.tvMainNext).performClick();
        // A one-element array lets the lambda below store the dialog it finds.
        ProgressDialog[] progress = new ProgressDialog[1];
        Screens.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && (progress[0] = (ProgressDialog) ShadowDialog.getLatestDialog()) != null);
        // Cancelling the export's progress dialog must leave the screen open, with a player view
        // rebuilt and the clip's file untouched.
        progress[0].cancel();
        // Advances the main looper 600 ms so that work posted by the cancel can run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertFalse(screen.isFinishing());
        assertNotNull(screen.getFragmentManager().findFragmentById(R.id.flPlayerContainer).getView());
        clip.refresh();
        assertEquals(new File(app.getFilesDir(), "clip.mp4").getPath(), clip.getFile());
    }

    @Test
    public void cropShowsAPhotoClipsPicture() throws Exception {
        VideoClip photo = new VideoClip();
        // A photo clip, type 0, backed by a picture file made by Screens.
        photo.setType(0);
        photo.setFile(Screens.picture("photo.jpg").getPath());
        photo.setDuration(3000);
        photo.setProject(project);
        daos.getVideoClips().create(photo);
        // crop_page_type 1 is the mode used here for clips already in the project; the next test
        // uses 2 for an exported video.
        Intent intent = new Intent(app, CropVideoActivity.class).putExtra("crop_page_type", 1)
                .putExtra("video_id", project.getId()).putExtra("clip_id", photo.getId());
        CropVideoActivity crop = Robolectric.buildActivity(CropVideoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(app.getString(R.string.error_crop_image_creation), Screens.dialogMessage());
        assertNotNull(((TouchImageView) crop.findViewById(R.id.vCropView)).getDrawable());
    }

    @Test
    public void cropSavesTheClipsZoomAndPlaceAndTheProjectsLetterboxColour() throws Exception {
        Intent intent = new Intent(app, CropVideoActivity.class).putExtra("crop_page_type", 1)
                .putExtra("video_id", project.getId()).putExtra("clip_id", clip.getId());
        CropVideoActivity crop = Robolectric.buildActivity(CropVideoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView colours = crop.findViewById(R.id.rvLetterBox);
        // Picks the third letterbox colour in the list.
        colours.getChildAt(2).performClick();
        TouchImageView view = crop.findViewById(R.id.vCropView);
        // Zoom 2 with the focus point at (0.6, 0.5) is expected back on the clip as offset X -0.2
        // and Y 0.
        view.setZoom(2f, .6f, .5f);
        crop.findViewById(R.id.tvMainNext).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        clip.refresh();
        project.refresh();
        assertEquals(2f, clip.getZoomFactor(), 0.001f);
        assertEquals(-0.2f, clip.getOffsetX(), 0.001f);
        assertEquals(0f, clip.getOffsetY(), 0.001f);
        // The project's saved letterbox colour must be the one the crop view shows, and it must
        // not be zero.
        assertEquals(((ColorDrawable) view.getBackground()).getColor(), project.getBackgroundColor());
        assertNotEquals(0, project.getBackgroundColor());

        // Reopening restores the saved zoom and place, so pressing Next with no change writes the
        // same offset back.
        CropVideoActivity reopened = Robolectric.buildActivity(CropVideoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        reopened.findViewById(R.id.tvMainNext).performClick();
        clip.refresh();
        assertEquals("Next keeps the restored place", -0.2f, clip.getOffsetX(), 0.001f);

        // an exported project video cropped to square for Instagram returns only once a file is made
        Intent share = new Intent(app, CropVideoActivity.class).putExtra("crop_page_type", 2).putExtra("share_type", 0)
                .putExtra("video_id", project.getId()).putExtra("filesource", clip.getFile());
        CropVideoActivity social = Robolectric.buildActivity(CropVideoActivity.class, share).setup().get();
        // In share mode the title names the share target, built from the crop string.
        assertEquals(app.getString(R.string.crop, app.getString(R.string.instagram)),
                ((TextView) social.findViewById(R.id.tvTitleBarTitle)).getText().toString());
        social.findViewById(R.id.tvMainNext).performClick();
        // As with the other exports, no file is made here, so the screen stays open and the clip
        // is unchanged.
        assertExportKeptTheClip(social);
    }
}
