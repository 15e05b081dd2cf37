// Stand-in for the Splunk Mint crash reporter: starting a session records nothing.
package com.splunk.mint;

import android.content.Context;

/**
 * Crash reporting. Nothing is recorded or sent.
 */
public final class Mint {

	private Mint() {
	}

	public static void initAndStartSession(Context context, String apiKey) {
	}
}
