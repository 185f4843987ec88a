/*
 * Playback position state, written by the decoding side and read by others. seekStarted and
 * seekDone bracket a seek, framePlayed moves the position during playback, and clipFinished marks
 * the end. flush resets everything except looping. Each field is volatile, but the fields are not
 * updated together as one unit.
 */
package unnamed;

/**
 * Tracks where the current clip's pictures are: the last position shown, a seek that is still on
 * its way, and whether the clip has ended. Positions are in ms.
 */
public class FrameConsumer {

    private volatile int currentPosition;
    private volatile int lastSeekPosition;
    private volatile boolean seeking;
    private volatile boolean finished;
    /**
     * A looping clip never reports itself finished.
     */
    private volatile boolean looping;

    /**
     * Starts the clip again from nothing.
     */
    public void flush() {
        // looping is left as set.
        currentPosition = 0;
        lastSeekPosition = 0;
        seeking = false;
        finished = false;
    }

    void seekStarted(int position) {
        lastSeekPosition = position;
        seeking = true;
        // A new seek clears the finished flag, so seeking back after the end plays again.
        finished = false;
    }

    void seekDone() {
        seeking = false;
        // Only here does the seek target become the current position.
        currentPosition = lastSeekPosition;
    }

    void framePlayed(int position) {
        currentPosition = position;
    }

    /**
     * Sets finished to the reverse of looping, so turning looping on later does not clear an
     * earlier finish.
     */
    void clipFinished() {
        finished = !looping;
    }

    public boolean isSeeking() {
        return seeking;
    }

    public boolean isFinished() {
        return finished;
    }

    public int getLastSeekPosition() {
        return lastSeekPosition;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public boolean isLooping() {
        return looping;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }
}
