/*
 * Exports a video project and hands the resulting file to a share target. An export call records
 * the share type and starts a CompileVideoTask, whose ShareCallback passes the file to
 * performShare. performShare branches on the type and may send a non-square project to
 * CropVideoActivity first, whose result returns through onActivityResult to the same share step.
 * Subclasses supply getCurrentProject and onShareReady and may supply a billing listener; the
 * billing helper, while it exists, sees each activity result first, and the resumed flag and
 * pendingShareType decide when the player is reattached.
 */
package com.dalderel.app.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.dalderel.app.billing.BillingHelper;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.entity.VideoSettings;
import com.dalderel.app.ui.dialog.SnapchatLoginDialog;
import com.dalderel.app.ui.dialog.VineDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import unnamed.CompileVideoTask;
import unnamed.Logger;
import unnamed.PermissionHelper;
import unnamed.ShareHelper;
import unnamed.Theme;
import unnamed.VideoFilter;

import video.shows.videoshow.video.R;

/**
 * Common class for sharing video
 * 
 */
public abstract class ShareActivity extends BaseFullscreenActivity {

	protected static final VideoFilter defaultFilterType = VideoFilter.NORMAL;
	protected static final Theme defaultTheme = Theme.NONE;

	private BillingHelper billingHelper;
	/**
	 * Stays -1 until the first export; exportVideoWithSettings stores the type before compiling so
	 * the later onActivityResult can tell whether that export went through cropping.
	 */
	private int pendingShareType = -1;
	private boolean resumed = false;
	private Class<? extends Activity> shareTarget;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		billingHelper = new BillingHelper(this);
		billingHelper.setListener(createBillingListener());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// billing
		if (billingHelper != null && billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			// handled by the billing helper
		} else {
			super.onActivityResult(requestCode, resultCode, data);

			// For a crop-bound export without a notification, onExportFinished left the player
			// detached, so it is reattached on return here; request code 1 is the one
			// startCropActivity uses.
			if (goesThroughCrop(pendingShareType)) {
				attachPlayer();
			}

			if (resultCode == RESULT_OK && requestCode == 1) {
				handleCropResult(data);
			}
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 4:
				PermissionHelper.onStoragePermissionResult(this, grantResults);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	public boolean isActivityResumed() {
		return resumed;
	}

	private void handleCropResult(Intent data) {
		// These keys match the extras written in startCropActivity. A failed lookup shares nothing.
		int cropType = data.getIntExtra("crop_page_type", -1);
		int videoId = data.getIntExtra("video_id", -1);
		String filesource = data.getStringExtra("filesource");

		if (videoId != -1) {

			VideoProject project = null;
			try {
				project = getDaoManager().getVideoProjects().queryForId(videoId);
			} catch (Exception e) {
				Logger.error(e);
			}
			if (project == null) {
				return;
			}

			// Crop types 2 and 3 are the codes performShare gives startCropActivity for share
			// types 0 and 7, so each resumes the branch it left.
			if (cropType == 2) {
				sendToShareSheet(project, filesource);
			} else if (cropType == 3) {
				openVineDialog(project, filesource);
			}
		}
	}

	public void setShareTarget(Class<? extends Activity> shareTarget) {
		this.shareTarget = shareTarget;
	}

	/**
	 * Runs the type-specific step, then for every type calls ShareHelper.shareByType and
	 * onShareReady, even after a crop screen was started. For types 0 and 7 a square project is
	 * shared at once and any other goes to CropVideoActivity first; type 2 only asks the media
	 * scanner to index the file, and type 6 opens SnapchatLoginDialog.
	 */
	private void performShare(int videoShareType, String sourcePath, String hashtag) {
		if (videoShareType == 2) {
			MediaScannerConnection.scanFile(this, new String[] { sourcePath }, null, new MediaScannerConnection.OnScanCompletedListener() {
				@Override
				public void onScanCompleted(String path, Uri uri) {
					Logger.info("File saved " + path);
				}
			});
		} else if (videoShareType == 6) {
			SnapchatLoginDialog.newInstance(getCurrentProject()).show(getFragmentManager(), "dlg");
		} else if (videoShareType == 0) {
			if (getCurrentProject().isInSquare()) {
				sendToShareSheet(getCurrentProject(), sourcePath);
			} else {
				startCropActivity(getCurrentProject(), sourcePath, 2, 0);
			}
		} else if (videoShareType == 7) {
			if (getCurrentProject().isInSquare()) {
				openVineDialog(getCurrentProject(), sourcePath);
			} else {
				startCropActivity(getCurrentProject(), sourcePath, 3, 7);
			}
		}
		ShareHelper.shareByType(this, videoShareType, sourcePath, hashtag, shareTarget);

		onShareReady();
	}

	private void startCropActivity(VideoProject project, String file, int cropType, int shareType) {
		Intent intent = new Intent(this, CropVideoActivity.class);
		intent.putExtra("share_type", shareType);
		intent.putExtra("crop_page_type", cropType);
		intent.putExtra("video_id", project.getId());
		intent.putExtra("filesource", file);

		startActivityForResult(intent, 1);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		notifyFragmentStateNotSaved();
	}

	/**
	 * Walks up from the runtime class to the first superclass whose simple name is Activity, reads
	 * its private mFragments field by reflection and invokes noteStateNotSaved on that object,
	 * right after the state was saved. Any failure, including walking past Object, which leaves
	 * clazz null, is caught and only logged.
	 */
	private void notifyFragmentStateNotSaved() {
		try {
			Class clazz = this.getClass();
			do {
				clazz = clazz.getSuperclass();
			} while (!"Activity".equals(clazz.getSimpleName()));
			Field fldFragments = clazz.getDeclaredField("mFragments");
			fldFragments.setAccessible(true);
			Object mFragments = fldFragments.get(this);
			Method mtdNoteStateNotSaved = mFragments.getClass().getDeclaredMethod("noteStateNotSaved");
			mtdNoteStateNotSaved.invoke(mFragments);
			Log.d("DLOutState", "Successful call for noteStateNotSaved!!!");
		} catch (Exception ex) {
			Log.e("DLOutState", "Exception on worka FM.noteStateNotSaved", ex);
		}
	}

	// //////////////////////////////// SHARE METHODS /////////////////////////////////////

	protected void shareToInstagram(final VideoProject project) {
		checkInstagramLimitAndExport(project, defaultFilterType, defaultTheme);
	}

	/**
	 * When checkVideoTooLong returns false the listener is called directly with a null dialog and
	 * the export starts; when it returns true the listener was handed to that helper, and export
	 * starts only if the helper calls it. 60000 is the limit passed here.
	 */
	protected void checkInstagramLimitAndExport(final VideoProject project, final VideoFilter filterType, final Theme videoTheme) {
		DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				exportVideoWithSettings(project, 0, 0, false, filterType, videoTheme);
			}
		};

		if (!ShareHelper.checkVideoTooLong(this, project, 60000, R.string.instagram, okClick)) {
			okClick.onClick(null, 0);
		}
	}

	protected void shareToVine(final VideoProject project) {
		checkVineLimitAndExport(project, defaultFilterType, defaultTheme);
	}

	/**
	 * Same flow as checkInstagramLimitAndExport, with share type 7 and the limit 6500.
	 */
	protected void checkVineLimitAndExport(final VideoProject project, final VideoFilter filterType, final Theme videoTheme) {
		DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				exportVideoWithSettings(project, 7, 0, false, filterType, videoTheme);
			}
		};

		if (!ShareHelper.checkVideoTooLong(this, project, 6500, R.string.vine, okClick)) {
			okClick.onClick(null, 0);
		}
	}

	private void sendToShareSheet(VideoProject project, String sourcePath) {
		// The hashtag is passed only when the project has auto-hashtag on; otherwise null goes
		// through.
		ShareHelper.shareViaInstagram(this, sourcePath, project.isAutoAddHashtag() ? getString(R.string.dalderel_hashtag) : null);
	}

	private void openVineDialog(VideoProject project, String sourcePath) {
		project.setFile(sourcePath);
		VineDialog.newInstance(project).show(getFragmentManager(), "dlg");
	}

	protected void exportVideo(VideoProject project, int videoShareType, int postGeneratedDelay, boolean showNotification) {
		exportVideoWithSettings(project, videoShareType, postGeneratedDelay, showNotification, defaultFilterType, defaultTheme);
	}

	protected void exportVideoWithSettings(VideoProject project, int videoShareType, int postGeneratedDelay, boolean showNotification,
			VideoFilter filterType, Theme videoTheme) {
		String exportLog = buildExportLog(videoShareType, project, filterType, videoTheme);
		Logger.info(exportLog);

		pendingShareType = videoShareType;

		CompileVideoTask compileVideoTask = new CompileVideoTask(
				this, project, videoShareType, getAppSettings().getVideoSettings(), project.getOrientation());
		compileVideoTask.setFilterType(filterType);
		compileVideoTask.setTheme(videoTheme);
		compileVideoTask.setListener(new ShareCallback());
		compileVideoTask.setPostGeneratedDelay(postGeneratedDelay).setShowNotification(showNotification);
		compileVideoTask.setProgressMessage(R.string.compile_video);
		compileVideoTask.execute();
	}


	abstract void onShareReady();

	private class ShareCallback implements CompileVideoTask.CompileListener {

		@Override
		public void onFileReady(int videoShareType, String sourcePath) {
			String hashtag = null;

			// The null check means an export with no current project still shares, just without a
			// hashtag.
			if (getCurrentProject() != null && getCurrentProject().isAutoAddHashtag()) {
				hashtag = getString(R.string.dalderel_hashtag);
			}
			performShare(videoShareType, sourcePath, hashtag);
		}

		@Override
		public void onShareCancelled() {
			detachPlayer();
		}

		@Override
		public void onExportFinished(int videoShareType, boolean showNotification) {
			// Nothing is reattached while paused; for a crop-bound export without notification the
			// reattach happens in onActivityResult instead.
			if (resumed) {
				if (showNotification || !goesThroughCrop(videoShareType)) {
					attachPlayer();
				}
			}
		}
	}

	private boolean goesThroughCrop(int videoShareType) {
		// True only with ChooseStyleActivity as share target, a non-square project and share type
		// 0 or 7; short-circuiting means getCurrentProject is read only when the target matches.
		return shareTarget == ChooseStyleActivity.class && !getCurrentProject().isInSquare()
				&& (videoShareType == 0 || videoShareType == 7);
	}

	private String buildExportLog(int videoShareType, VideoProject project, VideoFilter videoFilter, Theme videoTheme) {
		final VideoSettings settings = getAppSettings().getVideoSettings();
		StringBuilder builder = new StringBuilder();
		// Builds one line with a leading space, such as " shareMethod=0 clipCount=3
		// hasTransitions=true ...", ending with the filter, theme and stored resolution.
		builder.append(" shareMethod=" + videoShareType)
				.append(" clipCount=" + project.getClipList().size())
				.append(" hasTransitions=" + project.hasTransitions())
				.append(" filterType=" + videoFilter)
				.append(" videoTheme=" + videoTheme)
				.append(" resolution=" + settings.getResolution());
		return builder.toString();
	}

	public BillingHelper getBillingHelper() {
		return billingHelper;
	}

	protected BillingHelper.BillingListener createBillingListener() {
		return null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (billingHelper != null) {
			billingHelper.dispose();
			billingHelper = null;
		}
	}

	protected abstract VideoProject getCurrentProject();
}
