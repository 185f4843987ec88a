/*
 * Hooks of one task: by default it always starts, does nothing before or after the work, and only
 * logs an exception it is given.
 */
package unnamed;

/**
 * Work that AsyncRunner runs off the UI thread; the other steps run on the UI thread.
 */
public abstract class BackgroundTask<T> {

	/**
	 * Asked before anything runs; false skips the task.
	 */
	public boolean canStart() {
		return true;
	}

	public void onPreExecute() {
	}

	public abstract T doInBackground() throws Exception;

	public void onPostExecute(T result) {
	}

	public void onError(Exception e) {
		Logger.logException(e);
	}
}
