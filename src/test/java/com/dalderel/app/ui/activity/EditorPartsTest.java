/*
 * Exercises parts of the editor under Robolectric: the settings screen, subtitle text editing,
 * full-screen playback, the terms pages, the timeline adapters with drag reordering, and the
 * bottom bars. Each test builds its own project through ErrorHandler.createProject and adds photo
 * clips with the photo helper. It refreshes the project so its collections reload, then starts
 * screens and checks what they return or save.
 */
package com.dalderel.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.dalderel.app.DalderelApp;
import com.dalderel.app.VideoProjectScope;
import com.dalderel.app.db.DaoManager;
import com.dalderel.app.db.DatabaseManager;
import com.dalderel.app.entity.AudioData;
import com.dalderel.app.entity.SubtitleData;
import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.entity.VideoSettings;
import com.dalderel.app.ui.adapter.ClipAdapter;
import com.dalderel.app.ui.adapter.FrameAdapter;
import com.dalderel.app.ui.fragment.PhotoBarFragment;
import com.dalderel.app.ui.fragment.SoundBarFragment;
import com.dalderel.app.ui.fragment.SubtitleBarFragment;
import com.dalderel.app.ui.fragment.VideoClipVolumeFragment;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

import unnamed.ClipDragController;
import unnamed.ThemeAnimator;
import video.shows.videoshow.video.R;

/**
 * The editor's own parts and the screens it opens that stand alone.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorPartsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DaoManager daos = DatabaseManager.getInstance().getHelper().getDaoManager();
    private VideoProject project;

    /**
     * Stands where the editor hosts its bars: it takes what each bar reports.
     */
    public static class BarHost extends Activity implements PhotoBarFragment.PhotoBarListener,
            SoundBarFragment.SoundBarListener, SubtitleBarFragment.SubtitleBarListener,
            VideoClipVolumeFragment.SoundBarListener {
        /**
         * Each callback appends a tagged line, so one comparison can check both the values and the
         * order of every report.
         */
        final List<String> reports = new ArrayList<>();

        @Override
        public void onDurationChosen(int duration, boolean doneHidden) {
            // doneHidden is not recorded; only the duration is.
            reports.add("photo " + duration);
        }

        @Override
        public void onVolumeChanged(int volume, boolean isDone) {
            reports.add("sound " + volume + " " + isDone);
        }

        @Override
        public void onSubtitleDone(int duration, boolean fadeEnabled) {
            reports.add("subtitle " + duration + " " + fadeEnabled);
        }

        @Override
        public void onVolumeChanged(int volume) {
            reports.add("clip " + volume);
        }
    }

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test gets a fresh project, created after storage is reported as mounted.
        project = ErrorHandler.createProject(app);
    }

    @After
    public void tearDown() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Adds a 3000 ms photo clip at the given order, with a picture named after that order, and
     * saves its row; callers must refresh the project afterwards to see it.
     */
    private VideoClip photo(int order) throws Exception {
        VideoClip clip = new VideoClip();
        clip.setType(0);
        clip.setFile(Screens.picture(order + ".jpg").getPath());
        clip.setDuration(3000);
        clip.setOrder(order);
        clip.setProject(project);
        daos.getVideoClips().create(clip);
        return clip;
    }



    @Test
    public void settingsSaveTheProjectAndToolbarAndTheAdSwitchStaysUnpaid() throws Exception {
        photo(0);
        project.refresh();
        // The settings screen is started without an intent, so it works on the project set here.
        VideoProjectScope.setProject(app, project);
        // The current copy switch state is read so the test can flip it whatever it was.
        boolean copyShown = DalderelApp.get(app).getAppSettings().isToolbarCopyEnabled();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        Switch ads = settings.findViewById(R.id.sSettingsDisplayAdBanners);
        assertTrue(ads.isChecked());
        // Turning ads off starts a purchase; the purchase fails here, so the switch is set back on
        // and the failure message shows.
        ads.setChecked(false);
        assertTrue("the purchase ends unpaid, so ads stay on", ads.isChecked());
        assertEquals(app.getString(R.string.billing_msg_failed), Screens.dialogMessage());

        View terms = settings.findViewById(R.id.tvSettingsTermsOfUse);
        // Asking to bring the link into view and then idling must leave part of it visible on
        // screen.
        terms.requestRectangleOnScreen(new Rect(0, 0, terms.getWidth(), terms.getHeight()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the terms link can be scrolled to", terms.getGlobalVisibleRect(new Rect()));
        // Picks square orientation and flips the copy switch; Next is expected to save both.
        settings.findViewById(R.id.rbSettingsOrientaionSquare).performClick();
        ((Switch) settings.findViewById(R.id.sSettingsToolbarCopy)).setChecked(!copyShown);
        settings.findViewById(R.id.tvMainNext).performClick();
        Screens.idleUntilFinishing(settings);

        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        project.refresh();
        // The orientation is saved on the project, and the toolbar switch is saved in the app
        // settings.
        assertEquals(VideoSettings.Orientation.SQUARE, project.getOrientation());
        assertEquals(!copyShown, DalderelApp.get(app).getAppSettings().isToolbarCopyEnabled());
    }

    private SubtitleSettingsActivity editSubtitle(SubtitleData subtitle) {
        // The screen loads the subtitle by id, so the row must already exist in the database.
        Intent intent = new Intent(app, SubtitleSettingsActivity.class).putExtra("subtitle_id", subtitle.getId());
        return Robolectric.buildActivity(SubtitleSettingsActivity.class, intent).setup().get();
    }

    @Test
    public void subtitleTextReturnsTextColourAndFontOrCancelsOrComesBackEmpty() throws Exception {
        SubtitleData subtitle = new SubtitleData();
        subtitle.setProject(project);
        subtitle.setText("old");
        subtitle.setEmpty(false);
        subtitle.setColor("#FFFFFF");
        daos.getVideoSubtitles().create(subtitle);

        SubtitleSettingsActivity edit = editSubtitle(subtitle);
        EditText text = edit.findViewById(R.id.etSubtitleTextField);
        assertEquals("old", text.getText().toString());
        HorizontalListView colours = edit.findViewById(R.id.hlSubtitleColors);
        // Colour item 2 and font item 1 are chosen; the result carries the colour string at index
        // 2 and font 1.
        colours.performItemClick(null, 2, 2);
        HorizontalListView fonts = edit.findViewById(R.id.hlSubtitleFonts);
        fonts.performItemClick(null, 1, 1);
        text.setText("Hello");
        // The IME done action confirms the edit, just as a Done button would.
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);

        Intent result = shadowOf(edit).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("Hello", result.getStringExtra("dalderel_subtitle_text"));
        assertEquals(new unnamed.SubtitleResources.SubtitleColors(app).getColorString(2),
                result.getStringExtra("dalderel_subtitle_color"));
        assertEquals(1, result.getIntExtra("dalderel_subtitle_font", -1));

        SubtitleSettingsActivity blank = editSubtitle(subtitle);
        ((EditText) blank.findViewById(R.id.etSubtitleTextField)).setText("   ");
        ((EditText) blank.findViewById(R.id.etSubtitleTextField)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Activity.RESULT_OK, shadowOf(blank).getResultCode());
        // Whitespace-only text still returns RESULT_OK but with no extras, so a caller gets no
        // text, colour or font from it.
        assertNull("a blank text comes back without extras", shadowOf(blank).getResultIntent().getExtras());

        SubtitleSettingsActivity cancel = editSubtitle(subtitle);
        // Tapping outside the editor cancels it.
        cancel.onClickEmptyArea(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
    }

    @Test
    public void fullScreenPlayShowsTheSeekBarAndDoneWhenPaused() throws Exception {
        photo(0);
        project.refresh();
        Intent intent = new Intent(app, PlayVideoActivity.class).putExtra("video_id", project.getId());
        PlayVideoActivity play = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View bar = play.findViewById(R.id.llFullscreenBar);
        // The playback callbacks are called directly: playing hides the bar, and pausing shows it
        // again.
        play.onPlaybackStarted();
        assertEquals(View.GONE, bar.getVisibility());
        play.onPlaybackPaused();
        assertEquals(View.VISIBLE, bar.getVisibility());
        play.findViewById(R.id.bFullscreenDone).performClick();
        assertTrue(play.isFinishing());
    }

    @Test
    public void termsLinksOpenTheirPagesInTheDocumentScreen() {
        TermsAndConditionsActivity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class).setup().get();
        assertEquals(app.getString(R.string.terms_and_conditions),
                ((TextView) terms.findViewById(R.id.tvTitleBarTitle)).getText().toString());
        assertEquals("no Next without an action", View.GONE, terms.findViewById(R.id.tvMainNext).getVisibility());
        // Each link starts the document screen with the page's file name in the filesource extra.
        terms.findViewById(R.id.tvTermsTerms).performClick();
        Intent opened = shadowOf(terms).getNextStartedActivity();
        assertEquals("termsofUsePaca.html", opened.getStringExtra("filesource"));
        shadowOf(Looper.getMainLooper()).idle();
        terms.findViewById(R.id.tvTermsPrivacy).performClick();
        assertEquals("privacyPolicyPaca.html", shadowOf(terms).getNextStartedActivity().getStringExtra("filesource"));

        // Opening the document screen with the same intent loads that file from the app's assets.
        TermsOfUseActivity page = Robolectric.buildActivity(TermsOfUseActivity.class, opened).setup().get();
        assertEquals("file:///android_asset/termsofUsePaca.html",
                shadowOf((WebView) page.findViewById(R.id.wvTermsText)).getLastLoadedUrl());
    }

    @Test
    public void timelineShowsClipsTransitionsFramesAndBubblesAndReordersByDrag() throws Exception {
        VideoClip first = photo(0);
        photo(1);
        project.refresh();
        // Inserts a fade-to-black transition at position 1, between the two photos.
        ThemeAnimator.insertTransition(ThemeAnimator.TransitionType.FADE_TO_BLACK, project, daos, 1);
        project.refresh();
        SubtitleData subtitle = new SubtitleData();
        subtitle.setProject(project);
        subtitle.setStartTime(500);
        subtitle.setDuration(1000);
        daos.getVideoSubtitles().create(subtitle);
        // The subtitle and this sound account for the two bubbles counted below.
        daos.getVideoSounds().create(new AudioData(project, "s", 2, "x", 2000, 1000, 0, 1000, 1, 1));
        project.refresh();
        // Recounting after the transition, subtitle and sound are added keeps the lengths current
        // before the adapters read them.
        project.recountVideoDurationAndFrames();

        // A plain activity hosts views that are built by hand here instead of from a layout.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        HorizontalListView clips = new HorizontalListView(activity, null);
        ClipAdapter clipAdapter = new ClipAdapter();
        clipAdapter.setProject(project);
        clipAdapter.reload();
        clips.setAdapter(clipAdapter);
        PlayerSeekBarView frames = new PlayerSeekBarView(activity, null);
        FrameAdapter frameAdapter = new FrameAdapter();
        frameAdapter.setProject(project);
        frames.setVideoProject(project);
        frames.setAdapter(frameAdapter);
        // A fixed 2000 by 200 size gives the list room to lay out its cells.
        root.addView(clips, new FrameLayout.LayoutParams(2000, 200));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        // Position 1 is the transition cell, and it shows the small fade-to-black drawable.
        View transition = clipAdapter.getView(1, null, clips);
        ImageView transitionFrame = transition.findViewById(R.id.ivClipTransitionFrame);
        assertEquals(View.VISIBLE, transitionFrame.getVisibility());
        assertEquals(R.drawable.transition_fade_to_black_small, shadowOf(transitionFrame.getDrawable()).getCreatedFromResId());

        // Reloading twice must still leave the 5 frames that the message below counts.
        frameAdapter.reload();
        frameAdapter.reload();
        assertEquals("a frame per started 2 s of each clip: 3 s, 1 s and 3 s", 5, frameAdapter.getCount());
        // One bubble comes from the subtitle and one from the sound.
        assertEquals(2, frameAdapter.getBubbles().size());

        clipAdapter.setSelectedClip(first);
        // while dragging, the selected cell is hidden; the cell reused for another clip shows again
        clipAdapter.setDimmed(true);
        View cell = clipAdapter.getView(0, null, clips);
        assertEquals(View.INVISIBLE, cell.getVisibility());
        assertEquals(View.VISIBLE, clipAdapter.getView(2, cell, clips).getVisibility());
        clipAdapter.setDimmed(false);
        // Dropping the first clip at position 2 is expected to save order 2 on its row.
        new ClipDragController(clips, frames, null, null).moveClipTo(2, null);
        first.refresh();
        assertEquals(2, first.getOrder());

        BarHost host = Robolectric.buildActivity(BarHost.class).setup().get();
        FrameLayout container = new FrameLayout(host);
        // android.R.id.custom gives the container an id that the fragments can be added into.
        container.setId(android.R.id.custom);
        host.setContentView(container);
        Bundle sound = new Bundle();
        // The sound bar takes its starting volume from this argument, 40, and reports it with
        // isDone true on Done.
        sound.putInt("audio_data_volume", 40);
        SoundBarFragment soundBar = new SoundBarFragment();
        soundBar.setArguments(sound);
        PhotoBarFragment photoBar = new PhotoBarFragment();
        SubtitleBarFragment subtitleBar = new SubtitleBarFragment();
        // given before the bar is added, as its data may be
        subtitleBar.setSubtitleData(subtitle);
        VideoClipVolumeFragment volume = new VideoClipVolumeFragment();
        // commitNow adds each bar straight away, so its view exists for the clicks below.
        for (Fragment bar : new Fragment[] {soundBar, photoBar, subtitleBar, volume}) {
            host.getFragmentManager().beginTransaction().add(android.R.id.custom, bar).commitNow();
        }
        // setDuration(40) is reported as 100 when Done is pressed, as the expected list below
        // shows.
        photoBar.setDuration(40);
        photoBar.getView().findViewById(R.id.buttonDone).performClick();
        soundBar.getView().findViewById(R.id.buttonDone).performClick();
        // The subtitle's 1000 ms duration shows as the bar's progress, and Done reports it with
        // fade off.
        assertEquals(1000, ((SeekBar) subtitleBar.getView().findViewById(R.id.sbSubtitleDuration)).getProgress());
        subtitleBar.getView().findViewById(R.id.buttonDone).performClick();
        SeekBar clipVolume = volume.getView().findViewById(R.id.sbSoundValueOriginal);
        // The change to 70 is reported at once, and the button press then sends one more report,
        // expected as 90.
        shadowOf(clipVolume).getOnSeekBarChangeListener().onProgressChanged(clipVolume, 70, true);
        volume.getView().findViewById(R.id.buttonSoundOrigValueDown).performClick();
        // The list fixes both the values and their order: photo, sound, subtitle, then the two
        // clip volume reports.
        assertEquals(java.util.Arrays.asList("photo 100", "sound 40 true", "subtitle 1000 false", "clip 70", "clip 90"),
                host.reports);
    }
}
