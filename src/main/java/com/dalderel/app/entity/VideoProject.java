/*
 * Stores a project row with its clips, sounds and subtitles loaded eagerly, and keeps the derived
 * timeline state the editor needs. getClipList builds a sorted list once. Edits reorder or change
 * that list; saveOrders then writes the positions, and recountVideoDurationAndFrames sums the
 * duration and, through countFrames, gives each clip the frames and ms before it. The theme-intro
 * shift and the colour cache live only in memory. refresh() reloads from the database but keeps
 * the clip objects callers already hold.
 */
package com.dalderel.app.entity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import unnamed.Logger;
import unnamed.ProjectPaths;

/**
 * A video project: its clips in order, with the sounds and subtitles laid over them, and the
 * settings of its output. Times are in ms.
 */
@DatabaseTable(tableName = "projects")
public class VideoProject extends BaseDaoEnabled<VideoProject, Integer> {

	/**
	 * The bytes one second of exported video takes, for the size estimate (8 Mbit/s).
	 */
	private static final long EXPORT_BYTES_PER_SECOND = 1000000L;
	/**
	 * Longest side, in pixels, that decodePhoto shrinks a photo toward for the thumbnail.
	 */
	private static final int THUMBNAIL_SIZE = 320;

	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private String title;
	@DatabaseField
	private String author;
	@DatabaseField
	private String place;
	@DatabaseField(columnName = "date")
	private Date date;
	@DatabaseField
	private Date outputVideoDate;
	@DatabaseField
	private int duration;
	@DatabaseField(dataType = DataType.ENUM_STRING)
	private VideoSettings.Orientation orientation = VideoSettings.Orientation.LANDSCAPE;
	@DatabaseField
	private int photoDuration;
	@DatabaseField
	private int backgroundColor;
	@DatabaseField
	private String thumbnailPath;
	@DatabaseField
	private String file;
	@DatabaseField
	private boolean autoAddHashtag;
	/**
	 * Eager, so the collection is read together with the project; getClipList copies it once into
	 * clipList.
	 */
	@ForeignCollectionField(eager = true)
	private ForeignCollection<VideoClip> clips;
	@ForeignCollectionField(eager = true)
	private ForeignCollection<AudioData> sounds;
	@ForeignCollectionField(eager = true)
	private ForeignCollection<SubtitleData> subtitles;

	/**
	 * Not stored: clipList is the sorted cache, shift is the intro length, and videoFramesCount is
	 * the total frame count from countFrames.
	 */
	private List<VideoClip> clipList;
	private int shift;
	private int videoFramesCount;
	private float[] backgroundColorArray;

	public VideoProject() {
	}

	public VideoProject(String title, int photoDuration) {
		this.title = title;
		this.photoDuration = photoDuration;
		this.date = new Date();
		// At first both fields hold the same Date object.
		this.outputVideoDate = date;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public Date getDate() {
		return date;
	}

	public Date getOutputVideoDate() {
		return outputVideoDate;
	}

	public void setOutputVideoDate(Date outputVideoDate) {
		this.outputVideoDate = outputVideoDate;
	}

	public VideoSettings.Orientation getOrientation() {
		return orientation;
	}

	public void setOrientation(VideoSettings.Orientation orientation) {
		this.orientation = orientation;
	}

	public boolean isInLandscape() {
		return orientation == VideoSettings.Orientation.LANDSCAPE;
	}

	public boolean isInSquare() {
		return orientation == VideoSettings.Orientation.SQUARE;
	}

	/**
	 * How long a photo clip lasts.
	 */
	public int getPhotoDuration() {
		return photoDuration;
	}

	public void setPhotoDuration(int photoDuration) {
		this.photoDuration = photoDuration;
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	/**
	 * Records the project folder's thumbnail file, which updateThumbnail() writes.
	 */
	public void recordThumbnailPath() {
		thumbnailPath = thumbnailFile().getPath();
	}

	private File thumbnailFile() {
		return new File(ProjectPaths.getProjectPath(0, this), "thumbnail.jpg");
	}

	public boolean hasThumbnailPath() {
		return thumbnailPath != null;
	}

	public boolean existsThumbnailPath() {
		return thumbnailPath != null && new File(thumbnailPath).exists();
	}

	/**
	 * The last exported video.
	 */
	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public boolean isAutoAddHashtag() {
		return autoAddHashtag;
	}

	// region clips

	/**
	 * The clips sorted by order. The list and its clips stay the same objects until the next
	 * refresh().
	 */
	public List<VideoClip> getClipList() {
		if (clipList == null) {
			clipList = new ArrayList<>();
			if (clips != null) {
				clipList.addAll(clips);
			}
			sortByOrder(clipList);
		}
		return clipList;
	}

	public VideoClip getClipByIndex(int index) {
		return getClipList().get(index);
	}

	public boolean hasClips() {
		return !getClipList().isEmpty();
	}

	public boolean hasPhotoClips() {
		return hasClipOfType(0);
	}

	public boolean hasTransitions() {
		return hasClipOfType(2);
	}

	private boolean hasClipOfType(int type) {
		for (VideoClip clip : getClipList()) {
			if (clip.getType() == type) {
				return true;
			}
		}
		return false;
	}

	public boolean existsAllPhotoClips() {
		for (VideoClip clip : getClipList()) {
			if (clip.getType() == 0 && !clip.isPhotoFileExist()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when no other clip of the project uses the clip's file.
	 */
	public boolean canDeleteFile(VideoClip clip) {
		for (VideoClip other : getClipList()) {
			// Skips the clip itself both by identity and by id, so another loaded copy of the same
			// row does not count. A clip without a file can always be deleted.
			if (other != clip && other.getId() != clip.getId() && other.getFile() != null
					&& other.getFile().equals(clip.getFile())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Puts a copy of the clip at the order right after it and returns the saved copy.
	 */
	public VideoClip copyClipIndex(int order) throws SQLException {
		List<VideoClip> list = getClipList();
		// The parameter is a list index; it equals the clip's order because saveOrders numbers the
		// clips from 0.
		VideoClip source = list.get(order);
		// The editor may have changed the clip through another instance, so the stored one is copied.
		source.refresh();
		VideoClip copy = new VideoClip(source);
		copy.setProject(this);
		// The copy takes the source's DAO, so create() can insert it and give it an id before it
		// joins the list.
		copy.setDao(source.getDao());
		copy.create();
		list.add(order + 1, copy);
		// Renumbers every clip after the copy: copying index 1 of four clips puts the copy at 2
		// and moves the old 2 and 3 to 3 and 4.
		saveOrders();
		recountVideoDurationAndFrames();
		return copy;
	}

	/**
	 * Sorts the clips by the orders the timeline gave them and saves them numbered from 0.
	 */
	public void swapClips() throws SQLException {
		// Collections.sort is stable, so clips the timeline gave the same order keep their list
		// positions.
		sortByOrder(getClipList());
		saveOrders();
	}

	/**
	 * As swapClips, then drops the transitions the move left at either end or beside another
	 * transition.
	 */
	public void swapClipsAndRemoveOddTransitions() throws SQLException {
		sortByOrder(getClipList());
		List<VideoClip> list = getClipList();
		// Starting at true drops a transition at the front. Example: T A T T B T keeps A, the
		// first middle T and B, giving A T B; the second middle T follows a T, and the last T is
		// at the end.
		boolean previousIsTransition = true;
		for (Iterator<VideoClip> it = list.iterator(); it.hasNext(); ) {
			VideoClip clip = it.next();
			boolean last = !it.hasNext();
			if (clip.isTransition() && (previousIsTransition || last)) {
				it.remove();
				// The transition is removed from both the list and the database.
				clip.delete();
				continue;
			}
			// A dropped transition does not reach this line, so the next clip is judged against
			// the last clip kept.
			previousIsTransition = clip.isTransition();
		}
		saveOrders();
		recountVideoDurationAndFrames();
	}

	/**
	 * Writes only the order, so that no other field of a clip held here overwrites a newer one.
	 */
	private void saveOrders() throws SQLException {
		List<VideoClip> list = getClipList();
		for (int i = 0; i < list.size(); i++) {
			VideoClip clip = list.get(i);
			// Sets the in-memory order as well, so this list and the table agree without a reload.
			clip.setOrder(i);
			UpdateBuilder<VideoClip, Integer> update = clip.getDao().updateBuilder();
			update.updateColumnValue("clip_order", i).where().idEq(clip.getId());
			update.update();
		}
	}

	private static void sortByOrder(List<VideoClip> list) {
		Collections.sort(list, new Comparator<VideoClip>() {
			@Override
			public int compare(VideoClip a, VideoClip b) {
				return Integer.compare(a.getOrder(), b.getOrder());
			}
		});
	}

	/**
	 * Drops the clip's timeline frames, and their images unless a clip of the same file remains.
	 */
	public void deleteClipFramesIfNotUsed(VideoClip clip) throws SQLException {
		if (canDeleteFile(clip)) {
			for (VideoFrame frame : clip.getVideoFrames()) {
				// Deletes the image files at the frames' paths; File.delete just returns false for
				// a file that is not there.
				new File(frame.getFile()).delete();
			}
		}
		// Cleared either way, so the next getVideoFrames builds the frames again.
		clip.getVideoFrames().clear();
	}

	// endregion

	// region durations

	/**
	 * The length of the project, with a theme intro put in front by shiftVideoDuration.
	 */
	public int getDuration() {
		return duration + shift;
	}

	public void decreaseDuration(int ms) {
		// Changes only the in-memory sum; the next recount replaces it.
		duration -= ms;
	}

	/**
	 * Adds a theme intro of ms before the first clip: the duration and the clips' times include
	 * it. 0 takes it away.
	 */
	public void shiftVideoDuration(int ms) {
		shift = ms;
		// Recounts so that each clip's ms before it include the intro; the shift itself is not
		// stored.
		countFrames();
	}

	/**
	 * Sums the clips' durations into the project's and saves it, and gives each clip the frames
	 * and ms before it.
	 */
	public void recountVideoDurationAndFrames() throws SQLException {
		int sum = 0;
		for (VideoClip clip : getClipList()) {
			sum += clip.getDuration();
		}
		duration = sum;
		countFrames();
		// A project not yet tied to a DAO is counted but not saved. The shift is never part of the
		// saved duration.
		if (getDao() != null) {
			update();
		}
	}

	private void countFrames() {
		int frames = 0;
		// Starts at the intro length. Example with no shift and clips of 5000 and 3000 ms: the
		// first gets 0 frames and 0 ms before it and 3 frames of about 1667 ms each; the second
		// gets 3 frames and 5000 ms before it and 2 frames of 1500 ms. The total is 5.
		int ms = shift;
		for (VideoClip clip : getClipList()) {
			int clipFrames = VideoClipManager.frameCount(clip);
			clip.setFramesBefore(frames);
			clip.setSecondsBefore(ms);
			clip.setFramesDuration((float) clip.getDuration() / clipFrames);
			frames += clipFrames;
			ms += clip.getDuration();
		}
		videoFramesCount = frames;
	}

	public int getVideoFramesCount() {
		return videoFramesCount;
	}

	/**
	 * A start time for a subtitle or sound inside the project: from 0 to just before the end.
	 */
	public long adjustBubbleStartTime(long time) {
		// For a 10000 ms project, 12000 gives 9999 and -5 gives 0. A project of length 0 gives 0.
		return Math.max(0, Math.min(time, getDuration() - 1));
	}

	/**
	 * "m:ss", e.g. 83000 gives "1:23".
	 */
	public String getDurationAsHumanReadable() {
		// Uses whole seconds, so 83999 ms also gives 1:23; the intro shift is included.
		int seconds = getDuration() / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * The size the exported video will about take, in MB, rounded up.
	 */
	public long calculateFilesizeInMb() {
		// 83000 ms gives 83000000 bytes, which is a little over 79 MB and so rounds up to 80.
		long bytes = getDuration() * EXPORT_BYTES_PER_SECOND / 1000;
		return (bytes + 1024 * 1024 - 1) / (1024 * 1024);
	}

	// endregion

	// region sounds and subtitles

	public Collection<AudioData> getSoundList() {
		// Returns an empty collection, never null, before the collections are loaded.
		return sounds != null ? sounds : Collections.<AudioData>emptyList();
	}

	public Collection<SubtitleData> getSubtitleList() {
		return subtitles != null ? subtitles : Collections.<SubtitleData>emptyList();
	}

	public boolean hasSubtitleList() {
		return subtitles != null && !subtitles.isEmpty();
	}

	// endregion

	// region background and thumbnail

	/**
	 * The letterbox colour, 0 for none.
	 */
	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void saveBackgroundColor(int color) {
		backgroundColor = color;
		// Drops the cached array so that the next getBackgroundColorArray converts the new colour.
		backgroundColorArray = null;
	}

	/**
	 * The letterbox colour as red, green, blue and alpha from 0 to 1.
	 */
	public float[] getBackgroundColorArray() {
		if (backgroundColorArray == null) {
			// Each channel is divided by 255: 0xFF336699 gives 0.2, 0.4, 0.6 and 1.0, and the
			// default 0 gives all zeros.
			backgroundColorArray = new float[] {Color.red(backgroundColor) / 255f,
					Color.green(backgroundColor) / 255f, Color.blue(backgroundColor) / 255f,
					Color.alpha(backgroundColor) / 255f};
		}
		return backgroundColorArray;
	}

	public void setBackgroundColorArray(float[] backgroundColorArray) {
		// Replaces the cache without changing the stored colour; saveBackgroundColor discards it
		// again.
		this.backgroundColorArray = backgroundColorArray;
	}

	/**
	 * Writes a small picture of the first clip that has one (a transition has none) to the project
	 * folder as the project's thumbnail.
	 */
	public void updateThumbnail() {
		Bitmap picture = null;
		// Stops at the first clip that yields a picture. A photo is decoded from its file; any
		// other type gets the video's key frame at 0.
		for (Iterator<VideoClip> it = getClipList().iterator(); picture == null && it.hasNext(); ) {
			VideoClip clip = it.next();
			picture = clip.getType() == 0 ? decodePhoto(clip.getFile()) : VideoClip.grabFrame(clip.getFile(), 0);
		}
		if (picture == null) {
			return;
		}
		ProjectPaths.createProjectDir(0, this);
		File target = thumbnailFile();
		try (OutputStream out = new FileOutputStream(target)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 85, out);
			// The path is set only after a write with no error; this method does not save the
			// project.
			thumbnailPath = target.getPath();
		} catch (IOException e) {
			Logger.logException(e);
		}
	}

	private static Bitmap decodePhoto(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This first pass reads only the width and height and decodes no pixels.
		BitmapFactory.decodeFile(path, options);
		// A 4000x3000 photo gives 4000 / 320 = 12, so it is read shrunk. A photo up to 639 pixels
		// on its longest side keeps 1.
		options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / THUMBNAIL_SIZE);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	// endregion

	/**
	 * Reads the project and its clips, sounds and subtitles again; the clip list is built anew.
	 * Clips handed out before stay the project's own: they are read again in place, and their
	 * timeline frames are made anew.
	 */
	@Override
	public int refresh() throws SQLException {
		// Kept from before super.refresh so these objects can be matched by id against the rebuilt
		// list.
		List<VideoClip> held = clipList;
		int result = super.refresh();
		// Makes getClipList rebuild from the reloaded clips; clips no longer in the database drop
		// out.
		clipList = null;
		List<VideoClip> list = getClipList();
		for (int i = 0; held != null && i < list.size(); i++) {
			for (VideoClip clip : held) {
				if (clip.getId() == list.get(i).getId()) {
					clip.refresh();
					clip.getVideoFrames().clear();
					// The held object takes the fresh one's place, so the references callers hold
					// stay part of the project.
					list.set(i, clip);
				}
			}
		}
		// Counted again with the current shift, because the list and the durations may have
		// changed.
		countFrames();
		return result;
	}
}
