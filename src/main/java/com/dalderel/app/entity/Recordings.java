/*
 * Groups the files of one camera session into runs and carries them to and from the JSON the
 * camera returns. A caller adds a Recording and then appends paths to getLast(). toJson and
 * fromJson turn the whole list into that array and back, keeping its order.
 */
package com.dalderel.app.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What the camera shot in one session: runs of files, one run per mode and frame shape. The
 * camera hands it back as JSON: [{"mode":0,"square":false,"files":["..."]}].
 */
public class Recordings {

	/**
	 * One run: its mode, whether its frames are square, and its file paths in the order they were
	 * added.
	 */
	public static class Recording {
		public RecordMode mode = RecordMode.VIDEO;
		public boolean isSquare;
		private final List<String> fileList = new ArrayList<>();

		public List<String> getFileList() {
			return fileList;
		}

		public void addRecord(String path) {
			fileList.add(path);
		}
	}

	private final List<Recording> list = new ArrayList<>();

	public void add(Recording recording) {
		list.add(recording);
	}

	public Recording getLast() {
		// Returns null rather than throwing when nothing has been added yet.
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	public void removeLast() {
		if (!list.isEmpty()) {
			list.remove(list.size() - 1);
		}
	}

	public void removeAll() {
		list.clear();
	}

	public List<Recording> getList() {
		return list;
	}

	public String toJson() {
		JSONArray array = new JSONArray();
		try {
			for (Recording recording : list) {
				array.put(new JSONObject().put("mode", recording.mode.getValue()).put("square", recording.isSquare)
						.put("files", new JSONArray(recording.fileList)));
			}
		} catch (JSONException e) {
			// JSONException is checked, so it is rethrown unchecked and callers of toJson need not
			// handle it.
			throw new IllegalStateException(e);
		}
		return array.toString();
	}

	/**
	 * Reads what toJson wrote; null when the text is not such JSON.
	 */
	public static Recordings fromJson(String json) {
		if (json == null) {
			return null;
		}
		try {
			JSONArray array = new JSONArray(json);
			Recordings recordings = new Recordings();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				Recording recording = new Recording();
				// A mode index the enum lacks, such as 9, falls back to VIDEO. A missing key
				// throws instead, and then the whole read gives null.
				recording.mode = RecordMode.getByValue(item.getInt("mode"));
				recording.isSquare = item.getBoolean("square");
				JSONArray files = item.getJSONArray("files");
				for (int j = 0; j < files.length(); j++) {
					recording.addRecord(files.getString(j));
				}
				recordings.add(recording);
			}
			return recordings;
		} catch (JSONException e) {
			return null;
		}
	}
}
