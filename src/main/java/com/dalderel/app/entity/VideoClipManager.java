/*
 * Splits a clip's duration into timeline frames, each with a thumbnail path under the project's
 * frames folder. VideoClip.getVideoFrames and VideoProject.countFrames both use frameCount, so the
 * frame lists match the before-counts.
 */
package com.dalderel.app.entity;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.FileUtils;

/**
 * Builds the timeline frames of clips.
 */
public class VideoClipManager {

	/**
	 * One frame for each 2 s begun.
	 */
	static int frameCount(VideoClip clip) {
		// Integer division plus one: 0 ms gives 1, 4000 gives 3 and 5000 gives 3.
		return clip.getDuration() / 2000 + 1;
	}

	/**
	 * Builds the clip's timeline frames anew, one for each 2 s begun; they share out the clip's
	 * duration, the last taking the rest.
	 */
	public static List<VideoFrame> generateVideoFrames(VideoClip clip) throws SQLException {
		List<VideoFrame> frames = generateVideoFrames(clip, frameCount(clip));
		List<VideoFrame> own = clip.getVideoFrames();
		own.clear();
		own.addAll(frames);
		return frames;
	}

	/**
	 * count frames spread evenly over the clip, for a strip of fixed length; the clip keeps its
	 * own frames.
	 */
	public static List<VideoFrame> generateVideoFrames(VideoClip clip, int count) throws SQLException {
		List<VideoFrame> frames = new ArrayList<>();
		int duration = clip.getDuration();
		// count must be at least 1. For 5000 ms and 3 frames, each is 1666 and the times are 0,
		// 1666 and 3332. The last frame covers 5000 - 3332 = 1668, so the lengths always add up to
		// the duration.
		long each = duration / count;
		for (int i = 0; i < count; i++) {
			long time = i * each;
			long length = i == count - 1 ? duration - time : each;
			frames.add(new VideoFrame(clip, framePath(clip, time), time, length, i == 0));
		}
		return frames;
	}

	/**
	 * Clips of the same file share their frame images.
	 */
	private static String framePath(VideoClip clip, long time) {
		// Clips without a file fall back to a name built from their id.
		String name = clip.getFile() == null ? "clip" + clip.getId() : new File(clip.getFile()).getName();
		File dir = new File(FileUtils.getProjectDir(clip.getProject().getId()), "frames");
		dir.mkdirs();
		return new File(dir, name + "_" + time + ".jpg").getPath();
	}
}
