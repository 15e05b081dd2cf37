// Stand-in for the Google Mobile Ads PublisherInterstitialAd. No ad ever loads, so it is never
// shown.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

/**
 * Full screen ad. With no ad server {@link #isLoaded()} stays false.
 */
public class PublisherInterstitialAd {

	public PublisherInterstitialAd(Context context) {
	}

	/** The unit id only matters to an ad server, so it is not kept. */
	public void setAdUnitId(String adUnitId) {
	}

	/** No ad is ever shown, so the listener would never be told anything and is not kept. */
	public void setAdListener(AdListener listener) {
	}

	/** @return always false: no ad is ever loaded */
	public boolean isLoaded() {
		return false;
	}

	/** Does nothing, as there is no loaded ad to show. */
	public void show() {
	}

	/** Loads nothing: there is no ad server. */
	public void loadAd(PublisherAdRequest request) {
	}
}
