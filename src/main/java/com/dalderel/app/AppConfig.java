package com.dalderel.app;

/**
 * Settings fixed when the app starts.
 */
public class AppConfig {

	/**
	 * The shared folder that exported videos are written to (ProjectPaths location 2).
	 */
	public static String storageDir;
}
