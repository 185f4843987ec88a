/*
 * Static helpers over the system display metrics, the shared storage, the VM heap limit and the
 * media content provider. Units are converted with the system-wide metrics, so no Context is
 * needed. Byte figures are cut to whole MB.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Screen units, storage and memory figures of the device, and media paths.
 */
public class DensityUtils {

	/**
	 * 1,048,576 bytes; dividing longs by it drops the remainder, so 1.9 MB reads as 1.
	 */
	private static final long MB = 1024L * 1024L;

	public static int dpToPx(float dp) {
		// Rounds to the nearest pixel: at density 2.0, 10.3 dp gives 20.6 and then 21.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				Resources.getSystem().getDisplayMetrics()));
	}

	public static float spToPx(float sp) {
		// Left unrounded, unlike dpToPx.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
	}

	/**
	 * Free space on the shared storage, where projects and exports are written, in MB.
	 */
	public static long getFreeSpaceMb() {
		// Usable space, which counts only what this app may write.
		return Environment.getExternalStorageDirectory().getUsableSpace() / MB;
	}

	/**
	 * The memory the app may use, in MB; 64 or less marks a low-memory device.
	 */
	public static long getTotalMemory() {
		// The VM heap limit, not the device's RAM; for example, a 64 MB limit gives 64.
		return Runtime.getRuntime().maxMemory() / MB;
	}

	/**
	 * The file path behind a file or MediaStore uri, or null when it has none.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		// File uris carry their path directly, so no query is run.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		String[] projection = {MediaStore.MediaColumns.DATA};
		// Other uris are asked for the DATA column; the try-with-resources closes the cursor on
		// every path.
		try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
		} catch (Exception e) {
			// Any failure, such as getColumnIndexOrThrow finding no DATA column, is logged and
			// ends in null.
			Logger.logException(e);
		}
		return null;
	}

	/**
	 * As getPath(context, uri); asUri gives it as a "file://" uri string.
	 */
	public static String getPath(Context context, Uri uri, boolean asUri) {
		String path = getPath(context, uri);
		// A null path stays null even when asUri is true.
		return asUri && path != null ? Uri.fromFile(new java.io.File(path)).toString() : path;
	}

	/**
	 * 0 .. count-1 in random order.
	 */
	public static List<Integer> shuffledIndices(int count) {
		List<Integer> indices = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			indices.add(i);
		}
		// Uses the default random source; a count of 0 or below gives an empty list.
		Collections.shuffle(indices);
		return indices;
	}
}
