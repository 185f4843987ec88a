/*
 * Plays a project clip from a given position while recording mono 16-bit 44100 Hz microphone audio
 * into a raw PCM file. It then encodes that file to AAC inside an MP4 and returns the path and
 * duration as the activity result. The record button toggles startRecording and stopRecording.
 * Starting creates an AudioRecord and a thread running readAudioLoop, which appends to rawPath;
 * stopping clears readLoopActive, stops the recorder and joins that thread. A handler tick updates
 * the elapsed time once per second, and the finish action encodes on an IO thread through Rx
 * before finishing with RESULT_OK or RESULT_CANCELED.
 */
package com.dalderel.app.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dalderel.app.VideoProjectScope;
import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.ui.dialog.AlertDialogs;
import com.dalderel.app.ui.fragment.VideoPlayerFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import unnamed.Clock;
import unnamed.DialogLayoutFactory;
import unnamed.FileUtils;
import unnamed.Logger;
import unnamed.PermissionHelper;
import unnamed.ResultSubscriber;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import video.shows.videoshow.video.R;

/**
 * Handles screen for recording Voice sound.
 */
public class RecordVoiceActivity extends BaseFullscreenActivity implements VideoPlayerFragment.PlaybackListener {

    private static final int MIN_BUFFER_SIZE = AudioRecord.getMinBufferSize(44100,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    /**
     * Length of the encoded audio in milliseconds, set by encodeToAac from the last presentation
     * time and put into the result intent; it stays 0 unless encoding completes.
     */
    private int audioDurationMs = 0;
    /**
     * Milliseconds shown in mTimeView, increased by 1000 per tick; neither startRecording nor
     * stopRecording resets it.
     */
    private int elapsedMillis;
    @BindView(R.id.rootView)
    ViewGroup mRootView;
    @BindView(R.id.tvRecordVoiceCaption)
    TextView mCaptionView;
    @BindView(R.id.rlTopBar)
    View mTopBarView;
    @BindView(R.id.tvRecordVoiceTime)
    TextView mTimeView;
    @BindView(R.id.ivRecordVoiceStart)
    ImageView mRecordButton;
    /**
     * True between startRecording and stopRecording; it drives the button toggle and the quick-tap
     * stop in dispatchTouchEvent.
     */
    private boolean isRecording;
    private VideoPlayerFragment playerFragment;
    private Handler handler = new Handler();
    private VideoProject project;
    /**
     * Position in the whole project, from start_time_abs; it is the lower bound for resuming
     * playback and is returned as the audio time.
     */
    private int startTimeAbs;
    /**
     * Offset within the clip that the player seeks to, from start_time.
     */
    private int clipStartTime;
    private VideoClip clip;
    /**
     * Raw PCM file that readAudioLoop appends to; encodeToAac deletes it once an encode succeeds.
     */
    private String rawPath;
    private String outputPath;
    private Thread recordThread;
    /**
     * Loop condition for readAudioLoop: set true after recorder.startRecording and false in
     * stopAudioRecord before the recorder stops.
     */
    private boolean readLoopActive;
    /**
     * Uptime of the last ACTION_DOWN that was not passed on to the views, used to detect a quick
     * tap.
     */
    private long lastDownTime;
    private AudioRecord recorder;
    /**
     * Each run adds one second and reposts itself, so the timer keeps going until cancelTick
     * removes it; after three runs mTimeView shows Clock.formatTime(3000).
     */
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            elapsedMillis += 1000;
            mTimeView.setText(Clock.formatTime(elapsedMillis));
            scheduleTick();
        }
    };

    /**
     * loadIntentData reads the three ints back under the same keys, with 0 as the default for any
     * missing extra.
     */
    public static Intent createIntent(Context context, int clipId, int startTime, int startTimeAbs) {
        Intent intent = new Intent(context, RecordVoiceActivity.class);
        intent.putExtra("clip_id", clipId);
        intent.putExtra("start_time", startTime);
        intent.putExtra("start_time_abs", startTimeAbs);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_voice);
        ButterKnife.bind(this);

        Logger.trace();

        setTitleResource(R.string.record_voice);

        // loadIntentData must run first: it sets project and clip, which attachPlayer and the path
        // building below depend on.
        loadIntentData();
        attachPlayer();

        // The raw file name is fixed per project, and readAudioLoop opens it in append mode, so
        // every recording in this activity adds to the same file.
        rawPath = FileUtils.getProjectDir(project.getId()) + "/audiorecord.raw";

        FileUtils.prepareFile(rawPath);

        String outName = FileUtils.generateFileName(".mp4");
        // One generated MP4 name is chosen per activity instance and reused by every encode it
        // runs.
        outputPath = FileUtils.getProjectDir(project.getId()) + "/" + outName;
    }

    @OnClick
    void onClickRecord() {
        // Without microphone permission, this method ignores the click.
        if (PermissionHelper.hasMicrophonePermission(this)) {
            if (isRecording) {
                stopRecording();
            } else {
                startRecording();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pause that is not part of finishing stops recording and the timer. The recorder is
        // released in either case, but the raw file remains for onFinishClicked to encode.
        if (!isFinishing()) {
            stopRecording();
        }
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
    }

    @Override
    protected void attachPlayer() {
        playerFragment = VideoPlayerFragment.newInstance(project);
        playerFragment.setPlayerListener(this);
        // The player starts in the playing state without auto-advance.
        playerFragment.setPlaying(true);
        playerFragment.setAutoAdvance(false);
        replaceFragment(R.id.flPlayerContainer, playerFragment);
        // The clip is loaded in a runnable posted to the root view, so it runs on a later
        // main-loop pass after replaceFragment has returned, not at once.
        mRootView.post(new Runnable() {
            @Override
            public void run() {
                loadClipIntoFragment();
                playerFragment.updateOrientation();
            }
        });
    }

    private void loadIntentData() {
        project = VideoProjectScope.getActiveProject(this);

        Intent intent = getIntent();
        int clipId = intent.getIntExtra("clip_id", 0);
        clipStartTime = intent.getIntExtra("start_time", 0);
        startTimeAbs = intent.getIntExtra("start_time_abs", 0);

        try {
            // A failed query is only logged and leaves clip null; loadClipIntoFragment then
            // catches whatever the seek throws.
            clip = getDaoManager().getVideoClips().queryForId(clipId);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private void loadClipIntoFragment() {
        try {
            playerFragment.seekToClipAndPlay(clip, clipStartTime);
        } catch (Exception e) {
            Logger.debug(e);
        }
    }

    private void stopRecording() {
        // Returns the UI to idle, pauses the player, cancels the tick and stops capture. It is
        // called on pause, from the quick tap, after a failed recorder init, and on finish.
        mRecordButton.setImageResource(R.drawable.sound_record_button);
        isRecording = false;
        mCaptionView.setText(getString(R.string.sound_voice_press_record));
        mCaptionView.setTextColor(Color.WHITE);

        if (playerFragment != null) {
            playerFragment.pausePlayer();
        }
        cancelTick();
        stopAudioRecord();
    }

    private void startRecording() {
        long pos = playerFragment.getAbsolutePosition();
        // Playback resumes only if the position plus 500 lies after startTimeAbs and before the
        // project end. With startTimeAbs 2000 and duration 10000, position 1800 gives 2300 and
        // playback starts, while 9600 gives 10100 and the player is left as is.
        if (pos + 500 > startTimeAbs && (pos + 500) < project.getDuration()) {
            playerFragment.setPlayerEnabled(true);
            playerFragment.startPlayback();
        }

        mRecordButton.setImageResource(R.drawable.sound_record_button_pressed);
        isRecording = true;
        mCaptionView.setText(getString(R.string.sound_voice_recording));
        mCaptionView.setTextColor(Color.RED);

        // The timer and the capture start together, so mTimeView follows how long the current
        // capture has run.
        scheduleTick();
        startAudioRecord();
    }

    private void scheduleTick() {
        handler.postDelayed(tickRunnable, 1000);
    }

    private void cancelTick() {
        handler.removeCallbacks(tickRunnable);
    }

    /**
     * Runs the raw PCM through a MediaCodec AAC-LC encoder (44100 Hz, mono, 128 kbps) and muxes
     * the output into an MPEG-4 file. It returns false on FileNotFoundException or IOException;
     * other exceptions propagate to the Rx caller. On success it sets audioDurationMs and deletes
     * the source.
     */
    private boolean encodeToAac(String sourcePath, String targetPath) {
        try {
            int totalBytes = 0;

            File input = new File(sourcePath);
            FileInputStream inputStream = new FileInputStream(input);
            FileUtils.prepareFile(targetPath);
            MediaMuxer muxer = new MediaMuxer(targetPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            String mime = MediaFormat.MIMETYPE_AUDIO_AAC;

            //recorded from AudioRecord
            int sampleRate = 44100;
            int channelCount = 1;
            int timeout = 5000;
            // Replaced by the index that addTrack returns once the encoder reports its output
            // format.
            int outTrackIndex = 0;
            // 88200 bytes hold one second of 16-bit mono audio at 44100 Hz; each read is also
            // capped at the codec input buffer's limit.
            int bufferSize = 2 * 44100;
            int bitRate = 128000;
            int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;

            MediaFormat format = MediaFormat.createAudioFormat(mime, sampleRate, channelCount);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, profile);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);

            MediaCodec codec = MediaCodec.createEncoderByType(mime);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();

            ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
            ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
            MediaCodec.BufferInfo outBuffInfo = new MediaCodec.BufferInfo();

            boolean isEof = false;
            double presentationTimeUs = 0;
            byte[] allBytes = new byte[bufferSize];

            // The outer loop alternates a fill phase and a drain phase until the last drained
            // buffer's flags equal END_OF_STREAM.
            do {
                int inputBuffIndex = 0;
                // Keeps handing input buffers to the codec until none is free within the timeout
                // (INFO_TRY_AGAIN_LATER is -1) or the file ends. At the end, an empty buffer
                // flagged END_OF_STREAM is queued.
                while (inputBuffIndex != -1 && !isEof) {
                    inputBuffIndex = codec.dequeueInputBuffer(timeout);

                    if (inputBuffIndex >= 0) {
                        ByteBuffer dstBuf = codecInputBuffers[inputBuffIndex];
                        dstBuf.clear();

                        int bytesRead = inputStream.read(allBytes, 0, dstBuf.limit());
                        if (bytesRead == -1) {
                            isEof = true;
                            codec.queueInputBuffer(inputBuffIndex, 0, 0, (long) presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            totalBytes += bytesRead;
                            dstBuf.put(allBytes, 0, bytesRead);
                            codec.queueInputBuffer(inputBuffIndex, 0, bytesRead, (long) presentationTimeUs, 0);
                            // Timestamp for the next buffer: bytes so far divided by 2 give
                            // samples, which are scaled to microseconds. After 88200 bytes, 44100
                            // samples give 1000000 us.
                            presentationTimeUs = 1000000L * (totalBytes / 2) / sampleRate;
                        }
                    }
                }

                int outputBuffIndex = 0;
                // Drains encoded output until none is ready within the timeout. The format-change
                // event adds the AAC track and starts the muxer, which must happen before any
                // writeSampleData call.
                while (outputBuffIndex != -1) {
                    outputBuffIndex = codec.dequeueOutputBuffer(outBuffInfo, timeout);

                    if (outputBuffIndex >= 0) {
                        ByteBuffer encodedData = codecOutputBuffers[outputBuffIndex];
                        encodedData.position(outBuffInfo.offset);
                        encodedData.limit(outBuffInfo.offset + outBuffInfo.size);

                        // Codec-config buffers are not written as samples; the muxer takes that
                        // setup data from the format passed to addTrack.
                        if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && outBuffInfo.size != 0) {
                            codec.releaseOutputBuffer(outputBuffIndex, false);
                        } else {
                            muxer.writeSampleData(outTrackIndex, codecOutputBuffers[outputBuffIndex], outBuffInfo);
                            codec.releaseOutputBuffer(outputBuffIndex, false);
                        }

                    } else if (outputBuffIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat newFormat = codec.getOutputFormat();
                        Logger.info("Output format changed: " + newFormat);
                        outTrackIndex = muxer.addTrack(newFormat);
                        muxer.start();
                    } else if (outputBuffIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        Logger.error("Output buffers changed during encode!");
                    } else if (outputBuffIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                        Logger.error("Unknown return code from dequeueOutputBuffer: " + outputBuffIndex);
                    }
                }
            } while (outBuffInfo.flags != MediaCodec.BUFFER_FLAG_END_OF_STREAM);

            inputStream.close();
            muxer.stop();
            muxer.release();
            codec.stop();
            codec.release();

            Logger.debug("Compression done ...");
            // Derived from the timestamp after the last read: 441000 bytes of PCM are 220500
            // samples, or 5000000 us, stored as 5000 ms.
            audioDurationMs = (int) (presentationTimeUs / 1000);

            // The raw file is removed only after the encode finishes, so an exception before this
            // point leaves it in place.
            input.delete();
        } catch (FileNotFoundException e) {
            Logger.error("File not found! " + e.getMessage());
            return false;
        } catch (IOException e) {
            Logger.error("IO exception!" + e.getMessage());
            return false;
        }

        return true;
    }

    private boolean encodeRecording() {
        return encodeToAac(rawPath, outputPath);
    }

    @Override
    public void onClick(View v) {
        // tvMainNext triggers onFinishClicked; every other id goes to the base activity.
        switch (v.getId()) {
            case R.id.tvMainNext:
                onFinishClicked();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * The PlaybackListener callbacks are required by the interface, but this screen does not react
     * to any of them.
     */
    @Override
    public void onPlaybackStarted() {
    }

    @Override
    public void onPlaybackPaused() {
    }

    @Override
    public void onPlaybackCompleted() {
    }

    @Override
    public void onSeek(int time, int len) {
    }

    @Override
    public void onIndexChanged(int index) {
    }

    @Override
    public void onPlaybackStopped() {
    }

    private void stopAudioRecord() {
        if (recorder == null) return;
        // The flag is cleared before stop, so the read loop ends at its next check once the
        // pending read returns.
        readLoopActive = false;
        recorder.stop();
        // The read thread finishes its last write before the recorder or the file is used again.
        if (recordThread != null) {
            try {
                // Waits on the main thread until readAudioLoop has closed its stream.
                recordThread.join();
            } catch (InterruptedException e) {
                Logger.error(e.getMessage());
            }
        }
    }

    private void startAudioRecord() {
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                44100, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, MIN_BUFFER_SIZE);

        // If the microphone could not be set up, the recorder is released and nulled first, so the
        // stopRecording call below skips stopAudioRecord.
        if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            recorder.release();
            recorder = null;
            stopRecording();
            DialogLayoutFactory.showMessage(this, R.string.voice_recorder_init_error);
            return;
        }

        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                readAudioLoop();
            }
        });
        // The recorder starts and the flag is set before the thread starts, so the first check in
        // readAudioLoop sees true.
        recorder.startRecording();
        readLoopActive = true;
        recordThread.start();
    }

    private void onFinishClicked() {
        // Stops capture and joins the read thread before anything else, so the raw file is
        // complete before encoding.
        stopRecording();
        // With no recorder and no recorded file there is nothing to encode in this instance, so
        // the result is a cancel. A pause releases the recorder but keeps the file.
        if (recorder != null) {
            recorder.release();
            recorder = null;
            recordThread = null;
        } else if (!new File(rawPath).exists()) {
            finishWithResult(false);
            return;
        }
        encodeInBackground();
    }

    private void encodeInBackground() {
        // Emits the encode result once without calling onCompleted; any exception thrown while
        // encoding becomes onError.
        Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    subscriber.onNext(encodeRecording());
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });

        final ProgressDialog progressDialog = AlertDialogs.showProgressDialog(this, R.string.processing);
        // subscribeOn moves the encode onto the IO scheduler, and observeOn delivers the result
        // back on the main thread.
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultSubscriber<Boolean>() {
                    @Override
                    public void onSuccess(Boolean saved) {
                        // The dialog is dismissed only while the activity is not destroyed, and
                        // the result is set only if the activity is not already finishing.
                        if (progressDialog != null && !isDestroyed()) {
                            progressDialog.dismiss();
                        }

                        if (!isFinishing()) {
                            finishWithResult(saved);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error is only logged here; no result is set on this path.
                        Logger.debug(e);
                    }
                });
    }

    /**
     * stopRecording runs first so the tick and capture are stopped. On success, the extras carry
     * type 3, a numbered title, the MP4 path, the duration and startTimeAbs as a long; otherwise
     * an empty intent goes back with RESULT_CANCELED.
     */
    private void finishWithResult(boolean success) {
        stopRecording();
        Intent intent = new Intent();

        if (success) {
            // With two sounds already in the project, the title is the prefix followed by 3.
            String title = getString(R.string.sound_voice_title_prefix) + " " + nextSoundTitleIndex();
            intent.putExtra("dalderel_audio_type", 3);
            intent.putExtra("dalderel_audio_title", title);
            intent.putExtra("dalderel_audio_file", outputPath);
            intent.putExtra("dalderel_audio_duration", audioDurationMs);
            intent.putExtra("dalderel_audio_time", (long) startTimeAbs);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED, intent);
        }

        finish();
    }

    private void readAudioLoop() {
        // MIN_BUFFER_SIZE is in bytes and serves as both the recorder buffer and the read chunk
        // size.
        byte[] buffer = new byte[MIN_BUFFER_SIZE];
        // The file is opened in append mode, so each start adds to what earlier recordings left.
        // If it cannot be opened, the thread ends without recording.
        FileOutputStream os = null;

        try {
            os = new FileOutputStream(rawPath, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (os == null) {
            return;
        }

        try {
            // Besides the flag, the loop also stops once the activity is finishing.
            while (readLoopActive && !isFinishing()) {
                int bytesRead = recorder.read(buffer, 0, MIN_BUFFER_SIZE);
                // Only these two codes end the loop; any other negative result is skipped by the
                // check below, and reading continues.
                if (bytesRead == AudioRecord.ERROR_INVALID_OPERATION
                        || bytesRead == AudioRecord.ERROR_BAD_VALUE) {
                    Logger.error("Error reading audio data!");
                    break;
                }
                // only the bytes actually read are valid
                if (bytesRead > 0) {
                    os.write(buffer, 0, bytesRead);
                }
            }
        } catch (IOException e) {
            Logger.error("Error saving recording. " + e.getMessage());
        } finally {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private int nextSoundTitleIndex() {
        // The number is one more than the count of sounds already in the project.
        return project.getSoundList().size() + 1;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean consumed = true;

        // Touches at or below the caption top, or at or above the top bar bottom, are dispatched
        // normally. Touches between the two stay consumed without reaching the views. With the bar
        // ending at 100 and the caption starting at 900, a tap at y 950 reaches the views, while a
        // tap at y 500 does not.
        if (ev.getY() >= mCaptionView.getTop() || ev.getY() <= mTopBarView.getBottom()) {
            consumed = super.dispatchTouchEvent(ev);
        } else {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastDownTime = SystemClock.uptimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                    long elapsed = SystemClock.uptimeMillis() - lastDownTime;
                    // If finger is released quickly, treat it as click to stop recording
                    if (elapsed <= ViewConfiguration.getTapTimeout() && isRecording) {
                        stopRecording();
                    }
                    break;
            }
        }

        return consumed;
    }

    @Override
    public void finish() {
        try {
            // The player fragment is removed before finishing; any error from removing it is
            // logged so that finish still proceeds.
            removeFragment(playerFragment);
        } catch (Exception e) {
            Logger.logException(e);
        }
        super.finish();
    }
}
