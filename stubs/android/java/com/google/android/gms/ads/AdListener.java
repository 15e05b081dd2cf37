// Stand-in for the Google Mobile Ads AdListener: ad events with no-op defaults.
package com.google.android.gms.ads;

/**
 * Receives ad events. Subclasses override the events they need.
 */
public abstract class AdListener {

	/** Called when a shown ad has been closed by the user. */
	public void onAdClosed() {
	}
}
