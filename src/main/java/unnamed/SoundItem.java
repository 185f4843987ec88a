/*
 * Holds one sound picker entry with its id, title and path, plus a mutable list of child entries
 * used when the entry is a folder.
 */
package unnamed;

import java.util.ArrayList;

/**
 * A row of the sound picker: a device song, a bundled track or effect file (playable), or a folder
 * of effects (not playable) whose files are its children.
 */
public class SoundItem {

	private final int id;
	private final String title;
	private final String path;
	private final boolean playable;
	/**
	 * Starts empty rather than null, so a leaf entry simply has no children. setChildren replaces
	 * the list and getChildren returns it directly, so callers change it in place.
	 */
	private ArrayList<SoundItem> children = new ArrayList<>();

	public SoundItem(int id, String title, String path, boolean playable) {
		this.id = id;
		this.title = title;
		this.path = path;
		this.playable = playable;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getPath() {
		return path;
	}

	public boolean isPlayable() {
		return playable;
	}

	public ArrayList<SoundItem> getChildren() {
		return children;
	}

	public void setChildren(ArrayList<SoundItem> children) {
		this.children = children;
	}
}
