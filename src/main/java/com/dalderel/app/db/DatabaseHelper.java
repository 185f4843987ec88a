/*
 * Extends ORMLite's SQLite open helper. On first open it creates one table for each entity class
 * in TABLES. On a version change it drops every table and creates them again, so all stored
 * projects, clips, sounds and subtitles are lost. getDaoManager builds the DAOs lazily on its
 * first call and reuses them.
 */
package com.dalderel.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dalderel.app.entity.AudioData;
import com.dalderel.app.entity.SubtitleData;
import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoProject;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Creates the tables of projects, clips, sounds and subtitles; a new version starts them afresh.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "dalderel.db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * The same order is used for create and drop. Existing installs get a new entity's table only
	 * when DATABASE_VERSION changes, because onCreate runs only for a new database.
	 */
	private static final Class<?>[] TABLES = {VideoProject.class, VideoClip.class, AudioData.class, SubtitleData.class};

	private DaoManager daoManager;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			for (Class<?> table : TABLES) {
				TableUtils.createTable(connectionSource, table);
			}
		} catch (SQLException e) {
			// SQLException is checked and these overrides cannot throw it, so it is rethrown
			// unchecked and opening the database fails.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			for (Class<?> table : TABLES) {
				// true ignores errors, such as a table that is already missing.
				TableUtils.dropTable(connectionSource, table, true);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		onCreate(database, connectionSource);
	}

	public synchronized DaoManager getDaoManager() {
		if (daoManager == null) {
			try {
				daoManager = new DaoManager(getConnectionSource());
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		}
		return daoManager;
	}
}
