/*
 * Turns each recording's files into media items, PHOTOS for photo mode and VIDEOS for every other
 * mode, then passes the whole list to the ErrorHandler's importMedia at the insert position. Set
 * the recordings and the listener before execute; if no recordings are set, an empty list is
 * imported.
 */
package unnamed;

import android.app.Activity;

import com.dalderel.app.entity.RecordMode;
import com.dalderel.app.entity.Recordings;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.video.ErrorHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Brings the camera's recordings into the project at a position: photos as photo clips, every
 * other mode as video clips, in the order they were shot.
 */
public class RecordingsImportTask {

	private final ErrorHandler importer;
	private final int insertPos;
	/**
	 * Starts empty so execute works without setRecordings; setRecordings keeps the caller's list,
	 * not a copy of it.
	 */
	private List<Recordings.Recording> recordings = new ArrayList<>();

	public RecordingsImportTask(Activity activity, VideoProject project, int insertPos) {
		this.importer = new ErrorHandler(activity, project);
		this.insertPos = insertPos;
	}

	public void setRecordings(List<Recordings.Recording> recordings) {
		this.recordings = recordings;
	}

	public void setListener(ErrorHandler.ImportListener listener) {
		importer.setImportListener(listener);
	}

	public void execute() {
		List<MediaItem> items = new ArrayList<>();
		for (Recordings.Recording recording : recordings) {
			MediaItem.MediaType type = recording.mode == RecordMode.PHOTO
					? MediaItem.MediaType.PHOTOS : MediaItem.MediaType.VIDEOS;
			// Files keep their getFileList order within a recording, and recordings keep the
			// list's order.
			for (String path : recording.getFileList()) {
				items.add(new MediaItem(type, path));
			}
		}
		// All items are imported in a single call.
		importer.importMedia(items, insertPos);
	}
}
