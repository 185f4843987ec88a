/*
 * Holds the editor's project and clip housekeeping. Static helpers create and delete whole
 * projects against the ORMLite DAOs and the project folders, while instance methods work on the
 * one project they were built with. importMedia runs importClips on a background ProgressTask;
 * cancelling the dialog sets the task's cancel flag, which importClips checks before each item and
 * turns into a CancelOperationException. onError then reports that exception as a cancellation
 * rather than as an error. Every change to the clips ends with the project recounting its
 * durations and frames, and the sounds are refitted wherever the code shown calls
 * updateAudiosDurations.
 */
package com.dalderel.app.video;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.dalderel.app.db.DatabaseManager;
import com.dalderel.app.entity.AudioData;
import com.dalderel.app.entity.AudioDataManager;
import com.dalderel.app.entity.SubtitleData;
import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoClipManager;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.exception.CancelOperationException;
import com.dalderel.app.ui.dialog.AlertDialogs;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.AsyncRunner;
import unnamed.Logger;
import unnamed.MediaItem;
import unnamed.ProgressTask;
import unnamed.ProjectPaths;

import video.shows.videoshow.video.R;

/**
 * Makes and removes projects and their clips, imports picked media as clips, and shows errors.
 */
public class ErrorHandler {

	/**
	 * A new project's photo clips last this long.
	 */
	static final int DEFAULT_PHOTO_DURATION = 3000;

	public interface ImportListener {
		/**
		 * The new clips; hasPhotos is true when photos were among them.
		 */
		void onImportFinished(List<VideoClip> clips, boolean hasPhotos);

		void onImportError(Exception e);

		void onImportCancelled();
	}

	private final Context context;
	private final VideoProject project;
	private ImportListener importListener;

	public ErrorHandler(Context context, VideoProject project) {
		this.context = context;
		this.project = project;
	}

	public void setImportListener(ImportListener importListener) {
		this.importListener = importListener;
	}

	/**
	 * Shows what went wrong: the exception's message, or a general one.
	 */
	public static void showError(Context context, Exception e) {
		// An exception with no message gets the general technical-error text instead.
		String message = e.getMessage() != null ? e.getMessage() : context.getString(R.string.technical_error);
		AlertDialogs.showMessage(context, context.getString(R.string.error), message, null);
	}

	// region projects

	/**
	 * A new, saved, empty project with its folder.
	 */
	public static VideoProject createProject(Context context) {
		try {
			Dao<VideoProject, Integer> dao = DatabaseManager.getInstance().getHelper().getDaoManager().getVideoProjects();
			VideoProject project = new VideoProject(context.getString(R.string.untitled_project), DEFAULT_PHOTO_DURATION);
			dao.create(project);
			// Reloads the row just created, so the object carries what the database stored before
			// its folder and thumbnail path are made from it.
			dao.refresh(project);
			ProjectPaths.createProjectDir(0, project);
			// Recorded now, so that the editor and the project list make the picture there.
			project.recordThumbnailPath();
			// A second write, needed to store the thumbnail path recorded after the first create.
			dao.update(project);
			return project;
		} catch (SQLException e) {
			Logger.logException(e);
			// Callers get null when the database fails, not an exception.
			return null;
		}
	}

	/**
	 * Removes the project with its clips, sounds, subtitles, the files the app made for it and its
	 * folder.
	 */
	public static void deleteProject(VideoProject project) {
		try {
			// Iterates over a copy because removeClipAndFiles removes each clip from the project's
			// live list; iterating that list directly would throw ConcurrentModificationException.
			for (VideoClip clip : new ArrayList<>(project.getClipList())) {
				removeClipAndFiles(project, clip);
			}
			for (AudioData sound : new ArrayList<>(project.getSoundList())) {
				sound.delete();
			}
			for (SubtitleData subtitle : new ArrayList<>(project.getSubtitleList())) {
				subtitle.delete();
			}
			// The folder is removed after the rows that refer to its files and before the project
			// row itself.
			deleteTree(new File(ProjectPaths.getProjectPath(0, project)));
			project.delete();
		} catch (SQLException e) {
			// A database failure part-way stops the loop, and whatever was already deleted stays
			// deleted.
			Logger.logException(e);
		}
	}

	/**
	 * Removes the clip and the transitions it leaves out of place; the project's duration and its
	 * sounds are fitted again.
	 */
	public static void deleteClip(VideoProject project, VideoClip clip) throws SQLException {
		removeClipAndFiles(project, clip);
		project.swapClipsAndRemoveOddTransitions();
		AudioDataManager.updateAudiosDurations(project.getSoundList(), project.getDuration());
	}

	private static void removeClipAndFiles(VideoProject project, VideoClip clip) throws SQLException {
		// A file is deleted only when the clip's file is one the app made and the project says no
		// other use of it remains.
		if (clip.isServiceFile() && project.canDeleteFile(clip)) {
			new File(clip.getFile()).delete();
		}
		project.deleteClipFramesIfNotUsed(clip);
		project.getClipList().remove(clip);
		clip.delete();
	}

	/**
	 * Deletes depth-first, because File.delete fails on a folder that is not empty. For a plain
	 * file listFiles returns null, which ends the recursion.
	 */
	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}

	// endregion

	// region clips

	/**
	 * A photo clip takes the given duration; its frames and the project's times follow.
	 */
	public void applyPhotoDuration(VideoClip clip, int duration) throws SQLException {
		// The old frames are dropped while the clip still has its old duration; new ones are
		// generated from the saved new duration.
		project.deleteClipFramesIfNotUsed(clip);
		clip.setDuration(duration);
		clip.update();
		VideoClipManager.generateVideoFrames(clip);
		project.recountVideoDurationAndFrames();
		AudioDataManager.updateAudiosDurations(project.getSoundList(), project.getDuration());
	}

	/**
	 * Imports the items as clips from the position on, in the background with a progress that can
	 * be cancelled; the listener hears the outcome.
	 */
	public void importMedia(final List<MediaItem> items, final int position) {
		AsyncRunner.execute(new ProgressTask<List<VideoClip>>(context) {

			@Override
			public List<VideoClip> doInBackground() throws Exception {
				return importClips(items, position, this);
			}

			@Override
			public void showProgress() {
				ProgressDialog dialog = new ProgressDialog(getContext());
				dialog.setMessage(getContext().getString(R.string.processing));
				// A cancel only sets the task's flag. The item being imported finishes, and
				// importClips stops before the next one.
				dialog.setCancelable(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancelTask();
					}
				});
				dialog.show();
				setProgressDialog(dialog);
			}

			@Override
			public void onPostExecute(List<VideoClip> clips) {
				super.onPostExecute(clips);
				if (importListener != null) {
					// hasPhotos looks at the picked items, not the clips created from them.
					importListener.onImportFinished(clips, hasPhotos(items));
				}
			}

			@Override
			public void onError(Exception e) {
				// Cancellation arrives as a thrown exception. It hides the dialog and reports a
				// cancel without going through super.onError.
				if (e instanceof CancelOperationException) {
					hideProgress();
					if (importListener != null) {
						importListener.onImportCancelled();
					}
				} else {
					super.onError(e);
					if (importListener != null) {
						importListener.onImportError(e);
					}
				}
			}
		});
	}

	/**
	 * Saves a clip for each item, in order from the position; the clips after them move on. A photo
	 * lasts the project's photo duration, a video its own length.
	 */
	List<VideoClip> importClips(List<MediaItem> items, int position, ProgressTask<?> task) throws SQLException,
			CancelOperationException {
		Dao<VideoClip, Integer> clipDao = DatabaseManager.getInstance().getHelper().getDaoManager().getVideoClips();
		List<VideoClip> clipList = project.getClipList();
		// Clamps the insert point into 0..size: position 10 with 4 clips appends at 4, and -1
		// inserts at 0.
		int at = Math.max(0, Math.min(position, clipList.size()));
		List<VideoClip> imported = new ArrayList<>();
		for (MediaItem item : items) {
			// A throw here leaves before the list insert, the renumbering and the frame generation
			// below.
			if (task != null && task.isTaskCancelled()) {
				throw new CancelOperationException();
			}
			VideoClip clip = item.getType() == MediaItem.MediaType.PHOTOS ? photoClip(item) : videoClip(item);
			clip.setProject(project);
			// Each new clip's order is its own final index. Imported at 2, the third item gets
			// order 4.
			clip.setOrder(at + imported.size());
			clipDao.create(clip);
			imported.add(clip);
		}
		// Inserting at the index pushes the clips that were there further along the list.
		clipList.addAll(at, imported);
		// Renumbers so that order equals list index, writing only the rows that changed. Importing
		// 2 clips at 1 into 4 clips moves the old clips 1..3 to 3..5.
		for (int i = 0; i < clipList.size(); i++) {
			if (clipList.get(i).getOrder() != i) {
				clipList.get(i).setOrder(i);
				clipList.get(i).update();
			}
		}
		// Frames are made only once every clip is saved and numbered.
		for (VideoClip clip : imported) {
			VideoClipManager.generateVideoFrames(clip);
		}
		project.recountVideoDurationAndFrames();
		return imported;
	}

	private VideoClip photoClip(MediaItem item) {
		VideoClip clip = new VideoClip();
		// Type 0 marks a photo and 1 a video; FrameLoader and VideoView also treat 0 as a photo.
		clip.setType(0);
		clip.setFile(item.getPath());
		clip.setDuration(project.getPhotoDuration());
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the size without decoding the pixels; a failed decode leaves outWidth and
		// outHeight at -1, which the max turns into 0.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(item.getPath(), options);
		clip.setVideoWidth(Math.max(0, options.outWidth));
		clip.setVideoHeight(Math.max(0, options.outHeight));
		return clip;
	}

	private static VideoClip videoClip(MediaItem item) {
		VideoClip clip = new VideoClip();
		clip.setType(1);
		clip.setFile(item.getPath());
		clip.setDuration(item.getDuration());
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(item.getPath());
			clip.setVideoWidth(number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
			clip.setVideoHeight(number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
			clip.setRotateAngle(number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
			// The metadata duration is used only when the picked item had no length of its own.
			if (item.getDuration() <= 0) {
				clip.setDuration(number(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION));
			}
		} catch (RuntimeException e) {
			Logger.logException(e);
		} finally {
			try {
				// release runs in finally whatever happened above; the platform declares
				// IOException on it, which is only logged.
				retriever.release();
			} catch (IOException e) {
				Logger.logException(e);
			}
		}
		return clip;
	}

	private static int number(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// A missing key gives 0, while a value that is not numeric throws NumberFormatException to
		// the caller.
		return value == null ? 0 : Integer.parseInt(value);
	}

	private static boolean hasPhotos(List<MediaItem> items) {
		for (MediaItem item : items) {
			if (item.getType() == MediaItem.MediaType.PHOTOS) {
				return true;
			}
		}
		return false;
	}

	// endregion
}
