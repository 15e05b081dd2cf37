// Stand-in for the Google Mobile Ads PublisherAdRequest. No ad is ever served, so the request
// carries nothing.
package com.google.android.gms.ads.doubleclick;

/**
 * A request for an ad, built with {@link Builder}.
 */
public final class PublisherAdRequest {

	/** Test device id that stands for any emulator. */
	public static final String DEVICE_ID_EMULATOR = "emulator";

	private PublisherAdRequest() {
	}

	public static final class Builder {

		/** Test devices only matter to a real ad server, so the id is not kept. */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public PublisherAdRequest build() {
			return new PublisherAdRequest();
		}
	}
}
