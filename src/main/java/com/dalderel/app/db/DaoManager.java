/*
 * Creates one ORMLite DAO for each entity from a connection source when it is constructed, and
 * then hands out those same objects. Because the constructor is package-private, only code in this
 * package can build one; DatabaseHelper builds and caches a single instance.
 */
package com.dalderel.app.db;

import com.dalderel.app.entity.AudioData;
import com.dalderel.app.entity.SubtitleData;
import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoProject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * The data access objects of the app's tables.
 */
public class DaoManager {

	private final Dao<VideoProject, Integer> videoProjects;
	private final Dao<VideoClip, Integer> videoClips;
	private final Dao<AudioData, Integer> videoSounds;
	private final Dao<SubtitleData, Integer> videoSubtitles;

	DaoManager(ConnectionSource source) throws SQLException {
		// The fully qualified name is needed because this class has the same name as ORMLite's
		// DaoManager.
		videoProjects = com.j256.ormlite.dao.DaoManager.createDao(source, VideoProject.class);
		videoClips = com.j256.ormlite.dao.DaoManager.createDao(source, VideoClip.class);
		videoSounds = com.j256.ormlite.dao.DaoManager.createDao(source, AudioData.class);
		videoSubtitles = com.j256.ormlite.dao.DaoManager.createDao(source, SubtitleData.class);
	}

	public Dao<VideoProject, Integer> getVideoProjects() {
		return videoProjects;
	}

	public Dao<VideoClip, Integer> getVideoClips() {
		return videoClips;
	}

	public Dao<AudioData, Integer> getVideoSounds() {
		return videoSounds;
	}

	public Dao<SubtitleData, Integer> getVideoSubtitles() {
		return videoSubtitles;
	}
}
