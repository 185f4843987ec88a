/*
 * Carries a screen's clip, time and scroll position across recreation in the saved-instance
 * bundle. It also gives subclasses empty player hooks to override.
 */
package com.dalderel.app.ui.activity;

import android.os.Bundle;

/**
 * A screen built around a video player fragment, which it attaches when it shows and detaches
 * before it leaves or starts work that needs the decoders.
 */
public abstract class BaseFullscreenActivity extends BaseActivity {

	/**
	 * The clip shown when the player was last detached, the time in it, and the timeline scroll,
	 * so the screen comes back where it was.
	 */
	protected int selectedClipId;
	protected int selectedTime;
	protected int savedScrollX;

	protected void restoreSelectionState(Bundle state) {
		// A null bundle, as on first creation, leaves the fields as they are.
		if (state != null) {
			selectedClipId = state.getInt("selected_clip_id");
			selectedTime = state.getInt("selected_time");
			savedScrollX = state.getInt("saved_scroll_x");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones restoreSelectionState reads.
		outState.putInt("selected_clip_id", selectedClipId);
		outState.putInt("selected_time", selectedTime);
		outState.putInt("saved_scroll_x", savedScrollX);
	}

	/**
	 * Does nothing by default; ProjectsActivity overrides it to rebuild its rows.
	 */
	protected void attachPlayer() {
	}

	protected void detachPlayer() {
	}
}
