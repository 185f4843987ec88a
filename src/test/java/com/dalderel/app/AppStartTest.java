/*
 * Checks that starting the application from the manifest sets up three things under Robolectric:
 * one application object that every static accessor returns, three base storage paths, and the
 * video project table in the database.
 */
package com.dalderel.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.dalderel.app.db.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ProjectPaths;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void applicationFromManifestSetsUpStorageSettingsAndDatabase() throws Exception {
		DalderelApp app = (DalderelApp) RuntimeEnvironment.getApplication();
		assertSame(app, DalderelApp.getInstance());
		assertSame(app, DalderelApp.getAppContext());
		assertSame(app.getAppSettings(), DalderelApp.get(app).getAppSettings());
		// Indexes 0 to 2 must each resolve to a path; only that the path is non-null is checked,
		// not where it points.
		assertNotNull(ProjectPaths.getBasePath(0));
		assertNotNull(ProjectPaths.getBasePath(1));
		assertNotNull(ProjectPaths.getBasePath(2));
		assertTrue(DatabaseManager.getInstance().getHelper().getDaoManager().getVideoProjects().isTableExists());
	}
}
