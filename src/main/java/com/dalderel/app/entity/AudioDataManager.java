/*
 * Recomputes the stored sound lengths after the project's length changes.
 */
package com.dalderel.app.entity;

import java.sql.SQLException;
import java.util.Collection;

/**
 * Keeps the project's sounds inside the project.
 */
public class AudioDataManager {

	/**
	 * Each sound plays its cut (offsetEnd - offsetStart), shortened so that it ends with the
	 * project; the sounds whose duration changes are saved.
	 */
	public static void updateAudiosDurations(Collection<AudioData> sounds, int projectDuration) throws SQLException {
		for (AudioData sound : sounds) {
			long room = Math.max(0, projectDuration - sound.getStartTime());
			// Example: a cut from 2,000 to 10,000 (8,000 ms) that starts at 25,000 in a 30,000
			// project gets 5,000. One that starts past the end gets 0.
			int duration = (int) Math.min(sound.getOffsetEnd() - sound.getOffsetStart(), room);
			if (duration != sound.getDuration()) {
				sound.setDuration(duration);
				sound.update();
			}
		}
	}
}
