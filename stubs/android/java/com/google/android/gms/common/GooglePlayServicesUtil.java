// Stand-in for Google Play services' GooglePlayServicesUtil. The stand-in services (GCM here)
// are always present, so the check answers SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Availability check for Play services.
 */
public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	/** @return {@link ConnectionResult#SUCCESS}: the stand-in services are part of the app */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** @return true for every error code: the error dialog is all the user gets to act on */
	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode != ConnectionResult.SUCCESS;
	}

	/**
	 * Builds a plain dialog naming the error code. The request code would only matter to a
	 * resolution activity, which does not exist here.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services error " + errorCode)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
