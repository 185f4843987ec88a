/*
 * Paces decoded frames against wall-clock time scaled by speed. The first throttle() after reset()
 * anchors a wall-clock start and the frame timestamp seen there. Each later call compares the
 * frame's offset from that anchor with the scaled elapsed time and sleeps when the frame is ahead.
 */
package unnamed;

import android.media.MediaExtractor;

public class PlaybackClock implements VideoDecoder.FrameSyncListener {

    private long startTime;
    private long syncStart;
    private long syncBase;
    private float speed = 1;
    private boolean paused;

    public float getSpeed() {
        return speed;
    }

    public void pause() {
        paused = true;
    }

    @Override
    public void checkDrift(MediaExtractor extractor, long timeUs) {

        long timeElapsed = (System.currentTimeMillis() - syncStart);
        timeElapsed = (long)(timeElapsed * speed * 1000f);
        timeElapsed -= (timeUs - syncBase);

        if (timeElapsed > 100000 && (startTime * 1000L) > (timeUs + 1350000) && timeUs != -1) {
        }
    }

    @Override
    public void throttle(long timeUs) {

        if (syncStart == 0) {
            Logger.debug("reset time");
            syncStart = System.currentTimeMillis();
            syncBase = timeUs;
        }

        // Example at speed 1: anchor at 0 us, 40 ms of wall time passed, frame at 60000 us is
        // 20000 us ahead, so it sleeps 20 ms. A frame 10 ms or less ahead is not waited for.
        long ms = timeUs - (long) ((System.currentTimeMillis() - syncStart) * speed * 1000);
        ms -= syncBase;
        if (ms > 10000) {
            try {
                Thread.sleep(ms / 1000, (int) (ms % 1000) * 1000);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Zeroing syncStart makes the next throttle() re-anchor.
     */
    public void reset() {
        syncStart = 0;
        syncBase = 0;
    }

    public void setStartTime(long timeUs)
    {
        startTime = timeUs;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }
}
