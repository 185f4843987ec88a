/*
 * Tasks share one cached pool, so several may run at once with no order between them. A task whose
 * canStart() is false is dropped without any callback.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a BackgroundTask: onPreExecute on the calling (UI) thread, the work on a pool thread, then
 * onPostExecute or onError on the UI thread.
 */
public class AsyncRunner {

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	public static <T> void execute(final BackgroundTask<T> task) {
		if (!task.canStart()) {
			return;
		}
		task.onPreExecute();
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Only Exception is caught, so an Error thrown here reaches neither
					// onPostExecute nor onError.
					final T result = task.doInBackground();
					MAIN.post(new Runnable() {
						@Override
						public void run() {
							task.onPostExecute(result);
						}
					});
				} catch (final Exception e) {
					MAIN.post(new Runnable() {
						@Override
						public void run() {
							task.onError(e);
						}
					});
				}
			}
		});
	}
}
