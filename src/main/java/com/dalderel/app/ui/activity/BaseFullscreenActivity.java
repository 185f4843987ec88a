package com.dalderel.app.ui.activity;

/**
 * A screen built around a video player fragment, which it attaches when it shows and detaches
 * before it leaves or starts work that needs the decoders.
 */
public abstract class BaseFullscreenActivity extends BaseActivity {

	protected void attachPlayer() {
	}

	protected void detachPlayer() {
	}
}
