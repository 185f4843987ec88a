/*
 * Runs the video editor screen: a player fragment previews the project, a clip strip (mListClips
 * with clipAdapter) selects clips, and a frame strip (mListScreenshots fed by screenshotAdapter
 * and frameLoader) shows frames with subtitle and audio bubbles. Edit tools start other activities
 * for results, and onActivityResult either applies a result at once or sets needsReload, which the
 * next onResume turns into reloadProject. Most launches call detachPlayer afterwards, and onResume
 * builds a new player when the project has clips, so playerFragment is null between those points.
 * selectedItem holds the selected subtitle or audio bubble and, through isIdle, blocks clip tools
 * while set. Database work for copy, delete, rotate and volume runs on AsyncRunner tasks whose
 * onPostExecute refreshes the adapters.
 */
package com.dalderel.app.ui.activity;

import android.animation.LayoutTransition;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dalderel.app.VideoProjectScope;
import com.dalderel.app.DalderelApp;
import com.dalderel.app.entity.AudioData;
import com.dalderel.app.entity.Bubble;
import com.dalderel.app.entity.Recordings;
import com.dalderel.app.entity.SubtitleData;
import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoFrame;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.entity.VideoSettings;
import com.dalderel.app.ui.adapter.ClipAdapter;
import com.dalderel.app.ui.adapter.EditItemsAdapter;
import com.dalderel.app.ui.adapter.FrameAdapter;
import com.dalderel.app.ui.dialog.AlertDialogs;
import com.dalderel.app.ui.fragment.PhotoBarFragment;
import com.dalderel.app.ui.fragment.SoundBarFragment;
import com.dalderel.app.ui.fragment.SoundSettingsFragment;
import com.dalderel.app.ui.fragment.SubtitleBarFragment;
import com.dalderel.app.ui.fragment.TransitionPickerFragment;
import com.dalderel.app.ui.fragment.VideoClipVolumeFragment;
import com.dalderel.app.ui.fragment.VideoPlayerFragment;
import com.dalderel.app.ui.widget.HorizontalListView;
import com.dalderel.app.ui.widget.PlayerSeekBarView;
import com.dalderel.app.video.ErrorHandler;
import com.dalderel.app.video.FrameLoader;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.AsyncRunner;
import unnamed.AudioTrackController;
import unnamed.BackgroundTask;
import unnamed.Clock;
import unnamed.ClipDragController;
import unnamed.DensityUtils;
import unnamed.DialogLayoutFactory;
import unnamed.EditMenuController;
import unnamed.ExportNavigator;
import unnamed.FrameCaptureUtils;
import unnamed.Logger;
import unnamed.MediaItem;
import unnamed.PermissionHelper;
import unnamed.PhotoBackgroundTask;
import unnamed.PreviewTouchListener;
import unnamed.RecordingsImportTask;
import unnamed.SubtitleManager;
import unnamed.ThemeAnimator;
import unnamed.ThumbnailCache;
import unnamed.ProgressTask;

import video.shows.videoshow.video.R;

/**
 * EditVideoActivity  extends BaseFullscreenActivity
 * "Edit video" screen
 */
public class EditVideoActivity extends BaseFullscreenActivity
        implements PhotoBarFragment.PhotoBarListener, SubtitleBarFragment.SubtitleBarListener,
        VideoPlayerFragment.PlaybackListener, SoundBarFragment.SoundBarListener,
        TransitionPickerFragment.TransitionPickerListener, VideoClipVolumeFragment.SoundBarListener,
        PlayerSeekBarView.BubbleListener, ErrorHandler.ImportListener {
    /**
     * Assigned directly by the generated binder in the same package during ButterKnife.bind in
     * onCreate, which is why these fields are not private; the binder's unbinder sets them back to
     * null.
     */
    @BindView(R.id.rlRootView) ViewGroup mRootView;
    @BindView(R.id.hlVideoClips) HorizontalListView mListClips;
    @BindView(R.id.psVideoScreenshots) PlayerSeekBarView mListScreenshots;
    @BindView(R.id.ivVideoExpand) View mExpandVideo;
    @BindView(R.id.tvTimelineValue) TextView mTimeLineValue;
    @BindView(R.id.llFullscreenBar) View mFullscreenBar;
    @BindView(R.id.sbFullscreenDuration) SeekBar mFullscreenSeekBar;
    @BindView(R.id.llEditVideoBlock) View mEditVideoLayout;
    @BindView(R.id.rvEditVideoItems) RecyclerView mEditItemsRecyclerView;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult and
     * isMediaRequestCode. REQUEST_ADJUST is used by both the display-adjust and tilt-shift
     * screens, so their results are handled the same way.
     */
    private static final int REQUEST_GALLERY = 1, REQUEST_RECORDER = 2, REQUEST_TRIM_VIDEO = 3,
            REQUEST_SETTINGS = 4, REQUEST_CROP = 5, REQUEST_SUBTITLE_EDIT = 7,
            REQUEST_AUDIO_RINGTONE = 8, REQUEST_AUDIO_SONG = 9, REQUEST_AUDIO_JAMENDO = 10, REQUEST_VOICE_RECORD = 11,
            REQUEST_ADJUST = 12, REQUEST_SPEED = 13, REQUEST_TRIM_MUSIC = 14;
    /**
     * Intent extra read in loadProject; when true, the back button in the top bar is hidden.
     */
    public static final String KEY_DISABLE_BACK_BUTTON = "hide_back_btn";
    /**
     * Null whenever detached; setupPlayer replaces it with a new fragment each time rather than
     * reusing the old one.
     */
    private VideoPlayerFragment playerFragment;
    private AudioTrackController audioController;
    private VideoProject project;
    private ClipAdapter clipAdapter;
    private FrameAdapter screenshotAdapter;
    private FrameLoader frameLoader;
    /**
     * The edit block's normal layout params, captured in setupPlayer. setFullscreen(false) puts
     * them back, and isFullscreen compares against them by identity.
     */
    private RelativeLayout.LayoutParams editLayoutParams;
    /**
     * Removed from mRootView while a clip bar fragment is swapped in or out and put back
     * afterwards, so the swap itself runs without the root's layout animation.
     */
    private LayoutTransition layoutTransition = new LayoutTransition();
    private TransitionPickerFragment transitionFragment;
    /**
     * Set by onActivityResult for media request codes and consumed by the next onResume. onImportFinished
     * clears it when exactly one clip was added.
     */
    private boolean needsReload;
    private SubtitleBarFragment subtitleBarFragment;
    private SoundBarFragment audioBarFragment;
    private SoundSettingsFragment audioPickerFragment;
    private PhotoBarFragment photoBarFragment;
    private VideoClipVolumeFragment volumeBarFragment;
    /**
     * The subtitle or audio bubble currently selected, or null. While it is set, isIdle refuses
     * clip tools and deleteClip deletes this item instead of a clip.
     */
    private Object selectedItem;
    /**
     * Kept in a field so the same Runnable instance is handed to postOnce for every loaded frame.
     */
    private Runnable updateScreenshotsTask = new Runnable() {
        @Override
        public void run() {
            screenshotAdapter.notifyChanged();
        }
    };
    /**
     * Created in onCreate before initEditItemsList, whose show() call needs it; clicks in the edit
     * list reach it through onButtonClicked with the item position.
     */
    private EditMenuController editItemsPresenter;

    /**
     * A projectId of 0 makes loadProject create a new project and open the video picker; any other
     * id loads that project from the database.
     */
    public static Intent createIntent(Context context, int projectId, boolean hideBack) {
        final Intent intent = new Intent(context, EditVideoActivity.class);
        intent.putExtra("video_id", projectId);
        intent.putExtra(KEY_DISABLE_BACK_BUTTON, hideBack);
        return intent;
    }

    /**
     * Order matters here. Views are bound before any use, and the presenter is created before the
     * edit list. initFrameListener runs before initScreenshots, which passes frameLoader to the
     * frame adapter. loadProject runs before everything that takes the project. initAudioController
     * must run before the first onPause, which stops audioController without a null check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.trace();
        // Hardware acceleration is set on the window before setContentView, so the view hierarchy
        // is created with it on.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(R.layout.activity_edit_video);
        ButterKnife.bind(this);
        editItemsPresenter = new EditMenuController(this, DalderelApp.get(this).getAppSettings());
        initEditItemsList();
        initFrameListener();
        loadProject();
        checkPhotoFiles();
        initScreenshots();
        initClipList();
        initFullscreenSeekBar();
        restoreSelectionState(savedInstanceState);
        initAudioController();
        // Runs last because an import from a share intent ends in onImportFinished, which uses the
        // project, frameLoader, clipAdapter and screenshotAdapter set up above.
        handleShareIntent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Storage access is required for the project's media; without it the screen closes instead
        // of loading.
        if (!PermissionHelper.hasStoragePermission(this)) {
            finish();
            return;
        }
        // needsReload comes from onActivityResult for a media tool. The reload happens here, after
        // the returning screen is gone, and the flag is cleared so the next resume skips it.
        if (needsReload) {
            Logger.debug("updated media part ");
            reloadProject();
            needsReload = false;
        }
        Logger.debug("on resume");
        if (frameLoader != null) {
            frameLoader.resume();
        }
        // The player is usually detached before a tool is launched, so a project with clips gets a
        // new one here. An empty project stays without a player, and clip taps then open the video
        // picker.
        if (project != null && project.getClipList().size() > 0) {
            if (playerFragment == null) {
                Logger.info("attachPlayer()");
                attachPlayer();
            }
        }
        // The screen always comes back in the normal layout, even if it was left in fullscreen.
        if (isFullscreen()) {
            setFullscreen(false);
        }
        // onPlaybackStopped releases the seek bar before the subtitle editor opens; if that player
        // survived, the frame strip is reattached here.
        if (playerFragment != null && playerFragment.getSeekBar() == null) {
            playerFragment.setSeekBar(mListScreenshots);
        }
        PhotoBackgroundTask.start(project);
    }

    /**
     * Frame loading is paused only if the loader still exists. audioController is expected to be set
     * by onCreate.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug("on pause");
        //if video frame loader was started
        if (frameLoader != null) {
            frameLoader.pause();
        }
        // The audio preview is stopped whenever the screen goes to the background, so a selected
        // sound does not keep playing.
        audioController.stop();
    }

    /**
     * Setting frameLoader to null lets the null checks in onPause and onResume skip a released
     * loader.
     */
    @Override
    protected void onDestroy() {
        Logger.debug("on destroy");
        super.onDestroy();
        if (frameLoader != null) {
            frameLoader.release();
            // Cleared after release so the null checks in onPause and onResume skip the loader.
            frameLoader = null;
        }
    }

    /**
     * Initializes Player Fragment
     */
    private void initPlayerWithClip(VideoClip currentClip, boolean fromGallery) {
        Logger.info("initPlayer(clip)");
        // A new player is built first. Then the project is refreshed from the database and the
        // editor rebuilt around it, and a failure in either step is only logged.
        setupPlayer(currentClip);
        try {
            project.refresh();
            restoreEditor(fromGallery);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onImportFinished(List<VideoClip> newClips, boolean fromGallery) {
        // Each imported clip is queued on frameLoader so its frames reach the strip. A key frame
        // then also becomes the clip's thumbnail in onFrameLoaded.
        for (VideoClip newClip : newClips) {
            frameLoader.loadClip(newClip);
            Logger.debug("add new clip " + newClip);
        }
        // Passing null gives the player no current clip; restoreEditor then reinitialises it from
        // the refreshed project and moves the strip to the start.
        initPlayerWithClip(null, fromGallery);
        // The picker is closed only when the import left the project with clips, so a failed
        // import keeps it open for another try.
        if (isVideoPickerShown() && project.hasClips()) {
            toggleVideoPicker();
        }
        //select inserted clip if added one item
        if (newClips.size() == 1) {
            // needsReload is cleared so the next onResume does not reload and undo this selection.
            // selectedClipId 0 stops restoreSavedPosition from seeking back to an older clip.
            // Example: one clip imported at order 3 selects position 3 with forceUpdate false.
            needsReload = false;
            selectedClipId = 0;
            selectClipAt(newClips.get(0).getOrder(), false);
        }
    }

    /**
     * This method is being called when an exception happened in background tasks
     * @param e
     */
    @Override
    public void onImportError(Exception e) {
        ErrorHandler.showError(this, e);
    }

    /**
     * Called when the import was cancelled
     */
    @Override
    public void onImportCancelled() {
        Logger.debug("cancel video activity");
    }

    /**
     * discard project with no video clips
     */
    private boolean discardEmptyProject() {
        // Deletes the project when it has no clips and returns true, so applyGalleryResult stops
        // there. A null project returns false.
        if (project != null && project.getClipList().size() <= 0) {
            ErrorHandler.deleteProject(project);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens the camera, asking for the permission first if needed
     */
    private void startCamera() {
        Logger.trace();
        if (PermissionHelper.hasCameraPermission(this)) {
            launchCamera();
        } else {
            PermissionHelper.requestCameraPermission(this);
        }
    }

    private void launchCamera() {
        Logger.trace();
        final VideoSettings.Orientation orientation;
        // Recording follows the project's orientation once it has clips; an empty project starts
        // in square format.
        if (project.hasClips()) {
            orientation = project.getOrientation();
        } else {
            orientation = VideoSettings.Orientation.SQUARE;
        }
        final Intent cameraActivity = new Intent(this, CameraActivity.class);
        cameraActivity.putExtra("project_orientation", orientation.ordinal());
        startActivityForResult(cameraActivity, REQUEST_RECORDER);
        // Detached only after the launch; onResume builds a new player when the user comes back.
        detachPlayer();
    }

    /**
     * Opens the gallery, asking for the permission first if needed
     */
    private void startGallery() {
        Logger.trace();
        if (PermissionHelper.hasStoragePermission(this)) {
            launchGallery();
        } else {
            PermissionHelper.requestStoragePermission(this);
        }
    }

    private void launchGallery() {
        // The playing clip, its time and the strip's scroll are saved so restoreSavedPosition and
        // reloadProject can return there afterwards.
        saveSelectionState();
        final Intent galleryIntent = new Intent(this, GalleryPickerActivity.class);
        galleryIntent.putExtra("video_id", project.getId());
        // The gallery gets the insert position from getInsertPosition, so the picked media lands
        // after the selected clip, or at the end when no clip is selected.
        galleryIntent.putExtra("clip_pos", getInsertPosition());
        startActivityForResult(galleryIntent, REQUEST_GALLERY);
        detachPlayer();
    }

    public void addAudio() {
        Logger.trace();
        // While a bubble is selected, isIdle shows the selected-item dialog instead of the picker.
        if (isIdle()) {
            saveSelectionState();
            showAudioPicker();
        }
    }

    public void addSubtitle() {
        Logger.trace();
        // Only a selected audio bubble blocks adding text. A selected subtitle does not, because
        // only AudioData is tested.
        if (selectedItem != null && selectedItem instanceof AudioData) {
            DialogLayoutFactory.showSelectedItemDialog(this, R.string.app_name, selectedItem);
        } else {
            hidePhotoBar();
            hideVolumeBar();
            // The clip selection is dropped so the text bar does not share the screen with a clip
            // bar.
            if (clipAdapter.getSelectedClip() != null) {
                clipAdapter.setSelectedClip(null);
            }
            // Empty subtitles left from earlier are purged before a new one is added. The strip is
            // then reloaded so the new subtitle has a bubble that showItemInScreenshots can
            // select.
            screenshotAdapter.removeEmptySubtitles();
            playerFragment.addSubtitle();
            screenshotAdapter.reload();
            showItemInScreenshots(playerFragment.getSubtitleManager().getCurrentSubtitle());
            playerFragment.setSubtitleEditMode(true);
            showSubtitleBar();
        }
    }

    public void startVoiceRecord() {
        Logger.trace();
        if (PermissionHelper.hasMicrophonePermission(this)) {
            launchVoiceRecorder();
        } else {
            PermissionHelper.requestMicrophonePermission(this);
        }
    }

    private void launchVoiceRecorder() {
        // getSelectedClip is the clip the player is on, not the clip strip's selection. Without a
        // player nothing opens.
        if (getSelectedClip() != null && isIdle()) {
            saveSelectionState();
            final Intent voiceRecorderIntent = RecordVoiceActivity.createIntent(this,
                    getSelectedClip().getId(), playerFragment.getPositionSeconds(), (int) playerFragment.getAbsolutePosition());
            startActivityForResult(voiceRecorderIntent, REQUEST_VOICE_RECORD);
            detachPlayer();
        }
    }

    /**
     * Click on text or music scale
     *
     * @param selected
     */
    @Override
    public void onBubbleSelected(Object selected) {
        Logger.trace();
        // A bubble selection and a clip selection exclude each other, so the clip selection and
        // both clip bars are cleared here.
        selectedItem = selected;
        //unselect current clip
        clipAdapter.setSelectedClip(null);
        hidePhotoBar();
        hideVolumeBar();
        //when playing
        if (playerFragment.getPlayer().isPlaying()) {
            playerFragment.pausePlayer();
        }
        // Only SubtitleData and AudioData get handled. Any other object is stored in selectedItem
        // but opens no bar.
        if (selected instanceof SubtitleData) {
            //text selected
            final SubtitleData subtitle = (SubtitleData) selected;
            playerFragment.setSubtitle(subtitle);
            playerFragment.getSubtitleManager().setCurrentSubtitle(subtitle);
            playerFragment.setSubtitleEditMode(true);
            showSubtitleBar();
        } else if (selected instanceof AudioData) {
            //audio selected
            audioController.setSelectedAudio((AudioData) selected);
            // The selected audio starts playing as its bar opens; onBubbleDeselected and onPause
            // stop it again.
            audioController.play();
            showAudioBar();
        }
    }

    private void showItemInScreenshots(Object item) {
        Logger.trace();
        // Marks the bubble in the strip and mirrors it in selectedItem, so isIdle and deleteClip
        // treat it as selected.
        mListScreenshots.selectBubbleFor(item);
        selectedItem = item;
    }

    @Override
    public void onBubbleMoved(Bubble bubble, int totalFramePos, float framePercentage) {
        Logger.verbose("new totalFramePos " + totalFramePos + "; framePercentage " +
                framePercentage);
        try {
            // The frame adapter turns the drop point into a project time from the frame index and
            // the fraction across that frame. The project adjusts that time before it is stored on
            // the bubble, and any error is only logged.
            final long bubbleTime = screenshotAdapter.getFrameTime(totalFramePos, framePercentage);
            Logger.verbose("bubble new time " + bubbleTime + "; " + bubble.getPosition());
            bubble.updateStartTime(project.adjustBubbleStartTime(bubbleTime));
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onBubbleDeselected(Object object) {
        Logger.trace();
        if (object instanceof SubtitleData) {
            // Leaving a subtitle deletes it if its text is empty and saves it otherwise. In both
            // cases the player stops showing and editing it and the text bar closes.
            final SubtitleManager subtitleManager = playerFragment.getSubtitleManager();
            //text to delete
            if (subtitleManager.getCurrentSubtitle().isEmpty()) {
                // removeSelectedItem acts only while selectedItem is still set, which is why
                // selectedItem is cleared only at the end of this method.
                removeSelectedItem(selectedItem);
            } else {
                subtitleManager.saveCurrent();
                subtitleManager.setCurrentSubtitle(null);
            }
            playerFragment.setSubtitle(null);
            playerFragment.setSubtitleEditMode(false);
            hideSubtitleBar();
        } else if (object instanceof AudioData) {
            // Deselecting audio stops its playback and removes its bar, but deletes nothing.
            audioController.stop();
            audioController.setSelectedAudio(null);
            removeFragmentNow(audioBarFragment);
        }
        selectedItem = null;
    }

    private void removeSelectedItem(final Object item) {
        Logger.trace();
        // Guarded by selectedItem, not by item. With nothing selected the call does nothing, so a
        // second call for the same item is skipped.
        if (selectedItem != null) {
            // Cleared at once so that isIdle lets other tools run while the delete is still in
            // progress.
            selectedItem = null;
            // The subtitle manager is taken on the main thread, before the background work starts.
            final SubtitleManager subtitleManager = playerFragment.getSubtitleManager();
            playerFragment.setSubtitle(null);

            AsyncRunner.execute(new BackgroundTask<Boolean>() {
                @Override
                public Boolean doInBackground() throws Exception {
                    if (item instanceof SubtitleData) {
                        // deleteCurrent removes the manager's current subtitle and
                        // deleteSelectedAudio the controller's selected audio, not item itself, so
                        // those selections must still match item.
                        subtitleManager.deleteCurrent();
                    } else if (item instanceof AudioData) {
                        audioController.deleteSelectedAudio();
                    }
                    return true;
                }

                @Override
                public void onPostExecute(Boolean wasLastItem) {
                    playerFragment.setSubtitleEditMode(false);
                    if (item instanceof SubtitleData) {
                        playerFragment.refreshSubtitles();
                        hideSubtitleBar();
                    } else if (item instanceof AudioData) {
                        removeFragmentNow(audioBarFragment);
                    }
                    // The refresh rebuilds the strip's bubbles without the deleted item.
                    screenshotAdapter.refresh();
                }
            });
        }
    }

    public void openDisplayAdjust() {
        Logger.trace();
        // The checks run left to right and each shows its own alert when it fails, so only the
        // first failing check alerts. hasSelectedClip comes first because the later checks read
        // the selected clip.
        if (isIdle() && hasSelectedClip() && isNotTransitionClip()) {
            saveSelectionState();
            final Intent adjustIntent = new Intent(this, AdjustDisplayActivity.class);
            adjustIntent.putExtra("video_id", project.getId());
            adjustIntent.putExtra("clip_id", clipAdapter.getSelectedClip().getId());
            startActivityForResult(adjustIntent, REQUEST_ADJUST);
            detachPlayer();
        }
    }

    public void openSpeedAdjust() {
        /**
         * Open Speed Activity
         */
        Logger.trace();
        // Unlike display adjust, a speed change also rejects photo clips (type 0) and clips with a
        // duration of 100 or less.
        if (isIdle() && hasSelectedClip() && isNotPhotoClip() && isNotTransitionClip() && isLongEnough()) {
            saveSelectionState();
            final Intent speedIntent = AdjustSpeedVideoActivity.createIntent(this,
                    project.getId(), clipAdapter.getSelectedClip().getId());
            startActivityForResult(speedIntent, REQUEST_SPEED);
            detachPlayer();
        }
    }

    public void copyClip() {
        /**
         * Make duplicate of the video
         */
        Logger.trace();
        if (isIdle() && hasSelectedClip() && isNotTransitionClip()) {
            // Playback stops before the copy runs in the background.
            playerFragment.stopPlayback();
            AsyncRunner.execute(new BackgroundTask<VideoClip>() {
                @Override
                public VideoClip doInBackground() throws Exception {
                    Logger.debug("copy index " + clipAdapter.getSelectedClip().getOrder());
                    // The copy is made by order, the clip's position in the project, and returns
                    // the new clip with its own order for onPostExecute to select.
                    return project.copyClipIndex(clipAdapter.getSelectedClip().getOrder());
                }

                @Override
                public void onPostExecute(VideoClip copy) {
                    // The clip list and the player's clip list are reloaded before the selection,
                    // so the copy's order is a valid position in the clip adapter.
                    clipAdapter.reload();
                    // The strip's frames and bubbles are rebuilt here, on the thread that draws them.
                    screenshotAdapter.refresh();
                    playerFragment.refreshClipList();
                    selectClip(copy.getOrder());
                }
            });
        }
    }

    public void deleteClip() {
        /**
         * Deletes selected video clip from project or we can call a dialog for text and music
         */
        Logger.trace();
        // A selected bubble takes priority: Delete then removes that subtitle or audio, not the
        // selected clip.
        if (selectedItem != null) {
            confirmDeleteSelected();
        } else if (hasSelectedClip()) {
            //when playing
            if (playerFragment.getPlayer().isPlaying()) {
                playerFragment.pausePlayer();
            }
            AlertDialogs.showYesNoDialog(this, R.string.app_name,
                    R.string.are_you_sure_you_want_to_delete_the_video_clip,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Only the positive button deletes; any other answer keeps the clip.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                deleteSelectedClip();
                            }
                        }
                    });
        }
    }

    private void confirmDeleteSelected() {
        final int title, text;
        // Anything that is not a subtitle gets the sound texts in the dialog.
        if (selectedItem instanceof SubtitleData) {
            title = R.string.subtitle_dialog_delete_title;
            text = R.string.subtitle_dialog_delete_text;
        } else {
            title = R.string.sound_dialog_delete_title;
            text = R.string.sound_dialog_delete_text;
        }
        AlertDialogs.showYesNoDialog(this, title, text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // selectedItem is read when the button is pressed, not when the dialog opened.
                    removeSelectedItem(selectedItem);
                }
            }
        });
    }

    private void deleteSelectedClip() {
        Logger.trace();
        // The clip bars are closed first because the clip they show is about to be deleted.
        hidePhotoBar();
        hideVolumeBar();
        AsyncRunner.execute(new BackgroundTask<Boolean>() {
            @Override
            public Boolean doInBackground() throws Exception {
                ErrorHandler.deleteClip(project, clipAdapter.getSelectedClip());
                // The returned flag tells onPostExecute whether the project has no clips left.
                return project.getClipList().size() == 0;
            }

            @Override
            public void onPostExecute(Boolean allDeleted) {
                //deselect video if needed
                clipAdapter.setSelectedClip(null);
                playerFragment.stopPlayback();
                // Strip scroll and last notified percentage go back to 0, so the playhead starts
                // at the beginning of what remains.
                mListScreenshots.setCurrentX(0);
                screenshotAdapter.refresh();
                clipAdapter.reload();
                mListScreenshots.setLastNotifiedPercentage(0);
                playerFragment.refreshClipList();
                // An empty project hides the editing area and the expand button instead of
                // starting a player with nothing to play.
                if (allDeleted) {
                    hideEditorPanels();
                } else {
                    try {
                        playerFragment.initPlayer();
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            }
        });
    }

    private void hideEditorPanels() {
        setEditViewsVisible(false);
        setExpandVisible(false);
    }

    public void openTrim() {
        Logger.trace();
        // A selected audio bubble goes to the music trimmer and skips the clip checks. Otherwise
        // the selected clip must pass canTrimVideo. REQUEST_TRIM_MUSIC is not a media code, so its
        // result refreshes the selected audio instead of setting a reload.
        if (isAudioSelected()) {
            saveSelectionState();
            final Intent trimMusicIntent = new Intent(this, TrimMusicActivity.class);
            trimMusicIntent.putExtra("audio_id", ((AudioData) selectedItem).getId());
            startActivityForResult(trimMusicIntent, REQUEST_TRIM_MUSIC);
            detachPlayer();
        } else if (canTrimVideo()) {
            saveSelectionState();
            final Intent trimVideoIntent = new Intent(this, TrimVideoActivity.class);
            trimVideoIntent.putExtra("video_id", project.getId());
            trimVideoIntent.putExtra("clip_id", clipAdapter.getSelectedClip().getId());
            startActivityForResult(trimVideoIntent, REQUEST_TRIM_VIDEO);
            detachPlayer();
        }
    }

    public void rotateClip() {
        /**
         * Rotates the selected clip
         */
        Logger.trace();
        if (isIdle() && hasSelectedClip() && isNotTransitionClip()) {
            // originalClip is the strip's selection, while the background work rotates
            // getSelectedClip, the player's clip. After the update the strip's instance is
            // refreshed from the database so both read the new angle.
            final VideoClip originalClip = clipAdapter.getSelectedClip();
            AsyncRunner.execute(new BackgroundTask<Boolean>() {
                @Override
                public Boolean doInBackground() throws Exception {
                    try {
                        final VideoClip current = getSelectedClip();
                        if (current != null) {
                            current.rotate();
                            Logger.debug("clip set new rotate angle " + current.getRotateAngle());
                            current.update();
                            originalClip.refresh();
                        }
                    } catch (Exception e) {
                        // Failures are only logged and the task still returns, so onPostExecute
                        // runs in either case.
                        Logger.logException(e);
                    }
                    return true;
                }

                @Override
                public void onPostExecute(Boolean ignored) {
                    //rotate frame
                    playerFragment.rotateTexture(originalClip.getRotateAngle());
                    clipAdapter.notifyDataSetInvalidated();
                    screenshotAdapter.notifyDataSetInvalidated();
                    // When the player's current index is not the rotated clip's order, the rotated
                    // clip is loaded and sought to.
                    if (originalClip.getOrder() != playerFragment.getCurrentIndex()) {
                        try {
                            playerFragment.loadClipAndSeek(originalClip, true, true);
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    }
                }
            });
        }
    }

    public void openCrop() {
        /**
         * Crop/cut the video
         */
        Logger.trace();
        // Unlike trim and speed, crop accepts photo clips, but a duration of 100 or less is still
        // rejected.
        if (isIdle() && hasSelectedClip() && isNotTransitionClip() && isLongEnough()) {
            saveSelectionState();
            final Intent cropIntent = new Intent(this, CropVideoActivity.class);
            cropIntent.putExtra("crop_page_type", 1);
            cropIntent.putExtra("video_id", project.getId());
            cropIntent.putExtra("clip_id", clipAdapter.getSelectedClip().getId());
            startActivityForResult(cropIntent, REQUEST_CROP);
            detachPlayer();
        }
    }

    public void openTiltShift() {
        /**
         * Add tilt-shift effect to Video
         */
        Logger.trace();
        if (isIdle() && hasSelectedClip() && isNotTransitionClip()) {
            saveSelectionState();
            final Intent tiltShiftIntent = new Intent(this, TiltShiftActivity.class);
            tiltShiftIntent.putExtra("video_id", project.getId());
            tiltShiftIntent.putExtra("clip_id", clipAdapter.getSelectedClip().getId());
            // Shares REQUEST_ADJUST, so its result is handled like display adjust: it sets a
            // reload for the next resume.
            startActivityForResult(tiltShiftIntent, REQUEST_ADJUST);
            detachPlayer();
        }
    }

    protected void initAudioController() {
        // Needs project, so onCreate calls it after loadProject. It must also run before the first
        // onPause.
        audioController = new AudioTrackController(this);
        audioController.setProject(project);
    }

    private boolean isAudioSelected() {
        return selectedItem != null && selectedItem instanceof AudioData;
    }

    private boolean canTrimVideo() {
        return isIdle() && hasSelectedClip() && isNotPhotoClip() && isNotTransitionClip() && isLongEnough();
    }

    private boolean hasSelectedClip() {
        // This check has a side effect: with nothing selected it shows the select-a-clip alert, so
        // call it only where that alert is wanted.
        if (clipAdapter.getSelectedClip() == null) {
            AlertDialogs.showAlertWithResId(this, R.string.select_video_below, null);
            return false;
        }
        return true;
    }

    private boolean isNotPhotoClip() {
        // Expects a selected clip, so call it after hasSelectedClip. Type 0 is rejected with the
        // photo alert.
        if (clipAdapter.getSelectedClip().getType() == 0) {
            AlertDialogs.showAlertWithResId(EditVideoActivity.this, R.string.can_not_apply_to_photo, null);
            return false;
        }
        return true;
    }

    private boolean isNotTransitionClip() {
        // Expects a selected clip. Type 2 is rejected with the transition alert.
        if (clipAdapter.getSelectedClip().getType() == 2) {
            AlertDialogs.showAlertWithResId(EditVideoActivity.this, R.string.can_not_apply_to_transition, null);
            return false;
        }
        return true;
    }

    private boolean isLongEnough() {
        // Durations up to and including 100 are rejected. Example: 100 fails, 101 passes.
        if (clipAdapter.getSelectedClip().getDuration() <= 100) {
            AlertDialogs.showAlertWithResIds(EditVideoActivity.this, R.string.video_is_too_short,
                    R.string.less_than_minimum_duration, null);
            return false;
        }
        return true;
    }

    private boolean isIdle() {
        // Returns false and shows the selected-item dialog while a subtitle or audio bubble is
        // selected.
        if (selectedItem != null) {
            DialogLayoutFactory.showSelectedItemDialog(EditVideoActivity.this, R.string.app_name,
                    selectedItem);
            return false;
        }
        return true;
    }

    /**
     * Shows or hides the bottom edit controls
     * @param show
     */
    private void setBottomControlsVisible(boolean show) {
        // INVISIBLE rather than GONE keeps the space of these controls reserved while they are
        // hidden in fullscreen.
        final int visibility = show ? View.VISIBLE : View.INVISIBLE;
        mEditItemsRecyclerView.setVisibility(visibility);
        findViewById(R.id.llEditViewFrames).setVisibility(visibility);
        findViewById(R.id.llBottomContainer).setVisibility(visibility);
    }

    private void setScreenshotsVisible(boolean show) {
        // The strip and its dividers use GONE, so their space is released. The time label stays
        // visible in both modes and only its top margin changes.
        final int visibility = show ? View.VISIBLE : View.GONE;
        mListScreenshots.setVisibility(visibility);
        findViewById(R.id.ivEditArrowDivider).setVisibility(visibility);
        findViewById(R.id.vTimelineSpace).setVisibility(visibility);
        mTimeLineValue.setVisibility(View.VISIBLE);
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mTimeLineValue
                .getLayoutParams();
        if (show) {
            lp.setMargins(0, getResources().getDimensionPixelSize(
                    R.dimen.append_page_time_caption_margin), 0, 0);
        } else {
            lp.setMargins(0, 0, 0, 0);
        }
    }

    private void setEditViewsVisible(boolean show) {
        // Hides the editing area when there are no clips (loadProject, hideEditorPanels) and shows
        // it again in restoreEditor. The edit list collapses with GONE while the rest use
        // INVISIBLE.
        mEditVideoLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        mTimeLineValue.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        mEditItemsRecyclerView.setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.ivEditArrowDivider).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.tvMainNext).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void finish() {
        // Every finish removes the player first, including the one in onResume when storage access
        // is missing.
        detachPlayer();
        super.finish();
    }

    private void scheduleClipRefresh(final int index, final boolean selectClip, final boolean refreshList) {
        // The selection runs 500 ms later on the main thread through mRootView. refreshList also
        // notifies the clip adapter once the selection is made.
        mRootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                selectClipAt(index, selectClip);
                if (refreshList && clipAdapter != null) {
                    clipAdapter.notifyDataSetChanged();
                }
            }
        }, 500);
    }

    private void selectClip(int index) {
        // selectClip and selectClipWithView always force the player to reload the clip;
        // selectClipAt leaves that choice to the caller.
        selectClipInternal(index, null, true);
    }

    private void selectClipWithView(int index, View itemView) {
        selectClipInternal(index, itemView, true);
    }

    private void selectClipAt(int index, boolean forceUpdate) {
        selectClipInternal(index, null, forceUpdate);
    }

    private void selectClipInternal(int position, View itemView, final boolean forceUpdate) {
        // Without a player, or for a position at or past getClipCount, the tap opens or closes the
        // video picker instead of selecting.
        if (playerFragment == null || position >= clipAdapter.getClipCount()) {
            toggleVideoPicker();
        } else {
            final VideoClip clip = clipAdapter.getClipList().get(position);
            final VideoClip currentClip = clipAdapter.getSelectedClip();
            //reselect item to deselect it
            if (currentClip != null && clip == currentClip) {
                clipAdapter.selectClip(null, null);
            } else {
                // Playback is paused before a different clip is selected.
                playerFragment.pausePlayer();
                clipAdapter.selectClip(clip, itemView);
            }
            // Gets the previous selection, so reselecting closes the clip's bar and a new
            // selection opens the bar for that clip's type.
            updateFragmentsFor(currentClip, clip);
            Logger.info("Active clip id: " + clip.getId() + " pos: " + clip.getOrder());
            // The player load runs off the main thread. A reselect skips it, so deselecting leaves
            // the player where it is.
            AsyncRunner.execute(new BackgroundTask<Boolean>() {
                @Override
                public Boolean doInBackground() throws Exception {
                    try {
                        //for other clips only
                        if (currentClip == null || clip != currentClip) {
                            playerFragment.loadClipAndSeek(clip, forceUpdate, true);
                        }
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                    return true;
                }
            });
        }
    }

    private void updateFragmentsFor(VideoClip currentClip, final VideoClip clip) {
        // Types 0 and 2 share the photo bar, which edits a duration; type 1 gets the volume bar;
        // any other type opens nothing. With currentClip null the bar opens for types 0 to 2,
        // which reloadProject uses to show the bar again.
        switch (clip.getType()) {
            case 0:
            case 2:
                if (currentClip != null && clip == currentClip) {
                    hidePhotoBar();
                } else {
                    showPhotoBar(clip);
                }
                break;
            case 1:
                if (currentClip != null && clip == currentClip) {
                    hideVolumeBar();
                } else {
                    showVolumeBar(clip);
                }
                break;
        }
    }

    private void initClipList() {
        clipAdapter = new ClipAdapter();
        clipAdapter.setProject(project);
        clipAdapter.reload();
        mListClips.setAdapter(clipAdapter);
        mListClips.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The click sound is played here only for taps that open the video picker instead
                // of selecting a clip.
                if (playerFragment == null || position >= clipAdapter.getClipCount()) {
                    view.playSoundEffect(AudioManager.FX_KEY_CLICK);
                }
                selectClipWithView(position, view);
            }
        });
        mListClips.setLongClickable(true);
        // A long press starts a drag; the ClipDragController set in setupPlayer handles the drop.
        mListClips.setOnItemLongClickListener(new ClipDragListener());
    }

    @Override
    protected void attachPlayer() {
        // The new player has no current clip; restoreSavedPosition may then seek it to the saved
        // clip.
        setupPlayer(null);
    }

    private void setupPlayer(final VideoClip selectedClip) {
        Logger.verbose("Init Player");
        // Each call builds a new fragment and replaces the old one in the container, so the touch
        // listener, seek bar, markers and playback listener are set again every time.
        playerFragment = VideoPlayerFragment.newInstance(project);
        playerFragment.setCurrentClip(selectedClip);
        playerFragment.setTouchListener(new PreviewTouchListener(playerFragment));
        replaceFragment(R.id.flVideoFragmentContainer, playerFragment);
        // Read from the edit block here, for isFullscreen's identity check and for
        // setFullscreen(false).
        editLayoutParams = (RelativeLayout.LayoutParams) mEditVideoLayout.getLayoutParams();
        playerFragment.setSeekBar(mListScreenshots);
        playerFragment.enableMarkers();
        playerFragment.setPlayerListener(this);
        //drag and drop of clips
        mListClips.setOnDragListener(new ClipDragController(mListClips, mListScreenshots,
                playerFragment, new ClipDragController.ClipChangedListener() {
            @Override
            public void onClipChanged(VideoClip clip) {
                // When a drag makes a clip current, the bar for its type opens unless that bar is
                // already showing.
                if (!isPhotoBarVisible()
                        && (clip.getType() == 0 ||
                        clip.getType() == 2)) {
                    showPhotoBar(clip);
                } else if (!isVolumeBarVisible() && clip.getType() == 1) {
                    showVolumeBar(clip);
                }
            }
        }));
        // Posted so it runs after the fragment transaction and layout; updateExpandButton needs
        // the measured heights of the edit list and the frames row.
        mRootView.post(new Runnable() {
            @Override
            public void run() {
                restoreSavedPosition();
                updateExpandButton(!isFullscreen());
                // Re-applies the current mode to the new player.
                setFullscreen(isFullscreen());
            }
        });
    }

    private void restoreSavedPosition() {
        //restores the clip and time saved before leaving the screen
        if (selectedClipId > 0 && selectedTime >= 0) {
            final VideoClip clip;
            try {
                // The clip is read fresh from the database by id, so changes made by the screen
                // that just returned are seen.
                clip = getDaoManager().getVideoClips().queryForId(selectedClipId);
                if (clip != null) {
                    if (selectedTime > clip.getDuration()) {
                        //fix last selected clip position
                        selectedTime = 0;
                        // Example: a saved time of 8 on a clip now 5 long restarts at 0, and the
                        // strip's notified percentage goes back to 0 as well.
                        mListScreenshots.setLastNotifiedPercentage(0);
                    }
                    playerFragment.seekToClipAndPlay(clip, selectedTime);
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    private void initEditItemsList() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false);
        // A horizontal list of tool buttons; the layout manager is set before the presenter is
        // shown.
        mEditItemsRecyclerView.setLayoutManager(layoutManager);
        mEditItemsRecyclerView.setHasFixedSize(true);
        editItemsPresenter.show();
    }

    public void showEditItems(List<Integer> editItemIds) {
        // A new adapter is built for each id list; a click passes only its position back to the
        // presenter.
        final EditItemsAdapter adapter = new EditItemsAdapter(editItemIds, new EditItemsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                editItemsPresenter.onButtonClicked(position);
            }
        });
        mEditItemsRecyclerView.setAdapter(adapter);
    }

    public void refreshEditItems() {
        // Requires that showEditItems has set an adapter before.
        mEditItemsRecyclerView.getAdapter().notifyDataSetChanged();
    }

    private void initScreenshots() {
        final Point screenDimensions = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenDimensions);
        screenshotAdapter = new FrameAdapter();
        screenshotAdapter.setProject(project);
        // Half the screen width is padded on both sides, so the first and last frames can scroll
        // to the middle of the screen. Example: 1080 px wide gives 540 px on each side.
        screenshotAdapter.setLeftMargin(screenDimensions.x / 2);
        screenshotAdapter.setRightMargin(screenDimensions.x / 2);
        // Needs frameLoader, which is why initFrameListener runs before this in onCreate.
        screenshotAdapter.setFrameRecycler(frameLoader);
        // Show available markers to user
        mListScreenshots.setDrawMarkers(true);
        mListScreenshots.setFirstCellMarginLeft(screenDimensions.x / 2);
        mListScreenshots.setLastCellMarginRight(screenDimensions.x / 2);
        mListScreenshots.setVideoProject(project);
        mListScreenshots.setInCountableWidth(screenDimensions.x);
        mListScreenshots.setAdapter(screenshotAdapter);
        // Empty subtitles are dropped before the first reload, so they never get bubbles in the
        // strip.
        screenshotAdapter.removeEmptySubtitles();
        screenshotAdapter.reload();
        screenshotAdapter.recycleFrames();
        screenshotAdapter.reload();
        mListScreenshots.setOnPlayerSeekBarBubbleListener(this);
    }

    private void initFrameListener() {
        frameLoader = new FrameLoader(this, getWindowManager().getDefaultDisplay());
        // The listener does its database work on the thread that calls it and hands all view
        // changes to runOnUiThread.
        frameLoader.setFrameListener(new FrameLoader.FrameListener() {
            @Override
            public void onFrameLoaded(final VideoFrame frame) {
                Logger.debug("frame " + frame.isKeyFrame() + " clip " + frame.getVideoClip().getOrder()
                        + "; bmp " + frame.getPicture() + "; ; file " + frame.getFile());
                // A key frame of the key clip refreshes and saves the project thumbnail, but only
                // when the project has a thumbnail path.
                if (frame.isKeyFrame() && frame.getVideoClip().isKeyClip()) {
                    try {
                        if (project.hasThumbnailPath()) {
                            project.updateThumbnail();
                            project.update();
                        }
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Frame adapter updates go through postOnce, and the strip is not
                        // invalidated while the user drags it.
                        mListScreenshots.postOnce(updateScreenshotsTask);
                        if (!mListScreenshots.isDragging()) {
                            mListScreenshots.invalidate();
                        }
                        // A key frame becomes the clip's picture in the clip strip and is stored
                        // in ThumbnailCache under the clip's file.
                        if (frame.isKeyFrame()) {
                            Logger.debug("update clip picture " + frame.getVideoClip().getFile()
                                    + " = " + frame.getPicture() + " ; " + frame.getFile());
                            frame.getVideoClip().setPicture(frame.getPicture());
                            ThumbnailCache.getInstance().put(frame.getVideoClip().getFile(), frame.getPicture());
                            clipAdapter.notifyDataSetInvalidated();
                        }
                    }
                });
            }
        });
    }

    private void loadProject() {
        // Id 0, also the default when the extra is missing, means create mode: a new project is
        // made and the picker is opened for the first clip.
        final int id = getIntent().getIntExtra("video_id", 0);
        if (id != 0) {
            Logger.debug("edit mode");
            try {
                project = getDaoManager().getVideoProjects().queryForId(id);
                Logger.debug("loaded " + project.getTitle());
            } catch (Exception e) {
                // A failed query, or a null result that fails at getTitle, is only logged, and
                // project may stay null; the checks below allow for that.
                Logger.logException(e);
            }
        } else {
            Logger.debug("create mode");
            project = ErrorHandler.createProject(this);
            //Show Main Video picker view
            toggleVideoPicker();
        }
        // The project is registered with VideoProjectScope for this activity, even when it is
        // null.
        VideoProjectScope.setProject(this, project);
        // With no project or no clips the editing area stays hidden until clips arrive.
        if (project == null || project.getClipList().size() == 0) {
            setEditViewsVisible(false);
        }
        if (project == null) {
            if (id != 0) {
                Logger.info("mProject was not loaded");
            } else {
                Logger.info("mProject was not initialized");
            }
        }
        if (getIntent().getBooleanExtra(KEY_DISABLE_BACK_BUTTON, false)) {
            findViewById(R.id.ivMainBack).setVisibility(View.GONE);
        }
    }

    private void checkPhotoFiles() {
        // Warns once at creation when a photo clip's file is missing; editing goes on.
        if (project != null && !project.existsAllPhotoClips()) {
            AlertDialogs.showAlertWithResIds(this, R.string.error, R.string.image_not_exists, null);
        }
    }

    private void initFullscreenSeekBar() {
        mFullscreenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the drag ends, not on each progress change. Progress is a
                // percent, as enterFullscreen fills it from getProgressPercent.
                playerFragment.seekToPercent(seekBar.getProgress());
            }
        });
    }

    private boolean isFullscreen() {
        // setFullscreen(true) installs a new params object, so anything other than
        // editLayoutParams means fullscreen. Without a player the screen is never fullscreen.
        return playerFragment != null && editLayoutParams != mEditVideoLayout.getLayoutParams();
    }

    private boolean isVideoPickerShown() {
        // The visibility of the outer picker layout is the state that toggleVideoPicker flips.
        return findViewById(R.id.llVideoPickOutsideLayout).getVisibility() == View.VISIBLE;
    }

    /**
     * Callback received when an activity launched with request code has exited
     *
     * @param requestCode - allows us to identify who this result came from
     * @param resultCode  - the integer result code returned by the other activity
     * @param data        - an intent which can return result data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Media codes only flag a reload for onResume. Voice recordings go through
        // applyAudioResult together with the three sound picker codes. REQUEST_TRIM_MUSIC reads
        // the selected sound, which its bubble holds too, again with the cut the trimmer saved.
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored entirely, so no reload is set either.
        if (resultCode == RESULT_OK) {
            if (isMediaRequestCode(requestCode)) {
                needsReload = true;
            }
            if (requestCode == REQUEST_GALLERY) {
                applyGalleryResult(requestCode, resultCode, data);
            } else if (requestCode == REQUEST_RECORDER) {
                applyRecordingsResult(requestCode, resultCode, data);
            } else if (requestCode == REQUEST_SETTINGS) {
                applySettingsResult(requestCode, resultCode, data);
            } else if (requestCode == REQUEST_SUBTITLE_EDIT) {
                applySubtitleResult(requestCode, resultCode, data);
            } else if (requestCode == REQUEST_AUDIO_RINGTONE || requestCode ==
                    REQUEST_AUDIO_SONG || requestCode == REQUEST_AUDIO_JAMENDO ||
                    requestCode == REQUEST_VOICE_RECORD) {
                applyAudioResult(requestCode, resultCode, data);
            } else if (requestCode == REQUEST_TRIM_MUSIC && audioController.getSelectedAudio() != null) {
                try {
                    audioController.getSelectedAudio().refresh();
                } catch (SQLException e) {
                    Logger.logException(e);
                }
            }
        }
    }

    private boolean isMediaRequestCode(int requestCode) {
        // Results from these screens change clip media and are applied by reloadProject on the
        // next resume. REQUEST_GALLERY is also handled at once in applyGalleryResult.
        switch (requestCode) {
            case REQUEST_GALLERY:
            case REQUEST_TRIM_VIDEO:
            case REQUEST_CROP:
            case REQUEST_ADJUST:
            case REQUEST_SPEED:
                return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On a grant the launch that was waiting for the permission is retried: camera, voice
        // recorder or gallery. Other codes go to the base class.
        if (requestCode == 0 /* Camera */) {
            PermissionHelper.onCameraPermissionResult(this,
                    grantResults);
            if (PermissionHelper.isCameraPermissionGranted(grantResults)) {
                launchCamera();
            }
        } else if (requestCode == 2 /* Microphone */) {
            PermissionHelper.onMicrophonePermissionResult(this,
                    grantResults);
            if (PermissionHelper.isMicrophonePermissionGranted(grantResults)) {
                launchVoiceRecorder();
            }
        } else if (requestCode == 4 /* Storage */) {
            PermissionHelper.onStoragePermissionResult(this,
                    grantResults);
            if (PermissionHelper.isStoragePermissionGranted(grantResults)) {
                launchGallery();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void applyGalleryResult(int requestCode, int resultCode, Intent data) {
        final Bundle bundle = data.getBundleExtra("dalderel_gallery_bundle");
        // indexes holds clip orders that are matched against getOrder below; fromGallery is passed
        // on to onImportFinished.
        final ArrayList<Integer> indexes = bundle.getIntegerArrayList
                ("dalderel_gallery_videos");
        final boolean fromGallery = bundle.getBoolean("dalderel_gallery_photos");
        try {
            // Refreshed so the project's clip list includes what the gallery screen added.
            project.refresh();
        } catch (SQLException e) {
            Logger.error(e.getMessage());
        }
        // Without an index list, an empty project gets the picker back.
        if (indexes == null) {
            if (!project.hasClips()) {
                toggleVideoPicker();
            }
        } else {
            // If the project still has no clips it is deleted, and nothing is imported.
            if (discardEmptyProject()) {
                return;
            }
            final List<VideoClip> clips = new ArrayList<>();
            // Example: indexes [2, 3] collects the clips with order 2 and 3, which then take the
            // same path as an import.
            for (VideoClip clip : project.getClipList()) {
                if (indexes.contains(clip.getOrder())) {
                    clips.add(clip);
                }
            }
            onImportFinished(clips, fromGallery);
        }
    }

    private void applyAudioResult(int requestCode, int resultCode, Intent data) {
        // Missing extras default as follows: duration -1, end offset equal to that duration, start
        // time, start offset and fades 0, type -1.
        final String title = data.getStringExtra("dalderel_audio_title");
        final String path = data.getStringExtra("dalderel_audio_file");
        final int type = data.getIntExtra("dalderel_audio_type", -1);
        final long startTime = data.getLongExtra("dalderel_audio_time", 0);
        final int duration = data.getIntExtra("dalderel_audio_duration", -1);
        final int startOffset = data.getIntExtra("dalderel_audio_offset_start", 0);
        final int endTime = data.getIntExtra("dalderel_audio_offset_end", duration);
        final int fadeIn = data.getIntExtra("dalderel_audio_fade_in", 0);
        final int fadeOut = data.getIntExtra("dalderel_audio_fade_out", 0);
        audioController.addAudio(title, type, path, startTime, duration, startOffset, endTime, fadeIn, fadeOut);
        // Reloaded so the new audio's bubble appears in the strip.
        screenshotAdapter.reload();
    }

    private void applyRecordingsResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            final Recordings recordings = Recordings.fromJson(data.getStringExtra("recordings"));
            if (recordings != null) {
                // The player is detached before the import; onImportFinished builds a new one
                // through initPlayerWithClip.
                detachPlayer();
                // Recordings are inserted at getInsertPosition, and this activity receives the
                // import callbacks.
                final RecordingsImportTask task = new RecordingsImportTask(this, project,
                        getInsertPosition());
                task.setRecordings(recordings.getList());
                task.setListener(this);
                task.execute();
            }
        }
    }

    private int getInsertPosition() {
        // Example: a selected clip with order 2 gives 3; with no selection, a project of 5 clips
        // gives 5, the end.
        return clipAdapter.getSelectedClip() != null ? clipAdapter.getSelectedClip().getOrder() + 1 :
                project.getClipList().size();
    }

    private void applySettingsResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("updated settings");
        try {
            // Settings can change the project, so it is refreshed, the tool list and strip are
            // rebuilt, and a new player is attached.
            project.refresh();
        } catch (Exception e) {
            Logger.logException(e);
        }
        editItemsPresenter.refresh();
        screenshotAdapter.refresh();
        screenshotAdapter.recycleFrames();
        Logger.info("attachPlayer()");
        // attachPlayer must run before the player calls below, which act on the new fragment.
        attachPlayer();
        onSettingsApplied();
        playerFragment.updateOrientation();
        playerFragment.refreshProject();
    }

    /**
     * A missing current subtitle, or a result without text, removes it. Otherwise text, colour and
     * font (default 0) are applied. The seek bar released in onPlaybackStopped is reattached.
     */
    private void applySubtitleResult(int requestCode, int resultCode, Intent data) {
        final SubtitleManager subtitleManager = playerFragment.getSubtitleManager();
        final SubtitleData subtitleData = subtitleManager.getCurrentSubtitle();
        if (subtitleData == null || !data.hasExtra("dalderel_subtitle_text")) {
            //text was deleted
            removeSelectedItem(selectedItem);
        } else {//apply changes
            subtitleManager.updateText(data.getStringExtra("dalderel_subtitle_text"),
                    data.getStringExtra("dalderel_subtitle_color"),
                    data.getIntExtra("dalderel_subtitle_font", 0));
            playerFragment.refreshSubtitles();
        }
        // Seeks back to the clip and time that onPlaybackStopped saved before the editor opened.
        restoreSavedPosition();
        playerFragment.setSeekBar(mListScreenshots);
    }

    private void restoreEditor(boolean fromGallery) throws Exception {
        // Shows the editing area and back button again; the player steps are skipped when no
        // player exists.
        setEditViewsVisible(true);
        if (playerFragment != null) {
            playerFragment.refreshClipList();
            playerFragment.restartSingleClip();
            playerFragment.initPlayer();
            mListScreenshots.seekToPercentage(0);
            playerFragment.updateOrientation();
        }
        findViewById(R.id.ivMainBack).setVisibility(View.VISIBLE);
        screenshotAdapter.refresh();
        clipAdapter.reload();
    }

    private void refreshAfterClipChange(VideoClip clip) {
        // A null clip means nothing changed, so nothing is refreshed.
        if (clip != null) {
            screenshotAdapter.refresh();
            playerFragment.refreshClipList();
            clipAdapter.reload();
        }
    }

    /**
     * Returns to the previous activity
     */
    @Override
    public void onBackPressed() {
        // Back undoes one layer per press: fullscreen, then the video picker, audio picker,
        // transition picker, photo bar and volume bar, and finishes only when none is open.
        if (isFullscreen()) {
            setFullscreen(false);
        } else {
            // Outside fullscreen an empty project is deleted on every back press, and the steps
            // below still run.
            discardEmptyProject();
            // The picker is closed only for a project with an id, not 0; otherwise back goes on to
            // the other checks.
            if (isVideoPickerShown() && project.getId() != 0) {
                toggleVideoPicker();
            } else if (isAudioPickerVisible()) {
                audioPickerFragment.dismiss();
            } else if (isTransitionPickerVisible()) {
                transitionFragment.dismiss();
            } else if (isPhotoBarVisible()) {
                hidePhotoBar();
            } else if (isVolumeBarVisible()) {
                hideVolumeBar();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivVideoExpand:
                enterFullscreen();
                break;
            case R.id.ivMainBack:
                // Fragments on the back stack are popped before the base class handles the back
                // button.
                popFragmentBackStack();
                super.onClick(v);
                break;
            case R.id.tvMainNext:
                // Export needs at least one clip; otherwise a warning is shown.
                if (clipAdapter.getClipList().size() > 0) {
                    startExport();
                } else {
                    AlertDialogs.showAlertWithResIds(this, R.string.warning, R.string.add_video, null);
                }
                break;
            case R.id.llVideoPickOutside:
                toggleVideoPicker();
                break;
            case R.id.ivVideoRecord:
                // Each source button closes the picker before it starts the camera or gallery.
                toggleVideoPicker();
                startCamera();
                break;
            case R.id.ivVideoAlbum:
                toggleVideoPicker();
                startGallery();
                break;
            case R.id.tvVideoPickCancel:
                toggleVideoPicker();
                break;
            case R.id.bFullscreenDone:
                Logger.info("exit from fullscreen");
                setFullscreen(false);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    private void handleShareIntent() {
        /**
         * This method starts importing videos after share intent to Dalderel app
         */
        final Intent receivedIntent = getIntent();
        final String action = receivedIntent.getAction();
        final String type = receivedIntent.getType();
        final List<MediaItem> mediaItems = new ArrayList<MediaItem>();
        // Only send intents that carry a MIME type start an import.
        if (type != null) {
            if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE
                    .equals(action)) {
                // Without storage access the permission is requested and the import is skipped for
                // this launch.
                if (!PermissionHelper.hasStoragePermission(this)) {
                    PermissionHelper.requestStoragePermission(this);
                    return;
                }
                if (Intent.ACTION_SEND.equals(action)) {
                    final Uri extra = receivedIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (extra != null) {
                        // A single item is sorted by MIME type. In the multiple case below the
                        // file extension decides, and only .png and .jpg count as photos.
                        if (type.startsWith("video/")) {
                            //import video from uri
                            final String file = DensityUtils.getPath(this, extra, false);
                            if (file != null) {
                                mediaItems.add(new MediaItem(MediaItem.MediaType.VIDEOS, file));
                            }
                        } else if (type.startsWith("image/")) {
                            final String file = DensityUtils.getPath(this, extra);
                            if (file != null) {
                                mediaItems.add(new MediaItem(MediaItem.MediaType.PHOTOS, file));
                            }
                        }
                    }
                } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                    final ArrayList<Uri> list = receivedIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (list != null) {
                        for (Uri uri : list) {
                            final String file = DensityUtils
                                    .getPath(this, uri, false);
                            if (file != null) {
                                final boolean isPhoto = file.endsWith(".png") || file.endsWith
                                        (".jpg");
                                mediaItems.add(new MediaItem(isPhoto
                                        ? MediaItem.MediaType.PHOTOS :
                                        MediaItem.MediaType.VIDEOS, file));
                            }
                        }
                    }
                }
                // Items are imported at position 0 with this activity as listener, so
                // onImportFinished or onImportError follows.
                if (mediaItems.size() > 0) {
                    Logger.info("Share to Dalderel with number of clips: " + mediaItems.size());
                    final ErrorHandler errorHandler = new ErrorHandler(this, project);
                    errorHandler.setImportListener(this);
                    errorHandler.importMedia(mediaItems, 0);
                } else {
                    AlertDialogs.showAlertWithResIds(this, R.string.error, R.string.unsupported_format, null);
                }
            }
        }
    }

    private void saveSelectionState() {
        // Saves the player's clip id, its position in seconds and the strip's scroll. Without a
        // playing clip nothing is saved and the earlier values stay.
        if (getSelectedClip() != null) {
            selectedClipId = getSelectedClip().getId();
            selectedTime = playerFragment.getPositionSeconds();
            savedScrollX = mListScreenshots.getCurrentX();
        }
    }

    /**
     * Shows or hides the top bar
     *
     * @param show
     */
    private void setTopBarVisible(boolean show) {
        final int visibility = show ? View.VISIBLE : View.INVISIBLE;
        findViewById(R.id.rlTopBar).setVisibility(visibility);
    }

    /**
     * Enters fullscreen mode
     */
    private void enterFullscreen() {
        Logger.trace();
        setFullscreen(true);
        // When paused, the fullscreen bar shows at the current percent; while playing it stays
        // hidden until onPlaybackPaused.
        if (playerFragment.getPlayer() != null
                && !playerFragment.getPlayer().isPlaying()) {
            mFullscreenSeekBar.setProgress(playerFragment.getProgressPercent());
            mFullscreenBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches fullscreen mode on or off
     *
     * @param fullscreen boolean
     */
    private void setFullscreen(final boolean fullscreen) {
        if (playerFragment != null) {
            playerFragment.getVideoView().setShowVideo(false);
            // Entering uses a new MATCH_PARENT params object and leaving restores
            // editLayoutParams, which isFullscreen compares against.
            final RelativeLayout.LayoutParams lp =
                    fullscreen ? new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT) : editLayoutParams;
            mEditVideoLayout.setLayoutParams(lp);
            if (!fullscreen) {
                //exit from fullscreen
                mFullscreenBar.setVisibility(View.GONE);
            }
            setTopBarVisible(!fullscreen);
            setBottomControlsVisible(!fullscreen);
            setScreenshotsVisible(!fullscreen);
            Logger.debug("full screen " + fullscreen);
            // Rotation is unlocked 500 ms after entering fullscreen; leaving locks portrait at
            // once.
            if (fullscreen) {
                mEditVideoLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                }, 500);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            if (playerFragment.getView() != null) {
                // Posted to the player's view so it runs after the layout change. The expand
                // button stays hidden while a clip bar is open.
                playerFragment.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        boolean showExpand = !fullscreen;
                        //don't show expand if we still editing a clip
                        if (showExpand && (isPhotoBarVisible() || isVolumeBarVisible())) {
                            showExpand = false;
                        }
                        setExpandVisible(showExpand);
                        // Checked again because the player may be detached before the post runs.
                        if (playerFragment != null) {
                            playerFragment.updateOrientation();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void goBack() {
        // A project left without clips is deleted before the base class goes back.
        discardEmptyProject();
        super.goBack();
    }

    private void onSettingsApplied() {

    }

    /**
     * This method is called when the device orientation is changed.
     *
     * @param newConfig - new orientation
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The player view is hidden while it is laid out again and shown 100 ms later with its
        // orientation updated, unless the activity is finishing.
        if (playerFragment != null && playerFragment.getView() != null) {
            final View view = playerFragment.getView();
            //hide the player while it is laid out again
            view.setVisibility(View.INVISIBLE);
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //safety check
                    if (!isFinishing()) {
                        view.setVisibility(View.VISIBLE);
                        playerFragment.updateOrientation();
                    }
                }
            }, 100);
        }
    }

    /**
     * Places the expand button above the bottom bar and updates its visibility
     *
     * @param bottomBar - whether the bottom bar is shown
     */
    private void updateExpandButton(boolean bottomBar) {
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                mExpandVideo.getLayoutParams();
        // Example: an edit list 120 px and a frames row 200 px tall give a bottom margin of 320 px
        // plus 15 dp; without the bottom bar it is 15 dp alone.
        int newMargin = 0;
        if (bottomBar) {
            newMargin = mEditItemsRecyclerView.getHeight()
                    + findViewById(R.id.llEditViewFrames).getHeight();
        }
        lp.bottomMargin = newMargin + DensityUtils.dpToPx(15);
        final Fragment bottomBarContainer = getFragmentManager().findFragmentById(
                R.id.llMiddleContainer);
        // Hidden while a fragment is visible in the middle container, such as a clip bar;
        // otherwise shown only when the project has clips.
        if (bottomBarContainer != null && bottomBarContainer.isVisible()) {
            setExpandVisible(false);
        } else {
            setExpandVisible(project.hasClips());
        }
        mExpandVideo.requestLayout();
    }

    /**
     * Reloads project data from media part
     */
    private void reloadProject() {
        if (project != null) {
            try {
                project.refresh();
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
        // The frame strip is rebuilt and its frames recycled, then the scroll saved by
        // saveSelectionState is put back.
        screenshotAdapter.refresh();
        screenshotAdapter.notifyDataSetInvalidated();
        screenshotAdapter.recycleFrames();
        clipAdapter.reload();
        mListScreenshots.setCurrentX(savedScrollX);
        // A tool may have made the selected photo a video: the bar follows its type now.
        if (clipAdapter.getSelectedClip() != null) {
            updateFragmentsFor(null, clipAdapter.getSelectedClip());
        }
    }

    @Override
    public void onSubtitleDone(int duration, boolean fadeEnabled) {
        // Applies the duration and fade from the text bar, then clears the strip's bubble
        // selection.
        playerFragment.getSubtitleManager().updateDuration(duration, fadeEnabled);
        mListScreenshots.clearSelection();
    }

    @Override
    public void onVolumeChanged(int volume, boolean apply) {
        // The selected audio's volume changes on every move; only a final apply clears the
        // selection.
        audioController.setVolume(volume);
        if (apply) {
            mListScreenshots.clearSelection();
        }
    }

    /**
     * Leaves the editor for the next step
     */
    private void startExport() {
        mListScreenshots.clearSelection();
        // Saved before leaving, so coming back restores the same clip, time and scroll.
        saveSelectionState();
        ExportNavigator.openExport(this);
        detachPlayer();
    }

    /**
     * Opens the project settings
     */
    public void openSettings() {
        if (isIdle()) {
            saveSelectionState();
            final Intent settingsIntent = SettingsActivity.createIntent(this);
            startActivityForResult(settingsIntent, REQUEST_SETTINGS);
            detachPlayer();
        }
    }

    /**
     * Removes the player fragment
     */
    @Override
    public void detachPlayer() {
        try {
            // If removeFragment throws, the error is logged and playerFragment keeps its old
            // value.
            removeFragment(playerFragment);
            playerFragment = null;
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private void showAudioPicker() {
        // The playhead is read now, before the player is detached, and sent to the sound picker;
        // without a player it is 0.
        final long time = playerFragment != null ? playerFragment.getAbsolutePosition() : 0;
        audioPickerFragment = new SoundSettingsFragment();
        audioPickerFragment.setListener(new SoundSettingsFragment.OnSoundTypeSelectedListener() {
            @Override
            public void onSoundTypeSelected(int type) {
                final Intent intent = new Intent(EditVideoActivity.this, SoundPickerActivity.class);
                intent.putExtra("dalderel_audio_type", type);
                intent.putExtra("dalderel_audio_time", time);
                // Example: type 0 maps to REQUEST_AUDIO_RINGTONE, 1 to REQUEST_AUDIO_SONG, and any
                // other value to REQUEST_AUDIO_JAMENDO.
                final int requestType = type == 0 ? REQUEST_AUDIO_RINGTONE
                        : type == 1 ? REQUEST_AUDIO_SONG : REQUEST_AUDIO_JAMENDO;
                startActivityForResult(intent, requestType);
                detachPlayer();
                audioPickerFragment.dismiss();
            }
        });
        audioPickerFragment.setSourceView(mRootView);
        // A WRAP_CONTENT height gives a bottom margin of 0 in setBottomContainerSize, so the
        // picker sits at the bottom edge.
        setBottomContainerSize(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        replaceFragment(R.id.llBottomContainer, audioPickerFragment, true);
    }

    private boolean isAudioPickerVisible() {
        return audioPickerFragment != null && audioPickerFragment.isVisible();
    }

    private void showAudioBar() {
        if (audioBarFragment == null) {
            audioBarFragment = new SoundBarFragment();
        }
        setBottomContainerSize(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.manage_clips_height));
        final AudioData audioData = audioController.getSelectedAudio();
        if (audioData != null) {
            // setArguments is called only the first time; later the existing Bundle is updated in
            // place. With no selected audio the bar is not shown, but the container has already
            // been resized.
            final boolean restartFragment = audioBarFragment.getArguments() == null;
            final Bundle args = restartFragment ?
                    new Bundle() : audioBarFragment.getArguments();
            args.putString("audio_data_title", audioData.getTitle());
            args.putInt("audio_data_volume", audioData.getVolume());
            args.putInt("audio_data_type", audioData.getType());
            if (restartFragment) {
                audioBarFragment.setArguments(args);
            }
            replaceFragment(R.id.llBottomContainer, audioBarFragment);
        }
    }

    @Override
    public void removeFragmentNow(Fragment fragment) {
        super.removeFragmentNow(fragment);
    }

    private void setBottomContainerSize(int width, int height) {
        // Edits the existing layout params in place. A panel (WRAP_CONTENT) stands at the bottom,
        // a bar of the clip strip's height lies over the clip strip.
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                findViewById(R.id.llBottomContainer).getLayoutParams();
        lp.width = width;
        lp.height = height;
        // Example: root 1800 px tall, edit block top at 600 and clip strip bottom at 900 give a
        // margin of 300 px. WRAP_CONTENT and MATCH_PARENT are negative and give 0.
        lp.bottomMargin = height < 0 ? 0
                : mRootView.getHeight() - mEditVideoLayout.getTop() - mListClips.getBottom();
    }

    private void showSubtitleBar() {
        if (subtitleBarFragment == null) {
            subtitleBarFragment = new SubtitleBarFragment();
        }
        setBottomContainerSize(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.manage_clips_height));
        final SubtitleData subtitleData = playerFragment.getSubtitleManager().getCurrentSubtitle();
        // The bar is shown only when there is a current subtitle; its data is set after
        // replaceFragment.
        if (subtitleData != null) {
            replaceFragment(R.id.llBottomContainer, subtitleBarFragment);
            subtitleBarFragment.setSubtitleData(playerFragment.getSubtitleManager().getCurrentSubtitle());
        }
        setExpandVisible(false);
    }

    private void hideSubtitleBar() {
        removeFragmentNow(subtitleBarFragment);
        setExpandVisible(true);
    }

    private void showPhotoBar(VideoClip clip) {
        if (photoBarFragment == null) {
            photoBarFragment = new PhotoBarFragment();
        }
        // The root's layout animation is off during the swap and restored at the end.
        mRootView.setLayoutTransition(null);
        setExpandVisible(false);
        final Fragment existingContainer = getFragmentManager().findFragmentById(
                R.id.llMiddleContainer);
        Logger.debug("duration fragment  " + existingContainer);
        //replace only if not replaced before
        if (existingContainer == null || !isPhotoBarVisible()) {
            replaceFragment(R.id.llMiddleContainer, photoBarFragment);
        }
        photoBarFragment.setDoneHidden(true);
        photoBarFragment.setDuration(clip.getDuration());
        // A transition clip shows its transition name as the caption; any other clip shows the
        // photo duration label.
        photoBarFragment.setCaption(clip.isTransition()
                ? ThemeAnimator.TransitionType.fromClip(clip).getDisplayName() :
                getString(R.string.photo_duration));
        mRootView.setLayoutTransition(layoutTransition);
    }

    private void showVolumeBar(VideoClip clip) {
        if (volumeBarFragment == null) {
            volumeBarFragment = new VideoClipVolumeFragment();
        }
        // The volume is set on every call, whether or not the fragment is replaced below.
        volumeBarFragment.setVolume(clip.getVolume());
        mRootView.setLayoutTransition(null);
        setExpandVisible(false);
        if (getFragmentManager().findFragmentById(R.id.llMiddleContainer) == null
                || !isVolumeBarVisible()) {
            replaceFragment(R.id.llMiddleContainer, volumeBarFragment);
        }
        mRootView.setLayoutTransition(layoutTransition);
    }

    private boolean isVolumeBarVisible() {
        return volumeBarFragment != null && volumeBarFragment.isVisible();
    }

    private boolean isPhotoBarVisible() {
        return photoBarFragment != null && photoBarFragment.isVisible();
    }

    private void hidePhotoBar() {
        // Does nothing when the bar is not visible, so callers may call it freely.
        if (isPhotoBarVisible()) {
            mRootView.setLayoutTransition(null);
            removeFragmentNow(photoBarFragment);
            setExpandVisible(true);
            mRootView.setLayoutTransition(layoutTransition);
        }
    }

    private void hideVolumeBar() {
        if (isVolumeBarVisible()) {
            mRootView.setLayoutTransition(null);
            removeFragmentNow(volumeBarFragment);
            setExpandVisible(true);
            mRootView.setLayoutTransition(layoutTransition);
        }
    }

    /**
     * Shows the transition picker for the selected clip
     */
    public void showTransitionPicker() {
        if (isIdle() && hasSelectedClip()) {
            // Created once and reused; the listener is set again on each show.
            if (transitionFragment == null) {
                transitionFragment = new TransitionPickerFragment();
                transitionFragment.setSourceView(mRootView);
            }
            transitionFragment.setListener(this);
            setBottomContainerSize(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            replaceFragment(R.id.llBottomContainer,
                    transitionFragment, true);
        }
    }

    private boolean isTransitionPickerVisible() {
        return transitionFragment != null && transitionFragment.isVisible();
    }

    public void onClickTransition(View v) {
        // Forwards clicks from the picker's layout; before the picker is first created they are
        // ignored.
        if (transitionFragment != null) {
            transitionFragment.onClickTransition(v);
        }
    }

    @Override
    public void onTransitionPicked(ThemeAnimator.TransitionType type) {
        hidePhotoBar();
        hideVolumeBar();
        Logger.info("onTransitionPicked: " + type.name());
        try {
            // Inserted at the selected clip's order. Then the player and strips are refreshed, and
            // 500 ms later the new clip is selected. Any exception, including one from no
            // selection, is only logged.
            final VideoClip transitionClip = ThemeAnimator.insertTransition(type,
                    project, getDaoManager(), clipAdapter.getSelectedClip().getOrder());
            playerFragment.refreshProject();
            refreshAfterClipChange(transitionClip);
            scheduleClipRefresh(transitionClip.getOrder(), true, true);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Shows or hides the expand button
     *
     * @param visible expandVisible
     */
    private void setExpandVisible(boolean visible) {
        mExpandVideo.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Photo bar listener
     **/
    @Override
    public void onDurationChosen(int duration, boolean applyToClips) {
        // An unchanged duration only reselects the clip with a forced reload. applyToClips is
        // inverted into changePhotoDuration's fromGallery flag, which schedules a reselect.
        final VideoClip clip = clipAdapter.getSelectedClip();
        if (clip != null) {
            if (clip.getDuration() != duration) {
                changePhotoDuration(clip, duration, !applyToClips);
            } else {
                selectClipAt(clip.getOrder(), true);
            }
        } else {
            hidePhotoBar();
        }
    }

    private void changePhotoDuration(final VideoClip clip, final int duration, final boolean fromGallery) {
        // A missing photo file stops the change with an error alert.
        if (!clip.isPhotoFileExist()) {
            AlertDialogs.showAlertWithResIds(this, R.string.error, R.string.image_not_exists, null);
            return;
        }
        AsyncRunner.execute(new ProgressTask<Boolean>(this) {
            @Override
            public Boolean doInBackground() throws Exception {
                // Transitions change through ThemeAnimator and other clips through
                // applyPhotoDuration; only the latter are queued for new frames afterwards.
                if (clip.isTransition()) {
                    ThemeAnimator.setTransitionDuration(project, clip, duration);
                } else {
                    new ErrorHandler(EditVideoActivity.this, project).applyPhotoDuration(clip, duration);
                }
                return true;
            }

            @Override
            public boolean showsProgress() {
                return true;
            }

            @Override
            public void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                if (!clip.isTransition()) {
                    frameLoader.loadClip(clip);
                }
                refreshAfterClipChange(clip);
                try {
                    playerFragment.loadClipAndSeek(clip, true, true);
                } catch (Exception e) {
                    Logger.logException(e);
                }
                if (fromGallery) {
                    // The reselect runs 500 ms later, after the refreshes above, without notifying
                    // the clip list again.
                    scheduleClipRefresh(clip.getOrder(), true, false);
                }
            }
        });
    }

    /**
     * Shows or hides the video picker
     */
    private void toggleVideoPicker() {
        final View picker = findViewById(R.id.llVideoPick);
        final View cancel = findViewById(R.id.llVideoPickOutside);
        final View cancelArea = findViewById(R.id.llVideoPickOutsideLayout);
        if (isVideoPickerShown()) {
            // On close, the expand button returns only with clips and no clip bar open.
            setExpandVisible(project.hasClips()
                    && !isVolumeBarVisible()
                    && !isPhotoBarVisible());
            picker.startAnimation(AnimationUtils.loadAnimation(this, R.anim.menu_down));
            picker.setVisibility(View.GONE);
            cancel.setVisibility(View.INVISIBLE);
            cancelArea.setVisibility(View.GONE);
        } else {
            setExpandVisible(false);
            final Animation translateAnim = AnimationUtils
                    .loadAnimation(this, R.anim.menu_up);
            cancelArea.setVisibility(View.VISIBLE);
            cancel.setVisibility(View.VISIBLE);
            picker.startAnimation(translateAnim);
            picker.setVisibility(View.VISIBLE);
            picker.post(new Runnable() {
                @Override
                public void run() {
                    // Posted so the root is laid out first. A capture of the root becomes the
                    // picker's background, and this is skipped while the root has no size.
                    if (mRootView.getWidth() > 0 && mRootView.getHeight() > 0) {
                        final Bitmap background = FrameCaptureUtils
                                .createBackground(mRootView,
                                        picker, FrameCaptureUtils.captureView(mRootView));
                        if (background != null) {
                            picker.setBackground(new BitmapDrawable(getResources(),
                                    background));
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onPlaybackStopped() {
        final SubtitleManager subtitleManager = playerFragment.getSubtitleManager();
        // A stop while a subtitle is current opens the text editor. The position is saved for
        // applySubtitleResult, which reattaches the seek bar.
        if (subtitleManager.hasSubtitle()) {
            saveSelectionState();
            final Intent intent = new Intent(this, SubtitleSettingsActivity.class);
            intent.putExtra("subtitle_id", subtitleManager.getCurrentSubtitle().getId());
            //release seek bar
            playerFragment.setSeekBar(null);
            startActivityForResult(intent, REQUEST_SUBTITLE_EDIT);
        }
    }

    @Override
    public void onPlaybackStarted() {
        // Starting playback clears the bubble selection and hides the fullscreen bar.
        mListScreenshots.clearSelection();
        if (isFullscreen()) {
            mFullscreenBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPlaybackPaused() {
        if (isFullscreen()) {
            // On pause in fullscreen, the bar reappears with the current progress percent.
            mFullscreenSeekBar.setProgress(playerFragment.getProgressPercent());
            mFullscreenBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPlaybackCompleted() {
    }

    @Override
    public void onIndexChanged(int position) {
    }

    @Override
    public void onSeek(int position, int time) {
        mTimeLineValue.setText(Clock.formatTime(position + time));
    }

    /**
     * Returns clip from player fragment for editing
     */
    private VideoClip getSelectedClip() {
        // Unlike clipAdapter.getSelectedClip, this is the player's clip, and null without a
        // player.
        return playerFragment != null ? playerFragment.getPlayingClip() : null;
    }

    /**
     * This method is used for volume adjusting for video
     * if we need to adjust the volume
     *
     * @param percent - int passed as argument for volume
     */
    @Override
    public void onVolumeChanged(final int percent) {
        // Writes the strip's selected clip volume in the background and then tells the player to
        // pick it up; with no selection nothing happens.
        final VideoClip originalClip = clipAdapter.getSelectedClip();
        if (originalClip != null) {
            AsyncRunner.execute(new BackgroundTask<Boolean>() {
                @Override
                public Boolean doInBackground() throws Exception {
                    originalClip.setVolume(percent);
                    originalClip.update();
                    if (playerFragment != null && playerFragment.getPlayer() != null) {
                        playerFragment.getPlayer().updateVolume();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Starts dragging a clip on long click
     */
    private final class ClipDragListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            boolean result = false;
            // Positions past the clip list and null views return false, so no drag starts.
            if (position < clipAdapter.getClipList().size() && view != null) {
                view.startDrag(ClipData.newPlainText("", ""),
                        new View.DragShadowBuilder(view), view, 0);
                // The dragged clip becomes the strip's selection.
                clipAdapter.setSelectedClip(clipAdapter.getClipList().get(position));
                // The cell is hidden during the drag only when there is another clip; a lone clip
                // stays visible.
                if (project.getClipList().size() > 1) {
                    view.setVisibility(View.GONE);
                }
                result = true;
            }
            return result;
        }
    }
}
