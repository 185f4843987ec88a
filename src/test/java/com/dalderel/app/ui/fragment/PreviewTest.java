/*
 * Builds a project of two photos with a transition between them, mounts the player fragment for it
 * in a plain activity, and drives playback and a seek through the main looper. The clips are
 * stored through the shared DAO manager before the project is refreshed, so the fragment reads the
 * full clip list. Every later step moves only when the test idles the Robolectric main looper, so
 * each assert sees the state as of the last idle.
 */
package com.dalderel.app.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.FrameLayout;

import com.dalderel.app.db.DaoManager;
import com.dalderel.app.db.DatabaseManager;
import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.video.ErrorHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import unnamed.ThemeAnimator;
import video.shows.videoshow.video.R;

/**
 * A project previewed as the editor does it: the GL player fragment in an activity plays its
 * clips one after the other and seeks.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    /**
     * Writes a blank 64×48 JPEG, named after the order, into the activity's files folder so the
     * clip points at a file that decodes. It returns an unsaved clip of type 0 lasting 2000 ms at
     * that order, and the caller stores it.
     */
    private static VideoClip photo(Activity activity, VideoProject project, int order) throws Exception {
        File file = new File(activity.getFilesDir(), order + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        VideoClip clip = new VideoClip();
        clip.setType(0);
        clip.setFile(file.getPath());
        clip.setDuration(2000);
        clip.setOrder(order);
        clip.setProject(project);
        return clip;
    }

    @Test
    public void previewPlaysClipAfterClipAndSeeks() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoProject project = ErrorHandler.createProject(activity);
        DaoManager daos = DatabaseManager.getInstance().getHelper().getDaoManager();
        daos.getVideoClips().create(photo(activity, project, 0));
        daos.getVideoClips().create(photo(activity, project, 1));
        // Refreshing reloads the project so its clip list holds both stored photos before the
        // transition goes in.
        project.refresh();
        // Inserting at index 1 puts the transition between the photos, giving photo, transition,
        // photo; index 2 in the later asserts is the second photo.
        ThemeAnimator.insertTransition(ThemeAnimator.TransitionType.FLASH_WHITE, project, daos, 1);

        FrameLayout container = new FrameLayout(activity);
        // The container gets a framework id so the transaction can find it; commitNow adds the
        // fragment at once, and the idle afterwards runs the setup it posted.
        container.setId(android.R.id.custom);
        activity.setContentView(container);
        VideoPlayerFragment fragment = VideoPlayerFragment.newInstance(project);
        activity.getFragmentManager().beginTransaction().add(android.R.id.custom, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(fragment.getVideoView().getTextureRender());
        assertEquals(project.getClipByIndex(0).getId(), fragment.getPlayer().getCurrentClip().getId());
        assertEquals(2, fragment.getPlayer().getNextClip().getType());

        fragment.getView().findViewById(R.id.ivPlayerActionPlay).performClick();
        assertTrue(fragment.getPlayer().isPlaying());
        // the photo plays on its timer, then the transition follows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(1, fragment.getCurrentIndex());
        assertTrue(fragment.getPlayer().getCurrentClip().isTransition());
        // The 300 ms slack covers looper timing: the first photo lasts 2000 ms and the looper ran
        // 2100 ms, so the transition began near 2000.
        assertEquals(2000, fragment.getAbsolutePosition(), 300);

        fragment.seekToPercent(90f);
        // The seek completes over several looper passes; polling with a 5 s limit lets it reach
        // index 2 without hanging the test if it never does.
        long end = System.currentTimeMillis() + 5000;
        while (fragment.getCurrentIndex() != 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(2, fragment.getCurrentIndex());
        assertEquals(project.getClipByIndex(2).getId(), fragment.getPlayer().getCurrentClip().getId());
    }
}
