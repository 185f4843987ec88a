package com.dalderel.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.dalderel.app.db.DaoManager;
import com.dalderel.app.db.DatabaseManager;
import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoProject;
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
    private final DaoManager daos = DatabaseManager.getInstance().getHelper().getDaoManager();
    private VideoProject project;
    private VideoClip clip;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        project = ErrorHandler.createProject(app);
        File file = new File(app.getFilesDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[4096]);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240), new byte[4096]);
        clip = new VideoClip();
        clip.setType(1);
        clip.setFile(file.getPath());
        clip.setDuration(5000);
        clip.setVideoWidth(320);
        clip.setVideoHeight(240);
        clip.setProject(project);
        daos.getVideoClips().create(clip);
        project.refresh();
        project.recountVideoDurationAndFrames();
    }

    @After
    public void tearDown() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T start(Class<T> screen) {
        Intent intent = new Intent(app, screen).putExtra("video_id", project.getId()).putExtra("clip_id", clip.getId());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void idleUntilFinishing(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void trimRefusesUnderASecondClosesOnTheFullRangeAndCutsTheClip() throws Exception {
        TrimVideoActivity full = start(TrimVideoActivity.class);
        full.findViewById(R.id.tvMainNext).performClick();
        assertTrue("the whole clip just closes", full.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(full).getResultCode());

        TrimVideoActivity trim = start(TrimVideoActivity.class);
        TrimView range = trim.findViewById(R.id.cvTrimView);
        range.setStartTrim(1000);
        range.setEndTrim(1800);
        trim.findViewById(R.id.tvMainNext).performClick();
        assertEquals(app.getString(R.string.video_can_not_be_less_than_1_second), dialogMessage());
        assertFalse(trim.isFinishing());

        range.setEndTrim(3000);
        shadowOf(Looper.getMainLooper()).idle();
        trim.findViewById(R.id.tvMainNext).performClick();
        idleUntilFinishing(trim);

        assertEquals(Activity.RESULT_OK, shadowOf(trim).getResultCode());
        clip.refresh();
        assertNotEquals(new File(app.getFilesDir(), "clip.mp4").getPath(), clip.getFile());
        assertTrue(new File(clip.getFile()).exists());
    }
}
