/*
 * Maps a storage location code (0, 1 or 2) to a base directory and builds per-project directories
 * under it, each named by the project id; any other code throws IllegalArgumentException.
 */
package unnamed;

import com.dalderel.app.AppConfig;
import com.dalderel.app.DalderelApp;
import com.dalderel.app.entity.VideoProject;

import java.io.File;

public class ProjectPaths {

	public static String getProjectPath(int location, VideoProject project) {
		String basePath = getBasePath(location);
		return String.format("%s/%s", basePath, project.getId());
	}

	/**
	 * Returns true only when the directory was missing and mkdirs created it; an existing
	 * directory gives false.
	 */
	public static boolean createProjectDir(int location, VideoProject project) {
		File dir = new File(String.format("%s/%s", getBasePath(location), project.getId()));
		if (!dir.exists()) {
			return dir.mkdirs();
		}
		return false;
	}

	public static String getBasePath(int location) {
		String path;
		switch (location) {
			case 0:
				path = DalderelApp.Paths.primaryDir;
				break;
			case 1:
				path = DalderelApp.Paths.secondaryDir;
				break;
			case 2:
				path = AppConfig.storageDir;
				break;
			default:
				throw new IllegalArgumentException();
		}
		return path;
	}
}
