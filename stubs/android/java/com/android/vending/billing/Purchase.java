// Stand-in for the in-app billing helper's Purchase: one bought item as the stand-in store keeps
// it.
package com.android.vending.billing;

/**
 * A purchase of one SKU. It stays owned until it is consumed.
 */
public class Purchase {

	private final String mItemType;
	private final String mSku;
	private final String mOrderId;
	private final String mToken;
	private final String mDeveloperPayload;

	/**
	 * Built from fields, while the real Purchase parses the store's signed purchase JSON.
	 */
	Purchase(String itemType, String sku, String orderId, String token, String developerPayload) {
		mItemType = itemType;
		mSku = sku;
		mOrderId = orderId;
		mToken = token;
		mDeveloperPayload = developerPayload;
	}

	public String getItemType() {
		return mItemType;
	}

	public String getSku() {
		return mSku;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getToken() {
		return mToken;
	}

	/** @return the extra data passed to launchPurchaseFlow when the item was bought */
	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
