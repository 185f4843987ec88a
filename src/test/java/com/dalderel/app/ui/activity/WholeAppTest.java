/*
 * Drives whole flows across the app's activities under Robolectric, reading and writing the
 * database through DaoManager. It covers the project list, the editor's strips, tools and players,
 * style and share, shared content, and the rating prompt. Tests build photo projects with
 * projectWithPhotos and open the editor with openEditor. They act through public methods,
 * reflected private fields, or touches sent through the window with press, swipe and tap. Screens
 * the editor starts are not run; their results are handed back between pause and resume, often
 * after saving what that screen would save. Waits use idleFor or Screens.idleUntil.
 */
package com.dalderel.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.dalderel.app.VideoProjectScope;
import com.dalderel.app.db.DaoManager;
import com.dalderel.app.db.DatabaseManager;
import com.dalderel.app.entity.AudioData;
import com.dalderel.app.entity.RecordMode;
import com.dalderel.app.entity.SubtitleData;
import com.dalderel.app.entity.Recordings;
import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoFrame;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.ui.adapter.ClipAdapter;
import com.dalderel.app.ui.adapter.FrameAdapter;
import com.dalderel.app.ui.dialog.AdProgressDialog;
import com.dalderel.app.ui.dialog.AlertDialogs;
import com.dalderel.app.ui.fragment.PhotoBarFragment;
import com.dalderel.app.ui.fragment.SoundBarFragment;
import com.dalderel.app.ui.fragment.SubtitleBarFragment;
import com.dalderel.app.ui.fragment.VideoClipVolumeFragment;
import com.dalderel.app.ui.fragment.VideoPlayerFragment;
import com.dalderel.app.ui.widget.HorizontalListView;
import com.dalderel.app.ui.widget.PlayerSeekBarView;
import com.dalderel.app.video.ErrorHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

import unnamed.ThemeAnimator;
import unnamed.ThumbnailCache;
import video.shows.videoshow.video.R;

/**
 * The app as a whole: the start screen, the editor, sharing into it, style and share, and the
 * rating prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class WholeAppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shared database's DAOs, which every test reads and writes directly to set up its state
     * and check results.
     */
    private final DaoManager daos = DatabaseManager.getInstance().getHelper().getDaoManager();

    /**
     * Every test starts with mounted storage and storage read and write granted; a test that needs
     * the denied case revokes the permission itself.
     */
    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Saves one photo clip per duration given, in order, each with its own small JPEG named by
     * project id and index so that two projects never share a file. The project is then refreshed
     * and recounted before it is returned. For example, (2000, 2000) gives two clips with orders 0
     * and 1.
     */
    private VideoProject projectWithPhotos(int... durations) throws Exception {
        VideoProject project = ErrorHandler.createProject(app);
        for (int i = 0; i < durations.length; i++) {
            VideoClip clip = new VideoClip();
            clip.setType(0);
            clip.setFile(Screens.picture("p" + project.getId() + "_" + i + ".jpg").getPath());
            clip.setDuration(durations[i]);
            clip.setOrder(i);
            clip.setProject(project);
            daos.getVideoClips().create(clip);
        }
        project.refresh();
        project.recountVideoDurationAndFrames();
        return project;
    }

    /**
     * The editor on the project, once its first loading has run.
     */
    private ActivityController<EditVideoActivity> openEditor(VideoProject project) throws InterruptedException {
        // The 300 ms of wall time lets the editor's first background loading post back before the
        // test acts.
        ActivityController<EditVideoActivity> screen = Robolectric.buildActivity(EditVideoActivity.class,
                EditVideoActivity.createIntent(app, project.getId(), false)).setup();
        idleFor(300);
        return screen;
    }

    /**
     * Clicks a button on the latest dialog, which must be an AlertDialog, then idles so the
     * click's handlers and the dismissal run.
     */
    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks that the launcher intent resolves to ProjectsActivity. On the empty list, New must
     * ask for storage first and open the editor for id 0 once it is granted. With one project, a
     * row click shows its actions: play, edit, rename through a dialog, and delete after
     * confirmation, which leaves the clip's picture file in place.
     */
    @Test
    public void launcherOpensTheProjectListWhoseRowsPlayEditRenameAndDelete() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo start = app.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(ProjectsActivity.class.getName(), start.activityInfo.name);

        ProjectsActivity empty = Robolectric.buildActivity(ProjectsActivity.class, launcher).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tvProjectsEmpty).getVisibility());
        // Only write is revoked here; read stays granted from setUp.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        empty.findViewById(R.id.tvNewProject).performClick();
        assertEquals("storage is asked for before the editor opens", 4, shadowOf(empty).getLastRequestedPermission().requestCode);
        // Robolectric records the permission request as a started activity with this action, so
        // the request is the next activity queued, not the editor.
        assertEquals("the request, not the editor", PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(empty).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Idling after the grant runs anything the request posted before the second click.
        shadowOf(Looper.getMainLooper()).idle();
        empty.findViewById(R.id.tvNewProject).performClick();
        Intent edit = shadowOf(empty).getNextStartedActivity();
        assertEquals(EditVideoActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(0, edit.getIntExtra("video_id", -1));

        VideoProject project = projectWithPhotos(2000);
        ProjectsActivity list = Robolectric.buildActivity(ProjectsActivity.class, launcher).setup().get();
        ListView rows = list.findViewById(R.id.lvProjects);
        // The list fills once its load posts back, so the count is read after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows.getAdapter().getCount());
        // The row writes the project's picture to getThumbnailPath in the background, so the wait
        // polls for the file.
        Screens.idleUntil(() -> new File(project.getThumbnailPath()).exists());
        assertTrue("the row makes the project's picture", new File(project.getThumbnailPath()).exists());
        // The shadow's click on position 0 opens the row; after idling, the row's action bar is
        // visible.
        shadowOf(rows).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        View row = rows.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.llProjectionActions).getVisibility());

        row.findViewById(R.id.ivProjectActionPlay).performClick();
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(project.getId(), play.getIntExtra("video_id", -1));
        row.findViewById(R.id.ivProjectActionEdit).performClick();
        assertEquals(project.getId(), shadowOf(list).getNextStartedActivity().getIntExtra("video_id", -1));

        row.findViewById(R.id.ivProjectActionTitle).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText title = rename.findViewById(R.id.etVideoFieldValue);
        title.setText("Holiday");
        // The title is saved by the keyboard's Done action, not by a button; refresh reads it back
        // from the database.
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        project.refresh();
        assertEquals("Holiday", project.getTitle());

        // Taken before deleting, because the clip rows are gone afterward; Screens.picture wrote
        // this file in the app's files dir.
        File clipFile = new File(project.getClipByIndex(0).getFile());
        rows.getChildAt(0).findViewById(R.id.ivProjectActionDelete).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Both the database record and the row go; queryForId returns null for an id that no
        // longer exists.
        assertNull(daos.getVideoProjects().queryForId(project.getId()));
        assertEquals(0, rows.getAdapter().getCount());
        assertTrue("a picture from outside the app stays", clipFile.exists());
    }

    /**
     * The neutral button leaves the prompt enabled, so the next call shows it again. The negative
     * button turns it off, and from then on the call returns null.
     */
    @Test
    public void ratingPromptShowsWhileEnabledAndAnswerTurnsItOff() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog prompt = AlertDialogs.showRatingDialog(activity);
        assertNotNull(prompt);
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertNotNull("later asks again", AlertDialogs.showRatingDialog(activity));
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertNull(AlertDialogs.showRatingDialog(activity));
    }

    /**
     * Idles the main looper every 10 ms for ms of wall time so background threads can post results
     * back. Unlike Screens.idleUntil, it always waits the full time.
     */
    private static void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Takes one selected clip through rotate, copy, crop, a transition, deletion and a subtitle
     * before Next opens the style screen. The clip count goes from 2 to 3 after the copy, to 4
     * after the transition, and back to 3 once the transition is deleted.
     */
    @Test
    public void editorChangesTheSelectedClipOpensItsToolsAndGoesOnToStyle() throws Exception {
        VideoProject project = projectWithPhotos(2000, 2000);
        VideoProjectScope.setProject(app, project);
        ActivityController<EditVideoActivity> screen = openEditor(project);
        EditVideoActivity editor = screen.get();
        HorizontalListView clips = editor.findViewById(R.id.hlVideoClips);
        // Clip 0 is selected first because rotateClip and copyClip act on the selected clip.
        clips.performItemClick(clips.getChildAt(0), 0, 0);
        idleFor(200);

        editor.rotateClip();
        // The rotation is saved in the background, so each poll reloads the project; one turn
        // gives 90 degrees.
        Screens.idleUntil(() -> {
            project.refresh();
            return project.getClipByIndex(0).getRotateAngle() != 0;
        });
        assertEquals(90, project.getClipByIndex(0).getRotateAngle());

        editor.copyClip();
        // Polls the adapter's clip count, because the copy has to reach the strip as well as the
        // database.
        Screens.idleUntil(() -> ((ClipAdapter) clips.getAdapter()).getClipCount() == 3);
        project.refresh();
        assertEquals(3, project.getClipList().size());

        editor.openCrop();
        Intent crop = shadowOf(editor).getNextStartedActivity();
        assertEquals(CropVideoActivity.class.getName(), crop.getComponent().getClassName());
        // Looked up by the clip_id that the crop intent carries.
        VideoClip copy = daos.getVideoClips().queryForId(crop.getIntExtra("clip_id", -1));
        assertEquals("the copy is selected and keeps the turn", 90, copy.getRotateAngle());
        assertEquals(project.getId(), copy.getProject().getId());
        // Pausing, delivering the result and resuming reproduces how the editor returns from the
        // crop screen, with the result arriving while it is paused.
        screen.pause();
        shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, null);
        screen.resume();
        idleFor(300);

        // Shows the picker and hands the pick in directly; inserting the transition raises the
        // strip to 4 clips.
        editor.showTransitionPicker();
        editor.onTransitionPicked(ThemeAnimator.TransitionType.FADE_TO_WHITE);
        Screens.idleUntil(() -> ((ClipAdapter) clips.getAdapter()).getClipCount() == 4);
        project.refresh();
        assertEquals(4, project.getClipList().size());
        assertEquals(1, project.getClipList().stream().filter(VideoClip::isTransition).count());
        // Selects clip 3; deleteClip then asks for confirmation, which the positive button gives.
        clips.performItemClick(clips.getChildAt(3), 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        editor.deleteClip();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Screens.idleUntil(() -> ((ClipAdapter) clips.getAdapter()).getClipCount() == 3);
        project.refresh();
        assertEquals(3, project.getClipList().size());

        editor.addSubtitle();
        idleFor(200);
        project.refresh();
        assertEquals("the text tool adds a subtitle", 1, project.getSubtitleList().size());
        editor.onSubtitleDone(1500, false);
        idleFor(200);

        // Next from the editor must start the style screen.
        editor.findViewById(R.id.tvMainNext).performClick();
        assertEquals(ChooseStyleActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The strip's drag listener has no public getter, so it is read from View's private
     * mListenerInfo. Each event is built with the given x, y 0 and the dragged view as its local
     * state, then passed straight to the listener without any real drag.
     */
    private static void drag(View strip, int action, float x, View dragged) {
        View.OnDragListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(strip, "mListenerInfo"), "mOnDragListener");
        listener.onDrag(strip, DragEvent.obtain(action, x, 0, 0, 0, 0, dragged, null, null, null, null, false));
    }

    /**
     * Long-presses clip 0 and drops it halfway into the second slot; that clip must end up at
     * order 1 in the database.
     */
    @Test
    public void draggedClipKeepsTheOrderTheStripShows() throws Exception {
        VideoProject project = projectWithPhotos(2000, 2000, 2000);
        EditVideoActivity editor = openEditor(project).get();
        HorizontalListView clips = editor.findViewById(R.id.hlVideoClips);
        int first = project.getClipByIndex(0).getId();
        View dragged = clips.getChildAt(0);
        // The strip's long-click listener is a private field; calling it starts the drag that the
        // DragEvents below then move and drop.
        AdapterView.OnItemLongClickListener longPress = ReflectionHelpers.getField(clips, "onItemLongClicked");
        longPress.onItemLongClick(clips, dragged, 0, 0);
        drag(clips, DragEvent.ACTION_DRAG_STARTED, 0, dragged);
        // 1.5 frame widths is the middle of the second slot; for example, 150 for a width of 100.
        float secondSlot = app.getResources().getDimension(R.dimen.clip_frame_width) * 1.5f;
        drag(clips, DragEvent.ACTION_DRAG_LOCATION, secondSlot, dragged);
        drag(clips, DragEvent.ACTION_DROP, secondSlot, dragged);
        idleFor(300);
        assertEquals("the dragged clip stays second", first, daos.getVideoClips().queryBuilder()
                .where().eq("clip_order", 1).queryForFirst().getId());
    }

    /**
     * Photos sit at orders 0, 2 and 4 with transitions inserted at 1 and 3. Dragging the
     * transition at 3 to the third slot puts it beside the other one. Afterward the 4 remaining
     * clips must have orders 0 to 3 in a row, and the project's duration must equal their summed
     * durations.
     */
    @Test
    public void transitionDroppedBesideAnotherLeavesOrdersInARowAndTheSummedLength() throws Exception {
        VideoProject project = projectWithPhotos(2000, 2000, 2000);
        // Each insert changes the project's clips, so the project is refreshed before the next
        // insert index is counted.
        ThemeAnimator.insertTransition(ThemeAnimator.TransitionType.FADE_TO_BLACK, project, daos, 1);
        project.refresh();
        ThemeAnimator.insertTransition(ThemeAnimator.TransitionType.FADE_TO_WHITE, project, daos, 3);
        project.refresh();
        project.recountVideoDurationAndFrames();
        EditVideoActivity editor = openEditor(project).get();
        HorizontalListView clips = editor.findViewById(R.id.hlVideoClips);
        View dragged = clips.getChildAt(3);
        AdapterView.OnItemLongClickListener longPress = ReflectionHelpers.getField(clips, "onItemLongClicked");
        longPress.onItemLongClick(clips, dragged, 3, 3);
        drag(clips, DragEvent.ACTION_DRAG_STARTED, 0, dragged);
        // Two and a half slot widths in, so the drop lands in the middle of the third slot.
        float thirdSlot = (app.getResources().getDimension(R.dimen.clip_frame_width) + 5) * 2.5f;
        drag(clips, DragEvent.ACTION_DRAG_LOCATION, thirdSlot, dragged);
        drag(clips, DragEvent.ACTION_DROP, thirdSlot, dragged);
        // Waits for the removal first, then gives 300 ms more for any later writes before the
        // orders are read.
        Screens.idleUntil(() -> daos.getVideoClips().queryForAll().size() == 4);
        idleFor(300);
        project.refresh();
        int sum = 0;
        for (int i = 0; i < 4; i++) {
            assertEquals("the transition beside the dropped one is gone and the orders run on", i, project.getClipByIndex(i).getOrder());
            sum += project.getClipByIndex(i).getDuration();
        }
        assertEquals(sum, project.getDuration());
    }

    /**
     * The down time of the current swipe, shared by every event of that gesture; each swipe
     * overwrites it.
     */
    private static long down;

    /**
     * What the display does after a change: the strip draws, which lays out its bubbles and
     * reports a settled scroll.
     */
    private static void frame(View strip) throws InterruptedException {
        // Needs a strip that has been laid out, because createBitmap rejects a zero width or
        // height.
        strip.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(strip.getWidth(), strip.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)));
        idleFor(30);
    }

    /**
     * A finger through the window: down at the first x, moving through the others, up at the
     * last; one x is a tap.
     */
    private static void swipe(View window, View strip, float y, float... xs) throws InterruptedException {
        // Each move comes 20 ms after the previous one and is followed by a frame so the strip can
        // scroll. The up comes 20 ms after the last move, and twenty frames after it let any fling
        // settle. For example, xs (x, x+20, x+40, x+cell) sends moves at 20, 40 and 60 ms and the
        // up at 80 ms.
        down = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        for (int i = 1; i < xs.length; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, xs[i], y, 0));
            frame(strip);
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * xs.length, MotionEvent.ACTION_UP, xs[xs.length - 1], y, 0));
        for (int i = 0; i < 20; i++) {
            frame(strip);
        }
    }

    /**
     * Returns the first bubble, in getBubbles order, whose object is of the given class, or null
     * if there is none; the callers call getOriginalX on the result straight away.
     */
    private static com.dalderel.app.entity.Bubble bubbleOf(FrameAdapter frames, Class<?> kind) {
        for (com.dalderel.app.entity.Bubble bubble : frames.getBubbles()) {
            if (kind.isInstance(bubble.getObject())) {
                return bubble;
            }
        }
        return null;
    }

    /**
     * Saves a non-empty subtitle with the text Hi, starting at the given time.
     */
    private SubtitleData subtitleAt(VideoProject project, long start) throws Exception {
        SubtitleData subtitle = new SubtitleData();
        subtitle.setProject(project);
        subtitle.setStartTime(start);
        subtitle.setText("Hi");
        subtitle.setEmpty(false);
        daos.getVideoSubtitles().create(subtitle);
        return subtitle;
    }

    /**
     * Clips of 3, 5 and 3 s give 2, 3 and 2 frames on the strip, so one cell stands for 1,500 ms
     * in a short clip and 5000 / 3 ms in the long one. The test taps and drags a sound bubble,
     * deletes the sound, and opens a subtitle from its bubble. It then scrolls the strip and
     * checks that the player's clip and position match the scroll.
     */
    @Test
    public void timelineScrollsOverEveryFrameSeeksAndItsBubblesAreTouched() throws Exception {
        VideoProject project = projectWithPhotos(3000, 5000, 3000);
        AudioData music = new AudioData(project, "m", 0, Screens.picture("m.mp3").getPath(), 0, 3000, 0, 3000, 0, 0);
        daos.getVideoSounds().create(music);
        SubtitleData subtitle = subtitleAt(project, 4000);
        EditVideoActivity editor = openEditor(project).get();
        PlayerSeekBarView strip = editor.findViewById(R.id.psVideoScreenshots);
        frame(strip);
        int cell = (int) app.getResources().getDimension(R.dimen.clip_frame_width);
        // The first child is the lead-in, half the strip's width plus one cell wide.
        assertEquals("time 0 stands under the centre marker", strip.getWidth() / 2 + cell, strip.getChildAt(0).getWidth());
        assertEquals("the strip scrolls over its 2 + 3 + 2 frames", 7 * cell, strip.getMaxX());

        View window = editor.getWindow().getDecorView();
        int[] at = new int[2];
        strip.getLocationInWindow(at);
        // 70 dp below the strip's top, in window coordinates, is the row where the bubbles are
        // touched.
        float onBubbles = at[1] + 70 * app.getResources().getDisplayMetrics().density;
        FrameAdapter frames = (FrameAdapter) strip.getAdapter();
        // A swipe with a single x is a tap on the sound's bubble at its original position.
        float x = bubbleOf(frames, AudioData.class).getOriginalX();
        swipe(window, strip, onBubbles, x);
        assertTrue("the sound's bar shows", editor.getFragmentManager().findFragmentById(R.id.llBottomContainer) instanceof SoundBarFragment);
        assertEquals("a tap leaves the start", 0, daos.getVideoSounds().queryForId(music.getId()).getStartTime());
        // Drags the bubble one cell right inside the first 3 s clip, where a cell is 1,500 ms, so
        // the start moves by about 1,500; the range from 1300 to 1600 allows for the small steps.
        swipe(window, strip, onBubbles, x, x + 20, x + 40, x + cell);
        long moved = daos.getVideoSounds().queryForId(music.getId()).getStartTime();
        assertTrue("a frame of the first clip later: " + moved, moved > 1300 && moved < 1600);
        // With the sound bar open, deleteClip and its confirmation remove the sound, not a clip.
        editor.deleteClip();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Screens.idleUntil(() -> !(editor.getFragmentManager().findFragmentById(R.id.llBottomContainer) instanceof SoundBarFragment));
        assertNull(daos.getVideoSounds().queryForId(music.getId()));

        // Redraws the strip so the bubbles are laid out again after the sound's removal.
        frame(strip);
        swipe(window, strip, onBubbles, bubbleOf(frames, SubtitleData.class).getOriginalX());
        assertTrue(editor.getFragmentManager().findFragmentById(R.id.llBottomContainer) instanceof SubtitleBarFragment);
        // With the subtitle selected, a tap on the stopped preview opens its settings screen.
        tap(editor.findViewById(R.id.surface));
        assertEquals("the stopped preview opens the selected subtitle", subtitle.getId(),
                shadowOf(editor).getNextStartedActivity().getIntExtra("subtitle_id", -1));

        // Drags 20 px below the strip's top, away from the bubbles, from x 250 to 50 to scroll the
        // strip; f is where the strip comes to rest, in cells.
        swipe(window, strip, at[1] + 20, 250, 200, 150, 100, 50);
        VideoPlayerFragment player = ReflectionHelpers.getField(editor, "playerFragment");
        float f = strip.getCurrentX() / (float) cell;
        // Cells 0 to 2 are the first clip, 2 to 5 the second and 5 to 7 the third. The expected
        // position maps f back to milliseconds; for example, f = 3.5 gives clip 1 at 3000 + 1.5 ×
        // 5000 / 3 = 5,500 ms, checked within 60 ms.
        Screens.idleUntil(() -> player.getCurrentIndex() == (f < 2 ? 0 : f < 5 ? 1 : 2));
        assertEquals("the clip under the centre marker", f < 2 ? 0 : f < 5 ? 1 : 2, player.getCurrentIndex());
        assertEquals(f < 2 ? f * 1500 : f < 5 ? 3000 + (f - 2) * 5000 / 3 : 8000 + (f - 5) * 1500, player.getAbsolutePosition(), 60);
    }

    /**
     * 10, 50 and 90 % of a 3 s, 5 s and 3 s project: 1,050 ms into the first clip, 2,500 into the
     * second and 1,950 into the third.
     */
    private static void assertSeeks(VideoPlayerFragment player, SeekBar bar) throws Exception {
        int[][] expected = {{10, 0, 1050}, {50, 1, 2500}, {90, 2, 1950}};
        for (int[] seek : expected) {
            bar.setProgress(seek[0]);
            // Calls the stop-tracking callback directly, as lifting a finger off the bar would.
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
            // Polls both the clip index and the position, since either may change after the
            // callback returns.
            Screens.idleUntil(() -> player.getCurrentIndex() == seek[1] && player.getPositionSeconds() == seek[2]);
            assertEquals(seek[0] + " %", seek[1], player.getCurrentIndex());
            assertEquals(seek[0] + " %", seek[2], player.getPositionSeconds());
            assertEquals("the bar shows where playback is", seek[0], player.getProgressPercent(), 1);
        }
    }

    /**
     * Checks the same three seeks on the editor's player, on the style screen's preview after a
     * filter is picked, and on the play screen. Play from 90 % must then go on in the third clip.
     * At the end it must stop on the first clip with the play button shown, and a second Play
     * starts again from clip 0.
     */
    @Test
    public void seeksLandInTheClipUnderTheBarAndFullScreenPlayEndsAtTheStart() throws Exception {
        VideoProject project = projectWithPhotos(3000, 5000, 3000);
        EditVideoActivity editor = openEditor(project).get();
        assertSeeks(ReflectionHelpers.getField(editor, "playerFragment"), editor.findViewById(R.id.sbFullscreenDuration));

        VideoProjectScope.setProject(app, project);
        ChooseStyleActivity style = Robolectric.buildActivity(ChooseStyleActivity.class, ChooseStyleActivity.createIntent(app))
                .setup().get();
        idleFor(300);
        ((RecyclerView) style.findViewById(R.id.rvFilters)).getChildAt(2).findViewById(R.id.filterIconImageView).performClick();
        // Filter 2 is picked first, so the preview's seeks are checked with a filter applied.
        idleFor(300);
        assertSeeks(ReflectionHelpers.getField(style, "previewFragment"), style.findViewById(R.id.sbFullscreenDuration));

        PlayVideoActivity play = Robolectric.buildActivity(PlayVideoActivity.class,
                new Intent(app, PlayVideoActivity.class).putExtra("video_id", project.getId())).setup().get();
        idleFor(300);
        VideoPlayerFragment player = ReflectionHelpers.getField(play, "videoFragment");
        assertSeeks(player, play.findViewById(R.id.sbFullscreenDuration));
        View playButton = play.findViewById(R.id.ivPlayerActionPlay);
        playButton.performClick();
        // Half a second of looper time after Play, starting 1,950 ms into the third clip, gives
        // about 2,450 ms, checked within 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals("Play goes on from the seek", 2, player.getCurrentIndex());
        assertEquals(2450, player.getPlayer().getCurrentPosition(), 100);
        // Five more seconds, well past the 550 ms left in the 3 s third clip, so playback reaches
        // the end.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        }
        assertEquals("at the end it stands at the first clip", 0, player.getCurrentIndex());
        assertFalse(player.getPlayer().isPlaying());
        assertEquals(View.VISIBLE, playButton.getVisibility());
        playButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue("Play plays it again from its start", player.getPlayer().isPlaying());
        assertEquals(0, player.getCurrentIndex());
    }

    /**
     * A sound cut in the trimmer, from 1,200 to 4,600 ms of an 8 s song, must survive a later
     * volume change, and selecting the sound must then play only that cut.
     */
    @Test
    public void musicCutInTheTrimmerStaysWithTheEditorsSoundWhichPlaysJustThatCut() throws Exception {
        VideoProject project = projectWithPhotos(3000, 3000, 3000);
        String song = Screens.picture("song.mp3").getPath();
        // The player reports the song as 8,000 ms long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(8000, 0));
        AudioData music = new AudioData(project, "m", 0, song, 0, 4400, 800, 5200, 0, 0);
        daos.getVideoSounds().create(music);
        ActivityController<EditVideoActivity> screen = openEditor(project);
        EditVideoActivity editor = screen.get();
        FrameAdapter frames = (FrameAdapter) ((PlayerSeekBarView) editor.findViewById(R.id.psVideoScreenshots)).getAdapter();
        // Selecting the sound's bubble makes openTrim start the trimmer for that sound; the
        // intent's audio_id is the sound's id.
        editor.onBubbleSelected(bubbleOf(frames, AudioData.class).getObject());
        editor.openTrim();
        Intent trim = shadowOf(editor).getNextStartedActivity();
        // what the trimmer saves
        AudioData cut = daos.getVideoSounds().queryForId(trim.getIntExtra("audio_id", -1));
        // Writes the cut that the trimmer would have saved, then returns RESULT_OK between pause
        // and resume.
        cut.setOffsetStart(1200);
        cut.setOffsetEnd(4600);
        cut.update();
        screen.pause();
        shadowOf(editor).receiveResult(trim, Activity.RESULT_OK, new Intent());
        screen.resume();
        idleFor(300);
        // The volume change is saved after the new cut, so reading the stored sound back shows
        // whether the offsets written above were kept.
        editor.onVolumeChanged(50, false);
        AudioData stored = daos.getVideoSounds().queryForId(music.getId());
        assertEquals(50, stored.getVolume());
        assertEquals("the volume keeps the new cut", 1200, stored.getOffsetStart());
        assertEquals(4600, stored.getOffsetEnd());

        editor.onBubbleSelected(bubbleOf(frames, AudioData.class).getObject());
        shadowOf(Looper.getMainLooper()).idle();
        Object sounds = ReflectionHelpers.getField(editor, "audioController");
        // Selecting the bubble again starts the sound's player at its start offset, 1200.
        assertEquals("it plays from the cut's start", 1200, ((MediaPlayer) ReflectionHelpers.getField(sounds, "player")).getCurrentPosition());
        // 3,500 ms of looper time covers the 4600 − 1200 = 3,400 ms cut, after which the
        // controller has cleared its player.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3500));
        assertNull("and stops at its end", ReflectionHelpers.getField(sounds, "player"));
    }

    /**
     * A photo clip that colour adjust turns into a video must switch the middle bar to clip volume
     * and show its new picture in both the clip strip and the frame strip.
     */
    @Test
    public void aPhotoThatAToolMadeAVideoGetsTheVolumeBarAndItsPictureInBothStrips() throws Exception {
        VideoProject project = projectWithPhotos(3000, 3000);
        // Clearing the cache singleton makes every picture load from its file, not from an earlier
        // test's cache.
        ReflectionHelpers.setStaticField(ThumbnailCache.class, "instance", null);
        ActivityController<EditVideoActivity> screen = openEditor(project);
        EditVideoActivity editor = screen.get();
        HorizontalListView clips = editor.findViewById(R.id.hlVideoClips);
        FrameAdapter strip = (FrameAdapter) ((PlayerSeekBarView) editor.findViewById(R.id.psVideoScreenshots)).getAdapter();
        java.util.List<VideoFrame> frames = strip.getFrames();
        java.util.List<VideoClip> shown = ((ClipAdapter) clips.getAdapter()).getClipList();
        // The pictures load in the background, so the frame list is polled until every frame has
        // one.
        Screens.idleUntil(() -> frames.stream().allMatch(frame -> frame.getPicture() != null));
        assertTrue("with the cache empty, every frame has its picture", frames.stream().allMatch(frame -> frame.getPicture() != null));
        assertTrue("and every clip", shown.stream().allMatch(clip -> clip.getPicture() != null));
        clips.performItemClick(clips.getChildAt(0), 0, 0);
        idleFor(200);
        assertTrue(editor.getFragmentManager().findFragmentById(R.id.llMiddleContainer) instanceof PhotoBarFragment);
        editor.openDisplayAdjust();
        Intent adjust = shadowOf(editor).getNextStartedActivity();
        // what colour adjust saves for a photo
        VideoClip made = daos.getVideoClips().queryForId(adjust.getIntExtra("clip_id", -1));
        // Type 1 and an .mp4 name mark the clip as a video here. The file still holds JPEG bytes,
        // and the metadata retriever is given a 40 x 30 frame at time 0 for it.
        made.setType(1);
        made.setFile(Screens.picture("made.mp4").getPath());
        made.update();
        android.graphics.Bitmap adjusted = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(made.getFile(), 0, adjusted);
        screen.pause();
        shadowOf(editor).receiveResult(adjust, Activity.RESULT_OK, null);
        screen.resume();
        idleFor(300);
        assertTrue(editor.getFragmentManager().findFragmentById(R.id.llMiddleContainer) instanceof VideoClipVolumeFragment);
        VideoClip clip = shown.get(0);
        // The 40 px width tells the new frame apart from the 64 x 48 photo it replaced.
        Screens.idleUntil(() -> clip.getPicture() != null && clip.getPicture().getWidth() == 40);
        assertEquals("the clip strip shows the new file", 40, clip.getPicture().getWidth());
        assertSame("and so does its first frame", clip.getPicture(), strip.getFrames().get(0).getPicture());
    }

    /**
     * A project whose first clip is a transition must still get a list picture, and the list must
     * not overwrite an export path saved after it loaded.
     */
    @Test
    public void aProjectOpeningWithATransitionGetsItsPictureAndKeepsItsExport() throws Exception {
        VideoProject project = projectWithPhotos(2000);
        // Inserting at 0 puts the transition before the only photo.
        ThemeAnimator.insertTransition(ThemeAnimator.TransitionType.FADE_TO_BLACK, project, daos, 0);
        ReflectionHelpers.setStaticField(ThumbnailCache.class, "instance", null);
        ProjectsActivity list = Robolectric.buildActivity(ProjectsActivity.class).setup().get();
        // The row's picture reaches the cache only after the list has saved the project it read.
        Screens.idleUntil(() -> ThumbnailCache.getInstance().get(project.getThumbnailPath()) != null);
        assertTrue("the picture of the first clip that has one", new File(project.getThumbnailPath()).exists());
        VideoProject exported = daos.getVideoProjects().queryForId(project.getId());
        // Set on a separate copy read from the database, while the list's row holds the copy it
        // loaded earlier.
        exported.setFile("/out/v.mp4");
        exported.update();
        ListView rows = list.findViewById(R.id.lvProjects);
        ((android.widget.BaseAdapter) rows.getAdapter()).notifyDataSetChanged();
        // After the adapter refresh rebinds the row and 300 ms pass, the stored file must still be
        // the one set above.
        idleFor(300);
        assertEquals("/out/v.mp4", daos.getVideoProjects().queryForId(project.getId()).getFile());
    }

    /**
     * A finger's tap through the window on the middle of a view, then the time its animations take.
     */
    private static void press(View window, View target) {
        // The coordinates are the target's centre in window terms, so the event goes to whatever
        // view lies on top at that point, which is how a panel can take the tap instead of the
        // target.
        int[] at = new int[2];
        target.getLocationInWindow(at);
        float x = at[0] + target.getWidth() / 2f;
        float y = at[1] + target.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /**
     * The toolbar's button with the icon, scrolled into view.
     */
    private static View tool(EditVideoActivity editor, int icon) {
        // The presenter's list of visible button icons gives the adapter position. An icon not in
        // the list gives -1, and then no view holder is found.
        java.util.List<Integer> shown = ReflectionHelpers.getField(ReflectionHelpers.getField(editor, "editItemsPresenter"), "visibleButtons");
        RecyclerView tools = editor.findViewById(R.id.rvEditVideoItems);
        tools.scrollToPosition(shown.indexOf(icon));
        // Gives the scroll time to bind the holder before it is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return tools.findViewHolderForAdapterPosition(shown.indexOf(icon)).itemView;
    }

    /**
     * Each of the three sound buttons must open the sound picker, with types 0, 1 and 2 in order,
     * and a tap on the title bar closes the sound panel. Then, with the sound bar open, Done, a
     * clip tap and the transition tool must reach the flash-white button and insert that
     * transition.
     */
    @Test
    public void soundPanelAndTransitionPickerTakeTheFingerAndATapBesideClosesThem() throws Exception {
        VideoProject project = projectWithPhotos(3000, 3000);
        daos.getVideoSounds().create(new AudioData(project, "m", 0, Screens.picture("m.mp3").getPath(), 0, 3000, 0, 3000, 0, 0));
        ActivityController<EditVideoActivity> screen = openEditor(project);
        EditVideoActivity editor = screen.get();
        View window = editor.getWindow().getDecorView();
        int[] types = {R.id.buttonSoundMusic, R.id.buttonSoundTracks, R.id.buttonSoundEffects};
        for (int type = 0; type < types.length; type++) {
            press(window, tool(editor, R.drawable.sound_edit_btn));
            press(window, editor.findViewById(types[type]));
            Intent picker = shadowOf(editor).getNextStartedActivity();
            assertEquals(SoundPickerActivity.class.getName(), picker.getComponent().getClassName());
            assertEquals(type, picker.getIntExtra("dalderel_audio_type", -1));
            // Pausing and resuming brings the editor back as it would return from the picker, with
            // no result.
            screen.pause().resume();
            idleFor(300);
        }
        press(window, tool(editor, R.drawable.sound_edit_btn));
        press(window, editor.findViewById(R.id.tvTitleBarTitle));
        // Once the panel is closed its buttons are no longer in the view tree, so the lookup
        // returns null.
        assertNull("a tap beside the panel closes it", editor.findViewById(R.id.buttonSoundMusic));

        PlayerSeekBarView strip = editor.findViewById(R.id.psVideoScreenshots);
        frame(strip);
        int[] at = new int[2];
        strip.getLocationInWindow(at);
        swipe(window, strip, at[1] + 70 * app.getResources().getDisplayMetrics().density,
                bubbleOf((FrameAdapter) strip.getAdapter(), AudioData.class).getOriginalX());
        assertTrue(editor.getFragmentManager().findFragmentById(R.id.llBottomContainer) instanceof SoundBarFragment);
        press(window, editor.findViewById(R.id.buttonDone));
        HorizontalListView clips = editor.findViewById(R.id.hlVideoClips);
        press(window, clips.getChildAt(0));
        press(window, tool(editor, R.drawable.transitions_btn));
        press(window, editor.findViewById(R.id.buttonTransitionFlashWhite));
        // The two photos plus the new transition make 3 clips.
        Screens.idleUntil(() -> daos.getVideoClips().queryForAll().size() == 3);
        assertEquals("the first choice, shown whole after the bar", ThemeAnimator.TransitionType.FLASH_WHITE,
                ThemeAnimator.TransitionType.fromClip(daos.getVideoClips().queryForAll().stream().filter(VideoClip::isTransition).findFirst().get()));
    }

    /**
     * With a sound selected the trim tool trims that sound, and with a subtitle selected the trash
     * asks for confirmation first. Next and Back must still work with those bars open, and at the
     * end the sound's volume is still 100.
     */
    @Test
    public void soundAndSubtitleBarsLeaveTheTitleToolbarAndBubblesToTheFinger() throws Exception {
        VideoProject project = projectWithPhotos(3000, 3000);
        AudioData music = new AudioData(project, "m", 0, Screens.picture("m.mp3").getPath(), 0, 3000, 0, 3000, 0, 0);
        daos.getVideoSounds().create(music);
        subtitleAt(project, 4000);
        ActivityController<EditVideoActivity> screen = openEditor(project);
        EditVideoActivity editor = screen.get();
        View window = editor.getWindow().getDecorView();
        PlayerSeekBarView strip = editor.findViewById(R.id.psVideoScreenshots);
        frame(strip);
        int[] at = new int[2];
        strip.getLocationInWindow(at);
        float onBubbles = at[1] + 70 * app.getResources().getDisplayMetrics().density;
        FrameAdapter frames = (FrameAdapter) strip.getAdapter();
        swipe(window, strip, onBubbles, bubbleOf(frames, AudioData.class).getOriginalX());
        press(window, tool(editor, R.drawable.trim_edit_btn));
        Intent trim = shadowOf(editor).getNextStartedActivity();
        assertEquals("TRIM under the sound bar", music.getId(), trim.getIntExtra("audio_id", -1));
        screen.pause();
        // A cancelled trim returns no data.
        shadowOf(editor).receiveResult(trim, Activity.RESULT_CANCELED, null);
        screen.resume();
        idleFor(300);

        swipe(window, strip, onBubbles, bubbleOf(frames, SubtitleData.class).getOriginalX());
        assertTrue("the bubble beside the sound bar", editor.getFragmentManager().findFragmentById(R.id.llBottomContainer) instanceof SubtitleBarFragment);
        press(window, tool(editor, R.drawable.trash_btn));
        assertTrue("the trash asks", Screens.dialogMessage() != null);
        // The negative button keeps the subtitle.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        press(window, editor.findViewById(R.id.tvMainNext));
        assertEquals(ChooseStyleActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertEquals(100, daos.getVideoSounds().queryForId(music.getId()).getVolume());
        press(window, editor.findViewById(R.id.ivMainBack));
        assertTrue(editor.isFinishing());
    }

    /**
     * Sends down and up 50 ms apart at (10, 10) in the view's own coordinates, directly to the
     * view rather than through the window, then runs 500 ms of looper time.
     */
    private static void tap(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /**
     * Opens the subtitle settings by tapping the preview, then runs that screen for real from the
     * intent it received. It picks colour 2, enters the text with Done, and hands the settings
     * screen's result code and intent back to the editor.
     */
    private static void writeSubtitle(EditVideoActivity editor, String text) throws Exception {
        tap(editor.findViewById(R.id.surface));
        Intent open = shadowOf(editor).getNextStartedActivity();
        assertEquals(SubtitleSettingsActivity.class.getName(), open.getComponent().getClassName());
        SubtitleSettingsActivity settings = Robolectric.buildActivity(SubtitleSettingsActivity.class, open).setup().get();
        ((HorizontalListView) settings.findViewById(R.id.hlSubtitleColors)).performItemClick(null, 2, 2);
        EditText field = settings.findViewById(R.id.etSubtitleTextField);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(editor).receiveResult(open, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        idleFor(300);
    }

    /**
     * Two presses of the text tool leave one subtitle. After Hello is written with colour 2, the
     * subtitle is kept when the editor reopens; writing a single space then removes it from both
     * the strip and the project.
     */
    @Test
    public void textToolWritesASubtitleThatIsKeptUntilItsTextIsEmptied() throws Exception {
        VideoProject project = projectWithPhotos(2000, 2000);
        Intent intent = EditVideoActivity.createIntent(app, project.getId(), false);
        EditVideoActivity editor = Robolectric.buildActivity(EditVideoActivity.class, intent).setup().get();
        idleFor(300);
        editor.addSubtitle();
        idleFor(200);
        editor.addSubtitle();
        idleFor(200);
        FrameAdapter frames = (FrameAdapter) ((PlayerSeekBarView) editor.findViewById(R.id.psVideoScreenshots)).getAdapter();
        assertEquals("the second press drops the first, empty subtitle", 1, frames.getBubbles().size());
        writeSubtitle(editor, "Hello");
        // Refreshes the strip's bubbles before reading the new text from them.
        frames.refresh();
        assertEquals("the strip's bubble is the written subtitle", "Hello",
                ((SubtitleData) frames.getBubbles().get(0).getObject()).getText());

        // A second editor on the same intent loads everything back from the database.
        EditVideoActivity reopened = Robolectric.buildActivity(EditVideoActivity.class, intent).setup().get();
        idleFor(300);
        project.refresh();
        assertEquals(1, project.getSubtitleList().size());
        SubtitleData kept = project.getSubtitleList().iterator().next();
        assertEquals("Hello", kept.getText());
        // The saved colour is the string for index 2, the colour picked in writeSubtitle.
        assertEquals(new unnamed.SubtitleResources.SubtitleColors(app).getColorString(2), kept.getColor());
        frames = (FrameAdapter) ((PlayerSeekBarView) reopened.findViewById(R.id.psVideoScreenshots)).getAdapter();
        assertEquals(1, frames.getBubbles().size());

        // Selecting the kept bubble makes the next tap on the preview open that subtitle.
        reopened.onBubbleSelected(frames.getBubbles().get(0).getObject());
        writeSubtitle(reopened, " ");
        // Copied into a local because frames is reassigned above, so it cannot be used inside the
        // lambda.
        FrameAdapter strip = frames;
        Screens.idleUntil(() -> strip.getBubbles().isEmpty());
        assertEquals(0, strip.getBubbles().size());
        project.refresh();
        assertEquals("an emptied text removes the subtitle", 0, project.getSubtitleList().size());
    }

    /**
     * Two pictures shared with ACTION_SEND_MULTIPLE straight to the editor must become the two
     * clips of a new project.
     */
    @Test
    public void sharedPicturesBecomeANewProject() throws Exception {
        ArrayList<Uri> pictures = new ArrayList<>();
        pictures.add(Uri.fromFile(Screens.picture("a.jpg")));
        pictures.add(Uri.fromFile(Screens.picture("b.jpg")));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").setClass(app, EditVideoActivity.class)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures);
        Robolectric.buildActivity(EditVideoActivity.class, send).setup().get();
        // Taken as the first project in the database; its clips are added in the background, so
        // each poll reloads it.
        VideoProject project = daos.getVideoProjects().queryForAll().get(0);
        Screens.idleUntil(() -> {
            project.refresh();
            return project.getClipList().size() == 2;
        });
        assertEquals(2, project.getClipList().size());
    }

    /**
     * Picks filter 2 and renames the video to Summer through its dialog, then opens share. Remove
     * watermarks must show the billing failure message, and camera roll must start the export with
     * its progress dialog.
     */
    @Test
    public void styleScreenPicksALookNamesTheVideoAndShares() throws Exception {
        VideoProject project = projectWithPhotos(2000);
        VideoProjectScope.setProject(app, project);
        ChooseStyleActivity style = Robolectric.buildActivity(ChooseStyleActivity.class, ChooseStyleActivity.createIntent(app))
                .setup().get();
        idleFor(300);
        RecyclerView filters = style.findViewById(R.id.rvFilters);
        filters.getChildAt(2).findViewById(R.id.filterIconImageView).performClick();
        idleFor(100);
        // The picked filter's icon gets a background, so a non-null background marks the pick.
        assertNotNull("the picked filter is marked", ((ImageView) filters.getChildAt(2).findViewById(R.id.filterIconImageView)).getBackground());

        style.findViewById(R.id.ibChooseStyleTitle).performClick();
        EditText title = ShadowDialog.getLatestDialog().findViewById(R.id.etVideoFieldValue);
        title.setText("Summer");
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Screens.idleUntil(() -> "Summer".equals(daos.getVideoProjects().queryForId(project.getId()).getTitle()));
        assertEquals("Summer", daos.getVideoProjects().queryForId(project.getId()).getTitle());

        style.findViewById(R.id.ivMainNext).performClick();
        idleFor(200);
        Dialog share = ShadowDialog.getLatestDialog();
        share.findViewById(R.id.tvShareRemoveWatermarks).performClick();
        assertEquals(app.getString(R.string.billing_msg_failed), Screens.dialogMessage());
        share.findViewById(R.id.ivShareCameraRoll).performClick();
        Screens.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AdProgressDialog);
        assertTrue("the export runs with its progress", ShadowDialog.getLatestDialog() instanceof AdProgressDialog);
    }

    /**
     * Native graphics mode gives this test real bitmaps. A new project, opened with true, shows
     * the pick bar. Clips come back from the gallery and the camera, and a voice recording adds
     * one sound at its 500 ms time.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newProjectTakesClipsFromTheGalleryAndTheCamera() throws Exception {
        ActivityController<EditVideoActivity> screen = Robolectric.buildActivity(EditVideoActivity.class,
                EditVideoActivity.createIntent(app, 0, true)).setup();
        EditVideoActivity editor = screen.get();
        // Taken as the first project in the database, the one the editor saved on opening.
        VideoProject project = daos.getVideoProjects().queryForAll().get(0);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.llVideoPick).getVisibility());

        editor.findViewById(R.id.ivVideoAlbum).performClick();
        Intent gallery = shadowOf(editor).getNextStartedActivity();
        assertEquals(GalleryPickerActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(project.getId(), gallery.getIntExtra("video_id", -1));
        // what the gallery does: it imports the pick, then returns the new clips' orders
        VideoClip picked = new VideoClip();
        picked.setType(0);
        picked.setFile(Screens.picture("g.jpg").getPath());
        picked.setDuration(2000);
        picked.setProject(project);
        daos.getVideoClips().create(picked);
        // The order list holds 0, the position of the clip saved above.
        Bundle orders = new Bundle();
        orders.putIntegerArrayList("dalderel_gallery_videos", new ArrayList<>(java.util.Collections.singletonList(0)));
        screen.pause();
        shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("dalderel_gallery_bundle", orders));
        screen.resume();
        idleFor(300);
        HorizontalListView clips = editor.findViewById(R.id.hlVideoClips);
        assertEquals("one clip, then the add slot", 1, ((ClipAdapter) clips.getAdapter()).getClipCount());

        // A recording holding one photo, sent back as JSON under the recordings extra, the way the
        // camera returns it.
        Recordings shot = new Recordings();
        Recordings.Recording photos = new Recordings.Recording();
        photos.mode = RecordMode.PHOTO;
        photos.addRecord(Screens.picture("c.jpg").getPath());
        shot.add(photos);
        // Camera permission is granted first so that the record button starts the camera screen.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        editor.findViewById(R.id.ivVideoRecord).performClick();
        Intent camera = shadowOf(editor).getNextStartedActivity();
        screen.pause();
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("recordings", shot.toJson()));
        screen.resume();
        // The camera's photo is added after the gallery's clip, which stays at index 0.
        Screens.idleUntil(() -> ((ClipAdapter) clips.getAdapter()).getClipCount() == 2);
        project.refresh();
        assertEquals(2, project.getClipList().size());
        assertEquals(picked.getId(), project.getClipByIndex(0).getId());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        editor.startVoiceRecord();
        Intent voice = shadowOf(editor).getNextStartedActivity();
        assertEquals(RecordVoiceActivity.class.getName(), voice.getComponent().getClassName());
        screen.pause();
        // The recorder's result extras: type 3, a title, a file, a 1000 duration and a 500 time.
        // The sound's start time comes from the time extra.
        shadowOf(editor).receiveResult(voice, Activity.RESULT_OK, new Intent().putExtra("dalderel_audio_type", 3)
                .putExtra("dalderel_audio_title", "Voice 1").putExtra("dalderel_audio_file", Screens.picture("v.m4a").getPath())
                .putExtra("dalderel_audio_duration", 1000).putExtra("dalderel_audio_time", 500L));
        screen.resume();
        Screens.idleUntil(() -> {
            project.refresh();
            return project.getSoundList().size() == 1;
        });
        assertEquals(1, project.getSoundList().size());
        assertEquals(500, project.getSoundList().iterator().next().getStartTime());
    }
}
