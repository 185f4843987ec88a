/*
 * Static helpers only, with no state: wall-clock time and string formatting for times, durations
 * and dates.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Current time and the texts the screens show for times, durations and dates (all in ms).
 */
public class Clock {

	public static long now() {
		return System.currentTimeMillis();
	}

	/**
	 * A position or span as minutes, seconds and tenths, e.g. 63500 gives "1:03.5".
	 */
	public static String formatTime(long millis) {
		// Negative values show as 0:00.0; minutes are not split into hours, so 3600000 gives
		// "60:00.0".
		long tenths = Math.max(0, millis) / 100;
		return String.format(Locale.US, "%d:%02d.%d", tenths / 600, tenths / 10 % 60, tenths % 10);
	}

	/**
	 * A duration in seconds below a minute, e.g. 2500 gives "2.5s"; a minute or more gives "m:ss".
	 */
	public static String formatDuration(long millis) {
		if (millis < 60000) {
			return String.format(Locale.US, "%.1fs", Math.max(0, millis) / 1000f);
		}
		// Whole seconds are truncated, not rounded: 125900 gives "2:05". Negative input is caught
		// by the first branch and shows as "0.0s".
		long seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	public static String formatDate(long millis) {
		return formatDate(new Date(millis));
	}

	public static String formatDate(Date date) {
		// A new formatter is built on every call, so no formatter instance is shared between
		// threads.
		return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(date);
	}

	/**
	 * The date a theme writes into the video, e.g. "March 5, 2016".
	 */
	public static String formatOutputDate(Date date) {
		return new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault()).format(date);
	}
}
