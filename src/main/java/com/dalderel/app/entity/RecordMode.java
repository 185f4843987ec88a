/*
 * Names the camera's shooting modes and maps them to and from picker indexes; any index outside
 * the enum reads back as VIDEO.
 */
package com.dalderel.app.entity;

/**
 * The camera's kinds of shot; the value is the mode's index in the camera's mode picker.
 */
public enum RecordMode {
	VIDEO, PHOTO, TIME_LAPSE, STOP_MO;

	public int getValue() {
		return ordinal();
	}

	/**
	 * The mode at the picker index; VIDEO for an index out of range.
	 */
	public static RecordMode getByValue(int value) {
		RecordMode[] modes = values();
		return value >= 0 && value < modes.length ? modes[value] : VIDEO;
	}
}
