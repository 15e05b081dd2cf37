/*
 * Robolectric tests drive the store from its membership list through the gift list and address
 * form to the checkout and payment. Billing goes through IabHelper, whose static calls reset it,
 * mark a sku as paid or add owned purchases, so each test sets these before opening the store.
 * Every step is a fragment found by tag, and a step's view only counts once its fragment is
 * resumed. The helpers press a button by its title and wait for the next step, fill the address
 * form, and query the purchases billing still holds. Two tests rerun the application's onCreate to
 * check how purchases left over from an earlier run are saved.
 */
package com.torvatia.gaynl.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.Inventory;
import com.torvatia.gaynl.AppTest;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.controller.GayNLApplication;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import apistub.State.Member;

public class StoreActivityTest extends AppTest {

	private Member sem;

	@Before
	public void logInSem() {
		// Billing state is static, so it is reset before every test to keep paid skus and owned
		// purchases from leaking between tests.
		IabHelper.reset();
		loginAs("Sem");
		sem = API.state().member("Sem");
	}

	@Test
	public void storeShowsOneButtonPerMembership() {
		LinearLayout list = list(openStore(), StoreActivity.TAG_MEMBERSHIP);
		// Memberships are listed in this order, each titled "Product " plus its sku.
		String[] skus = { "1r", "3", "6" };
		for (int i = 0; i < skus.length; i++) {
			assertEquals("Product " + skus[i], text(list.getChildAt(i), R.id.TVTitle));
			// Each price is one digit followed by .99.
			assertTrue(text(list.getChildAt(i), R.id.TVPrice).matches("\\d\\.99"));
		}
	}

	@Test
	public void chosenGiftLeadsThroughTheAddressFormToTheCheckout() {
		StoreActivity store = openStore();
		// The 3 membership leads to a gift step with two gifts; the 1r membership's gift step
		// holds only a buy button.
		choose(store, StoreActivity.TAG_MEMBERSHIP, "Product 3", StoreActivity.TAG_GIFT);
		LinearLayout gifts = list(store, StoreActivity.TAG_GIFT);
		assertEquals(2, gifts.getChildCount());
		assertEquals("Mok", text(gifts.getChildAt(0), R.id.TVTitle));
		choose(store, StoreActivity.TAG_GIFT, "T-shirt", StoreActivity.TAG_ADDRESS);
		View checkout = fillAddress(store, "Dorp");

		assertEquals("Product 3", text(checkout, R.id.TVMembershipTitle));
		assertEquals("T-shirt", text(checkout, R.id.TVGiftTitle));
		assertEquals("Jan Jansen", text(checkout, R.id.TVName));
		assertEquals("Dorpsstraat 1", text(checkout, R.id.TVStreetname));
		assertEquals("1234 AB Dorp", text(checkout, R.id.TVZipcode));
	}

	@Test
	public void unpaidPurchaseFailsAndLeavesTheMemberAsHeWas() {
		StoreActivity store = openStore();
		choose(store, StoreActivity.TAG_MEMBERSHIP, "Product 1r", StoreActivity.TAG_GIFT);
		assertEquals(1, list(store, StoreActivity.TAG_GIFT).getChildCount());
		// With no gift to choose, the buy button goes straight to the checkout, where the gift
		// title is hidden.
		View checkout = choose(store, StoreActivity.TAG_GIFT, store.getString(R.string.buttonBuy), StoreActivity.TAG_CHECKOUT);
		assertEquals(View.GONE, checkout.findViewById(R.id.TVGiftTitle).getVisibility());

		checkout.findViewById(R.id.BBuy).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// The failure shows only a toast, formatted with the argument 6, and no dialog; the member
		// is not gold and nothing is saved.
		assertEquals(store.getString(R.string.textPurchaseFailed, 6), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(sem.gold);
		assertTrue(sem.purchases.isEmpty());
		assertFalse(app().isGoldmember());
	}

	@Test
	public void paidPurchaseIsConsumedSavedWithItsGiftAndMakesTheMemberGold() {
		// Only sku 6 is marked as paid, so only this purchase can succeed.
		IabHelper.setPaid("6", true);
		StoreActivity store = openStore();
		choose(store, StoreActivity.TAG_MEMBERSHIP, "Product 6", StoreActivity.TAG_GIFT);
		choose(store, StoreActivity.TAG_GIFT, "Hoodie", StoreActivity.TAG_ADDRESS);
		fillAddress(store, "Dorp").findViewById(R.id.BBuy).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(store.getString(R.string.textPurchaseSuccesful), shadowOf(dialog).getMessage());
		Map<String, String> saved = sem.purchases.get(0);
		assertEquals("6", saved.get("membershipid"));
		// The hoodie is saved under gift id 3, together with the address fields entered.
		assertEquals("3", saved.get("giftid"));
		// The four address fields are joined into one string so one assertion compares them all;
		// the zipcode is stored apart from the city.
		assertEquals("Jan Jansen|Dorpsstraat 1|1234 AB|Dorp", saved.get("name") + "|" + saved.get("streetaddress") + "|" + saved.get("zipcode") + "|" + saved.get("city"));
		assertTrue(sem.gold);
		assertTrue(app().isGoldmember());
		// The purchase was consumed, so billing holds no owned purchase any more.
		assertTrue(ownedPurchases().getAllPurchases().isEmpty());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(store.isFinishing());
	}

	@Test
	public void startUpConsumesAndSavesAPurchaseLeftOver() {
		// The main looper is run empty before the left-over purchase is arranged.
		shadowOf(Looper.getMainLooper()).idle();
		IabHelper.addOwnedPurchase("1r", "");
		// Calling onCreate again reruns the application's start-up path, which picks up the owned
		// purchase.
		app().onCreate();
		waitFor(() -> !sem.purchases.isEmpty());

		assertEquals("1r", sem.purchases.get(0).get("membershipid"));
		assertFalse(sem.purchases.get(0).get("token").isEmpty());
		assertTrue(sem.gold);
		assertTrue(ownedPurchases().getAllPurchases().isEmpty());
	}

	@Test
	public void addressFormWantsEveryFieldAndAnotherMembershipDropsTheGift() {
		StoreActivity store = openStore();
		choose(store, StoreActivity.TAG_MEMBERSHIP, "Product 3", StoreActivity.TAG_GIFT);
		choose(store, StoreActivity.TAG_GIFT, "Mok", StoreActivity.TAG_ADDRESS);
		// An empty city makes fillAddress return the form itself, and buying is refused with a
		// toast instead of reaching the checkout.
		fillAddress(store, "").findViewById(R.id.BBuy).performClick();
		assertEquals(store.getString(R.string.textFieldsEmpty), ShadowToast.getTextOfLatestToast());
		assertNull(view(store, StoreActivity.TAG_CHECKOUT));

		// Each back waits until the previous step is resumed and its list refilled: two gifts,
		// then three memberships.
		store.onBackPressed();
		waitFor(() -> view(store, StoreActivity.TAG_GIFT) != null && list(store, StoreActivity.TAG_GIFT).getChildCount() == 2);
		store.onBackPressed();
		waitFor(() -> view(store, StoreActivity.TAG_MEMBERSHIP) != null && list(store, StoreActivity.TAG_MEMBERSHIP).getChildCount() == 3);
		// Choosing the gift-less membership now leaves no earlier gift on the checkout.
		choose(store, StoreActivity.TAG_MEMBERSHIP, "Product 1r", StoreActivity.TAG_GIFT);
		View checkout = choose(store, StoreActivity.TAG_GIFT, store.getString(R.string.buttonBuy), StoreActivity.TAG_CHECKOUT);
		assertEquals("Product 1r", text(checkout, R.id.TVMembershipTitle));
		assertEquals(View.GONE, checkout.findViewById(R.id.TVGiftTitle).getVisibility());
	}

	@Test
	public void startUpSavesAPendingGiftWithOnePurchaseOnly() {
		shadowOf(Looper.getMainLooper()).idle();
		HashMap<String, String> gift = new HashMap<String, String>(), address = new HashMap<String, String>();
		gift.put(StoreActivity.GIFT_ID, "3");
		address.put(StoreActivity.USERINFO_NAME, "Jan Jansen");
		address.put(StoreActivity.USERINFO_STREET, "Dorpsstraat 1");
		address.put(StoreActivity.USERINFO_ZIPCODE, "1234 AB");
		address.put(StoreActivity.USERINFO_CITY, "Dorp");
		// A gift waits to be sent, and two purchases of sku 6 are owned. Start-up saves both
		// purchases but attaches the gift to just one.
		app().giftNotSentYet(gift, address);
		IabHelper.addOwnedPurchase("6", "");
		IabHelper.addOwnedPurchase("6", "");
		app().onCreate();
		waitFor(() -> sem.purchases.size() == 2);

		int withGift = 0;
		for (Map<String, String> saved : sem.purchases) {
			if (saved.containsKey("giftid")) {
				withGift++;
				assertEquals("3|Jan Jansen|Dorp", saved.get("giftid") + "|" + saved.get("name") + "|" + saved.get("city"));
			}
		}
		assertEquals(1, withGift);
	}

	private static GayNLApplication app() {
		return (GayNLApplication) getApplication();
	}

	/** Opens the store by its intent and waits for its membership buttons. */
	private static StoreActivity openStore() {
		StoreActivity store = Robolectric.buildActivity(StoreActivity.class, new Intent(getApplication(), StoreActivity.class)).setup().get();
		waitFor(() -> list(store, StoreActivity.TAG_MEMBERSHIP).getChildCount() > 0);
		return store;
	}

	/** Presses the button of the step's list that shows title, and waits for the next step (and its list). */
	private static View choose(StoreActivity store, String step, String title, String next) {
		LinearLayout list = list(store, step);
		for (int i = 0; i < list.getChildCount(); i++) {
			View button = list.getChildAt(i);
			// A step's button is either a plain TextView, such as the buy button, or a row holding
			// a TVTitle. Every matching button is clicked.
			if (title.equals(button instanceof TextView ? ((TextView) button).getText().toString() : text(button, R.id.TVTitle))) {
				button.performClick();
			}
		}
		// Steps without an LLStore list, such as the address form and the checkout, only need
		// their view to be resumed.
		waitFor(() -> view(store, next) != null && (list(store, next) == null || list(store, next).getChildCount() > 0));
		return view(store, next);
	}

	/** Fills in the address form (city as given) and presses its button. */
	private static View fillAddress(StoreActivity store, String city) {
		View form = view(store, StoreActivity.TAG_ADDRESS);
		int[] fields = { R.id.ETFirstName, R.id.ETLastName, R.id.ETStreetAddress, R.id.ETZipcode, R.id.ETCity };
		String[] values = { "Jan", "Jansen", "Dorpsstraat 1", "1234 AB", city };
		for (int i = 0; i < fields.length; i++) {
			((EditText) form.findViewById(fields[i])).setText(values[i]);
		}
		form.findViewById(R.id.BBuy).performClick();
		// An empty field means no checkout follows, so the form is returned without waiting.
		if (city.isEmpty()) return form;
		waitFor(() -> view(store, StoreActivity.TAG_CHECKOUT) != null);
		return view(store, StoreActivity.TAG_CHECKOUT);
	}

	/** The purchases the billing store still holds unconsumed. */
	private static Inventory ownedPurchases() {
		// A one-element array lets the callback lambda store the inventory, which the wait then
		// polls for.
		Inventory[] inventory = new Inventory[1];
		new IabHelper(getApplication(), "").queryInventoryAsync((result, inv) -> inventory[0] = inv);
		waitFor(() -> inventory[0] != null);
		return inventory[0];
	}

	private static View view(StoreActivity store, String tag) {
		Fragment fragment = store.getSupportFragmentManager().findFragmentByTag(tag);
		// A fragment that is absent or not resumed yields null, so the waits see a step only once
		// it is really on screen.
		return fragment == null || !fragment.isResumed() ? null : fragment.getView();
	}

	private static LinearLayout list(StoreActivity store, String tag) {
		return (LinearLayout) view(store, tag).findViewById(R.id.LLStore);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
