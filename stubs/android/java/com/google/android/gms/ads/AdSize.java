// Stand-in for the Google Mobile Ads AdSize: a plain width/height pair in dp.
package com.google.android.gms.ads;

/**
 * Size of a banner slot in density independent pixels.
 */
public final class AdSize {

	/** The standard 320x50 banner. */
	public static final AdSize BANNER = new AdSize(320, 50);

	private final int mWidth;
	private final int mHeight;

	public AdSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	/** @return the width in dp */
	public int getWidth() {
		return mWidth;
	}

	/** @return the height in dp */
	public int getHeight() {
		return mHeight;
	}
}
