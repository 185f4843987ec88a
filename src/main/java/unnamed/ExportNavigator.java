/*
 * Opens the style screen through its own intent factory, as the next step after editing.
 */
package unnamed;

import android.app.Activity;

import com.dalderel.app.ui.activity.ChooseStyleActivity;

/**
 * The step after editing: the style and share screen for the active project.
 */
public class ExportNavigator {

	public static void openExport(Activity activity) {
		activity.startActivity(ChooseStyleActivity.createIntent(activity));
	}
}
