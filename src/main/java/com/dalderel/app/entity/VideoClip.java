/*
 * Stores one timeline clip as a row of the clips table and holds the in-memory state the editor
 * derives from it. The stored fields describe the file, its place in the timeline and its framing.
 * The fields without annotations are not stored: VideoProject.countFrames fills them, and
 * getVideoFrames asks VideoClipManager for thumbnail frames. The static grabFrame reads one video
 * frame, and both this clip's thumbnail and VideoProject's thumbnail use it.
 */
package com.dalderel.app.entity;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.FileUtils;
import unnamed.Logger;

/**
 * One piece of a project's timeline. Type 0 is a photo, 1 a video, 2 a transition and 3 a theme's
 * intro clip; durations are in ms.
 */
@DatabaseTable(tableName = "clips")
public class VideoClip extends BaseDaoEnabled<VideoClip, Integer> {

	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField(foreign = true, columnName = "project_id")
	private VideoProject project;
	@DatabaseField
	private String file;
	@DatabaseField
	private int type;
	/**
	 * Position in the project. VideoProject.saveOrders writes it under the column name clip_order
	 * and keeps the clips numbered from 0.
	 */
	@DatabaseField(columnName = "clip_order")
	private int order;
	@DatabaseField
	private int duration;
	@DatabaseField
	private int rotateAngle;
	/**
	 * A percentage, with 100 meaning full volume; getVolumeScale turns it into a factor.
	 */
	@DatabaseField
	private int volume = 100;
	@DatabaseField
	private int videoWidth;
	@DatabaseField
	private int videoHeight;
	@DatabaseField
	private String codec;
	@DatabaseField
	private float zoomFactor = 1f;
	@DatabaseField
	private float offsetX;
	@DatabaseField
	private float offsetY;
	@DatabaseField
	private float scaleFactorX = 1f;
	@DatabaseField
	private float scaleFactorY = 1f;
	@DatabaseField
	private boolean serviceFile;
	@DatabaseField
	private int transition;

	/**
	 * Not stored: the picture, the frames and the before-counts last only as long as this object
	 * and are rebuilt after a reload.
	 */
	private Bitmap picture;
	private final List<VideoFrame> videoFrames = new ArrayList<>();
	private int framesBefore;
	private int secondsBefore;
	private float framesDuration;

	public VideoClip() {
	}

	/**
	 * A copy of the clip's stored values, without its id.
	 */
	public VideoClip(VideoClip source) {
		// id stays 0, so create() gives the copy a new generated id. The picture and frames are
		// not copied; they are made again when asked for.
		project = source.project;
		file = source.file;
		type = source.type;
		order = source.order;
		duration = source.duration;
		rotateAngle = source.rotateAngle;
		volume = source.volume;
		videoWidth = source.videoWidth;
		videoHeight = source.videoHeight;
		codec = source.codec;
		zoomFactor = source.zoomFactor;
		offsetX = source.offsetX;
		offsetY = source.offsetY;
		scaleFactorX = source.scaleFactorX;
		scaleFactorY = source.scaleFactorY;
		serviceFile = source.serviceFile;
		transition = source.transition;
	}

	public int getId() {
		return id;
	}

	public VideoProject getProject() {
		return project;
	}

	public void setProject(VideoProject project) {
		this.project = project;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getRotateAngle() {
		return rotateAngle;
	}

	public void setRotateAngle(int rotateAngle) {
		this.rotateAngle = rotateAngle;
	}

	public void rotate() {
		// Turns by 90 degrees and wraps round, so 270 goes back to 0.
		rotateAngle = (rotateAngle + 90) % 360;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public float getVolumeScale() {
		// 50 gives 0.5 and 100 gives 1.0.
		return volume / 100f;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	public String getCodec() {
		return codec;
	}

	public void setCodec(String codec) {
		this.codec = codec;
	}

	public float getZoomFactor() {
		return zoomFactor;
	}

	public void setZoomFactor(float zoomFactor) {
		this.zoomFactor = zoomFactor;
	}

	public float getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(float offsetX) {
		this.offsetX = offsetX;
	}

	public float getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(float offsetY) {
		this.offsetY = offsetY;
	}

	public void setScaleFactorX(float scaleFactorX) {
		this.scaleFactorX = scaleFactorX;
	}

	public void setScaleFactorY(float scaleFactorY) {
		this.scaleFactorY = scaleFactorY;
	}

	public boolean isServiceFile() {
		return serviceFile;
	}

	public void setServiceFile(boolean serviceFile) {
		this.serviceFile = serviceFile;
	}

	/**
	 * The kind of a transition clip, as ThemeAnimator.TransitionType's ordinal.
	 */
	public int getTransition() {
		return transition;
	}

	public void setTransition(int transition) {
		this.transition = transition;
	}

	public Bitmap getPicture() {
		return picture;
	}

	public void setPicture(Bitmap picture) {
		this.picture = picture;
	}

	/**
	 * The clip's timeline frames, one per 2 s begun; made by VideoClipManager when there are none.
	 */
	public List<VideoFrame> getVideoFrames() {
		// Built once and then kept. On an SQLException the error is logged, an empty list is
		// returned, and the next call tries again. VideoClipManager.generateVideoFrames(clip)
		// clears and refills this same list.
		if (videoFrames.isEmpty()) {
			try {
				videoFrames.addAll(VideoClipManager.generateVideoFrames(this, VideoClipManager.frameCount(this)));
			} catch (SQLException e) {
				Logger.logException(e);
			}
		}
		return videoFrames;
	}

	/**
	 * Frames of the clips before this one.
	 */
	public int getFramesBefore() {
		return framesBefore;
	}

	void setFramesBefore(int framesBefore) {
		this.framesBefore = framesBefore;
	}

	/**
	 * Milliseconds of the clips before this one.
	 */
	public int getSecondsBefore() {
		return secondsBefore;
	}

	void setSecondsBefore(int secondsBefore) {
		this.secondsBefore = secondsBefore;
	}

	/**
	 * Milliseconds each of the clip's frames covers.
	 */
	public float getFramesDuration() {
		return framesDuration;
	}

	void setFramesDuration(float framesDuration) {
		this.framesDuration = framesDuration;
	}

	/**
	 * The orientation of the picture as shown, after the clip's rotation.
	 */
	public VideoSettings.Orientation getOrientation() {
		// A 90 or 270 degree rotation swaps the sides. A 1920x1080 video turned 90 degrees shows
		// 1080 wide and 1920 high, so it is PORTRAIT; equal sides give SQUARE.
		boolean turned = rotateAngle % 180 != 0;
		int width = turned ? videoHeight : videoWidth;
		int height = turned ? videoWidth : videoHeight;
		if (width > height) {
			return VideoSettings.Orientation.LANDSCAPE;
		}
		return width < height ? VideoSettings.Orientation.PORTRAIT : VideoSettings.Orientation.SQUARE;
	}

	public boolean isTransition() {
		return type == 2;
	}

	/**
	 * The first clip, whose picture stands for the project.
	 */
	public boolean isKeyClip() {
		return order == 0;
	}

	public boolean isVideoFileExist() {
		return file != null && new File(file).exists();
	}

	public boolean isPhotoFileExist() {
		return file != null && new File(file).exists();
	}

	public long calculateFilesizeInMb() {
		// Whole megabytes, rounded down. A clip with no file gives 0, and so does a missing file,
		// because File.length() returns 0 for it.
		return file == null ? 0 : new File(file).length() / (1024 * 1024);
	}

	/**
	 * Writes the video's first frame to a JPEG in the project folder and returns its path, or null
	 * when no frame can be read.
	 */
	public String generateThumbnailFromVideoFile() {
		Bitmap frame = grabFrame(file, 0);
		if (frame == null) {
			return null;
		}
		// The project must be set, because the folder comes from its id. The file name uses the
		// clip id, so each clip overwrites only its own thumbnail.
		String path = FileUtils.getProjectDir(project.getId()) + "/clip_" + id + "_thumb.jpg";
		try (OutputStream out = new FileOutputStream(path)) {
			// The path is returned only if the write gives no IOException; if closing the stream
			// fails, the catch returns null instead.
			frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
			return path;
		} catch (IOException e) {
			Logger.logException(e);
			return null;
		}
	}

	/**
	 * The video's key frame at or before the time (ms), or null when none can be read.
	 */
	public static Bitmap grabFrame(String path, long timeMs) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			// The retriever takes the time in microseconds, so the milliseconds are multiplied by
			// 1000.
			return retriever.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
		} catch (RuntimeException e) {
			// A bad path or unreadable file makes setDataSource throw an IllegalArgumentException,
			// which is a RuntimeException, so the method returns null.
			Logger.logException(e);
			return null;
		} finally {
			try {
				// Runs on every path, so the native retriever is freed even when reading failed.
				retriever.release();
			} catch (IOException e) {
				Logger.logException(e);
			}
		}
	}
}
