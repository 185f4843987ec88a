/*
 * Adds a progress dialog, a cancel flag and error display to BackgroundTask, for tasks run from a
 * screen. onPreExecute shows the default dialog unless showsProgress is false or hasCustomDialog
 * is true. onPostExecute and onError hide whichever dialog is set, and onError then shows the
 * exception.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.dalderel.app.ui.dialog.AlertDialogs;

import video.shows.videoshow.video.R;

/**
 * A background task of a screen: it shows a progress dialog while it runs, can be cancelled, and
 * shows its error to the user.
 */
public abstract class ProgressTask<T> extends BackgroundTask<T> {

	private final Context context;
	private ProgressDialog progressDialog;
	/**
	 * Only set here; the task's own work has to poll isTaskCancelled to stop early.
	 */
	private volatile boolean cancelled;

	public ProgressTask(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Whether onPreExecute shows the progress dialog.
	 */
	public boolean showsProgress() {
		return true;
	}

	/**
	 * True when the task shows a progress dialog of its own instead of the default one.
	 */
	public boolean hasCustomDialog() {
		return false;
	}

	/**
	 * A task of a screen that is closing is not started.
	 */
	@Override
	public boolean canStart() {
		// A context that is not an Activity always allows the start.
		return !(context instanceof Activity) || !((Activity) context).isFinishing();
	}

	@Override
	public void onPreExecute() {
		if (showsProgress() && !hasCustomDialog()) {
			showProgress();
		}
	}

	public void showProgress() {
		// A subclass with its own dialog can store it through setProgressDialog, so hideProgress
		// still dismisses it.
		setProgressDialog(AlertDialogs.showProgressDialog(context, R.string.processing));
	}

	public void hideProgress() {
		// Does nothing when no dialog is set or when it is already closed.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public ProgressDialog getProgressDialog() {
		return progressDialog;
	}

	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	public void cancelTask() {
		cancelled = true;
	}

	public boolean isTaskCancelled() {
		return cancelled;
	}

	@Override
	public void onPostExecute(T result) {
		hideProgress();
	}

	@Override
	public void onError(Exception e) {
		hideProgress();
		AlertDialogs.showError(context, e);
	}
}
