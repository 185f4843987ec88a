/*
 * Writes every line under one tag, prefixed with the milliseconds since the last init and the
 * calling class and method. The caller is found by walking a fresh stack trace past Logger's own
 * frames, so every call pays for that trace.
 */
package unnamed;

import android.os.SystemClock;
import android.util.Log;

/**
 * The app's log: each line carries the calling class and method, and the time since init().
 */
public class Logger {

	private static final String TAG = "Dalderel";
	/**
	 * Counts from class load until init resets it.
	 */
	private static long startTime = SystemClock.elapsedRealtime();

	/**
	 * Starts a new timing span; later lines show the milliseconds since this call.
	 */
	public static void init() {
		startTime = SystemClock.elapsedRealtime();
	}

	public static void trace() {
		Log.v(TAG, format("trace"));
	}

	public static void verbose(String message) {
		Log.v(TAG, format(message));
	}

	public static void debug(String message) {
		Log.d(TAG, format(message));
	}

	public static void debug(Throwable throwable) {
		Log.d(TAG, format(String.valueOf(throwable)), throwable);
	}

	public static void info(String message) {
		Log.i(TAG, format(message));
	}

	public static void warn(String message) {
		Log.w(TAG, format(message));
	}

	public static void error(String message) {
		Log.e(TAG, format(message));
	}

	public static void error(Throwable throwable) {
		Log.e(TAG, format(String.valueOf(throwable)), throwable);
	}

	public static void logException(Throwable throwable) {
		Log.e(TAG, format("exception: " + throwable), throwable);
	}

	private static String format(String message) {
		// The stack starts inside Logger, so the first frame outside it is the caller; a call from
		// an inner class shows as, for example, ExportDialog$1.doInBackground.
		StackTraceElement caller = callerOf(new Throwable().getStackTrace());
		String where = caller == null ? "?" : simpleName(caller.getClassName()) + "." + caller.getMethodName();
		// For example, "[1520ms FileUtils.getProjectDir] message".
		return "[" + (SystemClock.elapsedRealtime() - startTime) + "ms " + where + "] " + message;
	}

	private static StackTraceElement callerOf(StackTraceElement[] stack) {
		for (StackTraceElement element : stack) {
			if (!element.getClassName().equals(Logger.class.getName())) {
				return element;
			}
		}
		// Reached only when every frame belongs to Logger; format then shows "?".
		return null;
	}

	private static String simpleName(String className) {
		// A name without a package has no dot; lastIndexOf gives -1, and the whole name is kept.
		return className.substring(className.lastIndexOf('.') + 1);
	}
}
