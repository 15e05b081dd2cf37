// Stand-in for Google's in-app billing helper (IabHelper). There is no Play store behind it: the
// stand-in store keeps its purchases in memory for the whole process, and it answers UNPAID. A
// purchase succeeds only after a test's own call to setPaid; addOwnedPurchase lets a test leave an
// unconsumed purchase behind as an earlier run would. Results are posted to the main looper, as
// the real helper answers asynchronously.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Billing helper: setup, inventory query, purchase and consume.
 */
public class IabHelper {

	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	private static final String ITEM_TYPE_INAPP = "inapp";

	/** SKUs whose next purchase succeeds. Only setPaid adds to it. */
	private static final Set<String> sPaidSkus = new HashSet<String>();
	/** Purchases bought and not yet consumed, oldest first. */
	private static final List<Purchase> sOwned = new ArrayList<Purchase>();
	private static int sOrderCount;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDisposed;

	/**
	 * @param base64PublicKey the store's signing key. The stand-in store signs nothing, so the key
	 *            is not used.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	// ------------------------------------------------------------------ test hooks

	/**
	 * Test hook: with paid true the next purchase of sku succeeds (once); with false a pending
	 * paid mark is dropped again.
	 */
	public static synchronized void setPaid(String sku, boolean paid) {
		if (paid)
			sPaidSkus.add(sku);
		else
			sPaidSkus.remove(sku);
	}

	/**
	 * Test hook: leaves an unconsumed in-app purchase of sku with the given developer payload, as
	 * an earlier run would have. Inventory queries list it until it is consumed.
	 *
	 * @return the purchase
	 */
	public static synchronized Purchase addOwnedPurchase(String sku, String developerPayload) {
		Purchase purchase = newPurchase(ITEM_TYPE_INAPP, sku, developerPayload);
		sOwned.add(purchase);
		return purchase;
	}

	/** Test hook: empties the store: no paid marks, no owned purchases. */
	public static synchronized void reset() {
		sPaidSkus.clear();
		sOwned.clear();
		sOrderCount = 0;
	}

	// ------------------------------------------------------------------ helper

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Always reports success; the real helper binds to the billing service and reports an
		// error when billing is unavailable.
		post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	/** Queries the owned purchases only, with their SKU details. */
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(true, null, listener);
	}

	/**
	 * Queries the owned purchases and, with querySkuDetails, the details of moreSkus and of every
	 * owned SKU.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		synchronized (IabHelper.class) {
			for (Purchase purchase : sOwned) {
				inventory.addPurchase(purchase);
				if (querySkuDetails)
					inventory.addSkuDetails(new SkuDetails(purchase.getItemType(), purchase.getSku()));
			}
		}
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus)
				inventory.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, sku));
		}
		post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	/**
	 * Buys sku. The purchase succeeds only when a test has called setPaid(sku, true) since the
	 * last purchase of sku; the purchase then carries extraData as its developer payload and is
	 * owned until consumed. Otherwise the result is BILLING_RESPONSE_RESULT_ERROR (6). No purchase
	 * screen exists, so nothing is started for a result.
	 */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		Purchase purchase = null;
		synchronized (IabHelper.class) {
			if (sPaidSkus.remove(sku)) {
				purchase = newPurchase(itemType, sku, extraData);
				sOwned.add(purchase);
			}
		}
		final Purchase bought = purchase;
		final IabResult result = bought != null
				? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
				: new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Purchase not paid");
		post(new Runnable() {
			@Override
			public void run() {
				listener.onIabPurchaseFinished(result, bought);
			}
		});
	}

	/**
	 * launchPurchaseFlow starts no activity, so no activity result belongs to this helper.
	 *
	 * @return false: the result is not handled here
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The real helper returns true when requestCode matches its pending purchase flow and
		// finishes that purchase there.
		return false;
	}

	/** Consumes an owned purchase; a purchase that is not owned fails with ITEM_NOT_OWNED (8). */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final IabResult result = consume(purchase);
		post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/** Consumes each purchase; the results are in the same order as the purchases. */
	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		final List<IabResult> results = new ArrayList<IabResult>();
		for (Purchase purchase : purchases)
			results.add(consume(purchase));
		post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeMultiFinished(purchases, results);
			}
		});
	}

	/** After dispose no further result is delivered. */
	public void dispose() {
		// Only stops deliveries; the real helper also unbinds from the billing service and throws
		// on later calls.
		mDisposed = true;
	}

	private static synchronized IabResult consume(Purchase purchase) {
		// Matches the same Purchase object, while the real helper consumes by purchase token.
		if (sOwned.remove(purchase))
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
		return new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned");
	}

	private static synchronized Purchase newPurchase(String itemType, String sku, String developerPayload) {
		sOrderCount++;
		return new Purchase(itemType, sku, "order." + sOrderCount, UUID.randomUUID().toString(), developerPayload);
	}

	/** Delivers a result on the main looper unless the helper was disposed by then. */
	private void post(final Runnable callback) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mDisposed)
					callback.run();
			}
		});
	}

	// ------------------------------------------------------------------ listeners

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}
}
