/*
 * Checks, requests and reports the camera, microphone and storage runtime permissions, each with a
 * fixed request code. A screen calls a has... method, asks with a request... method when it
 * returns false, then passes grantResults to is...Granted or on...PermissionResult.
 * on...PermissionResult shows a long toast when anything was refused.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import video.shows.videoshow.video.R;

/**
 * The runtime permissions the app asks for. Request codes: camera 0, microphone 2, storage 4;
 * the screens' onRequestPermissionsResult hands the results back here.
 */
public class PermissionHelper {

	private static final String[] CAMERA = {Manifest.permission.CAMERA};
	private static final String[] MICROPHONE = {Manifest.permission.RECORD_AUDIO};
	/**
	 * Storage counts as granted only when both read and write are granted.
	 */
	private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE};

	public static boolean hasCameraPermission(Context context) {
		return hasAll(context, CAMERA);
	}

	public static boolean hasMicrophonePermission(Context context) {
		return hasAll(context, MICROPHONE);
	}

	public static boolean hasStoragePermission(Context context) {
		return hasAll(context, STORAGE);
	}

	public static void requestCameraPermission(Activity activity) {
		// requestPermissions on Activity and checkSelfPermission on Context exist from API 23.
		activity.requestPermissions(CAMERA, 0);
	}

	public static void requestMicrophonePermission(Activity activity) {
		activity.requestPermissions(MICROPHONE, 2);
	}

	public static void requestStoragePermission(Activity activity) {
		activity.requestPermissions(STORAGE, 4);
	}

	/**
	 * The three is...Granted checks are identical; only the request code tells which request the
	 * results belong to.
	 */
	public static boolean isCameraPermissionGranted(int[] grantResults) {
		return allGranted(grantResults);
	}

	public static boolean isMicrophonePermissionGranted(int[] grantResults) {
		return allGranted(grantResults);
	}

	public static boolean isStoragePermissionGranted(int[] grantResults) {
		return allGranted(grantResults);
	}

	public static void onCameraPermissionResult(Activity activity, int[] grantResults) {
		tellIfDenied(activity, grantResults, R.string.permission_camera_denied);
	}

	public static void onMicrophonePermissionResult(Activity activity, int[] grantResults) {
		tellIfDenied(activity, grantResults, R.string.permission_microphone_denied);
	}

	public static void onStoragePermissionResult(Activity activity, int[] grantResults) {
		tellIfDenied(activity, grantResults, R.string.permission_storage_denied);
	}

	private static void tellIfDenied(Activity activity, int[] grantResults, int message) {
		if (!allGranted(grantResults)) {
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
		}
	}

	private static boolean hasAll(Context context, String[] permissions) {
		for (String permission : permissions) {
			// Stops at the first permission that is not granted.
			if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	private static boolean allGranted(int[] grantResults) {
		// A null or empty array counts as denied, so tellIfDenied shows its toast in that case
		// too.
		if (grantResults == null || grantResults.length == 0) {
			return false;
		}
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
}
