/*
 * Combines the external storage state with PermissionHelper's check; a read-only mount also
 * counts, so true does not mean the app can write.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

/**
 * Whether the device's media can be read: the storage is mounted and the app may read it.
 */
public class AppChecker {

	public static boolean isReady(Context context) {
		String state = Environment.getExternalStorageState();
		boolean readable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
		return readable && PermissionHelper.hasStoragePermission(context);
	}
}
