/*
 * Wraps a private preferences file named app_settings. Each getter reads one boolean flag with
 * true as the default, so a fresh install shows the rating dialog and every optional toolbar
 * button. Each setter writes its flag with apply(), which returns before the value reaches disk,
 * though later reads through the same file already see it.
 */
package com.dalderel.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide choices kept in preferences: whether the rating dialog may still show, and which
 * optional buttons the editor's toolbar shows (all shown until switched off).
 */
public class AppSettings {

	/**
	 * Preference keys. Renaming one drops the choice stored under the old key, and the flag then
	 * reads back as true.
	 */
	private static final String RATING_DIALOG = "show_rating_dialog";
	private static final String TOOLBAR_COPY = "toolbar_copy";
	private static final String TOOLBAR_DISPLAY = "toolbar_display";
	private static final String TOOLBAR_TILT_SHIFT = "toolbar_tilt_shift";
	private static final String TOOLBAR_VOICE = "toolbar_voice";

	private final SharedPreferences preferences;

	public AppSettings(Context context) {
		// Every instance opens the same named file whatever Context it gets, so all of them share
		// the stored values.
		preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
	}

	public boolean shouldShowRatingDialog() {
		return preferences.getBoolean(RATING_DIALOG, true);
	}

	public void disableRatingDialog() {
		// Only ever set to false; nothing here turns the dialog back on once it is disabled.
		preferences.edit().putBoolean(RATING_DIALOG, false).apply();
	}

	public boolean isToolbarCopyEnabled() {
		return preferences.getBoolean(TOOLBAR_COPY, true);
	}

	public void setToolbarCopyEnabled(boolean enabled) {
		preferences.edit().putBoolean(TOOLBAR_COPY, enabled).apply();
	}

	public boolean isToolbarDisplayEnabled() {
		return preferences.getBoolean(TOOLBAR_DISPLAY, true);
	}

	public void setToolbarDisplayEnabled(boolean enabled) {
		preferences.edit().putBoolean(TOOLBAR_DISPLAY, enabled).apply();
	}

	public boolean isToolbarTiltShiftEnabled() {
		return preferences.getBoolean(TOOLBAR_TILT_SHIFT, true);
	}

	public void setToolbarTiltShiftEnabled(boolean enabled) {
		preferences.edit().putBoolean(TOOLBAR_TILT_SHIFT, enabled).apply();
	}

	public boolean isToolbarVoiceEnabled() {
		return preferences.getBoolean(TOOLBAR_VOICE, true);
	}

	public void setToolbarVoiceEnabled(boolean enabled) {
		preferences.edit().putBoolean(TOOLBAR_VOICE, enabled).apply();
	}
}
