// Stand-in for Google Play services' ConnectionResult: the result code of an availability check.
package com.google.android.gms.common;

/**
 * Result codes of {@link GooglePlayServicesUtil#isGooglePlayServicesAvailable}.
 */
public final class ConnectionResult {

	/** Play services are available. */
	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
