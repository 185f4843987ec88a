/*
 * Lets the user pick a playback speed and a trim range for one clip of a project, previews the
 * result, then re-encodes the clip at that speed. onCreate loads the project and clip from the
 * intent ids, builds thumbnail frames, adds the player fragment, and sets up the trim view and
 * speed slider. Trim callbacks move the player's start and end bounds, and the slider changes the
 * speed of the player's clock. The Next click copies the trim range and, unless speed is 1.0,
 * checks free space and runs ExportTask. ExportTask transcodes in the background, points the clip
 * at the new file, recounts the project and finishes with RESULT_OK.
 */
package com.dalderel.app.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoClipManager;
import com.dalderel.app.entity.VideoFrame;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.ui.adapter.TrimFrameAdapter;
import com.dalderel.app.ui.dialog.AlertDialogs;
import com.dalderel.app.ui.fragment.MoviePlayerFragment;
import com.dalderel.app.ui.widget.PlayerSeekBarView;
import com.dalderel.app.ui.widget.TrimView;
import com.dalderel.app.video.ErrorHandler;
import com.dalderel.app.video.FrameLoader;
import com.dalderel.app.video.VideoDurationReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import unnamed.DensityUtils;
import unnamed.FileUtils;
import unnamed.Logger;
import unnamed.SpeedSettings;
import unnamed.VideoExporter;

import video.shows.videoshow.video.R;

public class AdjustSpeedVideoActivity extends BaseActivity implements TrimView.TrimViewListener {

    @BindView(R.id.psTrimScreenshots)
    PlayerSeekBarView mListScreenshots;

    @BindView(R.id.cvTrimView)
    TrimView mTrimView;

    @BindView(R.id.tvSpeedValue)
    TextView mTvSpeedValue;

    /**
     * Speed factor between 0.3 and 3.0 as set by the slider, 1.0 until the user moves it;
     * ExportTask reads it on its background thread.
     */
    private float speed;
    /**
     * Copied from the trim view in applySpeed and read by ExportTask when it builds the speed
     * settings.
     */
    private int startTrim;
    private int endTrim;

    private VideoProject project;
    private VideoClip clip;
    private MoviePlayerFragment playerFragment;
    private FrameLoader mFrameLoader;
    private TrimFrameAdapter mFrameAdapter;

    /**
     * Shared by the frame loader and the adapter; stays null if generating the frames throws.
     */
    private List<VideoFrame> frames = null;

    public AdjustSpeedVideoActivity() {
        speed = 1.f;
    }

    /**
     * loadProjectAndClip reads both ids back under these keys and falls back to 0 when one is
     * missing.
     */
    public static Intent createIntent(Context context, int videoId, int clipId) {
        Intent intent = new Intent(context, AdjustSpeedVideoActivity.class);
        intent.putExtra("video_id", videoId);
        intent.putExtra("clip_id", clipId);
        return intent;
    }

    /**
     * Needs project and clip loaded. It is also called again after a failed or cancelled export,
     * because onPreExecute removes the player.
     */
    protected void addPlayerFragment() {
        playerFragment = new MoviePlayerFragment();
        playerFragment.setVideoProject(project);
        playerFragment.setClip(clip);
        replaceFragment(R.id.flPlayerContainer, playerFragment);
    }

    @SuppressWarnings("NullableProblems")
    public void setupSpeedSeekBar() {
        SeekBar sbAdjustSpeed = findViewById(R.id.sbAdjustSpeed);

        sbAdjustSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user change speed, so progress set from code leaves it alone.
                if (fromUser) {

                    // progress 50..100 maps to 1.0x..3.0x, progress 0..50 maps to 0.3x..1.0x
                    if (progress >= 50) {
                        // Progress 75 gives 1 + 2 * 25 / 50 = 2.0, and progress 100 gives 3.0;
                        // progress 50 gives exactly 1.0, the value applySpeed checks for.
                        speed = 1 + 2 * (progress - 50f) / 50.f;
                    } else {
                        // Progress 25 gives 0.3 + 0.7 * 25 / 50 = 0.65, and progress 0 gives 0.3.
                        speed = 0.3f + 0.7f * progress / 50.f;
                    }
                    mTvSpeedValue.setText(formatSpeed(speed));
                    // The speed is pushed to the preview only while a player and its clock exist;
                    // during an export the fragment is null, so only the label changes.
                    if (playerFragment != null && playerFragment.getPlaybackClock() != null) {
                        playerFragment.getPlaybackClock().setSpeed(speed);
                        playerFragment.getPlaybackClock().reset();
                        Logger.debug("set new speed " + speed);
                    } else {
                        Logger.warn("video player fragment is null");
                    }

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    protected void setupScreenshots() {
        mFrameLoader = new FrameLoader(this, getWindowManager().getDefaultDisplay());

        try {
            int frameCount = 6;
            // If the query throws, setFrames is skipped and the adapter below receives a null
            // list.
            frames = VideoClipManager.generateVideoFrames(clip, frameCount);
            mFrameLoader.setFrames(frames);
        } catch (SQLException e) {
            Logger.error(e);
        }

        mFrameLoader.setFrameListener(new FrameLoader.FrameListener() {
            @Override
            public void onFrameLoaded(VideoFrame frame) {
                // The callback may come from another thread, so the adapter is notified on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mFrameAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

        mFrameAdapter = new TrimFrameAdapter();
        // Rotates the thumbnails by the clip's angle so they match the preview.
        mFrameAdapter.setRotation(clip.getRotateAngle());
        mFrameAdapter.setFrames(frames);
        mListScreenshots.setAdapter(mFrameAdapter);
    }

    private void setupTrimView() {
        // The trim range starts as the whole clip, from 0 to its duration.
        mTrimView.setDuration(clip.getDuration());

        mTrimView.setTrimViewListener(this);
        mTrimView.setStartTrim(0);
        mTrimView.setEndTrim(clip.getDuration());
    }

    protected void loadProjectAndClip() {
        int videoId = getIntent().getIntExtra("video_id", 0);
        int clipId = getIntent().getIntExtra("clip_id", 0);

        // Any exception, including one from a null clip on the debug line, is only logged, which
        // leaves project or clip null for the setup steps that follow.
        try {
            project = getDaoManager().getVideoProjects().queryForId(videoId);
            clip = getDaoManager().getVideoClips().queryForId(clipId);
            Logger.debug("clip duration " + clip.getDuration());
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the Next button is handled here; every other click goes to BaseActivity.
        switch (v.getId()) {
            case R.id.tvMainNext:
                applySpeed();
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adjust_speed);

        // Must run before the setup calls below, which use the bound fields.
        ButterKnife.bind(this);

        Logger.trace();

        setTitleResource(R.string.adjust_clip_speed);

        // The order matters: project and clip must be loaded before the screenshots, player and
        // trim view read them.
        loadProjectAndClip();
        setupScreenshots();

        addPlayerFragment();

        setupTrimView();

        setupSpeedSeekBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Logger.debug("on destroy");

        if (mFrameLoader != null) {
            // Nulling the loader keeps the later pause and resume checks from reaching a released
            // loader.
            mFrameLoader.release();
            mFrameLoader = null;
        }
    }

    @Override
    public void onEndTrimChanged(int position) {
        // Playback is paused before the end bound moves, then the player seeks to that bound.
        // Player errors are only logged, and nothing happens while an export has removed the
        // fragment.
        if (playerFragment != null) {
            if (playerFragment.getPlayer().isPlaying()) {
                playerFragment.pausePlayback();
            }

            try {
                playerFragment.getPlayer().setEndPosition(position);
                playerFragment.getPlayer().seekTo(position);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Logger.debug("on pause");

        if (mFrameLoader != null) {
            mFrameLoader.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.debug("on resume");

        if (mFrameLoader != null) {
            mFrameLoader.resume();
        }
    }

    @Override
    public void onStartTrimChanged(int position) {
        // Mirrors onEndTrimChanged for the start bound: pause, set the start, then seek to it.
        if (playerFragment != null) {
            if (playerFragment.getPlayer().isPlaying()) {
                playerFragment.pausePlayback();
            }

            try {
                playerFragment.getPlayer().setStartPosition(position);
                playerFragment.getPlayer().seekTo(position);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    @Override
    public void onTrimChanged(int start, int end, boolean isStartChanged) {
        // Sets both bounds without pausing or seeking. Unlike the single-bound callbacks,
        // exceptions from the player are not caught here.
        if (playerFragment != null) {
            playerFragment.getPlayer().setStartPosition(start);
            playerFragment.getPlayer().setEndPosition(end);
        }
    }

    @Override
    public void onTrimFinished() {
        // noop
    }

    @SuppressWarnings("WeakerAccess")
    private String formatSpeed(float speed) {
        // 2.0f gives "2.0x"; the default locale picks the decimal separator, so some locales show
        // "2,0x".
        return String.format(Locale.getDefault(), "%.1fx", speed);
    }

    private void applySpeed() {
        boolean playbackInProcess = false;

        // Wrapped in try so that a missing player or fragment counts as not playing.
        try {
            playbackInProcess = playerFragment.getPlayer().isPlaying();
        } catch (Exception e) {
            Logger.debug(e);
        }
        if (playbackInProcess) {
            playerFragment.pausePlayback();
        }

        // Copied into fields because ExportTask reads them from its background thread.
        startTrim = mTrimView.getStartTrim();
        endTrim = mTrimView.getEndTrim();
        Logger.debug("applied speed " + speed);

        // This exact float compare holds only for the initial value or slider progress 50. In that
        // case nothing is exported and the activity finishes without setting a result.
        if (speed == 1.f) {
            finish();
        } else {
            // A 100 MB clip needs 100 * 1.2 / 2.0 = 60 MB at 2.0x but 240 MB at 0.5x, so slower
            // speeds need more room.
            double requiredFreeSpace = clip.calculateFilesizeInMb() * 1.2 / speed;

            if (DensityUtils.getFreeSpaceMb() < requiredFreeSpace) {
                // When space looks short, the user can still export by answering yes; any other
                // answer leaves the screen as it is.
                AlertDialogs.showYesNoDialog(
                    AdjustSpeedVideoActivity.this,
                    R.string.app_name,
                    R.string.project_no_space,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                new ExportTask().execute();
                            }
                        }
                    });
            } else {
                new ExportTask().execute();
            }
        }
    }


    private void releasePlayer() {
        try {
            // If removal throws, the error is logged and playerFragment keeps its value.
            removeFragment(playerFragment);
            playerFragment = null;
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    public void finish() {
        // Removes the player before the activity closes, on success and on the 1.0x path alike.
        releasePlayer();
        super.finish();
    }

    /**
     * Runs the transcode off the UI thread. error carries any failure from doInBackground to the
     * UI-thread callbacks, and the return value is not used for the outcome.
     */
    private class ExportTask extends AsyncTask<Void, Integer, String> {
        private Exception error;
        private VideoExporter exporter;
        private ProgressDialog progressDialog;

        protected String exportVideo(Void... params) {
            // Stays null if a step before createOutputPath throws, and that null is what the catch
            // block passes to deleteFile.
            String outputPath = null;

            try {
                SpeedSettings settings = new SpeedSettings();
                settings.setStartTime(startTrim);
                settings.setEndTime(endTrim);
                settings.setSpeed(speed);

                FileUtils.prepareDirectory(1);
                outputPath = FileUtils.createOutputPath(1);
                exporter = new VideoExporter(AdjustSpeedVideoActivity.this, project);
                exporter.setSpeedMode(true);
                exporter.setSpeedSettings(settings);
                exporter.setOutputPath(outputPath);
                exporter.setProgressListener(new VideoExporter.ExportProgressListener() {
                    @Override
                    public void onProgress(int progress) {
                        // Forwards the exporter's progress to onProgressUpdate on the UI thread.
                        publishProgress(progress);
                    }
                });

                exporter.transcode(clip);

                // A cancelled task skips every update below, so the clip keeps its old file and
                // duration.
                if (!isCancelled()) {
                    Logger.debug("adjust speed action time " + startTrim + " - " + endTrim + "; result = ");
                    // A failed export keeps the original.
                    if (!new File(outputPath).exists()) {
                        throw new FileNotFoundException("Output file doesn't exist.");
                    }

                    // The old file is deleted only after the clip and the project point at the new one.
                    String oldFile = clip.isServiceFile() && project.canDeleteFile(clip) ? clip.getFile() : null;

                    project.deleteClipFramesIfNotUsed(clip);
                    // The clip's old duration is taken off the project before the clip gets the
                    // new one read from the output file.
                    project.decreaseDuration(clip.getDuration());

                    int newDuration = VideoDurationReader.readDuration(outputPath);
                    Logger.debug("new video clip duration " + newDuration);

                    clip.setDuration(newDuration);
                    clip.setFile(outputPath);
                    clip.setServiceFile(true);
                    // The picture is cleared and frames are generated again, because both came
                    // from the old file.
                    clip.setPicture(null);

                    VideoClipManager.generateVideoFrames(clip);

                    clip.update();
                    // The total is summed from the clips as they are stored now.
                    project.refresh();
                    project.recountVideoDurationAndFrames();
                    if (oldFile != null) {
                        new File(oldFile).delete();
                    }
                }
            } catch (Exception e) {
                // Any failure is stored for onExportFinished, and the output file is deleted.
                error = e;
                Logger.debug(e);
                FileUtils.deleteFile(outputPath);
            }
            Logger.debug("finish before cancelled");

            // Returns null on every path; callers learn the outcome from error.
            return null;
        }

        protected void onExportFinished(String result) {
            // The activity may have been destroyed during the export, in which case nothing on
            // screen is touched.
            if (!isDestroyed()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (error == null) {
                    // finish also calls releasePlayer, which here meets a fragment already removed
                    // by onPreExecute.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    ErrorHandler.showError(AdjustSpeedVideoActivity.this, error);
                    // The player was removed in onPreExecute, so it is restored to let the user
                    // try again.
                    if (playerFragment == null) {
                        addPlayerFragment();
                    }
                }
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            return exportVideo(params);
        }

        @Override
        protected void onCancelled(String result) {
            // After cancel(true), this runs in place of onPostExecute, so onExportFinished is not
            // called.
            onCancelledResult(result);
        }

        @Override
        protected void onPostExecute(String result) {
            onExportFinished(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(AdjustSpeedVideoActivity.this);
            // The user can cancel with the back key or the Cancel button, but not by touching
            // outside the dialog.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancels the task and also flags the exporter, which may still be null if the
                    // task is cancelled before exportVideo creates it.
                    cancel(true);
                    if (exporter != null) {
                        exporter.setCancelled(true);
                    }
                }
            });
            progressDialog.setMessage(getString(R.string.adjusting_speed));
            progressDialog.show();

            // The preview player is removed for the export; onExportFinished or onCancelledResult
            // puts it back if the export fails or is cancelled.
            releasePlayer();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        protected void onCancelledResult(String result) {
            super.onCancelled(result);

            // The dialog has already closed through its own cancel, so only the player needs
            // restoring.
            if (playerFragment == null) {
                addPlayerFragment();
            }
        }

        protected void updateProgress(Integer... values) {
            // Only the first value of each publishProgress call is used.
            progressDialog.setProgress(values[0]);
        }
    }

}
