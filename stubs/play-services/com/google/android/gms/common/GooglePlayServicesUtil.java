// Stand-in for com.google.android.gms.common.GooglePlayServicesUtil of Google Play services (a device service).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Tells whether the device's Google Play services can be used. This stand-in is itself the
 * service, so it is always there.
 */
public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	/**
	 * @return {@link ConnectionResult#SUCCESS}: the stand-in service is part of the app
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		// The real call checks the device's installed services and can return a failure code; this
		// one never does.
		return ConnectionResult.SUCCESS;
	}

	/**
	 * @return true for every failure code: the user can install or enable the services
	 */
	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode != ConnectionResult.SUCCESS;
	}

	/**
	 * @return a dialog telling the user that the services are missing, or null for success
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		if (errorCode == ConnectionResult.SUCCESS) {
			return null;
		}
		return new AlertDialog.Builder(activity)
				.setMessage("Esta aplicación necesita los servicios de Google Play (código " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	/**
	 * @return the licence notice of the open source software in the services
	 */
	public static String getOpenSourceSoftwareLicenseInfo(Context context) {
		return "Servicios de Google Play (sustituto local): no contiene software de código abierto de terceros.";
	}
}
