package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK, which is not to be had here: setting it up does nothing, and
 * sharing goes through the Facebook app's own share screen.
 */
public final class FacebookSdk {

	private FacebookSdk() {
	}

	/**
	 * The Facebook SDK's sdkInitialize prepares the SDK for later calls; this one prepares
	 * nothing.
	 */
	public static void sdkInitialize(Context context) {
	}
}
