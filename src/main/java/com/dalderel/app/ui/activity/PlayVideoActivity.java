/*
 * Plays a stored video project full screen in a VideoPlayerFragment, with a done button and seek
 * bar that are shown only while playback is paused. The project is read from the database using
 * the "video_id" extra that createIntent sets. The player fragment is created on the first
 * onResume, and its playback callbacks switch the bar: a start hides it, and a pause fills the
 * seek bar from the player's progress and shows it.
 */
package com.dalderel.app.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import com.dalderel.app.billing.BillingHelper;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.ui.dialog.AlertDialogs;
import com.dalderel.app.ui.fragment.VideoPlayerFragment;

import unnamed.Logger;

import video.shows.videoshow.video.R;

public class PlayVideoActivity
        extends BaseFullscreenActivity
        implements VideoPlayerFragment.PlaybackListener
{
    private View rootView;
    private View fullscreenBar;
    private VideoProject project;
    private VideoPlayerFragment videoFragment;

    public static Intent createIntent(Context context, int videoId)
    {
        Intent intent = new Intent(context, PlayVideoActivity.class);
        intent.putExtra("video_id", videoId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.trace();

        setContentView(R.layout.activity_play_video);

        // rootView is kept so attachPlayer can queue work on it.
        rootView = findViewById(R.id.rlRootView);

        loadProject();

        setupFullscreenBar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The null check creates the fragment once, on the first resume, not on each return to the
        // activity.
        if (videoFragment == null) {
            // fragment not created yet
            attachPlayer();
        }
    }


    private void loadProject()
    {
        int videoId = getIntent().getIntExtra("video_id", 0);
        try {
            project = getDaoManager().getVideoProjects().queryForId(videoId);
            Logger.debug("loaded " + project.getTitle());

            // An empty clip list shows an alert whose button closes the activity.
            if (project.getClipList().isEmpty()) {
                Logger.debug("project is empty");
                AlertDialogs.showAlertWithResId(
                        PlayVideoActivity.this,
                        R.string.project_is_empty,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                finish();
                            }
                        }
                );
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    protected void attachPlayer()
    {
        //<editor-fold desc="Player setup">
        videoFragment = VideoPlayerFragment.newInstance(project);
        videoFragment.setAutoPlay(true);
        // Flip is enabled only when BillingHelper reports no purchase.
        videoFragment.setFlipEnabled(!BillingHelper.isPurchased());
        replaceFragment(R.id.flVideoFragmentContainer, videoFragment);
        // The listener is set after the fragment is placed, and its callbacks drive the fullscreen
        // bar below.
        videoFragment.setPlayerListener(this);

        // run once the root view has been laid out
        rootView.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The fragment was only just added by replaceFragment, so this call is queued on
                // rootView instead of made immediately.
                videoFragment.updateOrientation();
            }
        });
        //</editor-fold>
    }

    private void setupFullscreenBar()
    {
        fullscreenBar = findViewById(R.id.llFullscreenBar);

        View done = fullscreenBar.findViewById(R.id.bFullscreenDone);
        done.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        // The seek bar is found on the activity here and on fullscreenBar in onPlaybackPaused;
        // both lookups use the same id.
        SeekBar seekBar = findViewById(R.id.sbFullscreenDuration);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Seeking happens only when the user releases the thumb, so dragging does not move
                // playback; the progress value goes straight to seekToPercent, matching the
                // getProgressPercent value written back on pause.
                videoFragment.seekToPercent(seekBar.getProgress());
            }
        });
    }

    @Override
    public void onIndexChanged(int index)
    {

    }

    @Override
    public void onSeek(int position, int duration)
    {

    }

    @Override
    public void onPlaybackStarted()
    {
        // Hiding the bar on start means it stays visible only between a pause and the next start.
        fullscreenBar.setVisibility(View.GONE);
    }

    @Override
    public void onPlaybackPaused()
    {
        SeekBar seekBar = fullscreenBar.findViewById(R.id.sbFullscreenDuration);
        // The bar is refreshed from the player on each pause, so it shows where playback stopped
        // even after a seek.
        int progress = videoFragment.getProgressPercent();
        seekBar.setProgress(progress);

        fullscreenBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlaybackCompleted()
    {

    }

    @Override
    public void onPlaybackStopped()
    {

    }
}
