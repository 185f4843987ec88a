/*
 * Holds one timeline cell: the clip it belongs to, where its image file is, and the stretch of the
 * clip it covers. The constructor fixes these values; the picture and the flags about its place in
 * the timeline are set later through setters.
 */
package com.dalderel.app.entity;

import android.graphics.Bitmap;

/**
 * One thumbnail cell of the timeline: a stretch of a clip, starting at time ms into the clip.
 */
public class VideoFrame {

	private final VideoClip videoClip;
	private final String file;
	private final long time;
	private final long duration;
	/**
	 * True only for the clip's first frame, index 0 in VideoClipManager.
	 */
	private final boolean keyFrame;
	private Bitmap picture;
	private long durationBefore;
	private boolean lastInClip;
	private boolean onlyOneInClip;

	public VideoFrame(VideoClip videoClip, String file, long time, long duration, boolean keyFrame) {
		this.videoClip = videoClip;
		this.file = file;
		this.time = time;
		this.duration = duration;
		this.keyFrame = keyFrame;
	}

	public VideoClip getVideoClip() {
		return videoClip;
	}

	/**
	 * The thumbnail image's path.
	 */
	public String getFile() {
		return file;
	}

	public long getTime() {
		return time;
	}

	public long getDuration() {
		return duration;
	}

	/**
	 * The first frame of its clip.
	 */
	public boolean isKeyFrame() {
		return keyFrame;
	}

	public boolean isTransition() {
		// Depends on the owning clip, so the clip must not be null.
		return videoClip.isTransition();
	}

	public Bitmap getPicture() {
		return picture;
	}

	public void setPicture(Bitmap picture) {
		this.picture = picture;
	}

	public void setDurationBefore(long durationBefore) {
		this.durationBefore = durationBefore;
	}

	public boolean isLastInClip() {
		return lastInClip;
	}

	public void setLastInClip(boolean lastInClip) {
		this.lastInClip = lastInClip;
	}

	public void setOnlyOneInClip(boolean onlyOneInClip) {
		this.onlyOneInClip = onlyOneInClip;
	}
}
