/*
 * Sends a finished video to a chosen destination: YouTube, Facebook, Instagram, email, a gallery
 * notice or a Vimeo upload. Most targets are reached by building a send intent and starting a
 * matching installed activity, with an alert when none is found. Vimeo uses OAuth: with neither a
 * stored token nor an authorization code the browser is opened to authorize. Otherwise a
 * background ProgressTask gets an upload ticket, streams the file through ProgressMultipartEntity
 * and keeps the token in SocialMediaInfo. Separate helpers check whether apps are installed and
 * whether a project exceeds a length limit.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import com.dalderel.app.DalderelApp;
import com.dalderel.app.entity.SocialMediaInfo;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.exception.CancelOperationException;
import com.dalderel.app.exception.ServerException;
import com.dalderel.app.ui.activity.ChooseStyleActivity;
import com.dalderel.app.ui.activity.ProjectsActivity;
import com.dalderel.app.ui.dialog.AlertDialogs;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONObject;

import video.shows.videoshow.video.R;

public class ShareHelper {

	/**
	 * Dispatches on the share code: 3 YouTube, 1 Facebook, 5 Vimeo, 2 gallery notice, 4 email, and
	 * any other code does nothing. For Vimeo the calling activity picks the redirect URI, and
	 * callers other than the two listed activities start no upload.
	 */
	public static void shareByType(Context context, int type, String path, String description, Class<? extends Activity> activity) {
		switch (type) {
			case 3:
				shareViaYoutube(context, path, description);
				break;
			case 1:
				shareViaFacebook(context, path, description);
				break;
			case 5:
				if (activity == ProjectsActivity.class) {
					uploadToVimeo(context, path, null, "dalderel://projects/vimeo");
				} else if (activity == ChooseStyleActivity.class) {
					uploadToVimeo(context, path, null, "dalderel://choosestyle/vimeo");
				}
				break;
			case 2:
				// No file work happens here; it only shows the completion alert and then the
				// rating dialog once that alert is acknowledged.
				AlertDialogs.showAlertWithResIds(context, R.string.upload_complete,
						R.string.save_video_completed_to_gallery,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AlertDialogs.showRatingDialog(context);
							}
						});
				break;
			case 4:
				shareViaEmail(context, path);
				break;
		}
	}

	/**
	 * Returns true and shows a dismissable warning when the project runs longer than maxDuration,
	 * and false otherwise. Both durations are divided by 1000 and printed with at most one
	 * decimal, so 65400 shows as 65.4; title is a string resource id placed into the message.
	 */
	public static boolean checkVideoTooLong(Context context, VideoProject project, int maxDuration, int title, DialogInterface.OnClickListener listener) {
		if (project.getDuration() > maxDuration) {
			DecimalFormat decimalFormat = new DecimalFormat("#.#");
			AlertDialog dialog = AlertDialogs.showMessage(context,
					context.getString(R.string.video_too_long),
					context.getString(R.string.your_video_too_long_message, decimalFormat.format(project.getDuration() / 1e3f),
							context.getString(title), decimalFormat.format(maxDuration / 1e3f)),
					listener);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(true);
			return true;
		}
		return false;
	}

	/**
	 * getApplicationInfo throws NameNotFoundException for an absent package, and that becomes
	 * false; the two checks below work the same way.
	 */
	public static boolean isFacebookInstalled() {
		try {
			DalderelApp.getAppContext().getPackageManager().getApplicationInfo("com.facebook.katana", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isYoutubeInstalled() {
		try {
			DalderelApp.getAppContext().getPackageManager().getApplicationInfo("com.google.android.youtube", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isInstagramInstalled() {
		try {
			DalderelApp.getAppContext().getPackageManager().getApplicationInfo("com.instagram.android", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void shareViaEmail(Context context, String filePath) {
		Logger.debug("filepath " + filePath);
		// A plain file URI is attached as the stream extra.
		Uri fileUri = Uri.fromFile(new File(filePath));
		Intent intentMail = new Intent(Intent.ACTION_SENDTO);
		intentMail.setData(Uri.parse("mailto:"));
		intentMail.putExtra(Intent.EXTRA_STREAM, fileUri);
		intentMail.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_vide_email_subject));
		intentMail.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(context.getString(R.string.share_vide_email_text)));

		boolean isEmailEnabled = true;
		// Before API 21 the SENDTO intent is used only to find an email app. It is then turned
		// into ACTION_SEND aimed explicitly at the first match, and setType also clears the mailto
		// data set above.
		if (Build.VERSION.SDK_INT < 21) {
			PackageManager pm = context.getPackageManager();
			List<ResolveInfo> appsList = pm.queryIntentActivities(intentMail, 0);

			if (appsList.size() == 0) {
				isEmailEnabled = false;
				AlertDialogs.showAlertWithResId(context, R.string.gmail_not_found, null);
			} else {
				String packageName = appsList.get(0).activityInfo.packageName;
				String className = appsList.get(0).activityInfo.name;

				intentMail.setAction(Intent.ACTION_SEND);
				intentMail.setType("*/*");
				intentMail.setComponent(new ComponentName(packageName, className));
				context.startActivity(intentMail);
			}
		} else {
			// On API 21 and later the mailto SENDTO intent is started directly when some activity
			// can handle it.
			if (intentMail.resolveActivity(context.getPackageManager()) != null) {
				context.startActivity(intentMail);
			} else {
				isEmailEnabled = false;
				AlertDialogs.showAlertWithResId(context, R.string.gmail_not_found, null);
			}
		}
		// Logged at error level whatever the outcome, recording whether an email app was found.
		Logger.error(String.format("shareViaEmail[isEmailEnabled=%s; fileUri=%s]", isEmailEnabled, fileUri));
	}

	public static void shareViaFacebook(Context context, String path, String description) {
		boolean isFacebookDisabled = true;
		// The Facebook SDK is initialized before the share attempt.
		com.facebook.FacebookSdk.sdkInitialize(context);

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("video/mp4");
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		if (description != null) {
			shareIntent.putExtra(Intent.EXTRA_TEXT, description);
		}
		// Only the first activity whose class name contains facebook.composer is launched; if none
		// matches, isFacebookDisabled stays true and the not-found alert is shown.
		for (final ResolveInfo app : context.getPackageManager().queryIntentActivities(shareIntent, 0)) {
			if (app.activityInfo.name.contains("facebook.composer")) {
				final ActivityInfo activity = app.activityInfo;
				final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
				shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				shareIntent.setComponent(name);
				context.startActivity(shareIntent);
				Logger.debug("start facebook post activity");
				isFacebookDisabled = false;
				break;
			}
		}

		Logger.error(String.format("shareViaFacebook[isFacebookDisabled=%s]", isFacebookDisabled));
		if (isFacebookDisabled) {
			AlertDialogs.showAlertWithResId(context, R.string.facebook_not_found, null);
		}
	}

	public static void shareViaInstagram(Context context, String path, String description) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("video/mp4");
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		if (description != null) {
			shareIntent.putExtra(Intent.EXTRA_TEXT, description);
		}
		// Matches the same way as Facebook, on class names containing instagram, but no alert is
		// shown when nothing matches.
		for (final ResolveInfo app : context.getPackageManager().queryIntentActivities(shareIntent, 0)) {
			if (app.activityInfo.name.contains("instagram")) {
				final ActivityInfo activity = app.activityInfo;
				final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
				shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				shareIntent.setComponent(name);
				context.startActivity(shareIntent);
				break;
			}
		}
	}

	private static void openVimeoAuth(Context context, String redirectUrl) {
		// Builds an authorization request for a code response with upload and edit scope; the
		// doubled percent sign becomes %20 after formatting.
		String vimeoAuthUrl = String.format(
				"%s?response_type=code&client_id=%s&redirect_uri=%s&scope=upload%%20edit",
				"https://api.vimdjknknjdfdfdfkeo.com/oauth/authorize", "YOUR_VIMEO_CLIENT_ID", redirectUrl);
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(vimeoAuthUrl)));
	}

	public static void uploadToVimeo(final Context context, final String path, final String code, final String redirectUri) {

		final SocialMediaInfo info = SocialMediaStorage.getInstance().getSocialMediaInfo();
		Logger.debug("social media info " + info.getVimeoToken());

		// The browser authorization opens only when there is neither a code passed in nor a saved
		// token; a code without a token goes on to the token exchange.
		if (code == null && !info.hasVimeoToken()) {
			openVimeoAuth(context, redirectUri);
		} else {
			performVimeoUpload(context, path, code, redirectUri, info);
		}
	}

	private static void performVimeoUpload(final Context context, final String path, final String code, final String redirectUri, final SocialMediaInfo info) {
		AsyncRunner.execute(new ProgressTask(context) {

			// Returns 0 on success, 1 when the account lacks free quota for the file and 2 when
			// the saved token was rejected; cancellation and server errors are thrown instead.
			public Integer upload() throws Exception {
				ProgressMultipartEntity.ProgressListener progressListener = new ProgressMultipartEntity.ProgressListener() {
					@Override
					public void onProgress(float percentage) {
						Logger.debug("sent percentage " + percentage);
						getProgressDialog().setProgress((int) percentage);
					}

					@Override
					public boolean isCancelled() {
						// A dismissed or missing dialog counts as cancelled, which makes the next
						// bulk write in ProgressOutputStream throw CancelOperationException.
						return getProgressDialog() == null || !getProgressDialog().isShowing();
					}
				};

				// A saved token takes priority over a passed code.
				if (info.hasVimeoToken()) {
					JSONObject uploadTicket = VimeoApi.getUploadTicket(info.getVimeoTokenType(), info.getVimeoToken());

					// An error reply means the saved token no longer works, so authorization is
					// reopened and the stored Vimeo data is reset; the next attempt then needs a
					// new code.
					if (uploadTicket.has("error")) {
						openVimeoAuth(context, redirectUri);
						info.resetVimeo();
						info.update();
						return 2;
					}

					// Checked between getting the ticket and starting the upload, since the
					// progress listener can only stop the transfer once bytes are being written.
					if (isTaskCancelled()) {
						throw new CancelOperationException();
					}

					String ticketId = uploadTicket.getString("upload_link_secure");
					VimeoApi.upload(ticketId, path, progressListener);
				} else {
					JSONObject accessTokenJson = VimeoApi.getAccessToken(code, redirectUri);
					// Free space is read from user.upload_quota.space.free in the token response
					// and compared with the file length before anything is uploaded.
					long freeSpace = accessTokenJson.getJSONObject("user").getJSONObject("upload_quota").getJSONObject("space").getLong("free");
					File file = new File(path);

					if (freeSpace < file.length()) {
						return 1;
					}

					JSONObject uploadTicket = VimeoApi.getUploadTicket(accessTokenJson.getString("token_type"), accessTokenJson.getString("access_token"));

					// Unlike the saved-token path, a ticket error here resets stored data and
					// fails with the server's message, or with a generic message when that one is
					// empty.
					if (uploadTicket.has("error")) {
						info.resetVimeo();
						info.update();

						if (uploadTicket.getString("error").length() > 0) {
							throw new ServerException(uploadTicket.getString("error"));
						} else {
							throw new ServerException(context.getString(R.string.technical_error));
						}
					}

					if (isTaskCancelled()) {
						throw new CancelOperationException();
					}

					String ticketId = uploadTicket.getString("upload_link_secure");
					VimeoApi.upload(ticketId, path, progressListener);

					// The token is stored only after the upload returns, so a failed first upload
					// leaves nothing saved.
					info.setVimeoToken(accessTokenJson.getString("access_token"));
					info.setVimeoTokenType(accessTokenJson.getString("token_type"));
					info.update();
				}
				Logger.debug("success");
				return 0;
			}

			@Override
			public void onPostExecute(final Object result) {
				// The result is the Integer returned by upload through doInBackground.
				onUploadResult((Integer) result);
			}

			@Override
			public Object doInBackground() throws Exception {
				return upload();
			}

			@Override
			public boolean hasCustomDialog() {
				return true;
			}

			public void onUploadResult(Integer result) {
				// The base handling runs first; then 0 shows the success alert and rating prompt,
				// 1 shows the quota alert, and 2 shows nothing more because authorization was
				// already reopened.
				super.onPostExecute(result);
				if (result == 0) {
					AlertDialogs.showAlertWithResIds(context, R.string.upload_complete, R.string.video_uploaded,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									AlertDialogs.showRatingDialog(context);
								}
							});
				} else if (result == 1) {
					AlertDialogs.showAlertWithResId(context, R.string.vimeo_doesnot_have_enough_space_for_your_file_uploading, null);
				}
			}

			@Override
			public void onError(Exception exception) {
				// A user cancellation is only logged, and every other error goes to the base
				// handler.
				if (exception instanceof CancelOperationException) {
					Logger.debug("operation was cancelled by user");
				} else {
					super.onError(exception);
				}
			}

			@Override
			public void onPreExecute() {
				ProgressDialog dialog = new ProgressDialog(context);
				dialog.setMessage(context.getString(R.string.uploading));
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// The Cancel button and the back key both reach the cancel listener, which stops
				// the task; setProgressDialog registers the dialog so the progress listener can
				// update and poll it.
				dialog.setCancelable(true);
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				dialog.setCanceledOnTouchOutside(false);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancelTask();
					}
				});
				dialog.show();
				setProgressDialog(dialog);
			}
		});
	}

	public static void shareViaYoutube(Context context, String path, String description) {

		// The file is scanned first so the YouTube upload intent can carry the URI the scan
		// returns, which is why the intent is built inside the callback.
		MediaScannerConnection.scanFile(context, new String[]{path}, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						try {
							Intent share = new Intent("com.google.android.youtube.intent.action.UPLOAD");
							share.setType("video/*");
							share.setData(uri);
							context.startActivity(share);
						} catch (ActivityNotFoundException e) {
							// A missing YouTube app is only logged, and the user sees no alert.
							Logger.logException(e);
						}
					}
				});
	}
}
