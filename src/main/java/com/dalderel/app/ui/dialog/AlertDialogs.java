/*
 * Static helpers that build and show platform alert dialogs, a progress dialog and a rating
 * prompt. The resource-id and OK variants funnel into showDialog and createDialog with a fixed OK
 * label and a non-cancelable mode. showMessageDialog and showTwoButtonDialog build their own
 * dialogs. Every show method catches failures while building or showing, logs them, and returns
 * null instead of a dialog, so callers must check the result.
 */
package com.dalderel.app.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Window;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.dalderel.app.AppSettings;
import com.dalderel.app.DalderelApp;
import com.dalderel.app.video.ErrorHandler;

import unnamed.Logger;

import video.shows.videoshow.video.R;

public class AlertDialogs {

    /**
     * Resolves both strings, then passes through showMessage, showOkDialog, showDialog and
     * createDialog, ending in a titled, non-cancelable dialog with a single OK button.
     */
    public static AlertDialog showAlertWithResIds(Context context, int title, int body,
                                                  DialogInterface.OnClickListener onClickListener) {
        return showMessage(context, context.getString(title), context.getString(body), onClickListener);
    }

    /**
     * Untitled and non-cancelable, so only the OK button closes it; the listener may be null, as
     * VineDialog passes.
     */
    public static AlertDialog showAlertWithResId(Context context, int resId,
                                                 DialogInterface.OnClickListener onClickListener) {
        return showMessageDialog(context, context.getString(resId), false, onClickListener);
    }

    public static AlertDialog showMessageDialog(Context context, String message, boolean cancelable, final
    DialogInterface.OnClickListener onClickListener) {
        AlertDialog dialog = null;
        try {
            dialog = new AlertDialog.Builder(context).create();
            // Must happen before show(), since window features cannot be requested once the
            // dialog's content has been set up.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok),
                    onClickListener);
            dialog.setMessage(message);
            dialog.setCancelable(cancelable);
            // Touches outside never dismiss it; back dismisses it only when cancelable is true.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception e) {
            Logger.error(e);
            dialog = null;
        }
        return dialog;
    }

    /**
     * Builds without showing and without catching, so errors reach the caller; showDialog is the
     * wrapper that shows the dialog and guards against failure.
     */
    public static AlertDialog createDialog(Context context, String title, String message,
                                           String positiveBtnText, boolean cancelable, DialogInterface
                                                   .OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog = builder.create();
        dialog.setTitle(title);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveBtnText, onClickListener);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public static AlertDialog showDialog(Context context, String title, String message,
                                         String positiveBtnText, boolean cancelable, DialogInterface.OnClickListener
                                                 onClickListener) {
        AlertDialog dialog = null;
        try {
            dialog = createDialog(context, title, message, positiveBtnText, cancelable, onClickListener);
            dialog.show();
        } catch (Exception e) {
            Logger.error(e);
            // A dialog that was built but failed to show is discarded, so null means no dialog is
            // on screen.
            dialog = null;
        }
        return dialog;
    }

    public static AlertDialog showOkDialog(Context context, String title, String message, boolean cancelable,
                                           DialogInterface.OnClickListener onClickListener) {
        // The caller chooses cancelable here, unlike showMessage, which always passes false.
        return showDialog(context, title, message, context.getString(R.string.ok), cancelable, onClickListener);
    }

    public static AlertDialog showMessage(Context context, String title, String message,
                                          DialogInterface.OnClickListener onClickListener) {
        return showOkDialog(context, title, message, false, onClickListener);
    }

    public static AlertDialog showYesNoDialog(Context context, int title, int body,
                                              DialogInterface.OnClickListener onClickListener) {
        // Yes is the positive button and No the negative; both go to the one listener.
        return showTwoButtonDialog(context, title, R.string.yes, R.string.no, context.getString(body), onClickListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE. Builder.show creates and shows the dialog in one call.
     */
    public static AlertDialog showTwoButtonDialog(Context context, int title, int positiveText, int negativeText,
                                                  String message,
                                                  DialogInterface.OnClickListener onClickListener) {
        AlertDialog dialog = null;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setPositiveButton(context.getString(positiveText), onClickListener);
            builder.setNegativeButton(context.getString(negativeText), onClickListener);
            builder.setMessage(message);
            dialog = builder.show();
        } catch (Exception e) {
            Logger.error(e);
        }
        return dialog;
    }

    public static void showError(Context context, Exception e) {
        Logger.error(e);
        ErrorHandler.showError(context, e);
    }

    /**
     * Shown only while settings.shouldShowRatingDialog() holds. Both the rate and the decline
     * buttons call disableRatingDialog, so the prompt stops appearing. "Maybe later" and back only
     * dismiss it, leaving it eligible to show again. Returns null when the prompt is skipped or
     * building fails.
     */
    public static Dialog showRatingDialog(final Context context) {
        Dialog dialog = null;
        final AppSettings settings = DalderelApp.get(context).getAppSettings();
        if (settings.shouldShowRatingDialog()) {
            try {
                Dialog ratingDialog = new AlertDialogWrapper.Builder(context).setTitle(R.string.having_a_good_time).setMessage(R.string
                        .please_let_me_know).setNegativeButton(R.string.app_not_good, new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settings.disableRatingDialog();
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.give_five_stars, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settings.disableRatingDialog();
                        Uri uri = Uri.parse("market://details?id=video.shows.videoshow.video");
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            // Tries the store app's scheme first; if no activity handles it, falls
                            // back to the store's web page, and if that also fails shows a toast.
                            // The prompt is disabled even when neither page opens.
                            context.startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            uri = Uri.parse("http://play.google.com/store/apps/details?id=video.shows" +
                                    ".videoshow.video");
                            try {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                            } catch (ActivityNotFoundException e2) {
                                Toast.makeText(context, "Could not open Google play market, please install the " +
                                        "market app.", Toast.LENGTH_SHORT).show();
                            }
                        }
                        dialog.dismiss();
                    }
                }).setNeutralButton(R.string.maybe_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }).create();
                ratingDialog.show();
                dialog = ratingDialog;
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return dialog;
    }

    /**
     * message is a string resource id. The dialog is not cancelable, so the caller must dismiss
     * the returned dialog itself.
     */
    public static ProgressDialog showProgressDialog(Context context, int message) {
        ProgressDialog progressDialog = null;
        try {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(message));
            progressDialog.show();
            // Set after show(); a failure anywhere returns null without logging.
            progressDialog.setCancelable(false);
        } catch (Exception e) {
            progressDialog = null;
        }
        return progressDialog;
    }
}
