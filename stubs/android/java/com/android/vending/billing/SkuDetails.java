// Stand-in for the in-app billing helper's SkuDetails. The stand-in store has no catalogue, so
// title, description and price are derived from the SKU itself.
package com.android.vending.billing;

/**
 * Store listing of one SKU.
 */
public class SkuDetails {

	private final String mSku;
	private final String mType;
	private final String mTitle;
	private final String mDescription;
	private final String mPrice;

	SkuDetails(String type, String sku) {
		mSku = sku;
		mType = type;
		mTitle = "Product " + sku;
		mDescription = "Stand-in store item " + sku;
		// Same SKU, same price: 1.99 up to 9.99.
		mPrice = (1 + Math.abs(sku.hashCode() % 9)) + ".99";
	}

	public String getSku() {
		return mSku;
	}

	public String getType() {
		return mType;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getPrice() {
		return mPrice;
	}
}
