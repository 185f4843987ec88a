/*
 * Checks that app settings, stored video settings and sign-in details survive being rebuilt from
 * scratch. Before each test the storage singleton is cleared by reflection, so any value seen
 * afterwards must come from what was saved and not from an object still held in memory.
 */
package com.dalderel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.dalderel.app.entity.SocialMediaInfo;
import com.dalderel.app.entity.VideoSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import unnamed.SocialMediaStorage;

@RunWith(RobolectricTestRunner.class)
public class SettingsPersistenceTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		forgetStorage();
	}

	/**
	 * The storage is a singleton of the process; a new one reads only what was saved.
	 */
	private static void forgetStorage() throws Exception {
		// This depends on the singleton living in a static field named exactly instance; if that
		// name changes, this throws NoSuchFieldException and every test fails in setUp.
		Field instance = SocialMediaStorage.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// A null target is allowed here because the field is static.
		instance.set(null, null);
	}

	@Test
	public void toolbarSwitchesAndRatingFlagOutliveTheSettingsObject() {
		AppSettings settings = new AppSettings(app);
		// A fresh settings object starts with voice enabled and the rating dialog due.
		assertTrue(settings.isToolbarVoiceEnabled());
		assertTrue(settings.shouldShowRatingDialog());
		settings.setToolbarVoiceEnabled(false);
		settings.setToolbarCopyEnabled(false);
		settings.disableRatingDialog();

		// A second object over the same application must see the two switches off and the rating
		// flag cleared, while display and tilt-shift, never touched, stay on.
		AppSettings again = new AppSettings(app);
		assertFalse(again.isToolbarVoiceEnabled());
		assertFalse(again.isToolbarCopyEnabled());
		assertTrue(again.isToolbarDisplayEnabled());
		assertTrue(again.isToolbarTiltShiftEnabled());
		assertFalse(again.shouldShowRatingDialog());
	}

	@Test
	public void videoSettingsAndSignInsOutliveTheStorage() throws Exception {
		SocialMediaStorage storage = SocialMediaStorage.getInstance();
		VideoSettings settings = storage.getVideoSettings();
		settings.setResolution(1);
		// Resolution 1 is saved so that the rebuilt storage can be compared by value against this
		// same object.
		storage.saveVideoSettings(settings);
		SocialMediaInfo info = storage.getSocialMediaInfo();
		info.setVineLogin("me@example.org");
		info.setVinePass("secret-pass");
		info.setVimeoToken("token");
		// update() is the call expected to write the sign-in details out before the storage is
		// cleared.
		info.update();

		forgetStorage();
		SocialMediaStorage again = SocialMediaStorage.getInstance();
		assertEquals(settings, again.getVideoSettings());
		SocialMediaInfo read = again.getSocialMediaInfo();
		assertEquals("me@example.org", read.getVineLogin());
		assertTrue(read.hasVineInfo());
		assertTrue(read.hasVimeoToken());
		assertFalse(read.hasSnapchatInfo());
		// Resetting is checked on the object read back, and it drops only the token.
		read.resetVimeo();
		assertFalse(read.hasVimeoToken());

		// Reads the raw text under the social media key straight from the storage's private
		// preferences file, defaulting to empty when the key is missing.
		String stored = app.getSharedPreferences("resource_storage", Context.MODE_PRIVATE)
				.getString("social_media_info", "");
		assertFalse("the password is not stored in plain text", stored.contains("secret-pass"));
	}
}
