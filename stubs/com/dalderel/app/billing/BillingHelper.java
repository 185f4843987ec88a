package com.dalderel.app.billing;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the app-store billing service, which can't be had here. There is no store: every
 * purchase ends unpaid and the app counts as not purchased. Only a test may mark it purchased,
 * through setPurchasedForTest.
 */
public class BillingHelper {

	public interface PurchaseCallback {
		void onPurchaseFinished(boolean didPurchase);
	}

	public interface BillingListener {
	}

	public interface OnSetupListener {
		void onSetupFinished(boolean available);
	}

	private static boolean purchased;

	public BillingHelper(Activity activity) {
	}

	/**
	 * Reports that no store is available.
	 */
	public void startSetup(OnSetupListener listener) {
		if (listener != null) {
			listener.onSetupFinished(false);
		}
	}

	public void setListener(BillingListener listener) {
	}

	/**
	 * No store result is ever this helper's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Ends unpaid.
	 */
	public void purchase(Activity activity, PurchaseCallback callback) {
		// The callback runs at once, before purchase returns. A store purchase would finish only
		// after the store's own screen comes back.
		callback.onPurchaseFinished(false);
	}

	public void dispose() {
	}

	/**
	 * Whether the watermark-free, ad-free upgrade was bought.
	 */
	public static boolean isPurchased() {
		return purchased;
	}

	/**
	 * For tests only: the app has no other way to become purchased.
	 */
	public static void setPurchasedForTest(boolean value) {
		purchased = value;
	}
}
