/*
 * A plain holder that pairs a clip with the number of timeline frames and the milliseconds of
 * project time before it, the same counts VideoProject.countFrames gives each clip.
 */
package com.dalderel.app.entity;

/**
 * The clip that plays, with the frames and ms of the clips before it.
 */
public class VideoClipInfo {

	private VideoClip videoClip;
	private int beforeFrames;
	private int beforeSeconds;

	public VideoClip getVideoClip() {
		return videoClip;
	}

	public void setVideoClip(VideoClip videoClip) {
		this.videoClip = videoClip;
	}

	public int getBeforeFrames() {
		return beforeFrames;
	}

	public void setBeforeFrames(int beforeFrames) {
		this.beforeFrames = beforeFrames;
	}

	/**
	 * Milliseconds before the clip.
	 */
	public int getBeforeSeconds() {
		return beforeSeconds;
	}

	public void setBeforeSeconds(int beforeSeconds) {
		this.beforeSeconds = beforeSeconds;
	}
}
