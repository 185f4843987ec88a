/*
 * Wraps either a SubtitleData or an AudioData for the timeline, carrying its drawn spot and its
 * selection and touch state. Each drawing pass calls resetOriginalXY and then setOriginalXY for
 * the bubbles it lays out, so isDisplayOnScreen reflects the last pass. Equality follows the
 * wrapped row's class and id, so two wrappers of the same row match in sets and maps.
 */
package com.dalderel.app.entity;

import java.sql.SQLException;

/**
 * A marker on the timeline for a subtitle or a sound. The position is the frame index plus the
 * fraction across that frame, -1 for none; x and y are where it is drawn while dragged, the
 * original ones where the timeline last laid it out.
 */
public class Bubble {

	/**
	 * Must be a SubtitleData or an AudioData: the other methods cast the object to one of the two.
	 */
	private Object object;
	private float position = -1;
	private float x;
	private float y;
	private int originalX;
	private int originalY;
	private boolean displayOnScreen;
	private boolean selected;
	private boolean touched;

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public boolean isText() {
		return object instanceof SubtitleData;
	}

	public boolean isAudio() {
		return object instanceof AudioData;
	}

	public AudioData getAsAudioData() {
		return (AudioData) object;
	}

	public float getPosition() {
		return position;
	}

	public void setPosition(float position) {
		this.position = position;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public void setXY(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Back to where the timeline laid the bubble out.
	 */
	public void resetXY() {
		x = originalX;
		y = originalY;
	}

	/**
	 * Records where the timeline drew the bubble in this pass; it then counts as on screen.
	 */
	public void setOriginalXY(int x, int y) {
		originalX = x;
		originalY = y;
		displayOnScreen = true;
	}

	public int getOriginalX() {
		return originalX;
	}

	/**
	 * Starts a drawing pass: the bubble is off screen until it is laid out again.
	 */
	public void resetOriginalXY() {
		// Only the on-screen flag changes. The old coordinates stay, and isInTouch still tests
		// against them.
		displayOnScreen = false;
	}

	public boolean isDisplayOnScreen() {
		return displayOnScreen;
	}

	/**
	 * Whether the point falls on the bubble of the given size, centred across its original x and
	 * hanging below its original y.
	 */
	public boolean isInTouch(float touchX, float touchY, int width, int height) {
		// Example: originalX 100 with width 40 spans x from 80 to 120. originalY 50 with height 30
		// spans y from 50 to 80. The edges count as inside.
		return touchX >= originalX - width / 2f && touchX <= originalX + width / 2f
				&& touchY >= originalY && touchY <= originalY + height;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isTouched() {
		return touched;
	}

	public void setTouched(boolean touched) {
		this.touched = touched;
	}

	/**
	 * Moves the subtitle or sound to the time and saves it.
	 */
	public void updateStartTime(long time) throws SQLException {
		// The change is saved through the row's own DAO, so the object must have come from one or
		// had one set.
		if (isText()) {
			((SubtitleData) object).setStartTime(time);
			((SubtitleData) object).update();
		} else {
			getAsAudioData().setStartTime(time);
			getAsAudioData().update();
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Bubble) || object == null || ((Bubble) o).object == null) {
			return false;
		}
		Object other = ((Bubble) o).object;
		// Rows of different types with the same id are never equal, while unsaved rows of the same
		// type, all with id 0, are all equal.
		return other.getClass() == object.getClass() && idOf(other) == idOf(object);
	}

	@Override
	public int hashCode() {
		// Consistent with equals: the same class and id give the same hash, and a bubble with no
		// object hashes to 0.
		return object == null ? 0 : object.getClass().hashCode() * 31 + idOf(object);
	}

	private static int idOf(Object object) {
		return object instanceof SubtitleData ? ((SubtitleData) object).getId() : ((AudioData) object).getId();
	}
}
