package com.dalderel.app.db;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * The app's one database, opened when the app starts.
 */
public class DatabaseManager {

	private static DatabaseManager instance;
	private final DatabaseHelper helper;

	private DatabaseManager(DatabaseHelper helper) {
		this.helper = helper;
	}

	public static void init(Context context) {
		instance = new DatabaseManager(OpenHelperManager.getHelper(context, DatabaseHelper.class));
	}

	public static DatabaseManager getInstance() {
		return instance;
	}

	public DatabaseHelper getHelper() {
		return helper;
	}
}
