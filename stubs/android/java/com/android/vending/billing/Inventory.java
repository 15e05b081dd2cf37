// Stand-in for the in-app billing helper's Inventory: the SKU details and owned purchases found by
// one inventory query.
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Result of an inventory query.
 */
public class Inventory {

	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	/**
	 * A list, so two purchases of one SKU both stay; the real Inventory keys them by SKU.
	 */
	private final List<Purchase> mPurchases = new ArrayList<Purchase>();

	Inventory() {
	}

	/** @return the details of sku, or null when the query did not ask for it */
	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	/** @return the purchases that were owned (not yet consumed) at query time */
	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchases);
	}

	void addSkuDetails(SkuDetails details) {
		mSkuMap.put(details.getSku(), details);
	}

	void addPurchase(Purchase purchase) {
		mPurchases.add(purchase);
	}
}
