/*
 * Screen for adjusting one clip's colours. It loads the project and clip named by the launching
 * intent and shows the clip in a looping VideoPlayerFragment that renders through a
 * ColorAdjustFilter. The user picks one of six adjustments and sets it with the seek bar. Tapping
 * next re-encodes the clip through that same filter in ExportFilterTask, points the clip at the
 * new file and finishes with RESULT_OK. The filter, the FilterAdjustments built around it and
 * currentFilter are shared by the seek bar, the player and the exporter, so onCreate creates them
 * before it sets up the player and seek bar.
 */
package com.dalderel.app.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoClipManager;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.ui.dialog.AlertDialogs;
import com.dalderel.app.ui.fragment.VideoPlayerFragment;
import com.dalderel.app.video.ErrorHandler;

import java.io.File;
import java.io.FileNotFoundException;

import unnamed.ColorAdjustFilter;
import unnamed.DensityUtils;
import unnamed.FileUtils;
import unnamed.FilterAdjustments;
import unnamed.Logger;
import unnamed.TextureType;
import unnamed.VideoExporter;

import video.shows.videoshow.video.R;

import static unnamed.FilterAdjustments.AdjustmentType.BRIGHTNESS;
import static unnamed.FilterAdjustments.AdjustmentType.CONTRAST;
import static unnamed.FilterAdjustments.AdjustmentType.HUE;
import static unnamed.FilterAdjustments.AdjustmentType.SATURATION;
import static unnamed.FilterAdjustments.AdjustmentType.SHADOWS;
import static unnamed.FilterAdjustments.AdjustmentType.VIBRANCE;

public class AdjustDisplayActivity extends BaseFullscreenActivity
{
    @BindView(R.id.rootView)
    ViewGroup mRootView;

    @BindView(R.id.sbAdjustDisplayVolume)
    SeekBar mSeekBar;

    private VideoProject project;
    private VideoClip clip;
    private VideoPlayerFragment filterFragment;
    /**
     * Item last marked activated, so the next selection can clear it; null until the first call
     * from onCreate.
     */
    private View lastFilterView;
    /**
     * Adjustment that seek bar changes are written to; starts as brightness to match the item that
     * onCreate selects.
     */
    private FilterAdjustments.AdjustmentType currentFilter = BRIGHTNESS;

    private ColorAdjustFilter renderer;
    private FilterAdjustments filterManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adjust_display);

        ButterKnife.bind(this);
        Logger.init();

        setTitleResource(R.string.adjust_display);
        loadIntentData();

        // The same renderer object becomes the player's effect controller and the exporter's
        // filter, so the preview and the export apply the same settings.
        renderer = new ColorAdjustFilter(TextureType.SAMPLER_EXTERNAL_OES);
        filterManager = new FilterAdjustments(renderer);

        // Pushes the current values of all six adjustments into the renderer before the player
        // starts using it.
        applyFilterValues(renderer);
        attachPlayer();
        initSeekBar();
        // Selecting brightness here marks its item, shows its arrow and sets the seek bar to its
        // percent.
        onClickFilter(findViewById(R.id.llAdjustDisplayBrightness));
    }

    @OnClick(R.id.tvMainNext)
    void onClickDone()
    {
        applyFilterAndExit();
    }

    private void hideFilterArrows()
    {
        findViewById(R.id.ivAdjustDisplayBrightnessArrow).setVisibility(View.INVISIBLE);
        findViewById(R.id.ivAdjustDisplayContrastArrow).setVisibility(View.INVISIBLE);
        findViewById(R.id.ivAdjustDisplayHueArrow).setVisibility(View.INVISIBLE);
        findViewById(R.id.ivAdjustDisplaySaturationArrow).setVisibility(View.INVISIBLE);
        findViewById(R.id.ivAdjustDisplayVibranceArrow).setVisibility(View.INVISIBLE);
        findViewById(R.id.ivAdjustDisplayShadowArrow).setVisibility(View.INVISIBLE);
    }

    /**
     * Selects the adjustment for the tapped item: clears the previous item, hides all six arrows,
     * then shows only the matching arrow. An id outside the six cases leaves currentFilter
     * unchanged but still activates the view and hides every arrow.
     */
    public void onClickFilter(View view)
    {
        if (lastFilterView != null)
        {
            lastFilterView.setActivated(false);
        }

        view.setActivated(true);
        hideFilterArrows();

        switch (view.getId())
        {
            case R.id.llAdjustDisplayBrightness:
                currentFilter = BRIGHTNESS;
                findViewById(R.id.ivAdjustDisplayBrightnessArrow).setVisibility(View.VISIBLE);
                break;
            case R.id.llAdjustDisplayContrast:
                currentFilter = CONTRAST;
                findViewById(R.id.ivAdjustDisplayContrastArrow).setVisibility(View.VISIBLE);
                break;
            case R.id.llAdjustDisplayHue:
                currentFilter = HUE;
                findViewById(R.id.ivAdjustDisplayHueArrow).setVisibility(View.VISIBLE);
                break;
            case R.id.llAdjustDisplaySaturation:
                currentFilter = SATURATION;
                findViewById(R.id.ivAdjustDisplaySaturationArrow).setVisibility(View.VISIBLE);
                break;
            case R.id.llAdjustDisplayVibrance:
                currentFilter = VIBRANCE;
                findViewById(R.id.ivAdjustDisplayVibranceArrow).setVisibility(View.VISIBLE);
                break;
            case R.id.llAdjustDisplayShadow:
                currentFilter = SHADOWS;
                findViewById(R.id.ivAdjustDisplayShadowArrow).setVisibility(View.VISIBLE);
                break;
        }

        // setProgress can fire the seek bar listener, but currentFilter has already been switched,
        // so the listener only writes the new adjustment's own percent back.
        mSeekBar.setProgress(filterManager.getAdjustmentPercent(currentFilter));
        lastFilterView = view;
    }

    private void loadIntentData()
    {
        // A missing extra gives id 0.
        int videoId = getIntent().getIntExtra("video_id", 0);
        int clipId = getIntent().getIntExtra("clip_id", 0);
        // A failed query is only logged, which leaves project or clip null for the code that
        // follows.
        try
        {
            project = getDaoManager().getVideoProjects().queryForId(videoId);
            clip = getDaoManager().getVideoClips().queryForId(clipId);
            Logger.debug("clip id " + clip);
        } catch (Exception e)
        {
            Logger.error(e.getMessage());
        }
    }

    @Override
    protected void attachPlayer()
    {
        setupFilterFragment(true);
    }

    private void setupFilterFragment(boolean playOnFinish)
    {
        // Builds a new fragment on each call that loops the one clip, with seeking off, a single
        // player, and rendering through renderer.
        filterFragment = VideoPlayerFragment.newInstance(project);
        filterFragment.setCurrentClip(clip);
        filterFragment.setAutoPlay(playOnFinish);
        filterFragment.setRepeatOne(true);
        filterFragment.setSeekEnabled(false);
        filterFragment.setEffectController(renderer);
        filterFragment.setMultiPlayer(false);
        replaceFragment(R.id.flPlayerContainer, filterFragment);

        // Queued on the root view so updateOrientation runs on a later pass of the UI thread
        // instead of during this setup.
        mRootView.post(new Runnable()
        {
            @Override
            public void run()
            {
                filterFragment.updateOrientation();
            }
        });
    }

    private void initSeekBar()
    {
        // The initial position is set before the listener exists, so this write reaches no
        // adjustment.
        mSeekBar.setProgress(filterManager.getAdjustmentPercent(BRIGHTNESS));
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Progress from the user and from setProgress alike is stored for whichever
                // adjustment is selected at that moment.
                filterManager.setAdjustment(currentFilter, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });
    }

    /**
     * Finishes at once when nothing was changed. Otherwise it pauses and removes the preview
     * player, then exports, asking first when free space is short.
     */
    private void applyFilterAndExit()
    {
        if (!filterManager.hasAdjustments())
        {
            finish();
            return;
        }

        if (filterFragment != null)
        {
            filterFragment.onPause();
            detachPlayer();
        }

        // Ask before exporting when free space is smaller than the clip's size
        if (DensityUtils.getFreeSpaceMb() < clip.calculateFilesizeInMb())
        {
            // Only the positive button starts the export.
            AlertDialogs.showYesNoDialog(this, R.string.app_name, R.string.project_no_space,
                            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        new ExportFilterTask().execute();
                    }
                }
            });
        }
        else
        {
            new ExportFilterTask().execute();
        }
    }

    @Override
    public void finish()
    {
        detachPlayer();
        super.finish();
    }

    @Override
    protected void detachPlayer()
    {
        // An Exception from the removal is logged, so finish still reaches super.finish() when the
        // player was already detached before the export.
        try
        {
            removeFragment(filterFragment);
        } catch (Exception e)
        {
            Logger.error(e);
        }
    }

    private float getFilterValue(FilterAdjustments.AdjustmentType type)
    {
        return filterManager.getAdjustmentValue(type);
    }

    private void applyFilterValues(ColorAdjustFilter baseFilter)
    {
        baseFilter.setAll(
                        getFilterValue(BRIGHTNESS),
                        getFilterValue(CONTRAST),
                        getFilterValue(HUE),
                        getFilterValue(SATURATION),
                        getFilterValue(VIBRANCE),
                        getFilterValue(SHADOWS)
        );
    }

    /**
     * Runs the export off the UI thread. error records a failure in doInBackground for
     * onPostExecute, and processor is kept so that cancelling the dialog can stop a running
     * transcode.
     */
    private class ExportFilterTask extends AsyncTask<Void, Integer, String>
    {
        private Exception error;
        private ProgressDialog progressDialog;
        private VideoExporter processor;

        @Override
        protected void onPreExecute()
        {
            progressDialog = new ProgressDialog(AdjustDisplayActivity.this);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Back press and the Cancel button both end here. The task is cancelled, the exporter
            // is told to stop, and a new player is attached without autoplay, with a second
            // orientation update after 500 ms.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    Logger.debug("cancel adjust display progress");
                    cancel(true);

                    if (processor != null)
                    {
                        processor.setCancelled(true);
                    }

                    setupFilterFragment(false);
                    filterFragment.getView().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            filterFragment.updateOrientation();
                        }
                    }, 500);
                }
            });
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, AdjustDisplayActivity.this.getString(R.string.cancel),
                            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Sends the button through the dialog's cancel listener, so both ways of
                    // cancelling share one path.
                    dialog.cancel();
                }
            });
            progressDialog.setMessage(AdjustDisplayActivity.this.getString(R.string.progress_dialog_applying_filters));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params)
        {
            String path = null;

            try
            {
                FileUtils.prepareDirectory(1);
                path = FileUtils.createOutputPath(1);

                processor = new VideoExporter(AdjustDisplayActivity.this, project);

                processor.setFilter(renderer);
                // Audio is kept only for clips of type 1, the type the clip is given after a
                // successful export.
                processor.setIncludeAudio(clip.getType() == 1);
                processor.setOutputPath(path);
                processor.setProgressListener(new VideoExporter.ExportProgressListener()
                {
                    @Override
                    public void onProgress(int percents)
                    {
                        // publishProgress hands each percent to onProgressUpdate on the UI thread.
                        publishProgress(percents);
                    }
                });
                processor.transcode(clip);

                // A cancelled transcode leaves the clip and project unchanged.
                if (!isCancelled())
                {
                    if (!new File(path).exists())
                    {
                        throw new FileNotFoundException("Output file doesn't exist.");
                    }

                    // From here on the clip and project are being rewritten, so the dialog can no
                    // longer be cancelled.
                    progressDialog.setCancelable(false);

                    // Replace the clip's file with the filtered output. The old file is removed
                    // last, only when it is a service file and the project allows it. The delete
                    // result is not checked.
                    String oldFile = clip.isServiceFile() && project.canDeleteFile(clip) ? clip.getFile() : null;

                    // Frames of the old file are dropped when no other part of the project uses
                    // them, before the clip points at the new path and gets new frames.
                    // clip.update then saves the clip, and the project's duration and frame counts
                    // are recalculated.
                    project.deleteClipFramesIfNotUsed(clip);
                    clip.setFile(path);
                    clip.setServiceFile(true);
                    // The new file is a video, also when the clip was a photo.
                    clip.setType(1);
                    VideoClipManager.generateVideoFrames(clip);
                    clip.update();
                    project.recountVideoDurationAndFrames();
                    if (oldFile != null)
                    {
                        new File(oldFile).delete();
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure, including a missing output file, is stored for onPostExecute and
                // the output at path is deleted. path is still null if the failure came before it
                // was assigned.
                error = e;
                Logger.debug(e);
                FileUtils.deleteFile(path);
            }

            // The result is not used; success is signalled by error staying null.
            return null;
        }


        @Override
        protected void onProgressUpdate(Integer... values)
        {
            // values[0] is the export percent and is used directly as the dialog's progress.
            progressDialog.setProgress(values[0]);
        }

        /**
         * AsyncTask skips onPostExecute after cancel(true), so this runs only for an export that
         * was not cancelled. On success it returns RESULT_OK and finishes; on failure it shows the
         * error and keeps the activity open. Nothing happens once the activity is destroyed.
         */
        @Override
        protected void onPostExecute(String result)
        {
            if (!isDestroyed())
            {
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }

                if (error == null)
                {
                    setResult(RESULT_OK);
                    finish();
                }
                else
                {
                    ErrorHandler.showError(AdjustDisplayActivity.this, error);
                }
            }
        }
    }
}
