/*
 * Works out export dimensions and, in ResizeClipsTask, re-encodes a project's oversized clips
 * before use. The task shows a cancellable progress dialog on the UI thread. In the background it
 * transcodes each clip whose width and height both exceed 720, using a fresh VideoExporter per
 * clip, and then repoints the clip at the new file. Progress from each exporter is folded into one
 * overall percentage. Cancelling the dialog cancels the task and flags the current exporter, and
 * the outcome reaches subclasses through onSuccess or onFailure.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.AsyncTask;

import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoClipManager;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.entity.VideoSettings;
import com.dalderel.app.video.ErrorHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import video.shows.videoshow.video.R;

public class ExportSizing {

	/**
	 * Takes the size from SizeUtils.calculateSize and, only for SQUARE orientation, shrinks both
	 * sides to the smaller one, so 1280 by 720 becomes 720 by 720; other orientations return the
	 * calculated size unchanged.
	 */
	public static Point computeExportSize(int width, int height, VideoSettings.Orientation orientation) {
		Point size = SizeUtils.calculateSize(width, height);

		int exportWidth = size.x;
		int exportHeight = size.y;

		if (orientation == VideoSettings.Orientation.SQUARE) {
			exportWidth = Math.min(exportWidth, exportHeight);
			exportHeight = exportWidth;
		}

		return new Point(exportWidth, exportHeight);
	}

	public static abstract class ResizeClipsTask extends AsyncTask<Void, Integer, String> {
		private Context context;
		private ProgressDialog progressDialog;
		/**
		 * Exporter for the clip being transcoded; it is null until the first large clip starts and
		 * is read by the cancel listener to stop it.
		 */
		private VideoExporter exporter;
		private Exception error;
		private int processedCount = 0;

		private VideoProject project;

		public ResizeClipsTask(Context context, VideoProject project) {
			super();
			this.context = context;
			this.project = project;
		}

		private int getProcessedCount() {
			return processedCount;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Logger.debug("cancel adjust display progress");
					// cancel(true) marks the task cancelled and interrupts the worker thread, and
					// the exporter flag lets a transcode already running stop as well.
					ResizeClipsTask.this.cancel(true);

					if (exporter != null) {
						exporter.setCancelled(true);
					}
				}
			});

			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			progressDialog.setMessage(context.getString(R.string.progress_dialog_preparing_video_clip));
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {

			try {
				// A cancel during this one-second pause interrupts the sleep, which is only
				// logged; the isCancelled check in the loop then returns before any clip is
				// processed.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Logger.debug("Tryed to interrupt");
			}

			String path = null;

			try {
				// – If your video resolution is higher than 720p, it must be resized to 720p.

				final List<VideoClip> largeClips = new ArrayList<>();
				for (VideoClip videoClip : project.getClipList()) {
					// Both sides must exceed 720, so a 1920 by 720 clip is left alone while 1920
					// by 1080 is resized.
					if (videoClip.getVideoHeight() > 720 && videoClip.getVideoWidth() > 720) {
						largeClips.add(videoClip);
					}
				}

				processedCount = 0;

				for (VideoClip clip : largeClips) {
					if (isCancelled()) {
						return null;
					}

					int rotate = AspectCalc.getRotation(clip.getFile());

					FileUtils.prepareDirectory(1);

					path = FileUtils.createOutputPath(1);
					exporter = new VideoExporter(context, project);
					exporter.setIncludeAudio(clip.getType() == 1);
					exporter.setInputFile(clip.getFile());
					exporter.setOutputPath(path);
					exporter.setRotation(rotate);

					int width;
					int height;

					// calculate video aspect ratio
					final float clipAspectRatio = (float) clip.getVideoWidth() / (float) clip.getVideoHeight();
					// Wider than tall targets 1280 by 720, taller than wide targets 720 by 1280,
					// and a ratio of exactly 1.0 targets 720 by 720; 1920 by 1080 gives about 1.78
					// and takes the landscape branch.
					if (clipAspectRatio > 1) {
						//landscape
						width = 1280;
						height = 720;
					} else if (clipAspectRatio < 1) {
						//portrait
						height = 1280;
						width = 720;
					} else {
						//square
						height = width = 720;
					}

					exporter.setOutputSize(width, height, rotate);
					exporter.setProgressListener(new VideoExporter.ExportProgressListener() {

						@Override
						public void onProgress(int percent) {
							// Overall percent is (finished clips times 100 plus current percent)
							// divided by the number of large clips; with 3 clips, halfway through
							// the second gives (100 + 50) / 3 = 50.
							publishProgress((getProcessedCount() * 100 + percent) / largeClips.size());
						}
					});

					exporter.transcode(clip);

					if (!isCancelled()) {
						if (new File(path).exists()) {

							// From here the clip's source is replaced, so the back key no longer
							// cancels the dialog.
							progressDialog.setCancelable(false);

							// The old file is deleted only when it is a service file; other source
							// files stay on disk.
							if (clip.isServiceFile()) {
								new File(clip.getFile()).delete();
							}

							project.deleteClipFramesIfNotUsed(clip);

							// The clip records the target size, the new file and the service-file
							// flag, so a later resize deletes this output. Frames are then
							// regenerated, the clip is saved and the project totals are
							// recomputed, in that order.
							clip.setVideoHeight(height);
							clip.setVideoWidth(width);
							clip.setFile(path);
							clip.setServiceFile(true);

							VideoClipManager.generateVideoFrames(clip);
							clip.update();
							project.recountVideoDurationAndFrames();
						} else {
							throw new FileNotFoundException("Output file doesn't exist.");
						}
					}
					processedCount++;
				}

			} catch (Exception e) {
				// Any failure stops the remaining clips, while clips already converted keep their
				// new files; the stored error sends onPostExecute to onFailure.
				this.error = e;
				Logger.debug(e);
				FileUtils.deleteFile(path);
			}
			return null;

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// When the owning Activity is already destroyed, nothing is dismissed and neither
			// callback runs.
			if (context instanceof Activity && ((Activity) context).isDestroyed()) {
				return;
			}

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (error != null) {
				ErrorHandler.showError(context, error);
				onFailure();
			} else {
				onSuccess();
			}
		}

		/**
		 * AsyncTask calls this instead of onPostExecute once the task is cancelled, so a cancelled
		 * resize ends in onFailure.
		 */
		@Override
		protected void onCancelled(String s) {
			super.onCancelled(s);
			onFailure();
		}

		public abstract void onSuccess();

		public abstract void onFailure();
	}
}
