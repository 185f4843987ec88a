/*
 * Holds the input and output paths, progress listener and cancel flag that a subclass's encode()
 * reads. Callers set these before calling encode() and may change the cancel flag from another
 * thread while it runs.
 */
package com.dalderel.app.video.encoder;

/**
 * The settings every encoding job shares: input, output, progress and cancelling.
 */
public abstract class BaseEncoder {

    public interface EncoderProgressListener {
        void onProgress(int percent);
    }

    protected String inputPath;
    protected String outputPath;
    protected EncoderProgressListener progressListener;
    /**
     * Volatile, so a cancel(true) from another thread is seen by a running encode loop without
     * locking.
     */
    protected volatile boolean cancelled;

    public void setInputPath(String inputPath) {
        this.inputPath = inputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public void setProgressListener(EncoderProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void cancel(boolean cancelled) {
        this.cancelled = cancelled;
    }

    protected void reportProgress(int percent) {
        if (progressListener != null) {
            // A listener is only called when set; e.g. -5 is sent as 0 and 130 as 100.
            progressListener.onProgress(Math.max(0, Math.min(100, percent)));
        }
    }

    public abstract void encode() throws Exception;
}
