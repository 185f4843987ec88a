/*
 * Holds the open project in one static field, so each set replaces it for every caller until the
 * process ends.
 */
package com.dalderel.app;

import android.content.Context;

import com.dalderel.app.entity.VideoProject;

/**
 * The project that the editor has open, for the screens it starts.
 */
public class VideoProjectScope {

	private static VideoProject activeProject;

	public static void setProject(Context context, VideoProject project) {
		activeProject = project;
	}

	public static VideoProject getActiveProject(Context context) {
		return activeProject;
	}
}
