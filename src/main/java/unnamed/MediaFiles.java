/*
 * Builds paths for new camera pictures and videos, and maps clockwise rotation angles to EXIF
 * orientation tags.
 */
package unnamed;

import android.media.ExifInterface;
import android.os.Environment;

import com.dalderel.app.DalderelApp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * New files for the camera's shots, and their EXIF orientation.
 */
public class MediaFiles {

	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;

	/**
	 * A new timestamped file in the folder dirName, under the shared Pictures folder when
	 * inGallery is true and under the app's own pictures folder otherwise; null when the folder
	 * can't be made.
	 */
	public static File createMediaFile(int type, String dirName, boolean inGallery) {
		// The public Pictures folder is shared storage, while getExternalFilesDir gives a folder
		// belonging to the app's context.
		File base = inGallery
				? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				: DalderelApp.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File dir = new File(base, dirName);
		// mkdirs also creates any missing parent folders, and an existing folder is reused; only a
		// failed creation gives null.
		if (!dir.exists() && !dir.mkdirs()) {
			Logger.error("can't create " + dir);
			return null;
		}
		// Milliseconds in the stamp keep apart shots taken within the same second.
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		// Any type other than MEDIA_TYPE_IMAGE, not just MEDIA_TYPE_VIDEO, gets a VID_ name ending
		// in .mp4.
		return type == MEDIA_TYPE_IMAGE ? new File(dir, "IMG_" + stamp + ".jpg") : new File(dir, "VID_" + stamp + ".mp4");
	}

	/**
	 * The EXIF orientation tag for a clockwise rotation in degrees.
	 */
	public static int toExifOrientation(int degrees) {
		// The angle is first brought into 0..359, so -90 becomes 270 and 450 becomes 90; angles
		// that are not a multiple of 90 fall to normal.
		switch ((degrees % 360 + 360) % 360) {
			case 90:
				return ExifInterface.ORIENTATION_ROTATE_90;
			case 180:
				return ExifInterface.ORIENTATION_ROTATE_180;
			case 270:
				return ExifInterface.ORIENTATION_ROTATE_270;
			default:
				return ExifInterface.ORIENTATION_NORMAL;
		}
	}
}
