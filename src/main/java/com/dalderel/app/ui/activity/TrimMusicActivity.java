/*
 * Lets the user cut a start and end point from one audio clip, preview the cut and return it with
 * fade flags. The clip comes either from a file path in the launching intent or from a stored
 * AudioData row. A background task prepares the MediaPlayer, reads the real duration and builds a
 * waveform. Two MusicView strips then show the start and end cut lines over that waveform. Drags
 * move the cut lines and the time labels, and a 100 ms loop moves the play marker and pauses at
 * the end cut. Confirming converts both cuts to milliseconds, saves them to the AudioData when one
 * exists, and returns them as result extras.
 */
package com.dalderel.app.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dalderel.app.entity.AudioData;
import com.dalderel.app.entity.AudioDataManager;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.exception.UnsupportedAudioFileFormatException;
import com.dalderel.app.ui.dialog.AlertDialogs;
import com.dalderel.app.ui.widget.MusicView;
import com.dalderel.app.ui.widget.ToggleButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import unnamed.AsyncRunner;
import unnamed.AudioWaveform;
import unnamed.Clock;
import unnamed.Logger;
import unnamed.ProgressTask;

import video.shows.videoshow.video.R;

public class TrimMusicActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Null when the intent supplies a file path, and also when the database lookup fails;
     * setDataSource dereferences it in that case.
     */
    private AudioData audioData;

    private String audioTitle;
    private String audioFilePath;
    private File audioFile;
    /**
     * Starts as the intent's value (-1 if absent) and is replaced by the player's duration in
     * milliseconds once preparePlayer succeeds; every percent-to-millisecond conversion uses it.
     */
    private int duration;
    private AudioWaveform waveform = null;

    private MediaPlayer mediaPlayer;
    /**
     * paused starts true and is the flag both the progress loop and the play button read; prepared
     * gates release, play and pause.
     */
    private boolean prepared, paused;
    private boolean waveformLoaded;

    /**
     * Default cut fractions used only to initialise the two strips: 0.3 for the start and 1 - 0.3
     * = 0.7 for the end.
     */
    private double startPercent, stopPercent;

    /**
     * Created with the activity, so the progress loop's delayed reposts run on the thread that
     * created the activity.
     */
    private Handler handler = new Handler();

    @BindView(R.id.rootView)
    ViewGroup mRootView;
    @BindView(R.id.start_audio_view)
    MusicView mStartMusicView;
    @BindView(R.id.end_audio_view)
    MusicView mStopMusicView;
    @BindView(R.id.start_time_tv)
    TextView mStartTimeTV;
    @BindView(R.id.stop_time_tv)
    TextView mStopTimeTV;
    @BindView(R.id.fade_in_toggle_button)
    ToggleButton mSwitchFadeIn;
    @BindView(R.id.fade_out_toggle_button)
    ToggleButton mSwitchFadeOut;
    @BindView(R.id.play_btn)
    ImageButton mPlayButton;
    @BindView(R.id.stop_btn)
    ImageButton mStopButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.trace();

        setContentView(R.layout.activity_trim_music);
        ButterKnife.bind(this);

        setTitleResource(R.string.trim_music);

        loadIntentData();

        mediaPlayer = new MediaPlayer();
        prepared = false;
        paused = true;

        startPercent = 0.3;
        stopPercent = 1 - startPercent;

        bindListeners();
        setupViews();

        // Preparing the player and decoding the waveform happen off the UI thread; the strips get
        // their cuts in onPostExecute.
        AsyncRunner.execute(new WaveformLoadTask(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void loadIntentData() {
        Intent intent = getIntent();
        audioTitle = intent.getStringExtra("dalderel_audio_title");
        audioFilePath = intent.getStringExtra("dalderel_audio_file");
        audioFile = null;

        duration = intent.getIntExtra("dalderel_audio_duration", -1);

        // Without a file path the clip is read from the database by id, defaulting to 0. A failed
        // query is only logged.
        if (audioFilePath == null) {
            int audioId = getIntent().getIntExtra("audio_id", 0);
            try {
                audioData = getDaoManager().getVideoSounds().queryForId(audioId);
                Logger.debug("loaded clip " + audioData);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A screen that goes without back, cancel or confirm stops its loop and player here too.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        try {
            releasePlayer();
        } catch (Exception e) {
            Logger.error(e);
        }
        super.onBackPressed();
    }

    /**
     * Stops the progress loop first so it cannot query a released player. The player is released
     * only if it was prepared.
     */
    private void releasePlayer() {
        handler.removeCallbacks(progressUpdater);
        if (prepared) mediaPlayer.release();
    }

    private void bindListeners() {
        mPlayButton.setOnClickListener(this);
        mStopButton.setOnClickListener(this);

        mStartMusicView.setListener(startMusicListener);
        mStopMusicView.setListener(stopMusicListener);

        findViewById(R.id.ivMainBack).setOnClickListener(this);
        findViewById(R.id.tvMainNext).setOnClickListener(this);
    }

    private void setupViews() {
    }

    /**
     * Resets, loads and prepares the player synchronously, which is why it is called from the
     * waveform task. On success, duration becomes the real length and the progress loop starts. An
     * argument or state error resets the player. Any failure leaves prepared false and duration
     * unchanged.
     */
    private boolean preparePlayer() {
        try {
            mediaPlayer.reset();
            setDataSource();

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(completionListener);
            duration = mediaPlayer.getDuration();

            // The first run happens on a new thread, and its postDelayed moves every later run
            // onto the activity's handler.
            new Thread(progressUpdater).start();
            prepared = true;
        } catch (IllegalArgumentException e) {
            mediaPlayer.reset();
            prepared = false;
        } catch (IllegalStateException e) {
            mediaPlayer.reset();
            prepared = false;
        } catch (IOException e) {
            prepared = false;
        }
        return prepared;
    }

    /**
     * The file branch needs audioFile, which createWaveform sets just before it calls
     * preparePlayer. Otherwise the source depends on the AudioData type: types 0 and 3 use the
     * stored path directly.
     */
    private void setDataSource() throws IOException {
        if (audioFilePath != null && audioFile != null) {
            mediaPlayer.setDataSource(new FileInputStream(audioFile).getFD());
        } else if (audioData.getType() == 0
                || audioData.getType() == 3) {
            mediaPlayer.setDataSource(audioData.getFile());
        } else {
            // bundled sounds are read from the app assets
            AssetFileDescriptor afd = getAssets().openFd(audioData.getFile());
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    /**
     * Every 100 ms, while playing, compares the playback fraction with the end cut and moves both
     * markers. Removing pending callbacks first keeps a single copy of the loop scheduled. The
     * loop keeps reposting while paused until releasePlayer removes it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);

            if (mediaPlayer != null && !paused) {
                // For example, position 150000 of duration 200000 gives 0.75. With an end cut at
                // 0.7, stop is true, both markers are pinned at 0.7 and playback pauses.
                double playerPercent = (double) mediaPlayer.getCurrentPosition() / duration;
                double cutPercent = mStopMusicView.getCutLinePositionOnTrackInPercents();

                boolean stop = playerPercent > cutPercent;
                mStartMusicView.advancePlayerPosition(stop ? cutPercent : playerPercent);
                mStopMusicView.advancePlayerPosition(stop ? cutPercent : playerPercent);

                if (stop) pause();
            }

            handler.postDelayed(this, 100);
        }
    };

    /**
     * When playback reaches the end of the track, both markers move to the end and the button
     * shows paused. The player's own position is not moved back.
     */
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            paused = true;
            mStartMusicView.setPlayerPositionInPercents(1);
            mStartMusicView.invalidate();
            mStopMusicView.setPlayerPositionInPercents(1);
            mStopMusicView.invalidate();

            updatePlayButton();
        }
    };

    private void setTimeLabel(TextView textView, int millis) {
        textView.setText(Clock.formatTime(millis));
    }

    /**
     * Truncates toward zero, e.g. 0.3 of 185000 ms gives 55500.
     */
    private int percentToMillis(double percent) {
        return (int) (duration * percent);
    }

    // region Events

    MusicView.TouchListener startMusicListener = new MusicView.TouchListener() {
        // Drag state captured on touch down; moves are measured from it, not from the previous
        // move.
        private float touchStartX, initialOffset;

        @Override
        public void onTouchDown(float x) {
            // Stops playback so the marker and the cut line are not moving at the same time.
            pause();
            touchStartX = x;
            initialOffset = mStartMusicView.getOffset();
        }

        @Override
        public void onTouchMove(float x) {
            // Moving the finger left raises the offset, e.g. initial offset 100, touch start 300,
            // current x 260 gives 140.
            float newOffset = (initialOffset + touchStartX - x);

            // Keeps the start strip's offset from exceeding the end strip's offset; with the end
            // at 120, 140 becomes 120.
            newOffset = newOffset > mStopMusicView.getOffset() ? mStopMusicView.getOffset()
                    : newOffset;

            // A result of -1 from setOffset means the offset was not applied, so the label and the
            // redraw are skipped.
            if (mStartMusicView.setOffset(Math.round(newOffset)) != -1) {
                setTimeLabel(mStartTimeTV, percentToMillis(
                        mStartMusicView.getCutLinePositionOnTrackInPercents()));
                mStartMusicView.invalidate();
            }
        }

        @Override
        public void onTouchUp() {
        }
    };

    MusicView.TouchListener stopMusicListener = new MusicView.TouchListener() {
        private float touchStartX, initialOffset;

        @Override
        public void onTouchDown(float x) {
            pause();
            touchStartX = x;
            initialOffset = mStopMusicView.getOffset();
        }

        @Override
        public void onTouchMove(float x) {
            float newOffset = (initialOffset + touchStartX - x);

            // Mirror of the start strip's clamp: the end offset is raised to at least the start
            // strip's offset.
            newOffset = mStartMusicView.getOffset() > newOffset ? mStartMusicView.getOffset()
                    : newOffset;

            if (mStopMusicView.setOffset(Math.round(newOffset)) != -1) {
                setTimeLabel(mStopTimeTV, percentToMillis(
                        mStopMusicView.getCutLinePositionOnTrackInPercents()));
                mStopMusicView.invalidate();
            }
        }

        @Override
        public void onTouchUp() {
        }
    };

    public void updatePlayButton() {
        mPlayButton.setSelected(!paused);
    }

    // endregion


    // region Actions

    @Override
    public void onClick(View view) {
        // The back and next views come from the shared title bar found in bindListeners, not from
        // the bound fields.
        switch (view.getId()) {
            case R.id.ivMainBack:
                cancelEdit();
                break;

            case R.id.tvMainNext:
                confirmTrim();
                break;

            case R.id.play_btn:
                play();
                break;

            case R.id.stop_btn:
                pause();
                break;
        }
    }

    private void cancelEdit() {
        setResult(RESULT_CANCELED, new Intent());
        releasePlayer();
        finish();
    }

    /**
     * On the first play the player is prepared and play is called once more. The second call takes
     * the prepared branch, and a failed prepare ends without recursing.
     */
    private void play() {
        if (!prepared) {
            preparePlayer();
            if (prepared) play();
        } else {
            if (paused) {
                paused = false;
                updatePlayButton();
                double initialOffsetPercent = mStartMusicView
                        .getCutLinePositionOnTrackInPercents();
                // Playback always resumes from the start cut, e.g. 0.25 of 200000 ms seeks to
                // 50000.
                mediaPlayer.seekTo((int) (duration
                        * initialOffsetPercent));
                mediaPlayer.start();
                mStartMusicView.setPlayerPositionInPercents(initialOffsetPercent);
                mStartMusicView.invalidate();
                mStopMusicView.setPlayerPositionInPercents(initialOffsetPercent);
                mStopMusicView.invalidate();
            }
        }
    }

    /**
     * Does nothing unless the player is prepared and playing. Rewinding to 0 is harmless because
     * play seeks to the start cut anyway.
     */
    private void pause() {
        if (prepared && !paused) {
            paused = true;
            updatePlayButton();
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        }
    }

    private void confirmTrim() {
        // Both cuts are truncated to whole milliseconds, e.g. 0.3 and 0.7 of 180000 give 54000 and
        // 126000, a length of 72000.
        int offsetStart = (int) (duration * mStartMusicView.getCutLinePositionOnTrackInPercents());
        int offsetEnd = (int) (duration * mStopMusicView.getCutLinePositionOnTrackInPercents());
        int musicDuration = offsetEnd - offsetStart;
        int fadeIn = mSwitchFadeIn.isChecked() ? 1 : 0;
        int fadeOut = mSwitchFadeOut.isChecked() ? 1 : 0;

        if (audioData != null) {
            audioData.setDuration(musicDuration);
            audioData.setOffsetStart(offsetStart);
            audioData.setOffsetEnd(offsetEnd);
            audioData.setFadeIn(fadeIn);
            audioData.setFadeOut(fadeOut);

            // A failed save is only logged; the result intent is still returned with the new
            // values.
            try {
                audioData.update();

                VideoProject project = audioData.getProject();
                // Recomputes the project's sound durations against the project length after this
                // clip's change.
                AudioDataManager.updateAudiosDurations(project.getSoundList(),
                        project.getDuration());
            } catch (SQLException e) {
                Logger.error(e);
            }
        }

        // The result carries the same title and path extras the screen was launched with, plus the
        // cut, the length and the fade flags as 0/1.
        Intent intent = new Intent();
        intent.putExtra("dalderel_audio_title", audioTitle);
        intent.putExtra("dalderel_audio_file", audioFilePath);
        intent.putExtra("dalderel_audio_offset_start", offsetStart);
        intent.putExtra("dalderel_audio_offset_end", offsetEnd);
        intent.putExtra("dalderel_audio_duration", musicDuration);
        intent.putExtra("dalderel_audio_fade_in", fadeIn);
        intent.putExtra("dalderel_audio_fade_out", fadeOut);
        setResult(RESULT_OK, intent);
        releasePlayer();
        finish();
    }
    // endregion

    private class WaveformLoadTask extends ProgressTask<List<Integer>> {

        public WaveformLoadTask(Context context) {
            super(context);
        }

        @Override
        public boolean showsProgress() {
            return true;
        }

        /**
         * Runs off the UI thread and leaves the waveform in the activity field, because
         * onPostExecute reads it from there.
         */
        @Override
        public List<Integer> doInBackground() throws Exception {
            waveform = createWaveform();
            return waveform.getSamples();
        }

        @Override
        public void onPostExecute(List<Integer> data) {
            super.onPostExecute(data);

            // Strips start at the default fractions; a stored AudioData overrides them with its
            // saved offsets.
            mStartMusicView.initCut(waveform, MusicView.CutType.FROM_START, startPercent);
            mStartMusicView.invalidate();
            mStopMusicView.initCut(waveform, MusicView.CutType.FROM_END, stopPercent);
            mStopMusicView.invalidate();

            if (audioData != null) {
                mSwitchFadeIn.setChecked(audioData.isFadeIn());
                mSwitchFadeOut.setChecked(audioData.isFadeOut());

                int offsetStart = audioData.getOffsetStart();
                int offsetEnd = audioData.getOffsetEnd();
                // Saved milliseconds become fractions of the freshly measured duration, e.g. 54000
                // of 180000 gives 0.3.
                mStartMusicView.setCutLinePositionOnTrackInPercents((double) offsetStart/ duration);
                mStopMusicView.setCutLinePositionOnTrackInPercents((double) offsetEnd / duration);
            }

            waveformLoaded = true;
            // Both markers start at the start cut, matching where play will seek.
            mStartMusicView.setPlayerPositionInPercents(
                    mStartMusicView.getCutLinePositionOnTrackInPercents());
            mStopMusicView.setPlayerPositionInPercents(
                    mStartMusicView.getCutLinePositionOnTrackInPercents());
            setTimeLabel(mStartTimeTV, percentToMillis(
                    mStartMusicView.getCutLinePositionOnTrackInPercents()));
            setTimeLabel(mStopTimeTV, percentToMillis(
                    mStopMusicView.getCutLinePositionOnTrackInPercents()));
        }

        /**
         * An unreadable file closes the screen as cancelled once the user dismisses the message.
         */
        @Override
        public void onError(Exception e) {
            hideProgress();
            AlertDialogs.showMessageDialog(getContext(), getString(R.string.cannot_read_media_file),
                    true, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            cancelEdit();
                        }
                    });
        }

        /**
         * For a file path, a missing file fails early with FileNotFoundException. preparePlayer
         * runs before the waveform is built, so the waveform gets the player's duration; if
         * preparing fails, it gets the intent's value or -1.
         */
        private AudioWaveform createWaveform()
                throws IOException, UnsupportedAudioFileFormatException {
            AudioWaveform waveform;
            if (audioFilePath != null) {
                if (audioFile == null) {
                    audioFile = new File(audioFilePath);
                    if (!audioFile.exists()) throw new FileNotFoundException(audioFilePath);
                }
                preparePlayer();
                waveform = AudioWaveform.fromFile(audioFile, duration);
            } else {
                preparePlayer();
                waveform = AudioWaveform.fromAudio(audioData, getContext(), duration);
            }
            return waveform;
        }
    }
}
