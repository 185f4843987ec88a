/*
 * Gives the app's activities shared setup: onCreate can request a full-screen window, caches the
 * settings singleton and warns when storage is low, and helpers cover the title bar, fragment
 * swaps and the stored resolution. Subclasses can skip steps by overriding shouldUseFullScreen or
 * isLowDiskCheckEnabled, both true here.
 */
package com.dalderel.app.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalderel.app.db.DaoManager;
import com.dalderel.app.db.DatabaseManager;
import com.dalderel.app.entity.VideoSettings;
import com.dalderel.app.ui.dialog.AlertDialogs;

import unnamed.DensityUtils;
import unnamed.Logger;
import unnamed.SocialMediaStorage;

import video.shows.videoshow.video.R;

public abstract class BaseActivity extends Activity implements View.OnClickListener {

	private TextView titleView;
	private SocialMediaStorage appSettings;


	public DaoManager getDaoManager() {
		return DatabaseManager.getInstance().getHelper().getDaoManager();
	}


	public SocialMediaStorage getAppSettings() {
		return appSettings;
	}

	/**
	 * requestWindowFeature only works before any content view is set, which is why onCreate calls
	 * this before a subclass calls setContentView.
	 */
	public void requestFullScreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public boolean shouldUseFullScreen() {
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ivMainBack:
				goBack();
				break;
			default:
				break;
		}
	}

	public void goBack() {
		// Calls Activity's onBackPressed directly, so an onBackPressed override in a subclass is
		// bypassed.
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (shouldUseFullScreen()) {
			requestFullScreen();
		}

		appSettings = SocialMediaStorage.getInstance();

		Logger.debug("free space on storage " + DensityUtils.getFreeSpaceMb());

		if(isLowDiskCheckEnabled()) {
			// Warns when getFreeSpaceMb reports under 300; the alert only informs, and onCreate
			// carries on either way.
			if (DensityUtils.getFreeSpaceMb() < 300L) {
				AlertDialogs.showAlertWithResIds(this, R.string.low_disk_space, R.string.app_critical_free_space, null);
			}
		}
	}

	protected void setResolution(int resolution) {
		VideoSettings settings = getAppSettings().getVideoSettings();
		settings.setResolution(resolution);
		getAppSettings().saveVideoSettings(settings);
	}

	protected void setTitleResource(int resId) {
		setTitleText(getString(resId));
	}

	protected void setTitleText(String text) {
		// The view is looked up on every call, so the current layout must contain tvTitleBarTitle.
		titleView = findViewById(R.id.tvTitleBarTitle);
		titleView.setText(text);
	}

	protected void replaceFragment(int containerId, Fragment fragment) {
		replaceFragment(containerId, fragment, false);
	}


	protected void replaceFragment(int containerId, Fragment fragment, boolean addToBackStack) {
		if (fragment != null && !isFinishing() && !isDestroyed()) {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(containerId, fragment);
			if (addToBackStack) {
				ft.addToBackStack(null);
			}
			// Allowing state loss lets the swap go through even after onSaveInstanceState, and
			// executePendingTransactions makes the fragment attached by the time this returns.
			ft.commitAllowingStateLoss();
			fm.executePendingTransactions();
		}
	}

	protected void removeFragment(Fragment fragment) {
		if (fragment != null && !isFinishing() && !isDestroyed()) {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(fragment);
			// Unlike replaceFragment this uses plain commit, which runs later; removeFragmentNow
			// flushes it at once.
			ft.commit();
		}
	}

	protected void removeFragmentNow(Fragment fragment) {
		removeFragment(fragment);
		getFragmentManager().executePendingTransactions();
	}


	protected void popFragmentBackStack() {
		getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}


	public boolean isLowDiskCheckEnabled() {
		return true;
	}
}
