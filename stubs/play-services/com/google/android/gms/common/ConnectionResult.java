// Stand-in for com.google.android.gms.common.ConnectionResult of Google Play services (a device service).
package com.google.android.gms.common;

/**
 * Result codes of the device's Google Play services.
 */
public final class ConnectionResult {

	/** The services are present and usable. */
	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
