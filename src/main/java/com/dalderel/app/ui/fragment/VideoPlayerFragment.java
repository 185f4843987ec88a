/*
 * Plays a VideoProject's clips back to back as one preview. It keeps its own clip list, an index
 * into that list, and a position inside the current clip; the absolute position is that position
 * plus the seconds of the clips before it. Clips go to a ClipPlayer through the VideoView. The
 * completion listener advances to the next clip and hands over the clip after it for preloading.
 * Seek-bar percentages are mapped to a clip index and offset, then applied one after another on a
 * SerialExecutor, while a Handler loop polls progress during playback. Setters such as
 * setMultiPlayer, setSeekBar, setAutoPlay and setSeekEnabled must run before onActivityCreated,
 * because initPlayer and setupVideoView read them only there.
 */
package com.dalderel.app.ui.fragment;

import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalderel.app.db.DatabaseManager;
import com.dalderel.app.entity.SubtitleData;
import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoClipInfo;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.entity.VideoSettings;
import com.dalderel.app.ui.dialog.AlertDialogs;
import com.dalderel.app.ui.widget.PlayerSeekBarView;
import com.dalderel.app.video.VideoView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.ClipController;
import unnamed.ClipPlayer;
import unnamed.FilterFactory;
import unnamed.FrameConsumer;
import unnamed.GlFilter;
import unnamed.Logger;
import unnamed.MultiClipPlayer;
import unnamed.PreviewGestureAdapter;
import unnamed.SerialExecutor;
import unnamed.SubtitleManager;
import unnamed.TextureType;
import unnamed.Theme;
import unnamed.VideoFilter;

import video.shows.videoshow.video.R;

public class VideoPlayerFragment extends BaseVideoFragment implements View.OnClickListener, VideoView.VideoViewListener {

    /**
     * Registered on every player that initPlayer creates, so clip completions drive advancing,
     * repeating and finishing.
     */
    private MediaPlayerCompletionListener mCompletionListener = new MediaPlayerCompletionListener();
    private FrameLayout mSurfaceParent;
    private View mPlayerOverlay;
    private ImageView mPlayButton;
    /**
     * Index into mClipList, not into the project's list; the two can differ after refreshClipList
     * filters or shiftForTransition inserts an intro clip.
     */
    private int mCurrentIndex;
    /**
     * Position inside the current clip, in the player's position unit; getAbsolutePosition adds
     * the time of the clips before it.
     */
    private int mPositionSeconds;
    /**
     * Start offset used whenever a clip is prepared through playClipAt, and the target that
     * updateSeekBar jumps back to once mSeekFrame is reached.
     */
    private int mSeekPosition;
    private GlFilter mEffectController;
    /**
     * Owned list built from the project, so inserting the theme intro or keeping a single clip
     * never changes the project's own list.
     */
    private List<VideoClip> mClipList;
    /**
     * Cached frame and second totals of the clips before the current one; setCurrentIndex and
     * setClipInfo keep it in step with mCurrentIndex.
     */
    private VideoClipInfo mCurrentClipInfo = new VideoClipInfo();
    private SubtitleManager mSubtitleManager;
    private VideoProject mProject;
    private PlayerSeekBarView mSeekBar;
    private ClipPlayer mPlayer;
    private boolean mAutoPlay;
    /**
     * Shared with the VideoView through setLock; pausePlayer, stopPlayback and the completion
     * listener hold it while they change player state.
     */
    private Object mVideoSurfaceLock = new Object();
    /**
     * Bound to the looper of the thread that constructs the fragment; it runs mUpdateRunnable.
     */
    private Handler mHandler = new Handler();
    /**
     * Delay in milliseconds between progress polls; 100 ms gives about ten seek-bar updates a
     * second.
     */
    private int mUpdateIntervalMs = 100;

    private PreviewGestureAdapter mVideoTouchListener;

    /**
     * Volatile, so a write is visible to reads on any thread; it drives control visibility in
     * pausePlayer and the completion listener rather than the player's real state.
     */
    private volatile boolean mIsPlaying;
    /**
     * When nonzero, updateSeekBar pauses and seeks back to mSeekPosition once the player position
     * reaches this value; 0 turns the check off.
     */
    private int mSeekFrame;
    private boolean mRepeatOne;
    /**
     * Read only in initPlayer, so it must be set before the player is created.
     */
    private boolean mMultiPlayer = false;
    private PlayerCallback mCallback;

    private VideoView mVideoView;

    private boolean mNotifySeekBar = true;
    private ClipController mClipController;
    private boolean mShowPlayMode = true;

    /**
     * Stays false until the first frame is shown; it gates auto-start in prepareClip and index
     * notifications in playClipPair.
     */
    private boolean mPlayAfterSwitch;
    private boolean mFlipEnabled = false;
    /**
     * Guards onConfigurationChanged so the layout listener is added at most once.
     */
    private boolean mAddedOnLayoutListener;
    private PlaybackListener mPlaybackListener;
    private boolean mSeekEnabled = true;
    private boolean mAutoAdvance = true;
    /**
     * Runs SeekTasks one at a time, so rapid seek-bar drags are applied in the order they came.
     */
    private SerialExecutor mExecutor = new SerialExecutor();
    /**
     * Clip to open first; refreshClipList swaps it for the project's instance with the same id,
     * and shiftForTransition may replace it with the intro.
     */
    private VideoClip mClip;

    /**
     * Polling loop: while the player is active it moves the seek bar, copies the player position
     * into mPositionSeconds and feeds the clip controller the absolute time. It reposts itself
     * only while active, so it stops by itself once the player goes idle.
     */
    private Runnable mUpdateRunnable = new Runnable() {
        public void run() {
            if (mPlayer.isActive()) {
                updateProgress();
                seekToTime(mPlayer.getCurrentPosition(), false);
                if (!mPlayer.isSilent()) {
                    // Silent players skip the clip controller update, so it is not fed positions
                    // while the player is silent.
                    mClipController.update(getAbsolutePosition());
                }
                mHandler.postDelayed(this, mUpdateIntervalMs);
            }
        }
    };

    /**
     * setProject must come before loadClips, which reads mProject.getClipList().
     */
    public static VideoPlayerFragment newInstance(VideoProject project) {
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        fragment.setProject(project);
        fragment.loadClips();
        return fragment;
    }

    /**
     * Copies the project's clips one by one into a new list, dropping any earlier list.
     */
    private void loadClips() {
        mClipList = new ArrayList<>();

        for (VideoClip clip : mProject.getClipList()) {
            mClipList.add(clip);
        }
    }

    public void setMultiPlayer(boolean multiPlayer) {
        mMultiPlayer = multiPlayer;
    }

    public interface PlayerCallback {
        void onPrepared();

        void onFirstFrame();
    }

    /**
     * Reloads without play-after-load and without moving the seek bar, so the smooth flag has no
     * effect on this path.
     */
    public void loadClip(VideoClip clip, boolean smooth) throws Exception {
        loadClipFull(clip, false, smooth, false);
    }

    /**
     * Plays after load only when asked, and moves the seek bar to the clip's start.
     */
    public void loadClipAndSeek(final VideoClip clip, boolean playAfterLoad, boolean smooth) throws Exception {
        loadClipInternal(clip, playAfterLoad, smooth);
    }

    /**
     * Same as loadClipAndSeek with play-after-load forced on, so the clip is prepared even when it
     * is already the current one.
     */
    public void switchToClip(final VideoClip clip, boolean smooth) throws Exception {
        loadClipInternal(clip, true, smooth);
    }

    private void loadClipInternal(VideoClip clip, boolean playAfterLoad, boolean smooth) throws Exception {
        loadClipFull(clip, playAfterLoad, smooth, true);
    }

    /**
     * Finds the clip by id, pauses, and re-prepares it only when play-after-load is set or it
     * differs from the current one. The seek-bar move is posted as a fraction of all frames: a
     * clip with 30 frames before it on a 120-entry adapter gives 30 / 120 = 0.25.
     */
    private void loadClipFull(final VideoClip clip, boolean playAfterLoad, final boolean smooth, final boolean updateSeekBar) throws Exception {
        int clipIndex = indexOfClip(clip);
        Logger.debug("Load clip id=" + clip.getId() + " pos=" + clipIndex);

        pausePlayer();

        // Compared before setCurrentIndex overwrites mCurrentIndex.
        boolean isAnotherClip = mCurrentIndex != clipIndex;
        if (playAfterLoad || isAnotherClip) {
            setCurrentIndex(clipIndex);

            if (mSeekBar != null) {   // can a player be used without SeekBar?
                Logger.debug("val " + clip.getFramesBefore() + " count" + mSeekBar.getAdapter().getCount());
                final float percent = (float) clip.getFramesBefore() / mSeekBar.getAdapter().getCount();
                // Posted to the view's queue, so the bar moves and the position resets to 0 only
                // after the current UI work finishes.
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (updateSeekBar) {
                            if (smooth) {
                                mSeekBar.seekToPercentage(percent);
                            } else {
                                mSeekBar.scrollToPercentage(percent, 0);
                            }
                        }
                        seekToPosition(0);
                    }
                });
            }

            // prepareClip starts from mSeekPosition, not 0, so a stored seek offset still applies
            // after a switch.
            prepareClip(mClipList.get(clipIndex));
        }

        // Flushed on every call, even when the clip was not re-prepared.
        if (mPlayer != null && mPlayer.getFrameConsumer() != null) {
            mPlayer.getFrameConsumer().flush();
        }

    }

    /**
     * Uses mSeekBar without a null check, so setSeekBar must have been called first.
     */
    public void enableMarkers() {
        mSeekBar.setMarkerInstagramEnabled(true);
        mSeekBar.setMarkerSnapchatEnabled(true);
        mSeekBar.setMarkerVineEnabled(true);
    }

    /**
     * The project adjusts the current absolute time before the subtitle is added at 0.5, 0.5; the
     * new current subtitle is then pushed to the view.
     */
    public void addSubtitle() {
        long actualTime = mProject.adjustBubbleStartTime(getAbsolutePosition());
        getSubtitleManager().addSubtitle(actualTime, 0.5f, 0.5f);
        // the video view's subtitle must be synced
        setSubtitle(getSubtitleManager().getCurrentSubtitle());
    }

    public void setSubtitle(SubtitleData data) {
        mVideoView.setCurrentSubtitle(data);
    }

    public void pausePlayback() {
        mVideoView.pausePlayback();
    }

    public void resumePlayback() {
        mVideoView.resumePlayback();
    }

    public void restartPlayback() {
        mVideoView.restartPlayback();
    }

    /**
     * The layout listener is added on the first configuration change only; later changes reuse it,
     * and it reapplies the orientation whenever the view's bounds move while the activity is not
     * finishing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // register the layout listener only once
        if (!mAddedOnLayoutListener) {
            getView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // if old bounds and current bounds differ, update layout
                    if (!getActivity().isFinishing() && (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom)) {
                        updateOrientation();
                    }
                }
            });
            mAddedOnLayoutListener = true;
        }
    }

    /**
     * For example, 4 into a clip with 10 seconds of clips before it gives 14.
     */
    public long getAbsolutePosition() {
        return mPositionSeconds + mCurrentClipInfo.getBeforeSeconds();
    }

    /**
     * Widening to long before multiplying keeps position * 100 from overflowing; a zero duration
     * gives 0 rather than a division by zero. For example, 14 of a 56-second project gives 25.
     */
    public int getProgressPercent() {
        return mProject.getDuration() == 0 ? 0 : (int) (((long) getAbsolutePosition() * 100l) / ((long) mProject.getDuration()));
    }

    public VideoClip getPlayingClip() {
        return mPlayer != null ? mPlayer.getCurrentClip() : null;
    }

    /**
     * A null clip clears the stored clip but leaves the previous before-totals in place.
     */
    private void setClipInfo(VideoClip clip) {
        mCurrentClipInfo.setVideoClip(clip);
        if (clip != null) {
            mCurrentClipInfo.setBeforeFrames(clip.getFramesBefore());
            mCurrentClipInfo.setBeforeSeconds(clip.getSecondsBefore());
        }
    }

    /**
     * Matches by id rather than by reference, returns the first match, and gives -1 when no clip
     * has that id.
     */
    private int indexOfClip(VideoClip clip) {
        int clipIndex = -1;
        for (int i = 0; i < mClipList.size(); i++) {
            if (mClipList.get(i).getId() == clip.getId()) {
                clipIndex = i;
                break;
            }
        }
        return clipIndex;
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    public int getPositionSeconds() {
        return mPositionSeconds;
    }

    public ClipPlayer getPlayer() {
        return mPlayer;
    }

    /**
     * Created lazily; it stays null while no project is set, because initSubtitleManager then
     * stores null.
     */
    public SubtitleManager getSubtitleManager() {
        if (mSubtitleManager == null) {
            initSubtitleManager();
        }
        return mSubtitleManager;
    }

    public VideoView getVideoView() {
        return mVideoView;
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    /**
     * The view updates are skipped until onActivityCreated has found the play button.
     */
    public void setPlaying(boolean playing) {
        this.mIsPlaying = playing;

        if (mPlayButton != null) {
            mPlayButton.setVisibility((mIsPlaying) ? View.GONE : View.VISIBLE);
            mPlayerOverlay.setVisibility(!(mIsPlaying) ? View.VISIBLE : View.GONE);
        }
    }

    public void setUpdateInterval(int interval) {
        this.mUpdateIntervalMs = interval;
    }

    public void setCallback(PlayerCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Releases any previous player, builds a single or multi-clip player, and wires it to the
     * completion listener, clip controller and video view before preparing mClip. setupVideoView
     * must follow the player's creation because it passes mPlayer to the view. The control views
     * must already exist, since the auto-play branch uses them.
     */
    public void initPlayer() throws Exception {

        if (mPlayer != null) {
            // first release player
            mPlayer.release();
        }

        mPlayer = mMultiPlayer ? new MultiClipPlayer(getActivity()) : new ClipPlayer(getActivity());
        Logger.debug("init multiple players " + mMultiPlayer);
        mPlayer.setOnCompletionListener(mCompletionListener);

        if (mAutoPlay) {
            mPlayButton.setVisibility(View.GONE);
            mPlayerOverlay.setVisibility(View.GONE);
        }

        mClipController = new ClipController(getActivity(), mProject);
        setupVideoView();
        prepareCurrentClip();
    }

    /**
     * Does nothing while mClip is null; a missing file that is not a transition shows an error
     * dialog instead of playing.
     */
    private void prepareCurrentClip() throws Exception {
        if (mClip != null) {
            // check video and setup video view only when the file exists
            if (mClip.isVideoFileExist() || mClip.isTransition()) {
                // Runs before setClipInfo because it may replace mClip with the intro clip.
                shiftForTransition();
                setClipInfo(mClip);
                playClipAt(mClip, mSeekPosition);

                Logger.debug("player seek to " + mSeekPosition);
            } else {
                AlertDialogs.showAlertWithResIds(getActivity(), R.string.error, R.string.file_not_exists, null);
            }
        }
    }

    /**
     * With a city theme, the project duration is shifted by the theme's duration and playback
     * starts at the list's first clip; any other theme resets the shift to 0.
     */
    private void shiftForTransition() {
        if (mTransitionMode.isCityTheme()) {
            // The intro (type 3) goes in once; a restart at the first clip finds it in front.
            if (mClipList.get(0).getType() != 3) {
                mClipList.add(0, Theme.createClip(mProject, mTransitionMode));
            }
            mClip = mClipList.get(0);
            mProject.shiftVideoDuration(mTransitionMode.getDuration());
        } else {
            mProject.shiftVideoDuration(0);
        }
    }

    /**
     * Falls back to a NORMAL filter on an external OES texture and a default gesture adapter when
     * none were supplied. The view is left invisible until applyOrientation sizes it and makes it
     * visible.
     */
    private void setupVideoView() {
        if (mEffectController == null) {
            mEffectController = FilterFactory.create(VideoFilter.NORMAL, TextureType.SAMPLER_EXTERNAL_OES);
        }

        mVideoView.setup(mEffectController, mPlayer, mProject);

        if (mVideoTouchListener == null) {
            mVideoTouchListener = new PreviewGestureAdapter(this);
        }

        mVideoView.setVideoTouchEventListener(mVideoTouchListener);
        mVideoView.setSeekEnabled(mSeekEnabled);
        mVideoView.setFlipEnabled(mFlipEnabled);

        mVideoView.setVideoTheme(mTransitionMode);

        refreshProject();

        mVideoView.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns early on a null or empty list; otherwise it prepares clip 0 from mSeekPosition and
     * forces the position back to 0.
     */
    public void playFirstFrame() throws Exception {
        if (mClipList == null || mClipList.size() == 0) {
            Logger.error("Can not load a first frame. The clip list is null.");
            return;
        }

        setCurrentIndex(0);
        prepareClip(mClipList.get(0));
        seekToPosition(0);
    }

    /**
     * Auto-start happens only after a first frame has been shown and never for a transition clip.
     */
    private void prepareClip(VideoClip clip) throws Exception {
        playClipAt(clip, mSeekPosition);
        mPlayer.setEnabled(true);
        mVideoView.setShowFirstFrame(true);

        if (mPlayAfterSwitch && !clip.isTransition()) {
            mPlayer.start();
        }
    }

    /**
     * Ignored until initPlayer has created a player.
     */
    public void setPlayerEnabled(boolean enabled) {
        if (mPlayer != null) {
            mPlayer.setEnabled(enabled);
        }
    }

    /**
     * Maps the player position to a seek-bar fraction: frames before the clip, plus the played
     * fraction times the clip's frame span (duration / 2000 + 1, in integer division), both over
     * the adapter count. For example, 30 frames before, a count of 120, a 10000 duration and half
     * played give 0.25 + 0.5 * 6 / 120 = 0.275.
     */
    public void updateSeekBar(boolean smoothSeek) {
        if (mPlayer == null || mSeekBar == null) {
            return;
        }

        // Transition clips skip the pending-seek check and always update.
        if (!mPlayer.getCurrentClip().isTransition()) {
            FrameConsumer consumer = mPlayer.getFrameConsumer();
            if (consumer.isSeeking()) {
                // a pending seek is ahead of the current position, skip this update
                if (consumer.getLastSeekPosition() > consumer.getCurrentPosition()) {
                    Logger.debug("on change time current position " + consumer.getCurrentPosition() + "; last seek to " + consumer.getLastSeekPosition());
                    return;
                }
            }
        }

        // played fraction of the current clip
        final float start = (float) mPlayer.getCurrentPosition() / mPlayer.getDuration();
        // rest of previous movies before current one
        float value = (float) mCurrentClipInfo.getBeforeFrames() / mSeekBar.getAdapter().getCount();
        // add only difference with another clip to the value
        value += start * (mCurrentClipInfo.getVideoClip().getDuration() / 2000 + 1) / mSeekBar.getAdapter().getCount();

        // Once the player passes mSeekFrame, a pause and a seek back to mSeekPosition are posted
        // to the UI thread; this only happens while a view exists and mClip is set.
        if (mClip != null && mSeekFrame != 0 && mSeekFrame <= mPlayer.getCurrentPosition() && getView() != null) {
            getView().post(new Runnable() {
                public void run() {
                    pausePlayer();
                    mPlayer.seekTo(mSeekPosition);
                }
            });
        }

        if (mNotifySeekBar) {
            // do not move the seek bar backwards
            if (value * 100.0f < mSeekBar.getLastNotifiedPercentage()) {
                Logger.debug("additional skip of notifing seekbar ");
                return;
            }

            if (smoothSeek) {
                mSeekBar.seekToPercentage(value);
            } else {
                mSeekBar.queueSeekToPercentage(value);
            }
        }
    }

    public void updateProgress() {
        updateSeekBar(true);
    }

    /**
     * Binds the views and restores the project when the fragment was recreated. It then rebuilds
     * the clip list and creates the player; a failure there is only logged. The subtitle manager
     * is created next, and onPrepared is reported last, after all of this setup.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hardware volume keys then adjust the music stream while this activity is in front.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mVideoView = getView().findViewById(R.id.surface);
        mVideoView.setLock(mVideoSurfaceLock);
        mVideoView.setVideoViewListener(this);
        mVideoView.setAutoPlay(mAutoPlay);
        mVideoView.setOnClickListener(this);
        mPlayerOverlay = getView().findViewById(R.id.vPlayerOverlay);
        mPlayButton = getView().findViewById(R.id.ivPlayerActionPlay);
        mPlayButton.setVisibility((mIsPlaying) ? View.GONE : View.VISIBLE);
        mPlayButton.setOnClickListener(this);


        mSurfaceParent = getView().findViewById(R.id.surfaceParent);

        // A project passed to newInstance takes precedence; the saved id is used only when none is
        // present.
        if (mProject == null && savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        if (mProject != null) {
            refreshClipList();
        }

        Logger.debug("init player");

        try {
            initPlayer();
        } catch (Exception e) {
            Logger.logException(e);
        }

        initSubtitleManager();

        if (mCallback != null) {
            mCallback.onPrepared();
        }
    }

    /**
     * Only the project id is saved; restoreState reloads everything else from the database.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mProject != null) {
            outState.putInt("video_id", mProject.getId());
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * A missing key reads as 0 from the Bundle; a failing query is logged and leaves mProject as
     * it was.
     */
    protected void restoreState(Bundle savedInstanceState) {
        int videoId = savedInstanceState.getInt("video_id");

        try {
            mProject = DatabaseManager.getInstance().getHelper().getDaoManager().getVideoProjects().queryForId(videoId);
            loadClips();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Stores null when there is no project, so getSubtitleManager tries again on its next call.
     */
    private void initSubtitleManager() {
        if (mProject != null) {
            mSubtitleManager = new SubtitleManager(getActivity());
            mSubtitleManager.setProject(mProject);
        } else {
            mSubtitleManager = null;
        }
    }

    /**
     * A tap on the surface or the play button toggles play and pause, based on the player's real
     * state.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.surface:
            case R.id.ivPlayerActionPlay:
                if (mPlayer.isPlaying()) {
                    pausePlayer();
                } else {
                    setPlayerEnabled(false);
                    startPlayback();
                }
                break;
        }
    }

    /**
     * The angle is negated before it reaches the texture renderer, and the view then reapplies the
     * rotation.
     */
    public void rotateTexture(int angle) {
        mVideoView.getTextureRender().setRotation(-angle);
        mVideoView.applyRotation();
    }

    @Override
    public void onVideoStarted() {
        scheduleProgressUpdate();
        setControlsVisible(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_glplayer, container, false);
    }

    /**
     * Releases the player, clip controller and view; mPlayer is set to null so that the later null
     * checks skip it.
     */
    @Override
    public void onDestroy() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        if (mClipController != null) {
            mClipController.release();
        }

        if (mVideoView != null) {
            mVideoView.release();
        }
        super.onDestroy();
    }

    /**
     * A player that is already paused turns auto-play off, so resuming does not start playback by
     * itself. Pending seek-bar seeks are dropped before the pause.
     */
    @Override
    public void onPause() {
        if (mPlayer != null && !mPlayer.isPlaying()) {
            mAutoPlay = false;
            mVideoView.setAutoPlay(false);
        }

        if (mSeekBar != null) {
            mSeekBar.cancelPendingSeek();
        }

        pausePlayer();

        try {
            mVideoView.onPause();
        } catch (Exception e) {
            Logger.logException(e);
        }

        super.onPause();
    }

    /**
     * The started notice goes out only while auto-play is still on, matching the onPause rule
     * above.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            mVideoView.onResume();

            if (mAutoPlay && mPlaybackListener != null) {
                mPlaybackListener.onPlaybackStarted();
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Like pausePlayer, but it does not stop the effect or notify the playback listener.
     */
    public void stopPlayback() {
        synchronized (mVideoSurfaceLock) {
            mPlayButton.setVisibility((mIsPlaying) ? View.GONE : View.VISIBLE);
            mPlayerOverlay.setVisibility(!(mIsPlaying) ? View.VISIBLE : View.GONE);

            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }

            cancelProgressUpdate();

            mClipController.stop();

            if (mSeekBar != null) {
                mSeekBar.setPlayMode(false);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mSubtitleManager != null) {
            mSubtitleManager.saveCurrent();
        }
    }

    @Override
    public void onVideoStopped() {
        mVideoView.setPreserveEGLContextOnPause(true);
        if (mPlaybackListener != null) {
            mPlaybackListener.onPlaybackStopped();
        }
    }

    /**
     * Forced, so the view applies the position even if it would otherwise skip it.
     */
    private void seekToPosition(int seconds) {
        seekToTime(seconds, true);
    }

    /**
     * The listener receives the clamped in-clip position and the seconds of the clips before it.
     */
    private void seekToTime(int seconds, boolean forced) {
        updatePosition(seconds, forced);

        if (mPlaybackListener != null) {
            mPlaybackListener.onSeek(mPositionSeconds, mCurrentClipInfo.getBeforeSeconds());
        }
    }

    /**
     * Negative positions are clamped, so -3 becomes 0 before the absolute time reaches the view.
     */
    private void updatePosition(int seconds, boolean forced) {
        mPositionSeconds = (seconds > 0) ? seconds : 0;
        mVideoView.setPosition(getAbsolutePosition(), forced);
    }

    /**
     * Only a one-clip project is reset to index 0; for longer projects the index is left
     * unchanged.
     */
    public void restartSingleClip() {
        if (mProject.getClipList().size() == 1) {
            setCurrentIndex(0);
        }
    }

    /**
     * From now on, prepareClip may auto-start and playClipPair reports index changes.
     */
    @Override
    public void onFirstFrameAvailable() {
        mPlayAfterSwitch = true;

        if (mCallback != null) {
            mCallback.onFirstFrame();
        }
    }

    /**
     * Only city themes restart playback when the video size changes.
     */
    @Override
    public void onVideoSizeChanged(int width, int height) {
        if (mTransitionMode.isCityTheme()) {
            restartPlayback();
        }
    }

    /**
     * Control visibility follows mIsPlaying, not the player. The listener is notified outside the
     * lock. mClipController and mEffectController are used unchecked, so initPlayer must have run.
     */
    public void pausePlayer() {
        synchronized (mVideoSurfaceLock) {
            setControlsVisible(mIsPlaying);
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.pause();
            }
            cancelProgressUpdate();

            mClipController.stop();

            if (mSeekBar != null) {
                mSeekBar.setPlayMode(false);
            }

            mEffectController.onStop();
        }
        if (mPlaybackListener != null) {
            mPlaybackListener.onPlaybackPaused();
        }
    }

    /**
     * true hides both the play button and the overlay; false shows both.
     */
    public void setControlsVisible(boolean playing) {
        mPlayButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
        mPlayerOverlay.setVisibility(!(playing) ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs only once the view is ready. When the last of several clips is within 500 of its end or
     * its frames are finished, playback wraps to clip 0 from mSeekPosition. For example, position
     * 9600 of a 10000 duration gives 10100 ≥ 10000, so it wraps.
     */
    public void startPlayback() {
        if (mVideoView.isReady()) {
            setControlsVisible(true);

            if (mPlaybackListener != null) {
                mPlaybackListener.onPlaybackStarted();
            }
            // in case to resume playback (so called repeat)
            if (mCurrentIndex + 1 == mClipList.size() && mClipList.size() > 1 &&
                    (mPlayer.getCurrentPosition() + 500 >= mPlayer.getDuration() || mPlayer.getFrameConsumer().isFinished())) {

                setCurrentIndex(0);
                mPlayer.pause();
                mPlayer.reset();

                if (mSeekBar != null) {
                    // Resetting the last percentage lets the backward-move guard in updateSeekBar
                    // accept the jump back to the start.
                    mSeekBar.setLastNotifiedPercentage(0.0f);
                }

                try {
                    VideoClip next = mCurrentIndex + 1 < mClipList.size() ? mClipList.get(mCurrentIndex + 1) : null;
                    playClipPair(mClipList.get(mCurrentIndex), next, mSeekPosition, false);

                    mPositionSeconds = mSeekPosition;
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }

            if (mSeekBar != null && mShowPlayMode) {
                mSeekBar.setPlayMode(true);
            }
            mPlayer.start();
            scheduleProgressUpdate();
            mEffectController.onStart();
        }
    }

    /**
     * Sets mIsPlaying to true first, so pausePlayer hides the controls during the reset. A
     * one-shot switch listener removes itself and starts playback once the view reports the clip
     * switch.
     */
    public void resetToFirstClip() {
        mIsPlaying = true;
        if (mPlayer != null && mPlayer.isPlaying()) {
            pausePlayer();
        }

        mClip = mClipList.get(0);
        mSeekPosition = 0;
        setCurrentIndex(0);
        seekToPosition(0);

        mVideoView.setVideoClipSwitcherListener(new VideoView.VideoClipSwitcherListener() {
            @Override
            public void onClipSwitched() {
                mVideoView.setVideoClipSwitcherListener(null);
                mIsPlaying = false;
                if (mPlayer != null) {
                    setPlayerEnabled(false);
                    startPlayback();
                }
            }
        });

        try {
            prepareCurrentClip();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * The preloaded next clip is looked up by getOrder() + 1, not by list index. Looping is on
     * only for a single-clip list with repeat-one set.
     */
    private void playClipAt(VideoClip clip, int position) throws Exception {
        Logger.debug("Run video " + clip.getType() + " file=" + clip.getFile() + " volume=" + clip.getVolumeScale());
        VideoClip next = null;
        if (mClipList.size() > 1 && clip.getOrder() + 1 < mClipList.size()) {
            next = mClipList.get(clip.getOrder() + 1);
        }
        playClipPair(clip, next, position, false);
        mPlayer.getFrameConsumer().setLooping(mClipList.size() == 1 && mRepeatOne);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.mAutoPlay = autoPlay;
    }

    public void setRepeatOne(boolean repeat) {
        this.mRepeatOne = repeat;
    }

    /**
     * The index comes from the clip's order value, which setCurrentIndex clamps into the list's
     * range.
     */
    public void setCurrentClip(VideoClip clip) {
        this.mClip = clip;
        if (mClip != null) {
            setCurrentIndex(clip.getOrder());
        }
    }

    /**
     * -1 maps to 0, and an index past the end is clamped to the last clip; for example, 5 in a
     * 3-clip list becomes 2. The clip info is then reloaded, but only when a project is set.
     */
    private void setCurrentIndex(int index) {
        if (index == -1) {
            mCurrentIndex = 0;
            Logger.debug(new IllegalArgumentException("ERROR: setCurrentIndex(-1)"));
        } else {
            mCurrentIndex = index;
        }

        if (mProject != null) {
            if (index >= mClipList.size()) {
                StringBuilder buf = new StringBuilder("");
                for (VideoClip clip : mClipList) {
                    buf.append(mClipList.indexOf(clip)).append(", ").append(clip.getOrder()).append("; ");
                }
                Logger.warn("currentIndex=" + index + " >=mList.size()=" + mClipList.size() + " ; mList (getOrder()): " + buf.toString());
                Logger.debug(new IndexOutOfBoundsException("FIX ME"));
                mCurrentIndex = mClipList.size() - 1;
            }

            VideoClip clip = mClipList.get(mCurrentIndex);
            setClipInfo(clip);
            Logger.debug("current index  " + mCurrentIndex + " before seconds " + clip.getSecondsBefore());
        }
    }

    public void setSeekFrame(int seekFrame) {
        mSeekFrame = seekFrame;
    }

    public void setNotifySeekBar(boolean notifySeekBar) {
        this.mNotifySeekBar = notifySeekBar;
    }

    public void setPlayerListener(PlaybackListener listener) {
        this.mPlaybackListener = listener;
    }

    public void setTouchListener(PreviewGestureAdapter listener) {
        this.mVideoTouchListener = listener;
    }

    private void setProject(VideoProject project) {
        this.mProject = project;
    }

    public interface PlaybackListener {
        public void onIndexChanged(int index);
        public void onSeek(int seconds, int totalSeconds);
        public void onPlaybackStarted();
        public void onPlaybackPaused();
        public void onPlaybackCompleted();
        public void onPlaybackStopped();
    }

    /**
     * The seek listener clamps percentages above 100 to 100; lower values pass through unchanged.
     */
    public void setSeekBar(PlayerSeekBarView seekBar) {
        this.mSeekBar = seekBar;
        if (mSeekBar != null) {
            mSeekBar.setOnPlayerSeekBarListener(new PlayerSeekBarView.SeekListener() {
                @Override
                public void onSeekPercentage(float percentage) {
                    if (percentage > 100.0f) {
                        percentage = 100.0f;
                    }
                    seekToPercent(percentage);
                }
            });
        }
    }

    /**
     * Pauses, maps the percentage to {clip index, offset in clip, seconds before clip}, and
     * notifies the listener at once. The actual clip switch then runs as a SeekTask on the serial
     * executor.
     */
    public void seekToPercent(float percentage) {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                pausePlayer();
            }
            int[] args = calculateClipPosition(percentage);
            int seek = args[1];

            if (mPlaybackListener != null) {
                mPlaybackListener.onSeek(seek, args[2]);
            }

            Logger.debug("setPositionInPercentage " + percentage);
            new SeekTask().executeOnExecutor(mExecutor, new Integer[] {args[0], seek});
        }
    }

    /**
     * Index changes are reported only after a first frame, so the first load stays silent.
     */
    private void playClipPair(final VideoClip first, VideoClip second, int seconds, boolean forced) throws Exception {
        if (mPlayAfterSwitch) {
            notifyIndexChanged(mCurrentIndex);
        }
        mVideoView.playClips(first, second, seconds, forced);
    }

    private void seekToClip(VideoClip nextClip) {
        seekToClipIndex(0, nextClip);
    }

    /**
     * Keeps the player's prepared next clip and continues into it, reporting the index every time.
     */
    private void seekToClipIndex(int seconds, VideoClip second) {
        notifyIndexChanged(mCurrentIndex);
        mVideoView.continueWithClip(seconds, second);
    }

    private void notifyIndexChanged(int index) {
        if (mPlaybackListener != null) {
            mPlaybackListener.onIndexChanged(index);
        }
    }

    /**
     * Scales the percentage to an absolute frame and finds the clip whose frame range holds it.
     * For example, 120 frames at 50% gives frame 60; a clip with 40 frames before it and 30 frames
     * covers 40 to 69, so its offset is (60 - 40) * framesDuration. A frame past every range, such
     * as 100%, falls through to the last clip's end.
     */
    private int[] calculateClipPosition(float position) {
        int[] args;
        // scale to absolute frame
        final float pos = mProject.getVideoFramesCount() * position / 100.0f;

        int index = 0;
        for (VideoClip clip : mClipList) {
            if (pos >= clip.getFramesBefore() && pos < clip.getFramesBefore() + clip.getVideoFrames().size()) {
                int offset = (int) ((pos - clip.getFramesBefore()) * clip.getFramesDuration());
                args = new int[] {index, offset, clip.getSecondsBefore()};
                return args;
            }
            index++;
        }
        // output the last to prevent stick
        VideoClip end = mClipList.get(mClipList.size() - 1);
        args = new int[] {mClipList.size() - 1, end.getDuration(), end.getSecondsBefore()};
        return args;
    }

    /**
     * A different index either continues into the player's preloaded next clip or prepares a new
     * pair with a forced start. The same index just seeks the player, and an IllegalStateException
     * there is logged. The position is always forced to the new offset afterwards.
     */
    private void switchClipAt(int index, int seconds) {

        long start = System.currentTimeMillis();

        if (mCurrentIndex != index) {
            Logger.debug("=== Another clip run");

            setCurrentIndex(index);

            try {
                VideoClip first = mClipList.get(index);

                if (mPlayer.getNextClip() != null && first.getId() == mPlayer.getNextClip().getId()) {
                    Logger.debug("... switch to next clip without player prepare");
                    VideoClip second = mClipList.size() > 1 && mCurrentIndex + 1 < mClipList.size() ? mClipList.get(mCurrentIndex + 1) : null;
                    seekToClipIndex(seconds, second);
                } else {
                    Logger.debug("... switch to next clip with player prepare");
                    VideoClip second = mClipList.size() > 1 && mCurrentIndex + 1 < mClipList.size() ? mClipList.get(mCurrentIndex + 1) : null;
                    playClipPair(mClipList.get(index), second, seconds, true);
                }
                mVideoView.setShowFirstFrame(true);
            } catch (Exception e) {
                Logger.logException(e);
            }
        } else {
            Logger.debug("current clip run");
            if (mPlayer != null) {
                try {
                    mPlayer.seekTo(seconds);
                } catch (IllegalStateException e) {
                    Logger.logException(e);
                }
            }
        }

        Logger.debug("time took " + (System.currentTimeMillis() - start));

        updatePosition(seconds, true);
    }

    /**
     * Also sets the in-clip position, so getAbsolutePosition reflects the seek before playback
     * starts.
     */
    public void setSeekPosition(int position) {
        this.mSeekPosition = position;
        setPositionSeconds(position);
    }

    private void setPositionSeconds(int seconds) {
        this.mPositionSeconds = seconds;
    }

    /**
     * NONE until setTransitionMode is called, so shiftForTransition applies no shift by default.
     */
    private Theme mTransitionMode = Theme.NONE;

    public void setTransitionMode(Theme mode) {
        this.mTransitionMode = mode;
    }

    /**
     * Each call posts one more run, so a start should be paired with cancelProgressUpdate.
     */
    private void scheduleProgressUpdate() {
        mHandler.postDelayed(mUpdateRunnable, mUpdateIntervalMs);
    }

    private void cancelProgressUpdate() {
        mHandler.removeCallbacks(mUpdateRunnable);
    }

    /**
     * When the intent's clip_id extra is 0 or absent, all project clips are kept; otherwise only
     * the clip with mClip's id is kept. mClip is replaced by the project's instance of that id.
     * Without mClip, the project's first clip becomes mClip and every clip is added.
     */
    public void refreshClipList() {
        mClipList.clear();
        boolean keepAllClips = getActivity().getIntent().getIntExtra("clip_id", 0) == 0;
        if (mClip != null && mProject != null) {
            for (VideoClip clip : mProject.getClipList()) {
                boolean isFound = false;
                if (clip.getId() == mClip.getId()) {
                    mClip = clip;
                    isFound = true;
                }

                if (isFound || keepAllClips) {
                    mClipList.add(clip);
                }
            }
        } else if (mClip != null) {
            mClipList.add(mClip);
        } else {
            boolean isFirst = true;
            for (VideoClip clip : mProject.getClipList()) {
                if (isFirst) {
                    mClip = clip;
                    isFirst = false;
                }
                mClipList.add(clip);
            }
        }

        Logger.debug("media list size " + mClipList.size());
    }

    /**
     * While editing, the current subtitle is drawn selected so it can be moved on the preview.
     */
    public void setSubtitleEditMode(boolean editing) {
        // The subtitle is chosen on the calling thread, and the selection runs on the view's event
        // queue.
        final SubtitleData subtitle = editing ? getSubtitleManager().getCurrentSubtitle() : null;
        mVideoView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mVideoView.getTextureRender().getSubtitleRenderer().selectSubtitle(subtitle);
            }
        });
        mVideoView.requestRender();
    }

    /**
     * Draws the project's subtitles anew after they changed.
     */
    public void refreshSubtitles() {
        // The rebuild runs on the view's event queue, and a render is then requested.
        mVideoView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mVideoView.getTextureRender().getSubtitleRenderer().rebuildSubtitles();
            }
        });
        mVideoView.requestRender();
    }

    /**
     * A failed database refresh is logged, and the project keeps its loaded data. The background
     * color array is set to null and then read back for the renderer.
     */
    public void refreshProject() {
        try {
            mProject.refresh();
        } catch (SQLException e) {
            Logger.error(e.toString());
        }
        mProject.setBackgroundColorArray(null);
        mVideoView.getTextureRender().setBackgroundColor(mProject.getBackgroundColorArray());
    }

    public void updateOrientation() {
        applyOrientation(mProject.getOrientation());
    }

    /**
     * Does nothing without a view. The video is sized and shown at once, its layout is refreshed
     * 300 ms later, and the current subtitle is reapplied.
     */
    public void applyOrientation(VideoSettings.Orientation orientation) {
        if (getView() != null) {
            layoutVideo(orientation);
            mVideoView.setVisibility(View.VISIBLE);
            // once it's all layout'ed
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mVideoView.refreshLayout();
                }
            }, 300L);
            applyCurrentSubtitle();
        }
    }

    /**
     * Landscape fills the width and scales the height: a 1280x720 size on a 1080-wide parent gives
     * 720 * 1080 / 1280 = 607. Square takes the smaller parent side. Any other orientation fills
     * the height and scales the width: 720x1280 on a 1920-high parent gives 1080.
     */
    private void layoutVideo(VideoSettings.Orientation orientation) {
        Point videoSize = VideoSettings.getDefaultResolutionSizeBasedOnOrientation(orientation);
        int parentWidth = ((View) mSurfaceParent.getParent()).getWidth();
        int parentHeight = ((View) mSurfaceParent.getParent()).getHeight();

        int width;
        int height;
        if (orientation == VideoSettings.Orientation.LANDSCAPE) {
            width = FrameLayout.LayoutParams.MATCH_PARENT;
            height = (videoSize.y * parentWidth) / videoSize.x;
        } else if (orientation == VideoSettings.Orientation.SQUARE) {
            width = height = Math.min(parentWidth, parentHeight);
        } else {
            width = (videoSize.x * parentHeight) / videoSize.y;
            height = FrameLayout.LayoutParams.MATCH_PARENT;
        }

        Logger.debug("Update video layout size: " + width + "x" + height + "; parent " + parentWidth + "x" + parentHeight);

        setVideoSize(width, height);
    }

    /**
     * The cast requires mSurfaceParent's layout params to be FrameLayout params.
     */
    private void setVideoSize(int width, int height) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSurfaceParent.getLayoutParams();
        params.width = width;
        params.height = height;
        mSurfaceParent.requestLayout();
    }

    /**
     * Reads mSubtitleManager directly, unlike getSubtitleManager, so it relies on
     * initSubtitleManager having run.
     */
    private void applyCurrentSubtitle() {
        setSubtitle(mSubtitleManager.getCurrentSubtitle());
    }

    public void setEffectController(GlFilter controller) {
        mEffectController = controller;
    }

    /**
     * The effect is stopped first when idle, then handed to the view.
     */
    public void setEffectAndRefresh(GlFilter controller) {
        this.mEffectController = controller;
        refreshEffectIfIdle();
        mVideoView.setEffect(controller);
    }

    /**
     * Stops the effect only when no player exists or the player is paused.
     */
    public void refreshEffectIfIdle() {
        if (mPlayer == null || !mPlayer.isPlaying()) {
            mEffectController.onStop();
        }
    }

    /**
     * The order is overlay source first, then the view's effect, then the overlay filter type.
     */
    public void applyEffect(GlFilter filter) {
        applySource(filter.getType());
        applyEffectToView(filter);
        applyFilter(filter.getType());
    }

    private void applyEffectToView(GlFilter filter) {
        mVideoView.applyEffect(filter);
    }

    public void applyTransition(Theme transitionMode) {
        mVideoView.applyTheme(transitionMode);
    }

    /**
     * Queued, so the filter type is set later on the view's event queue.
     */
    public void applyFilter(final VideoFilter filter) {
        mVideoView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mVideoView.getTextureRender().getOverlayFilter().setFilterType(filter);
            }
        });
    }

    /**
     * For filters whose isRunny() is true, the running overlay is stopped and the filter's asset
     * is played as the overlay; failures are logged. Any other filter, or a missing player, turns
     * the overlay off.
     */
    public void applySource(VideoFilter filter) {
        if (mPlayer != null && filter.isRunny()) {
            try {
                mPlayer.stopOverlay();
                mVideoView.setOverlayEnabled(true);
                mPlayer.playOverlay(filter.openFilterAsset(getActivity()));
            } catch (Exception e) {
                Logger.logException(e);
            }
        } else {
            mVideoView.setOverlayEnabled(false);
        }
    }

    public PlayerSeekBarView getSeekBar() {
        return mSeekBar;
    }

    /**
     * Only stored; setupVideoView passes it to the view, so it must be set before initPlayer.
     */
    public void setSeekEnabled(boolean enabled) {
        mSeekEnabled = enabled;

    }

    /**
     * Applied at once when the view and its renderer exist; otherwise setupVideoView applies it
     * later.
     */
    public void setFlipEnabled(boolean enabled) {
        mFlipEnabled = enabled;
        if (mVideoView != null && mVideoView.getTextureRender() != null) {
            mVideoView.setFlipEnabled(enabled);
        }
    }

    public void setAutoAdvance(boolean enabled) {
        mAutoAdvance = enabled;
    }


    /**
     *  Performs seeks off the UI thread.
     */
    private class SeekTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return seekInBackground((Integer[]) params);
        }

        protected Boolean seekInBackground(Integer... params) {
            if (getView() == null || mPlayer == null) {
                return true;
            }
            switchClipAt(params[0], params[1]);
            return true;
        }

    }

    /**
     * loadClip pauses and re-prepares without moving the seek bar. The posted step then seeks both
     * the player and the tracked position, but only when the player is active.
     */
    public void seekToClipAndPlay(VideoClip nextClip, final int seekPosition) throws Exception {
        setClipInfo(nextClip);

        loadClip(nextClip, true);
        getView().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mPlayer.isActive()) {
                        setPositionSeconds(seekPosition);
                        mPlayer.seekTo(seekPosition);
                        seekToPosition(seekPosition);
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        });
    }

    /**
     * A looping player is left alone. A negative position is only logged. Otherwise the next clip
     * plays when one remains; at the end, playback repeats from clip 0 or finishes and is reported
     * as completed.
     */
    private class MediaPlayerCompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            synchronized (mVideoSurfaceLock) {

                if (mp != null && mp.isLooping()) {
                    return;
                }

                if (mPositionSeconds < 0) {
                    Logger.error("MediaPlayer onCompletion error!");
                } else if (mClipList.size() > 1 && mCurrentIndex + 1 < mClipList.size()) {
                    // The theme intro sits at index 0 in city themes, so it is ended when that
                    // clip completes.
                    if (mCurrentIndex == 0 && mTransitionMode.isCityTheme()) {
                        mVideoView.endThemeIntro();
                    }
                    // The index moves first so setCurrentIndex loads the clip info of the new
                    // clip. The clip after it is then handed over as the one to preload.
                    mCurrentIndex++;
                    setCurrentIndex(mCurrentIndex);

                    VideoClip nextClip = mCurrentIndex + 1 < mClipList.size() ? mClipList.get(mCurrentIndex + 1) : null;

                    seekToClip(nextClip);
                } else {

                    // Resetting the last percentage lets the bar move back to the start at the
                    // next update.
                    if (mSeekBar != null) {
                        mSeekBar.setPlayMode(false);
                        mSeekBar.setLastNotifiedPercentage(0.0f);
                    }

                    if (mRepeatOne) {
                        resetToFirstClip();
                    } else {
                        setControlsVisible(mIsPlaying);
                        cancelProgressUpdate();
                        mClipController.stop();

                        if (mPlaybackListener != null) {
                            mPlaybackListener.onPlaybackCompleted();
                        }

                        if (mAutoAdvance) {
                            try {
                                if (getCurrentIndex() == 0) {
                                    mp.getTrackInfo();
                                }

                                // With auto advance, a finished list is loaded back at its first
                                // clip, ready for the next start, which Play makes.
                                mPlayAfterSwitch = false;
                                mVideoView.setAutoPlay(false);
                                // Moves the seek bar smoothly back to the first clip.
                                switchToClip(mClipList.get(0), true);
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                        }
                    }
                }
            }
        }
    }

}
