// Stand-in for the Google Mobile Ads PublisherAdView: an empty view that can sit in a layout and
// keeps the room of its banner size. No ad ever loads into it.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.ads.AdSize;

/**
 * Banner ad slot. It stays empty because there is no ad server.
 */
public class PublisherAdView extends View {

	/** The banner size, or null when only the layout decides the size. */
	private AdSize mAdSize;

	public PublisherAdView(Context context) {
		super(context);
	}

	public PublisherAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The view takes the room of the first size. */
	public void setAdSizes(AdSize... adSizes) {
		mAdSize = adSizes.length > 0 ? adSizes[0] : null;
		requestLayout();
	}

	/** The unit id only matters to an ad server, so it is not kept. */
	public void setAdUnitId(String adUnitId) {
	}

	/** Loads nothing: there is no ad server, so the slot stays empty. */
	public void loadAd(PublisherAdRequest request) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mAdSize == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (mAdSize.getWidth() * density), widthMeasureSpec),
				resolveSize((int) (mAdSize.getHeight() * density), heightMeasureSpec));
	}
}
