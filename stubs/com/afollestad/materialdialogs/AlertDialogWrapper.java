package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for the material-dialogs library, whose builds aren't served here: its dialog builder,
 * made on the platform's AlertDialog.Builder, with the calls the app makes.
 */
public class AlertDialogWrapper {

	public static class Builder {

		private final AlertDialog.Builder builder;

		public Builder(Context context) {
			builder = new AlertDialog.Builder(context);
		}

		public Builder setTitle(int title) {
			builder.setTitle(title);
			return this;
		}

		public Builder setMessage(int message) {
			builder.setMessage(message);
			return this;
		}

		public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(text, listener);
			return this;
		}

		public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(text, listener);
			return this;
		}

		public Builder setNeutralButton(int text, DialogInterface.OnClickListener listener) {
			builder.setNeutralButton(text, listener);
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			builder.setOnCancelListener(listener);
			return this;
		}

		/**
		 * This gives the platform's AlertDialog with its default look, whereas the
		 * material-dialogs builder creates a material-styled dialog.
		 */
		public Dialog create() {
			return builder.create();
		}
	}
}
