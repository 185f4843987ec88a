/*
 * Lets the user place a tilt-shift focus region on a looping preview of one clip and then
 * re-encodes that clip with the effect. onCreate loads the project and clip by the ids in the
 * intent, builds the preview TiltShiftFilter and hands it to a VideoPlayerFragment. A gesture
 * listener turns touches on that fragment into moves, scales and rotations of the focus region. On
 * Next the preview is removed and free space is checked. An AsyncTask then copies the preview
 * filter's state, corrected for clip rotation, into a fresh filter, exports to a new file and
 * swaps that file into the clip.
 */
package com.dalderel.app.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoClipManager;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.ui.dialog.AlertDialogs;
import com.dalderel.app.ui.fragment.VideoPlayerFragment;
import com.dalderel.app.video.ErrorHandler;

import java.io.File;
import java.io.FileNotFoundException;

import unnamed.AspectCalc;
import unnamed.DensityUtils;
import unnamed.ExcludeRegionFilter;
import unnamed.FileUtils;
import unnamed.LinearExcludeFilter;
import unnamed.Logger;
import unnamed.PreviewGestureAdapter;
import unnamed.RadialExcludeFilter;
import unnamed.TextureType;
import unnamed.TiltShiftFilter;
import unnamed.VideoExporter;

import video.shows.videoshow.video.R;

public class TiltShiftActivity extends BaseActivity {
    private VideoProject videoProject;
    private ViewGroup rootView;
    private View selectedFilterView;
    private VideoPlayerFragment playerFragment;
    private VideoClip clip;
    /**
     * Rotation read from the clip's file by AspectCalc during loading; it is added to the clip's
     * own getRotateAngle when the focus region is mapped for export.
     */
    private int clipRotation;
    private TiltShiftFilter renderer;
    /**
     * Kept in step with the activated button; initPlayer reapplies it to the renderer each time
     * the preview is rebuilt.
     */
    private TiltShiftFilter.FocusType filterType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tilt_shift);
        Logger.trace();
        setTitleResource(R.string.tilt_shift);
        rootView = findViewById(R.id.rootView);
        // The radial button starts activated to match the RADIAL filterType set below.
        selectedFilterView = findViewById(R.id.buttonTiltShiftRadial);
        selectedFilterView.setActivated(true);
        loadProjectAndClip();
        // The renderer must exist before showPlayer, because initPlayer hands it to the fragment
        // and sets its focus type.
        renderer = new TiltShiftFilter(TextureType.SAMPLER_EXTERNAL_OES);
        filterType = TiltShiftFilter.FocusType.RADIAL;
        showPlayer();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvMainNext:
                applyFilter();
                break;
            default:
                super.onClick(v);
        }
    }

    /**
     * Moves the activated state from the old button to the tapped one and switches the preview
     * renderer's focus type. A view with any other id keeps the previous type but still becomes
     * the selected button.
     */
    public void onClickFilter(View v) {
        if (selectedFilterView != null) selectedFilterView.setActivated(false);
        v.setActivated(true);
        switch (v.getId()) {
            case R.id.buttonTiltShiftRadial:
                filterType = TiltShiftFilter.FocusType.RADIAL;
                break;
            case R.id.buttonTiltShiftLinear:
                filterType = TiltShiftFilter.FocusType.LINEAR;
                break;
            default:
                break;
        }
        renderer.setFocusType(filterType);
        selectedFilterView = v;
    }

    private void loadProjectAndClip() {
        // Missing extras default to id 0. Any failure in the lookups is only logged, and the
        // fields not yet reached keep their earlier values, which are null on the first load.
        int videoId = getIntent().getIntExtra("video_id", 0);
        int clipId = getIntent().getIntExtra("clip_id", 0);
        try {
            videoProject = getDaoManager().getVideoProjects().queryForId(videoId);
            clip = getDaoManager().getVideoClips().queryForId(clipId);
            clipRotation = AspectCalc.getRotation(clip.getFile());
            Logger.info("clip id " + clip);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    private void showPlayer() {
        initPlayer(true);
    }

    private void initPlayer(boolean autoplay) {
        playerFragment = VideoPlayerFragment.newInstance(videoProject);
        playerFragment.setCurrentClip(clip);
        playerFragment.setAutoPlay(autoplay);
        // The preview loops the one clip with seeking off, and the renderer is attached as the
        // effect so the focus region is visible live.
        playerFragment.setRepeatOne(true);
        playerFragment.setSeekEnabled(false);
        playerFragment.setEffectController(renderer);
        playerFragment.setMultiPlayer(false);
        playerFragment.setTouchListener(new TiltShiftGestureListener(playerFragment));
        renderer.setFocusType(filterType);
        replaceFragment(R.id.flPlayerContainer, playerFragment);
        // Orientation is applied from a posted runnable, so it runs on a later pass of the main
        // thread's queue than the replaceFragment call.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                playerFragment.applyOrientation(clip.getOrientation());
            }
        });
    }

    private void applyFilter() {
        // The preview is paused and removed before export starts, so it is not playing during the
        // transcode; a cancel in the progress dialog rebuilds it.
        if (playerFragment != null) {
            playerFragment.onPause();
            stopPlayer();
        }
        // When the free-space figure is below the clip's estimated size, the user must confirm
        // first; only the positive button then starts the export.
        if (DensityUtils.getFreeSpaceMb() < clip.calculateFilesizeInMb()) {
            AlertDialogs.showYesNoDialog(this, R.string.app_name, R.string.project_no_space, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        startTranscode();
                    }
                }
            });
        } else {
            startTranscode();
        }
    }

    private void startTranscode() {
        new TiltShiftTranscodeTask().execute();
    }

    @Override
    public void finish() {
        // The preview fragment is removed before the activity finishes. This also runs after a
        // successful export, when applyFilter has already removed it.
        stopPlayer();
        super.finish();
    }

    private void stopPlayer() {
        // Any exception from removeFragment is logged and dropped, so finish goes on to
        // super.finish.
        try {
            removeFragment(playerFragment);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    // Copies the preview's focus region into the filter used for export, corrected for clip rotation.
    private void applyFilterState(TiltShiftFilter filter) {
        ExcludeRegionFilter currentFilter = renderer.getCurrentFilter();
        // Any current filter that is not a RadialExcludeFilter is exported as LINEAR. The radius
        // is copied unchanged, while the point and angle are corrected for rotation.
        TiltShiftFilter.FocusType type = currentFilter instanceof RadialExcludeFilter
                ? TiltShiftFilter.FocusType.RADIAL : TiltShiftFilter.FocusType.LINEAR;
        // The first two entries of getExcludeCirclePoint() are taken as the normalized focus point.
        PointF point = mapTouchPoint(currentFilter.getExcludeCirclePoint()[0], currentFilter.getExcludeCirclePoint()[1]);
        float angle = rotationOffset(currentFilter.getAngle());
        filter.configure(type, point.x, point.y, currentFilter.getExcludeCircleRadius(), angle);
    }

    // Maps a normalized preview point into the coordinate space of the rotated clip.
    private PointF mapTouchPoint(float x, float y) {
        // The total rotation is the clip's getRotateAngle, logged as the user rotation, plus
        // clipRotation when that is 90, 180 or 270.
        int rotation = clip.getRotateAngle();
        Logger.debug("initial point: " + x + " " + y + " clip rotation: " + clipRotation + " user rotation: " + rotation);
        PointF result = new PointF(x, y);
        if (clipRotation == 90 || clipRotation == 180 || clipRotation == 270) {
            rotation += clipRotation;
        }
        // One subtraction of 360 folds sums up to 719 back into range; any total other than 90,
        // 180 or 270 leaves the point unchanged. Example: clip rotation 180 with user rotation 270
        // gives 450, folded to 90, so (0.2, 0.3) maps to (0.7, 0.2).
        switch(rotation >= 360 ? rotation - 360 : rotation) {
            case 90:
                result.x = 1 - y;
                result.y = x;
                break;
            case 180:
                result.x = 1 - x;
                result.y = 1 - y;
                break;
            case 270:
                result.x = y;
                result.y = 1 - x;
                break;

        }
        Logger.debug("resulting point: " + result.x + " " + result.y);
        return result;
    }

    /**
     * Adds the rotation to the focus angle in radians, but here only a clipRotation of 90 or 270
     * is added, not 180. Example: user rotation 90 with clipRotation 90 adds degreesToRadians(180)
     * to the angle.
     */
    private float rotationOffset(float angle) {
        int rotation = clip.getRotateAngle();
        if (clipRotation == 90 || clipRotation == 270) {
            rotation += clipRotation;
        }
        return angle + LinearExcludeFilter.degreesToRadians(rotation);
    }

    /**
     * onPreExecute runs on the main thread, snapshots the filter state and shows a cancellable
     * progress dialog. doInBackground transcodes and rewrites the clip. onPostExecute closes the
     * screen on success or shows the error.
     */
    private class TiltShiftTranscodeTask extends AsyncTask <Void, Integer, String> {

        private ProgressDialog progressDialog;
        private Exception exception;
        private VideoExporter filterProcessor;
        private TiltShiftFilter transcodeRenderer;

        @Override
        protected void onPreExecute() {
            // A separate filter is built for export so the preview renderer stays with the player.
            // applyFilterState must run here, before the background work reads transcodeRenderer.
            transcodeRenderer = new TiltShiftFilter(TextureType.SAMPLER_EXTERNAL_OES);
            applyFilterState(transcodeRenderer);
            progressDialog = new ProgressDialog(TiltShiftActivity.this);
            // Back cancels the dialog but a touch outside it does not. The negative button also
            // goes through dialog.cancel, so both paths reach the same cancel listener.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Logger.info("cancel tilt-shift transcode progress");
                    // Cancelling the task keeps onPostExecute from running, so no result is set.
                    // The exporter's own flag is also set when the exporter already exists, and
                    // the removed preview is rebuilt without autoplay, with orientation reapplied
                    // after 500 ms.
                    TiltShiftTranscodeTask.this.cancel(true);
                    if (filterProcessor != null) {
                        filterProcessor.setCancelled(true);
                    }
                    initPlayer(false);
                    playerFragment.getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playerFragment.applyOrientation(clip.getOrientation());
                        }
                    }, 500);
                }
            });
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            progressDialog.setMessage(getString(R.string.progress_dialog_applying_filters));
            progressDialog.show();
        }

        @Override
        protected String doInBackground (Void...aVoid){
            String outputFile = null;
            try {
                FileUtils.prepareDirectory(1);
                outputFile = FileUtils.createOutputPath(1);
                filterProcessor = new VideoExporter(TiltShiftActivity.this, videoProject);
                filterProcessor.setFilter(transcodeRenderer);
                // Audio is kept only for clips of type 1, the type the result is given below.
                filterProcessor.setIncludeAudio(clip.getType() == 1);
                filterProcessor.setOutputPath(outputFile);
                filterProcessor.setProgressListener(new VideoExporter.ExportProgressListener() {
                    @Override
                    public void onProgress(int progress) {
                        publishProgress(progress);
                    }
                });
                filterProcessor.transcode(clip);
                // After a cancel the output file is not adopted, even when transcode has returned.
                if (!isCancelled()) {
                    File file = new File(outputFile);
                    if (file.exists()) {
                        // From here on the clip is being rewritten, so the dialog stops accepting
                        // a cancel.
                        progressDialog.setCancelable(false);
                        // The old file is deleted only when it is a service file and the project
                        // allows it. The output then replaces it, marked as a service file, with
                        // fresh frames and recounted project totals.
                        if (clip.isServiceFile() && videoProject.canDeleteFile(clip)) {
                            new File(clip.getFile()).delete();
                        }
                        videoProject.deleteClipFramesIfNotUsed(clip);
                        clip.setFile(outputFile);
                        clip.setServiceFile(true);
                        // The new file is a video, also when the clip was a photo.
                        clip.setType(1);
                        VideoClipManager.generateVideoFrames(clip);
                        clip.update();
                        videoProject.recountVideoDurationAndFrames();
                    } else throw new FileNotFoundException("Output file doesn't exist.");
                }
            } catch (Exception ex) {
                // Any failure, including a missing output file, is kept for onPostExecute, and the
                // output path is passed to deleteFile.
                exception = ex;
                Logger.logException(ex);
                FileUtils.deleteFile(outputFile);
            }
            // The returned string is not used; the outcome reaches onPostExecute through
            // exception.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Each value that the exporter's listener passes to publishProgress becomes the
            // dialog's progress.
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            // Nothing is touched once the activity is destroyed. On success RESULT_OK is set and
            // the screen finishes; otherwise ErrorHandler shows the stored exception and the user
            // stays on this screen.
            if (!isDestroyed()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (exception == null) {
                    setResult(RESULT_OK);
                    finish();
                } else ErrorHandler.showError(TiltShiftActivity.this, exception);
            }
        }
    }

    /**
     * Turns preview touches into edits of the focus region on the shared renderer. Pans, scales
     * and rotations apply at once, while a press moves the focus point only if it is held 80 ms
     * with no scroll or release in between.
     */
    private class TiltShiftGestureListener extends PreviewGestureAdapter {

        private Handler handler;
        private float lastX;
        private float lastY;

        public TiltShiftGestureListener(VideoPlayerFragment playerFragment) {
            super(playerFragment);
            // Handler() binds to the looper of the creating thread, here the main thread, so
            // updateRunnable runs there.
            handler = new Handler();
        }

        @Override
        public void onPreviewTap() {
        }

        @Override
        public void onPressDown(float x, float y) {
            // A pending update from an earlier press is dropped before the new point is stored and
            // the update is rescheduled.
            handler.removeCallbacks(updateRunnable);
            lastX = x;
            lastY = y;
            handler.postDelayed(updateRunnable, 80L);
        }

        @Override
        public void onPressUp() {
            handler.removeCallbacks(updateRunnable);
            if (renderer != null) {
                // Releasing sets the white mask on again after onScroll turned it off.
                renderer.setWhiteMask(true);
            }
        }

        @Override
        public void onScroll(float x, float y) {
            // A scroll within the 80 ms delay cancels the point jump, so a drag moves the region
            // through onPan instead of snapping it to the press point.
            handler.removeCallbacks(updateRunnable);
            if (renderer != null) {
                renderer.setWhiteMask(false);
            }
        }

        @Override
        public void onPan(float x, float y) {
            if (renderer != null) renderer.moveExcludeCirclePoint(x, y);
        }

        @Override
        public void onScale(float scale) {
            if (renderer != null) renderer.scaleExcludeCircleRadius(scale);
        }

        @Override
        public void onRotate(float angle) {
            if (renderer != null) renderer.rotate(angle);
        }

        /**
         * Runs 80 ms after a press that had no scroll or release in between, and moves the focus
         * point to the stored press coordinates.
         */
        private Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                if (renderer != null) {
                    renderer.setWhiteMask(true);
                    renderer.setExcludeCirclePoint(lastX, lastY);
                }
            }
        };
    }
}
