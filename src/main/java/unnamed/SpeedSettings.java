/*
 * Holds one sped-up or slowed part of a clip in milliseconds and converts source times, given in
 * microseconds, against it.
 */
package unnamed;

/**
 * A speed change of part of a clip: the part from start to end (ms) plays at speed, 2.0 twice as
 * fast.
 */
public class SpeedSettings {

    /**
     * Both bounds stay in ms and are multiplied by 1000L in contains and map, as long, so large
     * values do not overflow int.
     */
    private int startTime;
    private int endTime;
    private float speed = 1f;

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * Whether a source time (µs) lies inside the part; an end of 0 or less means the clip's end.
     */
    boolean contains(long timeUs) {
        return timeUs >= startTime * 1000L && (endTime <= 0 || timeUs <= endTime * 1000L);
    }

    /**
     * Where a source time (µs) of the part falls in the output: (t - start) / speed.
     */
    long map(long timeUs) {
        // For example, start 2000 ms, speed 2 and source 6,000,000 µs give (6,000,000 - 2,000,000)
        // / 2 = 2,000,000 µs. The cast drops any fraction.
        return (long) ((timeUs - startTime * 1000L) / speed);
    }
}
