/*
 * Thin wrappers that build a titleless dialog from a layout, or show alerts and short toasts from
 * string resources or text through AlertDialogs.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Toast;

import com.dalderel.app.ui.dialog.AlertDialogs;

import video.shows.videoshow.video.R;

/**
 * Small dialogs and toasts the screens show.
 */
public class DialogLayoutFactory {

	/**
	 * A dialog without a title that shows the layout; the caller fills and shows it.
	 */
	public static Dialog create(int layoutRes, Context context) {
		Dialog dialog = new Dialog(context);
		// The title feature has to be requested before setContentView, or Android throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layoutRes);
		return dialog;
	}

	public static void showMessage(Context context, int message) {
		AlertDialogs.showAlertWithResId(context, message, null);
	}

	public static void showDialog(Context context, String message) {
		// The true argument is passed through to AlertDialogs as shown.
		AlertDialogs.showMessageDialog(context, message, true, null);
	}

	public static void showToast(Context context, int message) {
		// The message is a string resource id, shown for the short duration.
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Tells the user that an item on the timeline is selected, so the action waits until it is
	 * unselected.
	 */
	public static void showSelectedItemDialog(Context context, int title, Object item) {
		// The title varies with the caller; the body is always the item_is_selected text.
		AlertDialogs.showAlertWithResIds(context, title, R.string.item_is_selected, null);
	}
}
