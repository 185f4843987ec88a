/*
 * Static holder of one DatabaseHelper. getInstance returns null until init has been called, and
 * each init replaces the previous helper.
 */
package com.dalderel.app.db;

import android.content.Context;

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
		instance = new DatabaseManager(new DatabaseHelper(context));
	}

	public static DatabaseManager getInstance() {
		return instance;
	}

	public DatabaseHelper getHelper() {
		return helper;
	}
}
