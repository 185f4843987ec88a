/*
 * Stores one subtitle as a row of the subtitles table, linked to its project through the
 * project_id column. The fields hold the layout and timing the editor sets. A new subtitle starts
 * at the view's centre, white, at 3% of the diagonal, for 3000 ms, with font index 0, no angle and
 * no fade.
 */
package com.dalderel.app.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A text shown over the project from startTime for duration ms. Position is a fraction of the
 * view, size a fraction of its diagonal; colour is a name or "#rrggbb", font an index of the
 * subtitle fonts. A subtitle stays empty until text is typed.
 */
@DatabaseTable(tableName = "subtitles")
public class SubtitleData extends BaseDaoEnabled<SubtitleData, Integer> {

	@DatabaseField(generatedId = true)
	private int id;
	/**
	 * Only the project's id is stored, so a loaded subtitle's project has its id but no other
	 * fields until that project is refreshed.
	 */
	@DatabaseField(foreign = true, columnName = "project_id")
	private VideoProject project;
	@DatabaseField
	private String text;
	@DatabaseField
	private String color = "white";
	@DatabaseField
	private int font;
	@DatabaseField
	private float size = 0.03f;
	@DatabaseField
	private float angle;
	@DatabaseField
	private float posX = 0.5f;
	@DatabaseField
	private float posY = 0.5f;
	/**
	 * Milliseconds into the project; VideoProject.adjustBubbleStartTime clamps a time like this to
	 * the project's length.
	 */
	@DatabaseField
	private long startTime;
	@DatabaseField
	private int duration = 3000;
	@DatabaseField
	private boolean fadeFlag;
	/**
	 * True until text is typed. setText leaves this flag alone, so setEmpty(false) has to be
	 * called as well.
	 */
	@DatabaseField
	private boolean empty = true;

	public int getId() {
		return id;
	}

	public void setProject(VideoProject project) {
		this.project = project;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public int getFont() {
		return font;
	}

	public void setFont(int font) {
		this.font = font;
	}

	public float getSize() {
		return size;
	}

	public void setSize(float size) {
		this.size = size;
	}

	public float getAngle() {
		return angle;
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}

	public float getPosX() {
		return posX;
	}

	public void setPosX(float posX) {
		this.posX = posX;
	}

	public float getPosY() {
		return posY;
	}

	public void setPosY(float posY) {
		this.posY = posY;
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

	public boolean isFadeFlag() {
		return fadeFlag;
	}

	public void setFadeFlag(boolean fadeFlag) {
		this.fadeFlag = fadeFlag;
	}

	public boolean isEmpty() {
		return empty;
	}

	public void setEmpty(boolean empty) {
		this.empty = empty;
	}
}
