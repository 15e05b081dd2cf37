// Stand-in for the Google Analytics tracker: it accepts every call and records nothing.
package com.google.android.apps.analytics;

import android.content.Context;

/**
 * Analytics tracker. Nothing is recorded or sent.
 */
public class GoogleAnalyticsTracker {

	private static GoogleAnalyticsTracker sInstance;

	private GoogleAnalyticsTracker() {
	}

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (sInstance == null)
			sInstance = new GoogleAnalyticsTracker();
		return sInstance;
	}

	public void startNewSession(String accountId, Context context) {
	}

	public void trackEvent(String category, String action, String label, int value) {
	}

	public void trackPageView(String page) {
	}

	/** @return false: nothing is recorded, so there is nothing to send */
	public boolean dispatch() {
		return false;
	}
}
