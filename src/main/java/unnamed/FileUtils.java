/*
 * Path and file helpers rooted at ProjectPaths.getBasePath(0): numbered project folders, and
 * output folders named "output" plus a type code. Output names combine a timestamp and a counter,
 * so calls in the same millisecond still differ. prepareDirectory must run before a file is
 * written to createOutputPath's path, since only the former makes the folder.
 */
package unnamed;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files and folders of the app's storage: project folders and the output folders that edited clips
 * are written to, one per type code.
 */
public class FileUtils {

	/**
	 * Shared by every generated name and reset only when the process restarts; generateFileName's
	 * lock guards it.
	 */
	private static int sequence;

	public static boolean isAvailable(String path) {
		if (path == null) {
			return false;
		}
		File file = new File(path);
		// Folders and unreadable files count as not available.
		return file.isFile() && file.canRead();
	}

	/**
	 * The project's folder in the primary storage, created when missing.
	 */
	public static String getProjectDir(int projectId) {
		File dir = new File(ProjectPaths.getBasePath(0), String.valueOf(projectId));
		// mkdirs gives false when the folder already exists, and that result is ignored, so
		// repeated calls are fine.
		dir.mkdirs();
		return dir.getPath();
	}

	/**
	 * Makes the file's folder and removes an old file of that name.
	 */
	public static void prepareFile(String path) {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		// Deleting a file that isn't there just returns false, so a new path is fine.
		deleteFile(path);
	}

	/**
	 * A name unique to this run, e.g. "20160305_142501_123_1.mp4" for ".mp4".
	 */
	public static synchronized String generateFileName(String extension) {
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		// Pre-increment makes the first suffix 1; two calls in the same millisecond get 1 and 2.
		return stamp + "_" + (++sequence) + extension;
	}

	public static boolean deleteFile(String path) {
		return path != null && new File(path).delete();
	}

	/**
	 * Creates the output folder of the type code.
	 */
	public static void prepareDirectory(int type) {
		getDirectory(type).mkdirs();
	}

	/**
	 * A new mp4 path in the output folder of the type code.
	 */
	public static String createOutputPath(int type) {
		return new File(getDirectory(type), generateFileName(".mp4")).getPath();
	}

	private static File getDirectory(int type) {
		// Type 1 gives the folder "output1" under the base path.
		return new File(ProjectPaths.getBasePath(0), "output" + type);
	}
}
