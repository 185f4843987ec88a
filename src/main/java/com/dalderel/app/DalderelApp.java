/*
 * Sets up process-wide state once in onCreate. It stores itself as the static instance, fills the
 * static folder paths and the export folder, builds the settings and opens the database manager.
 * All of these stay null until the application has been created.
 */
package com.dalderel.app;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.dalderel.app.db.DatabaseManager;

import java.io.File;

/**
 * The application: the app-wide settings, the storage folders and the database, set up before any
 * screen runs.
 */
public class DalderelApp extends Application {

	private static DalderelApp instance;
	private AppSettings appSettings;

	/**
	 * Base folders of the project files: 0 is the primary, 1 the secondary storage.
	 */
	public static class Paths {
		public static String primaryDir;
		public static String secondaryDir;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		File external = getExternalFilesDir(null);
		// Falls back to internal storage when the external files folder is unavailable (null), so
		// primaryDir then equals secondaryDir.
		Paths.primaryDir = (external != null ? external : getFilesDir()).getPath();
		Paths.secondaryDir = getFilesDir().getPath();
		AppConfig.storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
				"Dalderel").getPath();
		appSettings = new AppSettings(this);
		DatabaseManager.init(this);
	}

	public static DalderelApp get(Context context) {
		// Throws ClassCastException if the application context is not a DalderelApp.
		return (DalderelApp) context.getApplicationContext();
	}

	public static DalderelApp getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		return instance;
	}

	public AppSettings getAppSettings() {
		return appSettings;
	}
}
