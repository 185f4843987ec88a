/*
 * Works as a set of callbacks hung off a CameraGLView. attachView registers it, and startRecording
 * picks the output file and sets the recording flag. Each drawn preview frame then arrives in
 * onFrame on the GL thread: the encoder is created on the first frame, and every kept frame is
 * drawn again into it. stopRecording clears the flag, stops the microphone thread and queues
 * finish on the GL thread. finish closes the encoder and, if PCM was captured, rewrites the file
 * with an audio track. Results reach the listener on the main thread through report.
 */
package com.dalderel.app.camera;

import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;

import com.dalderel.app.entity.RecordMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import unnamed.AudioMix;
import unnamed.FrameEncoder;
import unnamed.GlFilter;
import unnamed.Logger;
import unnamed.MediaFiles;

/**
 * Records the camera preview into an mp4: each preview picture the view draws is drawn again
 * into an H.264 encoder (time-lapse keeps two pictures a second and plays them at 30), and the
 * microphone is recorded alongside when audio is on and put into the file at the end.
 */
public class CameraRecorder {

    /**
     * 500,000,000 ns is half a second, the shortest gap between two time-lapse pictures that are
     * kept.
     */
    static final long TIME_LAPSE_INTERVAL_NS = 500000000L;
    private static final int AUDIO_RATE = 44100;

    private final Handler main = new Handler(Looper.getMainLooper());
    private CameraGLView view;
    private RecordingCallback.Listener callback;
    /**
     * Volatile because startRecording and stopRecording run on the caller's thread, while onFrame
     * reads the flag on the GL thread.
     */
    private volatile boolean recording;
    private boolean audio = true;
    private boolean square;
    private int rotation;
    private RecordMode mode = RecordMode.VIDEO;
    private File output;
    private FrameEncoder encoder;
    private int width;
    private int height;
    /**
     * -1 means no frame of the current clip has been seen yet; presentationTime then takes the
     * next timestamp as time zero.
     */
    private long firstFrameNs = -1;
    private long lastCaptureNs;
    private int capturedFrames;
    private volatile boolean capturingAudio;
    private Thread audioThread;
    /**
     * Grows for the whole clip. The audio thread and addSound lock this stream whenever they touch
     * it.
     */
    private final ByteArrayOutputStream audioPcm = new ByteArrayOutputStream();

    public void attachView(CameraGLView view) {
        this.view = view;
        view.setRecorder(this);
    }

    public void setRecordingCallback(RecordingCallback.Listener callback) {
        this.callback = callback;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean canStart() {
        return !recording && view != null && view.isPreviewRunning();
    }

    public void enableAudio() {
        audio = true;
    }

    public void disableAudio() {
        audio = false;
    }

    public void setSquare(boolean square) {
        this.square = square;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setRecordMode(RecordMode mode) {
        this.mode = mode;
    }

    /**
     * Starts a new clip in the camera folder.
     */
    public void startRecording() {
        // A null file means there is no place to write. The listener then gets a null path and the
        // message, and recording never starts.
        output = MediaFiles.createMediaFile(MediaFiles.MEDIA_TYPE_VIDEO, "DalderelCamera", true);
        if (output == null) {
            report(null, "no storage");
            return;
        }
        firstFrameNs = -1;
        capturedFrames = 0;
        audioPcm.reset();
        recording = true;
        // Time-lapse clips never get sound.
        if (audio && mode != RecordMode.TIME_LAPSE) {
            startAudio();
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onRecordingStarted();
                }
            }
        });
    }

    /**
     * Ends the clip; the file is finished on the view's GL thread.
     */
    public void stopRecording() {
        if (!recording) {
            return;
        }
        recording = false;
        stopAudio();
        // finish uses the encoder, which was built with the view's GL context, so it is queued on
        // the GL thread rather than run here.
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
        view.requestRender();
    }

    /**
     * Where the picture at the camera time (ns) goes in the clip (µs), or -1 when time-lapse skips
     * it.
     */
    long presentationTime(long timestampNs) {
        // Video mode example: a first frame at 5,000,000,000 ns gives 0, and a frame at
        // 5,033,000,000 ns gives 33,000 µs. Time-lapse example: a frame 0.3 s after the last kept
        // one gives -1. A frame 0.5 s after it, with 1 frame captured, gives 1 × 1,000,000 /
        // FRAME_RATE µs.
        if (firstFrameNs < 0) {
            firstFrameNs = timestampNs;
            lastCaptureNs = timestampNs;
            return 0;
        }
        if (mode == RecordMode.TIME_LAPSE) {
            if (timestampNs - lastCaptureNs < TIME_LAPSE_INTERVAL_NS) {
                return -1;
            }
            lastCaptureNs = timestampNs;
            // Kept pictures are spaced one encoder frame apart whatever the real gap between them.
            return (long) (capturedFrames) * 1000000L / FrameEncoder.FRAME_RATE;
        }
        return (timestampNs - firstFrameNs) / 1000;
    }

    /**
     * Called on the GL thread after the view drew the picture.
     */
    void onFrame(GlFilter filter, SurfaceTexture texture, long timestampNs) {
        if (!recording) {
            return;
        }
        // Saves the view's current EGL state so that the finally block can switch back after
        // drawing into the encoder.
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        EGLContext context = EGL14.eglGetCurrentContext();
        try {
            if (encoder == null) {
                // The size is fixed from the view on the first frame. Square takes the shorter
                // side, and both sides are rounded down to even, for example 1081 becomes 1080.
                int side = Math.min(view.getWidth(), view.getHeight());
                width = even(square ? side : view.getWidth());
                height = even(square ? side : view.getHeight());
                encoder = new FrameEncoder(output.getPath(), width, height, rotation, context);
            }
            long timeUs = presentationTime(timestampNs);
            // Skipped time-lapse frames are neither drawn nor counted.
            if (timeUs < 0) {
                return;
            }
            encoder.makeCurrent();
            GLES20.glViewport(0, 0, width, height);
            filter.drawTexture(texture);
            encoder.frame(timeUs);
            capturedFrames++;
        } catch (IOException | RuntimeException e) {
            Logger.logException(e);
            // On an error the flag is cleared, and the listener gets a null path and the error
            // message.
            recording = false;
            report(null, e.getMessage());
        } finally {
            // Always restores the view's surface and viewport, even after an error or a skipped
            // frame. Without this, the next preview draw would go to the encoder at the encoder's
            // size.
            EGL14.eglMakeCurrent(display, draw, read, context);
            GLES20.glViewport(0, 0, view.getWidth(), view.getHeight());
        }
    }

    private void finish() {
        // No frame arrived before the stop, so there is no file: the listener gets a null path and
        // no message.
        if (encoder == null) {
            report(null, null);
            return;
        }
        try {
            encoder.finish();
            encoder.release();
            encoder = null;
            // Empty when audio was off, in time-lapse, or when the microphone produced nothing;
            // the clip then stays without sound.
            if (audioPcm.size() > 0) {
                addSound();
            }
            report(output.getPath(), null);
        } catch (IOException | RuntimeException e) {
            Logger.logException(e);
            report(null, e.getMessage());
        }
    }

    private void report(final String path, final String message) {
        main.post(new Runnable() {
            @Override
            public void run() {
                // Both methods are called, in this order, for every end of a recording. A non-null
                // message marks a failure.
                if (callback != null) {
                    callback.onRecordingStopped(path);
                    callback.onRecordingSaved(message);
                }
            }
        });
    }

    // region sound

    private void startAudio() {
        // At least 4096 bytes, even when the platform minimum is smaller or is a negative error
        // code.
        final int bufferSize = Math.max(AudioRecord.getMinBufferSize(AUDIO_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 4096);
        capturingAudio = true;
        audioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioRecord microphone = null;
                try {
                    microphone = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_RATE,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                    microphone.startRecording();
                    byte[] buffer = new byte[bufferSize];
                    // Loops until stopAudio clears the flag.
                    while (capturingAudio) {
                        int read = microphone.read(buffer, 0, buffer.length);
                        if (read > 0) {
                            synchronized (audioPcm) {
                                audioPcm.write(buffer, 0, read);
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    Logger.logException(e);
                } finally {
                    if (microphone != null) {
                        microphone.release();
                    }
                }
            }
        }, "CameraAudio");
        audioThread.start();
    }

    private void stopAudio() {
        capturingAudio = false;
        if (audioThread != null) {
            try {
                // Waits at most one second for the thread to leave its loop and release the
                // microphone.
                audioThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            audioThread = null;
        }
    }

    /**
     * Writes the clip anew with the recorded sound as its audio track.
     */
    private void addSound() throws IOException {
        byte[] bytes;
        synchronized (audioPcm) {
            bytes = audioPcm.toByteArray();
        }
        // Two bytes per 16-bit sample, read in native byte order. An odd trailing byte is dropped.
        short[] samples = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asShortBuffer().get(samples);
        // format[0] is later used as the audio track's format, so encode has to fill it.
        MediaFormat[] format = new MediaFormat[1];
        List<FrameEncoder.Sample> sound = AudioMix.ofPcm(samples, AUDIO_RATE, 1).encode(format);
        File silent = new File(output.getPath() + ".video");
        // If the rename fails, the clip is kept as it is, without sound.
        if (!output.renameTo(silent)) {
            return;
        }
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = new MediaMuxer(output.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {
            extractor.setDataSource(silent.getPath());
            // Track 0 of the silent clip is read as the video track.
            extractor.selectTrack(0);
            int videoTrack = muxer.addTrack(extractor.getTrackFormat(0));
            int audioTrack = muxer.addTrack(format[0]);
            // The orientation hint has to be set before start for the muxer to apply it.
            muxer.setOrientationHint(rotation);
            muxer.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // All audio samples are written first, then every video sample.
            for (FrameEncoder.Sample sample : sound) {
                sample.write(muxer, audioTrack, info);
            }
            // One 1 MB buffer is reused for every video sample.
            ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
            while (true) {
                int size = extractor.readSampleData(buffer, 0);
                // A negative size means the extractor has no more samples.
                if (size < 0) {
                    break;
                }
                info.set(0, size, extractor.getSampleTime(), extractor.getSampleFlags());
                muxer.writeSampleData(videoTrack, buffer, info);
                extractor.advance();
            }
            muxer.stop();
        } finally {
            muxer.release();
            extractor.release();
            // The temporary silent copy is always deleted.
            silent.delete();
        }
    }

    // endregion

    private static int even(int size) {
        // Rounds down to even, with a minimum of 2: 721 becomes 720, and 1 becomes 2.
        return Math.max(2, size - size % 2);
    }
}
