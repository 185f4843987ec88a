/*
 * Holds one export setting, an int resolution index, and converts it to and from a JSON object
 * with a single key. Static helpers swap the sides of a landscape size to match a project's
 * orientation, so callers pick a base size and then ask for its portrait or square form. Equality
 * and the hash code depend on the index alone.
 */
package com.dalderel.app.entity;

import android.graphics.Point;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The export settings: the output resolution, 0 high, 1 medium or 2 low. Kept as JSON.
 */
public class VideoSettings {

	public enum Orientation {
		LANDSCAPE, PORTRAIT, SQUARE
	}

	/**
	 * All three base sizes are landscape; getVideoSizeBasedOnOrientation turns them for other
	 * orientations.
	 */
	public static final Point VIDEO_RESOLUTION_HIGH_SIZE = new Point(1280, 720);
	public static final Point VIDEO_RESOLUTION_MEDIUM_SIZE = new Point(960, 540);
	public static final Point VIDEO_RESOLUTION_LOW_SIZE = new Point(640, 360);

	private static final String RESOLUTION = "resolution";

	private int resolution;

	/**
	 * Reads the JSON that toJSON wrote; "{}" gives the defaults.
	 */
	public VideoSettings(String json) throws JSONException {
		// A missing or non-numeric key gives 0; text that is not a JSON object throws
		// JSONException.
		resolution = new JSONObject(json).optInt(RESOLUTION, 0);
	}

	public JSONObject toJSON() throws JSONException {
		return new JSONObject().put(RESOLUTION, resolution);
	}

	public int getResolution() {
		return resolution;
	}

	public void setResolution(int resolution) {
		this.resolution = resolution;
	}

	/**
	 * The default output size of the orientation: 1280x720, 720x1280 or 720x720.
	 */
	public static Point getDefaultResolutionSizeBasedOnOrientation(Orientation orientation) {
		return getVideoSizeBasedOnOrientation(VIDEO_RESOLUTION_HIGH_SIZE, orientation);
	}

	/**
	 * The resolution turned to the orientation: landscape has the long side across, portrait the
	 * long side down, square the short side both ways.
	 */
	public static Point getVideoSizeBasedOnOrientation(Point resolution, Orientation orientation) {
		int longSide = Math.max(resolution.x, resolution.y);
		int shortSide = Math.min(resolution.x, resolution.y);
		// LANDSCAPE reaches the default branch; e.g. (960, 540) as PORTRAIT becomes (540, 960),
		// and as SQUARE (540, 540).
		switch (orientation) {
			case PORTRAIT:
				return new Point(shortSide, longSide);
			case SQUARE:
				return new Point(shortSide, shortSide);
			default:
				return new Point(longSide, shortSide);
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof VideoSettings && ((VideoSettings) o).resolution == resolution;
	}

	@Override
	public int hashCode() {
		// The index itself serves as the hash, which keeps it consistent with equals.
		return resolution;
	}
}
