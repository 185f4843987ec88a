/*
 * Checks, in order, that the Facebook app is installed and that there is enough free storage
 * before telling the listener to share. A missing app only shows an alert. Low space asks the
 * user, and a yes still goes ahead. Only the listener does the export and the post.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.dalderel.app.ui.dialog.AlertDialogs;
import com.dalderel.app.ui.dialog.ShareDialog;

import video.shows.videoshow.video.R;

/**
 * The Facebook target of the share sheet: it needs the Facebook app, asks first when space is
 * short, then lets the listener export and post.
 */
public class FacebookShare {

	private final Activity activity;
	/**
	 * Compared with DensityUtils.getFreeSpaceMb, so both are in whole MB.
	 */
	private final long requiredSpaceMb;
	private final ShareDialog.ShareListener listener;

	public FacebookShare(Activity activity, long requiredSpaceMb, ShareDialog.ShareListener listener) {
		this.activity = activity;
		this.requiredSpaceMb = requiredSpaceMb;
		this.listener = listener;
	}

	public void share() {
		// The app check comes first, so the space question never appears without Facebook
		// installed.
		if (!ShareHelper.isFacebookInstalled()) {
			AlertDialogs.showAlertWithResId(activity, R.string.facebook_not_found, null);
		} else if (DensityUtils.getFreeSpaceMb() < requiredSpaceMb) {
			AlertDialogs.showYesNoDialog(activity, R.string.low_disk_space, R.string.project_no_space,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the positive button goes ahead; no, or a dismissed dialog,
							// shares nothing.
							if (which == DialogInterface.BUTTON_POSITIVE) {
								listener.shareToFacebook();
							}
						}
					});
		} else {
			listener.shareToFacebook();
		}
	}

	/**
	 * The post itself goes through the Facebook app's share screen, which returns nothing to read.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
