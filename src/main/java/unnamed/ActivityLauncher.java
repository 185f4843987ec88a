/*
 * One static helper that starts TermsOfUseActivity with the intent it builds from a title and an
 * asset file name.
 */
package unnamed;

import android.app.Activity;

import com.dalderel.app.ui.activity.TermsOfUseActivity;

/**
 * Opens the app's own screens that several places share.
 */
public class ActivityLauncher {

	/**
	 * Shows an HTML page of the assets under the title.
	 */
	public static void openDocument(Activity activity, String title, String assetFile) {
		activity.startActivity(TermsOfUseActivity.createIntent(activity, title, assetFile));
	}
}
