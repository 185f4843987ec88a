/*
 * Keeps real elapsed time across start, pause and resume, and shows it scaled into clip time. Real
 * time is elapsedBefore plus, while running, the span since startedAt, so pause folds that span
 * into elapsedBefore and start only moves startedAt. A runnable that posts itself again refreshes
 * the text every 100 ms while running, and every change of state redraws the text at once.
 */
package com.dalderel.app.ui.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import unnamed.Clock;

/**
 * Shows how long the recorded clip will play: the time recorded, scaled by the frame rate of
 * the recording against 30 (time-lapse records 2 frames a second, so 15 s show as 1 s).
 */
public class MilliChronometer extends TextView {

    /**
     * The playback rate that fpsSpeed is measured against; while fpsSpeed is also 30 the scale is
     * 1 and clip time equals real time.
     */
    private static final int OUTPUT_FPS = 30;
    private static final int TICK_MS = 100;

    private long startedAt;
    private long elapsedBefore;
    private boolean running;
    private int fpsSpeed = OUTPUT_FPS;

    /**
     * Posts itself again only while running, and pause removes any pending post, so no tick chain
     * outlives a pause.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                updateText();
                postDelayed(this, TICK_MS);
            }
        }
    };

    public MilliChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateText();
    }

    public void setFpsSpeed(int fpsSpeed) {
        this.fpsSpeed = fpsSpeed;
    }

    public void start() {
        // elapsedBefore is left alone here, so a start after a pause counts on from the paused
        // total; only reset zeroes it.
        startedAt = SystemClock.elapsedRealtime();
        running = true;
        // Drops a pending tick first so two start calls in a row never drive two tick chains.
        removeCallbacks(tick);
        post(tick);
    }

    /**
     * Stops counting and keeps the time shown.
     */
    public void stop() {
        pause();
    }

    public void pause() {
        if (running) {
            // Adds the running span before clearing the flag, because getTimeElapsed stops
            // counting the live span once running is false.
            elapsedBefore += SystemClock.elapsedRealtime() - startedAt;
            running = false;
            removeCallbacks(tick);
            updateText();
        }
    }

    /**
     * Counts on from the paused time.
     */
    public void resume() {
        if (!running) {
            start();
        }
    }

    public void reset() {
        pause();
        elapsedBefore = 0;
        updateText();
    }

    /**
     * The clip time so far, in ms.
     */
    public long getTimeElapsed() {
        long real = elapsedBefore + (running ? SystemClock.elapsedRealtime() - startedAt : 0);
        // The multiplication comes before the division, in long, so truncation happens only once:
        // fpsSpeed 2 and 15000 real ms give 15000 * 2 / 30 = 1000 ms.
        return real * fpsSpeed / OUTPUT_FPS;
    }

    private void updateText() {
        setText(Clock.formatTime(getTimeElapsed()));
    }
}
