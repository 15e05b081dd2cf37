package com.torvatia.gaynl.store;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.android.vending.billing.IabHelper;
import com.torvatia.gaynl.R;

import java.util.HashMap;

/**
 * 
 * Window that shows the full store for membership buying
 *
 */
public class StoreActivity extends SherlockFragmentActivity {

	/**
	 * TAG is kept for logging even though nothing in this class reads it.
	 */
	@SuppressWarnings("unused")
	private static final String TAG = "GayStoreActivity";
	/**
	 * TAG_MEMBERSHIP and TAG_GIFT serve as fragment and back stack tags and also as shopping cart
	 * keys. TAG_INFO is only a cart key.
	 */
	public static final String TAG_MEMBERSHIP = "store.membership";
	public static final String TAG_GIFT = "store.gift";
	public static final String TAG_ADDRESS = "store.address";
	public static final String TAG_CHECKOUT = "store.checkout";
	public static final String TAG_INFO = "store.userinfo";
	
	public static final String GIFT_NAME = "name";
	public static final String GIFT_DESCRIPTION = "descripion";
	public static final String GIFT_ID = "giftid";
	public static final String MEMBERSHIP_TITLE = "title";
	public static final String MEMBERSHIP_DESCRIPTION = "desc";
	public static final String MEMBERSHIP_PRICE = "price";
	public static final String MEMBERSHIP_SKU = "sku";
	public static final String MEMBERSHIP_TYPE = "type";
	public static final String USERINFO_NAME = "username";
	public static final String USERINFO_STREET = "street";
	public static final String USERINFO_ZIPCODE = "zipcode";
	public static final String USERINFO_CITY = "city";
    
	/**
	 * Holds at most one membership, one gift and one address map, keyed by TAG_MEMBERSHIP,
	 * TAG_GIFT and TAG_INFO. Stays null until the first addToCart call.
	 */
	private HashMap<String, HashMap<String, String>> shoppingCart;
	/**
	 * Created by StoreMembershipFragment and handed over only after billing setup succeeds, so it
	 * is null until then. This activity owns it and disposes it.
	 */
	private IabHelper mHelper;
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Dropping the saved fragment state makes the support FragmentManager restore nothing.
		// Without this, a recreated activity would stack restored fragments under the fresh
		// membership fragment added below.
		if (savedInstanceState != null) { 
			savedInstanceState.remove("android:support:fragments");
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store);
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.FLStoreContainer, new StoreMembershipFragment(), TAG_MEMBERSHIP);
		ft.commit();
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(mHelper != null) mHelper.dispose();
		mHelper = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result;
		switch (item.getItemId()) {
		// Up behaves like Back: it pops one store step, or leaves the store from the first screen.
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;
		default:
		    result = super.onOptionsItemSelected(item);
		}

		return result;
	}
	
	/**
	 * Get the IabHelper
	 * @return the IabHelper
	 */
	public IabHelper getHelper() {
		return mHelper;
	}
	
	/**
	 * Set the IabHelper
	 * @param mHelper The IabHelper
	 */
	public void setHelper(IabHelper mHelper) {
		this.mHelper = mHelper;
	}
	
	/**
	 * Add an object to the shopping cart
	 * @param product the product to add
	 * @param gift true if its a gift, false if not
	 */
	public void addToCart(HashMap<String, String> product, boolean gift) {
		if(shoppingCart == null) {
			shoppingCart = new HashMap<String, HashMap<String,String>>();
		}
		// Gifts and memberships are kept under different keys
		String tag = TAG_MEMBERSHIP;
		if(gift) tag = TAG_GIFT;
		// A null product stores nothing, but a membership call still clears the gift below.
		// Picking a membership therefore always starts without a gift.
		if(product != null) shoppingCart.put(tag, product);
		// Nullify the gift if it already exists
		if(!gift) shoppingCart.remove(TAG_GIFT);
	}
	
	/**
	 * Get the shoppingcart
	 * @return the shoppingcart
	 */
	public HashMap<String, HashMap<String, String>> getShoppingCart() {
		return shoppingCart;
	}
	
	/**
	 * Store users address information for gift buying
	 * @param username the fullname
	 * @param street the streetname
	 * @param zipcode The zipcode
	 * @param city The city
	 */
	public void addAddressInfo(String username, String street, String zipcode, String city) {
		HashMap<String, String> userinfo = new HashMap<String, String>();
		userinfo.put(USERINFO_NAME, username);
		userinfo.put(USERINFO_STREET, street);
		userinfo.put(USERINFO_ZIPCODE, zipcode);
		userinfo.put(USERINFO_CITY, city);
		// Requires addToCart to have run first, since the cart is created there. Calling it again
		// replaces the earlier address.
		shoppingCart.put(TAG_INFO, userinfo);
	}
	
	/**
	 * Get the address information
	 * @return A map with all the needed fields. 
	 */
	public HashMap<String,String> getAddressInfo() {
		HashMap<String, String> userinfo = null;
		// Null when the cart has not been created yet or no address was stored.
		if(shoppingCart != null) userinfo = shoppingCart.get(TAG_INFO);
		
		return userinfo;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(mHelper != null) {
			// Pass on the activity result to the helper for handling
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) 
			{
				// Results the helper does not claim are passed to super, so fragments can still
				// receive them.
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
    }

}
