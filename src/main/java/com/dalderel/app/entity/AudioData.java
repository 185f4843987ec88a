/*
 * ORMLite entity for one row of the sounds table, linked to its project through the project_id
 * column. The no-argument constructor lets ORMLite fill rows. As a BaseDaoEnabled, the object
 * saves itself with update(), which needs a DAO that it either came from or had set.
 */
package com.dalderel.app.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A sound on the project's timeline. Type 0 is device music and 3 a voice recording, both files;
 * 1 is a bundled track and 2 a sound effect, both asset paths. Times are in ms: the sound starts
 * at startTime on the timeline and plays its file from offsetStart to offsetEnd.
 */
@DatabaseTable(tableName = "sounds")
public class AudioData extends BaseDaoEnabled<AudioData, Integer> {

	@DatabaseField(generatedId = true)
	private int id;
	/**
	 * foreignAutoRefresh loads the whole project each time a sound is read, not just the project's
	 * id.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "project_id")
	private VideoProject project;
	@DatabaseField
	private String title;
	@DatabaseField
	private String file;
	@DatabaseField
	private int type;
	/**
	 * A long, while the offsets and duration are ints.
	 */
	@DatabaseField
	private long startTime;
	/**
	 * Kept equal to the cut, clipped at the project end, by AudioDataManager.
	 */
	@DatabaseField
	private int duration;
	@DatabaseField
	private int offsetStart;
	@DatabaseField
	private int offsetEnd;
	/**
	 * Stored as an int, but isFadeIn only reports whether it is non-zero.
	 */
	@DatabaseField
	private int fadeIn;
	@DatabaseField
	private int fadeOut;
	/**
	 * Starts at 100; the full constructor leaves it at that value.
	 */
	@DatabaseField
	private int volume = 100;

	public AudioData() {
	}

	/**
	 * id stays 0 until the row is created, when ORMLite writes the generated id back.
	 */
	public AudioData(VideoProject project, String title, int type, String file, long startTime, int duration,
			int offsetStart, int offsetEnd, int fadeIn, int fadeOut) {
		this.project = project;
		this.title = title;
		this.type = type;
		this.file = file;
		this.startTime = startTime;
		this.duration = duration;
		this.offsetStart = offsetStart;
		this.offsetEnd = offsetEnd;
		this.fadeIn = fadeIn;
		this.fadeOut = fadeOut;
	}

	public int getId() {
		return id;
	}

	public VideoProject getProject() {
		return project;
	}

	public String getTitle() {
		return title;
	}

	public String getFile() {
		return file;
	}

	public int getType() {
		return type;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getOffsetStart() {
		return offsetStart;
	}

	public void setOffsetStart(int offsetStart) {
		this.offsetStart = offsetStart;
	}

	public int getOffsetEnd() {
		return offsetEnd;
	}

	public void setOffsetEnd(int offsetEnd) {
		this.offsetEnd = offsetEnd;
	}

	public boolean isFadeIn() {
		return fadeIn != 0;
	}

	public void setFadeIn(int fadeIn) {
		this.fadeIn = fadeIn;
	}

	public boolean isFadeOut() {
		return fadeOut != 0;
	}

	public void setFadeOut(int fadeOut) {
		this.fadeOut = fadeOut;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}
}
