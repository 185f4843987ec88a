/*
 * Lets the user style the active video project before export: a horizontal list of colour filters
 * and one of transition themes drive a VideoPlayerFragment preview, and four buttons edit the
 * project's title, author, place and date. setupPreview and createPreviewFragment build the
 * preview from the current filter and theme fields. A filter change swaps the effect on the
 * running preview, unless a theme change has marked the fragment stale, in which case the fragment
 * is recreated. A full-screen mode hides the panels, its state is read back from the top bar's
 * visibility, and Back leaves it first. The Next button toggles a ShareDialog whose listener
 * detaches the player before export and rebuilds the preview when the dialog closes, while the
 * playing clip and position are saved on pause and sought back to on resume.
 */
package com.dalderel.app.ui.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalderel.app.VideoProjectScope;
import com.dalderel.app.billing.BillingHelper;
import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.ui.adapter.VideoFiltersAdapter;
import com.dalderel.app.ui.dialog.AlertDialogs;
import com.dalderel.app.ui.dialog.ShareDialog;
import com.dalderel.app.ui.fragment.VideoPlayerFragment;
import com.dalderel.app.video.VideoView;

import java.util.Calendar;

import unnamed.AsyncRunner;
import unnamed.Analytics;
import unnamed.BackgroundTask;
import unnamed.DensityUtils;
import unnamed.DialogLayoutFactory;
import unnamed.FilterFactory;
import unnamed.FrameCaptureUtils;
import unnamed.GlFilter;
import unnamed.Logger;
import unnamed.ShareHelper;
import unnamed.TextureType;
import unnamed.Theme;
import unnamed.ThemeResolver;
import unnamed.VideoFilter;

import video.shows.videoshow.video.R;

/**
 * Acts as the preview fragment's playback listener and as the click handler for its own buttons;
 * any id it does not handle falls through to the parent's onClick.
 */
public class ChooseStyleActivity extends ShareActivity
        implements
        View.OnClickListener,
        VideoPlayerFragment.PlaybackListener {

    /**
     * Selected transition theme; starts from defaultTheme and is reset to Theme.NONE when a chosen
     * city theme cannot be resolved.
     */
    private Theme theme = ChooseStyleActivity.defaultTheme;

    /**
     * Selected colour filter; read both when a fragment is created and when the effect is swapped
     * on a running one.
     */
    private VideoFilter filter = ChooseStyleActivity.defaultFilterType;
    /**
     * Current preview; detachPlayer sets it to null, so most callers check it before use.
     */
    private VideoPlayerFragment previewFragment;
    private VideoProject project;
    /**
     * Set by changeTheme and cleared by every real filter change; while true, the next filter
     * change recreates the whole preview fragment instead of swapping the effect on the running
     * one.
     */
    private boolean fragmentStale;
    /**
     * Row with the seek bar and Done button, shown only in full-screen mode while playback is
     * paused.
     */
    private View fullscreenBar;
    private SeekBar durationSeekBar;
    private RecyclerView filtersList;
    private RecyclerView themesList;
    /**
     * 0 while the filters tab is shown and 1 for themes; setChromeVisible and getPanelHeight use
     * it to pick which list to act on.
     */
    private int tabIndex = 0;
    private View expandView;
    /**
     * Set when showExportDialog opens the share dialog and cleared when showExportDialog or
     * onShareReady closes it.
     */
    private ShareDialog exportDialog;

    /**
     * @return creates intent from external context to start Choose Style
     *         activity
     */
    public static Intent createIntent(Context packageContext) {
        // Plain explicit intent with no extras; the project itself is fetched from
        // VideoProjectScope in onCreate.
        return new Intent(packageContext,
                          ChooseStyleActivity.class);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Results arriving via onNewIntent are sent to handleVimeoRedirect.
        handleVimeoRedirect(intent);
    }

    /**
     * Reads the "code" query parameter from the returned URI and uploads the project file only
     * when both the code and the project exist. A URI without a code, or a missing project, does
     * nothing silently, and only a missing URI is logged.
     */
    public void handleVimeoRedirect(Intent result) {

        Uri resultUri = result.getData();

        if (resultUri != null) {
            String code = resultUri.getQueryParameter("code");

            if (code != null) {
                if (project != null) {
                    ShareHelper.uploadToVimeo(this,
                                              project.getFile(),
                                              code,
                                              "dalderel://choosestyle/vimeo");
                }
            }
        } else {
            Logger.debug("data is null");
        }
    }

    /**
     * Toggles the share dialog: an open one is dismissed and removed, otherwise playback is paused
     * and a new dialog is shown and wired up. This path reads project without a check, so project
     * must be loaded.
     */
    private void showExportDialog() {
        if (exportDialog != null) {
            exportDialog.dismiss();
            removeFragment(exportDialog);
            exportDialog = null;
        } else {
            Logger.init();

            if (previewFragment != null) {
                previewFragment.pausePlayer();
            }

            exportDialog = new ShareDialog();
            exportDialog.setVisibility(View.INVISIBLE);
            exportDialog.show(getFragmentManager(),
                              "dlg");
            // The required space comes from the project's size estimate and is set after show has
            // been called.
            exportDialog.setRequiredSpace(project.calculateFilesizeInMb());
            // Through this listener the dialog reads the resolution and project id and asks the
            // activity to export. Every share method detaches the preview first, and onClose
            // rebuilds it.
            exportDialog.setListener(new ShareDialog.ShareListener() {

                @Override
                public int getResolution() {
                    return getAppSettings().getVideoSettings().getResolution();
                }

                @Override
                public int getProjectId() {
                    // Returns 0 when no project is loaded.
                    return project == null ? 0 : project.getId();
                }

                @Override
                public void setResolution(int resolution) {
                    ChooseStyleActivity.this.setResolution(resolution);
                }

                @Override
                public void onClose() {

                    ChooseStyleActivity.this.onShareReady();

                    if (project == null) {
                        loadProject();
                        // The message gains a failure suffix when the reload also returned null.
                        Logger.warn((project == null ? "mProject==null; trying to load again" + " ; loading failed!!"
                                                     : "mProject==null; trying to load again"));
                    }
                    if (previewFragment == null) {
                        if (project != null) {
                            setupPreview(true,
                                         false);
                        } else {
                            AlertDialogs
                                    .showAlertWithResIds(ChooseStyleActivity.this,
                                                         R.string.warning,
                                                         R.string.no_project,
                                                         new DialogInterface.OnClickListener() {

                                                             public void onClick(DialogInterface dialog,
                                                                                 int whichButton) {
                                                                 finish();
                                                             }
                                                         });
                        }
                    }
                }

                @Override
                public void saveToCameraRoll() {
                    // Waits one second on the calling thread after detaching the player before
                    // exporting; the other targets export immediately.
                    detachPlayer();

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Each target passes its own pair of integers, unchanged, to the parent's
                    // exportVideoWithSettings; every target here passes false as the fourth
                    // argument, plus the current filter and theme.
                    exportVideoWithSettings(project,
                                            2,
                                            2,
                                            false,
                                            filter,
                                            theme);
                }

                @Override
                public void shareByEmail() {
                    detachPlayer();
                    exportVideoWithSettings(project,
                                            4,
                                            2,
                                            false,
                                            filter,
                                            theme);
                }

                @Override
                public void shareToFacebook() {
                    detachPlayer();
                    exportVideoWithSettings(project,
                                            1,
                                            0,
                                            false,
                                            filter,
                                            theme);
                }

                @Override
                public void shareToInstagram() {
                    detachPlayer();
                    // Instagram and Vine exports go through the parent's limit-check methods
                    // instead of calling exportVideoWithSettings directly.
                    checkInstagramLimitAndExport(project,
                                                 filter,
                                                 theme);
                }

                @Override
                public void shareToYoutube() {
                    detachPlayer();
                    exportVideoWithSettings(project,
                                            3,
                                            0,
                                            false,
                                            filter,
                                            theme);
                }

                @Override
                public void shareToVine() {
                    detachPlayer();
                    checkVineLimitAndExport(project, filter, theme);
                }

                @Override
                public void shareToVimeo() {
                    detachPlayer();
                    exportVideoWithSettings(project,
                                            5,
                                            0,
                                            false,
                                            filter,
                                            theme);
                }

                @Override
                public void onBillingResult(boolean b) {
                    if (previewFragment != null) {
                        previewFragment.setFlipEnabled(!BillingHelper.isPurchased());
                    }
                }
            });

            // The frame listener is attached only when a preview exists; after detachPlayer no
            // overlay bitmap is ever supplied.
            if (previewFragment != null) {

                VideoView videoView = previewFragment.getView().findViewById(R.id.surface);
                videoView.setFrameListener(new VideoView.VideoViewListener() {
                    @Override
                    public void onFrameCaptured(final Bitmap frame) {
                        Logger.debug("grab frame success");
                        final View view = findViewById(R.id.flRootView);
                        // A frame can arrive after the dialog has closed, so exportDialog is
                        // checked. The overlay is composed from the root view and the captured
                        // frame, at the root's width and 350dp tall converted to pixels.
                        if (exportDialog != null) {
                            exportDialog
                                    .setOverlayBitmap(FrameCaptureUtils.composeOverlay(view,
                                                                                       videoView,
                                                                                       frame,
                                                                                       view.getWidth(),
                                                                                       DensityUtils.dpToPx(350.0F)));
                        }
                    }
                });
            }

        }
    }

    /**
     * Title, author and place editors only change the field in memory; showTextEditDialog persists
     * the project with update() after this callback has run.
     */
    private void editAuthor() {
        showTextEditDialog(getString(R.string.author), project.getAuthor(), new TextEntryCallback() {
            @Override
            public void onTextEntered(final String text) {
                project.setAuthor(text);
            }
        });
    }

    private void editPlace() {
        showTextEditDialog(getString(R.string.place), project.getPlace(), new TextEntryCallback() {
            @Override
            public void onTextEntered(final String text) {
                project.setPlace(text);
            }
        });
    }

    private void editTitle() {
        showTextEditDialog(getString(R.string.title), project.getTitle(), new TextEntryCallback() {
            @Override
            public void onTextEntered(final String text) {
                project.setTitle(text);
            }
        });
    }

    /**
     * Removes the preview fragment and clears the reference. If removeFragment throws, the
     * exception is logged and previewFragment keeps its old value because the assignment is
     * skipped.
     */
    @Override
    protected void detachPlayer() {
        try {
            if (previewFragment != null) {
                removeFragment(previewFragment);
                previewFragment = null;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Seeks back to the clip and second that onPause recorded, if any.
        restoreClipState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records the playing clip and position before the activity leaves the foreground.
        saveClipState();
    }

    @Override
    public void finish() {
        // The player is removed before finishing on every path, including the no-project alerts
        // that call finish().
        detachPlayer();
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode,
                               resultCode,
                               data);
        Logger.info("facebook requestCode " + requestCode + " ; resultCode " + resultCode + " ; data " + data);
        // Results are forwarded to the open share dialog so its share flows can complete; when no
        // dialog is open they are only logged.
        if (exportDialog != null) {
            exportDialog.onActivityResult(requestCode,
                                          resultCode,
                                          data);
        }
    }

    @Override
    protected void attachPlayer() {
        // Rebuilds the preview without autoplay, with the selected filter reapplied on the first
        // frame.
        setupPreview(true,
                     false);
    }

    /**
     * The argument is passed through as setupPreview's autoplay flag, and the filter-restore flag
     * is always false; onCreate passes true, so the first preview starts playing on its own.
     */
    private void refreshPreview(boolean resetFilter) {
        setupPreview(false,
                     resetFilter);
    }

    /**
     * Builds a new preview fragment and swaps it into the container. The argument order flips
     * here, because createPreviewFragment takes autoplay first.
     */
    private void setupPreview(boolean restoreSelectedColourEffect,
                              boolean autoplay) {

        createPreviewFragment(autoplay,
                              restoreSelectedColourEffect);

        replaceFragment(R.id.flVideoFragmentContainer,
                        previewFragment);
        ((FrameLayout) findViewById(R.id.flVideoFragmentContainer)).post(new Runnable() {
            @Override
            public void run() {
                updateExpandLayout(!isChromeHidden());
            }
        });
    }

    private void createPreviewFragment(boolean autoplay,
                                       final boolean restoreSelectedColourEffect) {
        // Configures the fragment before it is attached. Autoplay also turns on repeat-one, and
        // the effect is built for an external OES texture from the current filter.
        previewFragment = VideoPlayerFragment.newInstance(project);
        previewFragment.setPlayerListener(this);
        previewFragment.setAutoPlay(autoplay);
        previewFragment.setRepeatOne(autoplay);
        previewFragment.setUpdateInterval(10);
        previewFragment.setTransitionMode(theme);
        GlFilter effect = FilterFactory.create(filter,TextureType.SAMPLER_EXTERNAL_OES);

        previewFragment.setEffectController(effect);
        // Flipping is enabled only while nothing has been purchased.
        previewFragment.setFlipEnabled(!BillingHelper.isPurchased());
        previewFragment.setCallback(new VideoPlayerFragment.PlayerCallback() {
            @Override
            public void onPrepared() {
                // Reapplies the current full-screen state to the new fragment: isChromeHidden is
                // true in full screen, and setChromeVisible(true) hides the panels again.
                setChromeVisible(isChromeHidden());
            }

            @Override
            public void onFirstFrame() {
                // With a city theme the filter follows the clip index through onIndexChanged.
                // Otherwise the filter is reapplied only when the fragment was built with the
                // restore flag.
                if (previewFragment != null) {
                    if (theme.isCityTheme()) {
                        ChooseStyleActivity.this.onIndexChanged(previewFragment.getCurrentIndex());
                    } else if (restoreSelectedColourEffect) {
                        applyFilterToLayers(filter);
                    }
                }
            }
        });
    }

    /**
     * Pushes the filter as source and as filter, then refreshes the effect if the player is idle.
     * Any exception is logged, with the filter name as a warning and the stack at debug, so it
     * never reaches the first-frame callback.
     */
    private void applyFilterToLayers(VideoFilter vf) {
        try {
            previewFragment.applySource(vf);
            previewFragment.applyFilter(vf);
            previewFragment.refreshEffectIfIdle();
        } catch (Exception e) {
            Logger.warn("updateVideoLayersUsingFilter failed! Filter: "
                        + vf.name());
            Logger.debug(e);
        }
    }

    private void restoreClipState() {
        // Runs only when a clip id above zero and a non-negative time were saved. For example,
        // clip 7 at 12 seconds is looked up and played from second 12; lookup errors are logged.
        if (selectedClipId > 0 && selectedTime >= 0) {
            try {
                VideoClip clip = getDaoManager().getVideoClips().queryForId(selectedClipId);
                if (clip != null && previewFragment != null) {
                    previewFragment.seekToClipAndPlay(clip, selectedTime);
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    private void saveClipState() {
        // Nothing is saved while no clip is playing, so the previously saved values survive.
        if (previewFragment != null && previewFragment.getPlayingClip() != null) {
            selectedClipId = previewFragment.getPlayingClip().getId();
            selectedTime = previewFragment.getPositionSeconds();
        }
    }

    private void setupFullscreenBar() {
        fullscreenBar = findViewById(R.id.llFullscreenBar);
        durationSeekBar = fullscreenBar.findViewById(R.id.sbFullscreenDuration);
        // Only onStopTrackingTouch seeks, so dragging does not seek on every step. The bar's
        // progress is passed to seekToPercent on the same scale that getProgressPercent fills it
        // with.
        durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress,
                                          boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                previewFragment.seekToPercent(seekBar.getProgress());
            }
        });
    }

    /**
     * A missing project is logged as a non-fatal exception rather than thrown; callers branch on
     * project themselves.
     */
    private void loadProject() {
        project = VideoProjectScope.getActiveProject(this);

        if (project == null) {
            Logger.logException(new RuntimeException("VideoProjectScope.getActiveProject() is empty!"));
        }
    }

    @Override
    public void onBackPressed() {
        // The first Back press leaves full-screen mode; only a Back press with the panels showing
        // goes to the parent.
        if (isChromeHidden()) {
            setChromeVisible(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Enters full screen. The seek bar row appears only when the player has content, and its
     * progress is synced first.
     */
    private void showFullscreen() {
        setChromeVisible(true);
        if (previewFragment.getPlayer() != null && !previewFragment.getPlayer().isEmpty()) {
            durationSeekBar.setProgress(previewFragment.getProgressPercent());
            fullscreenBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passing true hides the top bar, the panels and the current tab's list, which is full-screen
     * mode, and passing false shows them. Nothing happens without a preview.
     */
    private void setChromeVisible(boolean visible) {
        if (previewFragment != null) {
            previewFragment.getVideoView().setShowVideo(false);
            if (!visible) {
                fullscreenBar.setVisibility(View.GONE);
            }
            // GONE when the argument is true, VISIBLE when it is false.
            int vis = visible ? View.GONE : View.VISIBLE;
            // Only the current tab's list is toggled, so the other tab's list stays GONE when the
            // panels return.
            if (tabIndex == 0) {
                filtersList.setVisibility(vis);
            }
            if (tabIndex == 1) {
                themesList.setVisibility(vis);
            }
            findViewById(R.id.llChooseStyleDialogs).setVisibility(vis);
            findViewById(R.id.rlTopBar).setVisibility(vis);
            findViewById(R.id.rlChooseStylePanel).setVisibility(vis);
            if (previewFragment != null && previewFragment.getView() != null) {
                // Entering full screen unlocks orientation to the sensor after 500 ms, while
                // leaving it locks portrait at once.
                if (visible) {
                    previewFragment.getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                    }, 500);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                previewFragment.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted work can run after finish() or detachPlayer(), so both are
                        // checked.
                        if (!isFinishing() && previewFragment != null) {
                            // The expand button is shown only outside full screen.
                            setExpandVisible(!visible);
                            previewFragment.updateOrientation();

                        }
                    }
                });
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Hides the preview while the configuration changes and reveals it 100 ms later, after
        // updating its orientation.
        if (previewFragment != null) {
            previewFragment.getView().setVisibility(View.INVISIBLE);
            previewFragment.getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() && previewFragment != null) {
                        previewFragment.getView().setVisibility(View.VISIBLE);
                        previewFragment.updateOrientation();
                    }
                }
            }, 100);
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches the top-bar, tab, expand and Done buttons.
        switch (view.getId()) {
            case R.id.tvMainBack:
                onBackPressed();
                break;
            case R.id.ivMainNext:
                showExportDialog();
                break;
            case R.id.tvChooseStyleFilters:
                showFiltersTab();
                break;
            case R.id.tvChooseStyleThemes:
                showThemesTab();
                break;
            case R.id.ivVideoExpand:
                showFullscreen();
                break;
            // Done leaves full-screen mode.
            case R.id.bFullscreenDone: {
                setChromeVisible(false);
                break;
            }
            default:
                super.onClick(view);
                break;
        }
    }

    /**
     * Switches to tab 1: shows the themes list, colours the Themes label red and moves the arrow.
     * It mirrors showFiltersTab, and both must match the tabIndex values that setChromeVisible and
     * getPanelHeight test.
     */
    public void showThemesTab() {
        tabIndex = 1;
        filtersList.setVisibility(View.GONE);
        themesList.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tvChooseStyleFilters)).setTextColor(Color.WHITE);
        ((TextView) findViewById(R.id.tvChooseStyleThemes)).setTextColor(Color.RED);
        findViewById(R.id.ivChooseStyleArrowThemes).setVisibility(View.VISIBLE);
        findViewById(R.id.ivChooseStyleArrowFilters).setVisibility(View.GONE);
    }

    public void showFiltersTab() {
        tabIndex = 0;
        filtersList.setVisibility(View.VISIBLE);
        themesList.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tvChooseStyleFilters)).setTextColor(Color.RED);
        ((TextView) findViewById(R.id.tvChooseStyleThemes)).setTextColor(Color.WHITE);
        findViewById(R.id.ivChooseStyleArrowThemes).setVisibility(View.GONE);
        findViewById(R.id.ivChooseStyleArrowFilters).setVisibility(View.VISIBLE);
    }

    private void setExpandVisible(boolean visible) {
        expandView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Places the expand button 15dp above the panel area. For example, with a list 180 px tall, a
     * panel 120 px tall and 15dp converting to 30 px, bottomMargin is 330 px when shown and 30 px
     * otherwise.
     */
    private void updateExpandLayout(boolean shown) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) expandView.getLayoutParams();
        int height = shown ? getPanelHeight() : 0;
        Logger.debug("height view " + shown + " " + height);
        lp.bottomMargin = height + DensityUtils.dpToPx(15.0F);
        // The button is made visible even when called with false.
        expandView.setVisibility(View.VISIBLE);
        expandView.requestLayout();
    }

    private int getPanelHeight() {
        // Uses the height of whichever list tabIndex selects, plus the panel; the other list is
        // GONE and is not counted.
        int filterListHeight = tabIndex == 0 ? filtersList.getHeight() : themesList.getHeight();
        return filterListHeight + findViewById(R.id.rlChooseStylePanel).getHeight();
    }

    private boolean isChromeHidden() {
        // The top bar's visibility is the only record of full-screen state; no separate flag is
        // kept.
        return findViewById(R.id.rlTopBar).getVisibility() == View.GONE;
    }

    /**
     * Routes the four metadata buttons; any other id is ignored.
     */
    public void onClickDataDialogs(View view) {
        switch (view.getId()) {
            case R.id.ibChooseStyleTitle:
                editTitle();
                break;
            case R.id.ibChooseStyleAuthor:
                editAuthor();
                break;
            case R.id.ibChooseStylePlace:
                editPlace();
                break;
            case R.id.ibChooseStyleDate:
                showDatePicker();
                break;
            default:
                break;
        }
    }

    private void showDatePicker() {
        Calendar cal = Calendar.getInstance();
        // The picker opens at the project's output video date.
        cal.setTime(project.getOutputVideoDate());
        DatePickerDialog picker = new DatePickerDialog(this,
                                                       new DatePickerDialog.OnDateSetListener() {

                                                           public void onDateSet(DatePicker view,
                                                                                 int year,
                                                                                 int monthOfYear,
                                                                                 int dayOfMonth) {

                                                               // The fresh Calendar keeps the current time of day,
                                                               // and only the date is replaced. DatePicker's month
                                                               // is zero-based like Calendar.MONTH, so it passes
                                                               // straight through.
                                                               Calendar cal = Calendar.getInstance();
                                                               cal.set(year,
                                                                       monthOfYear,
                                                                       dayOfMonth);
                                                               project.setOutputVideoDate(cal.getTime());
                                                               // Persisted off the main thread; playback resumes in
                                                               // onPostExecute once update() returns.
                                                               AsyncRunner.execute(new BackgroundTask<Boolean>() {

                                                                   @Override
                                                                   public Boolean doInBackground()
                                                                           throws Exception {
                                                                       project.update();
                                                                       return true;
                                                                   }

                                                                   @Override
                                                                   public void onPostExecute(Boolean result) {
                                                                       super.onPostExecute(result);
                                                                       previewFragment.resumePlayback();
                                                                   }
                                                               });
                                                           }
                                                       },
                                                       cal.get(Calendar.YEAR),
                                                       cal.get(Calendar.MONTH),
                                                       cal.get(Calendar.DAY_OF_MONTH)
        );
        picker.show();
    }

    private void changeFilter(VideoFilter newFilter) {
        // Choosing the same filter again is ignored, with no analytics event and no player change.
        if (filter != newFilter) {
            filter = newFilter;
            Logger.warn(filter.toString());
            Analytics.getInstance().trackFilter(filter.name());

            // After a theme change, the fragment is rebuilt with autoplay and filter restore on
            // the first frame, then committed with a direct replace transaction.
            if (fragmentStale) {
                removeFragment(previewFragment);
                createPreviewFragment(true,
                                      true);
                getFragmentManager().beginTransaction().replace(R.id.flVideoFragmentContainer,
                                                                previewFragment).commit();
            } else {
                applyFilterToPlayer(filter);
            }

            // Cleared on both branches, so only the first filter change after a theme change
            // rebuilds the fragment.
            fragmentStale = false;
        }
    }

    /**
     * Builds a new GlFilter each call and hands it to applyEffect and then setEffectAndRefresh.
     * The failure message names the filter and theme fields, not the argument, so for
     * onIndexChanged's NORMAL call it logs the selected filter.
     */
    private void applyFilterToPlayer(VideoFilter vf) {
        try {
            GlFilter effect = FilterFactory.create(vf,TextureType.SAMPLER_EXTERNAL_OES);

            previewFragment.applyEffect(effect);

            previewFragment.setEffectAndRefresh(effect);
        } catch (Exception e) {
            Logger.warn("Applying filter failed! Filter: "
                        + filter.name() + " ;Theme: "
                        + theme.name());
            Logger.debug(e);
        }
    }

    /**
     * The theme is assigned and tracked before the availability check. An unavailable theme
     * becomes NONE without touching the player or fragmentStale, so the preview keeps its previous
     * transition.
     */
    private void changeTheme(Theme newTheme) {
        theme = newTheme;
        Logger.warn(theme.toString());
        Analytics.getInstance().trackTheme(theme.name());
        if (!isThemeAvailable(theme)) {
            theme = Theme.NONE;
            return;
        }

        // Applies the transition to the running preview, restarts from the first clip and marks
        // the fragment stale.
        previewFragment.setTransitionMode(theme);
        previewFragment.applyTransition(theme);
        previewFragment.resetToFirstClip();
        fragmentStale = true;
    }

    /**
     * Only city themes are checked: ThemeResolver must find their file for the project's
     * orientation, and otherwise an alert is shown and false is returned. Requires a loaded
     * project.
     */
    private boolean isThemeAvailable(Theme theme) {
        boolean available = true;
        if (theme.isCityTheme()) {
            if (ThemeResolver.resolve(this, theme.getFilePath(project.getOrientation())) == null) {
                AlertDialogs.showAlertWithResId(this, R.string.theme_not_available, null);
                available = false;
            }
        }
        return available;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_style);

        Logger.init();

        expandView = findViewById(R.id.ivVideoExpand);
        // Both lists are built before the project is loaded because they do not depend on it.
        setupFiltersList();
        setupThemesList();
        loadProject();

        // The preview, full-screen bar and tab state are set up only when a project exists;
        // otherwise an alert finishes the activity when its button is pressed.
        if (project != null) {

            setShareTarget(ChooseStyleActivity.class);

            // Starts an autoplaying preview without a filter restore on its first frame.
            refreshPreview(true);
            setupFullscreenBar();
            // The filters tab starts selected, with tabIndex 0.
            showFiltersTab();
        } else {
            AlertDialogs.showAlertWithResIds(this,
                                             R.string.warning,
                                             R.string.no_project,
                                             new DialogInterface.OnClickListener() {

                                                 @Override
                                                 public void onClick(DialogInterface dialogInterface,
                                                                     int i) {
                                                     finish();
                                                 }
                                             });
        }
    }

    private void setupFiltersList() {
        filtersList = findViewById(R.id.rvFilters);
        filtersList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                                                                    LinearLayoutManager.HORIZONTAL,
                                                                    false);
        filtersList.setLayoutManager(layoutManager);
        // Adapter positions index VideoFilter.values() directly, so the list order is the enum's
        // declaration order.
        VideoFiltersAdapter filtersAdapter = new VideoFiltersAdapter(VideoFilter.values(),
                                                                     new VideoFiltersAdapter.OnFilterSelectedListener() {
                                                                         @Override
                                                                         public void onFilterSelected(int position) {
                                                                             changeFilter(VideoFilter.values()[position]);
                                                                         }
                                                                     });
        filtersList.setAdapter(filtersAdapter);
    }

    private void setupThemesList() {
        themesList = findViewById(R.id.rvThemes);
        themesList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                                                                    LinearLayoutManager.HORIZONTAL,
                                                                    false);
        themesList.setLayoutManager(layoutManager);
        // the last four themes are not offered in the list
        Theme[] themes = new Theme[Theme.values().length - 4];
        for (int i = 0; i < themes.length; i++) {
            themes[i] = Theme.values()[i];
        }
        VideoFiltersAdapter themesAdapter = new VideoFiltersAdapter(themes,
                                                                     new VideoFiltersAdapter.OnFilterSelectedListener() {
                                                                         @Override
                                                                         public void onFilterSelected(int position) {
                                                                             // The position indexes the trimmed array, which is a
                                                                             // prefix of Theme.values(), so every offered
                                                                             // position maps to the same constant in both.
                                                                             changeTheme(themes[position]);
                                                                         }
                                                                     });
        themesList.setAdapter(themesAdapter);
    }

    @Override
    protected void onShareReady() {
        // Closes the dialog only while the activity is resumed; otherwise exportDialog stays set,
        // and the next Next tap dismisses it in showExportDialog.
        if (exportDialog != null && isActivityResumed()) {
            exportDialog.dismiss();
            removeFragment(exportDialog);
            exportDialog = null;
        }
    }

    @Override
    public void onPlaybackStarted() {
        // In full screen, playing hides the seek bar row.
        if (isChromeHidden()) {
            fullscreenBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPlaybackPaused() {
        // In full screen, pausing shows the seek bar row with its progress synced to the player.
        if (isChromeHidden()) {
            durationSeekBar.setProgress(previewFragment.getProgressPercent());
            fullscreenBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPlaybackCompleted() {
    }

    @Override
    public void onPlaybackStopped() {
    }

    @Override
    public void onSeek(final int position,
                       final int duration) {
    }

    @Override
    public void onIndexChanged(int index) {
        // City themes switch the filter per clip: index 0 plays with VideoFilter.NORMAL, index 1
        // with the selected filter, and later indices leave the current effect unchanged.
        if (theme.isCityTheme()) {
            if (index == 0) {
                applyFilterToPlayer(VideoFilter.NORMAL);
            } else if (index == 1) {
                applyFilterToPlayer(filter);
            }
        }
    }

    @Override
    public VideoProject getCurrentProject() {
        // May return null when the project could not be loaded.
        return project;
    }

    /**
     * Shows a single-field dialog with a title and an initial value. An accepted, non-empty entry
     * is handed to the callback, and then the project is persisted and playback resumed.
     */
    private void showTextEditDialog(String title,
                                    String defaultText,
                                    final TextEntryCallback callback) {
        final Dialog dialog = DialogLayoutFactory.create(R.layout.dialog_single_field, this);
        ((TextView) dialog.findViewById(R.id.tvVideoFieldTitle)).setText(title);
        EditText editText = dialog.findViewById(R.id.etVideoFieldValue);
        editText.setText(defaultText);
        // Places the cursor at the end of the initial text; a null initial value gives position 0.
        editText.setSelection(defaultText != null ? defaultText.length() : 0);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView,
                                          int i,
                                          KeyEvent keyEvent) {
                // Empty text is rejected: false is returned, so the action is not consumed and the
                // dialog stays open.
                if (editText.getText().toString().length() > 0) {
                    dialog.dismiss();
                    if (callback != null) {
                        // The callback runs before the background update so that update() persists
                        // the new value.
                        callback.onTextEntered(textView.getText().toString());
                    }
                    AsyncRunner.execute(new BackgroundTask<Boolean>() {

                        @Override
                        public Boolean doInBackground()
                                throws Exception {
                            project.update();
                            return true;
                        }

                        @Override
                        public void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            previewFragment.resumePlayback();
                        }
                    });
                    return true;
                }
                return false;
            }
        });

        // The clear button empties the field without closing the dialog.
        dialog.findViewById(R.id.ivVideoFieldClearValue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                editText.setText("");
            }
        });
        dialog.show();
        // Requests the soft keyboard to stay visible while the dialog is up.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Receives the accepted non-empty text from showTextEditDialog before the project is
     * persisted.
     */
    private interface TextEntryCallback {
        void onTextEntered(String text);
    }

}
