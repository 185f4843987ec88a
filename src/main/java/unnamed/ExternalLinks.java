/*
 * Opens the terms of use screen through its intent factory.
 */
package unnamed;

import android.app.Activity;

import com.dalderel.app.ui.activity.TermsAndConditionsActivity;

/**
 * The legal pages reached from the settings.
 */
public class ExternalLinks {

	public static void openTermsOfUse(Activity activity) {
		activity.startActivity(TermsAndConditionsActivity.createIntent(activity));
	}
}
