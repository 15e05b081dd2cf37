/*
 * Loads the memberships that can be bought and lists them with their store titles, descriptions
 * and prices; a choice goes into the cart and opens the gift screen. Loading runs as a chain.
 * onCreateView starts IabHelper setup, and a successful setup hands the helper to StoreActivity
 * and asks the server for memberships. processResponse then collects their ids into skuList and
 * queries the billing inventory, and onQueryInventoryFinished builds one button per id. A failed
 * setup or a failed inventory query shows a dialog whose button closes the store.
 */
package com.torvatia.gaynl.store;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.SkuDetails;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.controller.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * A Fragment for the selection of a type of membership
 *
 */
public class StoreMembershipFragment extends BaseFragment implements IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener, View.OnClickListener, DialogInterface.OnClickListener {
	
	private ArrayList<String> skuList;
	/**
	 * Filled by the inventory query and read again in onClick to turn a tapped button's SKU back
	 * into its details.
	 */
	private Inventory inventory;

	private LinearLayout storeLayout;

	private IabHelper mHelper;

	private static final String TAG = "StoreMembershipFragment";
	private ProgressBar loading;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		if(container == null) {
			return null;
		}

		view = inflater.inflate(R.layout.fragment_store_membership, container, false);
		storeLayout = (LinearLayout)view.findViewById(R.id.LLStore);
		loading = (ProgressBar)view.findViewById(R.id.PBLoading);

		mHelper = new IabHelper(getSherlockActivity(), gaynlApp.getBase64EncodedPublicKey());
		mHelper.startSetup(this);

		return view;
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		if(!result.isSuccess()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getSherlockActivity());
			alert.setIcon(R.drawable.ic_launcher);
			alert.setTitle(R.string.app_name);
			alert.setMessage(getString(R.string.textStoreSetupFailed, result.getResponse()));
			alert.setNeutralButton(R.string.buttonOk, this);
			alert.show();
		} else {
			((StoreActivity)getSherlockActivity()).setHelper(mHelper);
			gayApi.getMemberships(this,getSecret());
		}
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		// Buttons are added in the order of skuList, which is the order of the server's reply
		// rather than of the inventory.
		loading.setVisibility(View.GONE);
		if(result.isFailure()){
			AlertDialog.Builder alert = new AlertDialog.Builder(getSherlockActivity());
			alert.setIcon(R.drawable.ic_launcher);
			alert.setTitle(R.string.app_name);
			alert.setMessage(getString(R.string.textStoreSetupFailed, result.getResponse()));
			alert.setNeutralButton(R.string.buttonOk, this);
			alert.show();
		} else {
			inventory = inv;
			for(int i = 0; i < skuList.size(); i++) {
				SkuDetails skuD = inventory.getSkuDetails(skuList.get(i));
				View button = createSubscriptionButton(skuD.getTitle(),skuD.getDescription(),skuD.getPrice(),skuD.getSku());
				storeLayout.addView(button);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {}

	private View createSubscriptionButton(String title, String subtitle, String price, String sku) {
		View button = LayoutInflater.from(getSherlockActivity()).inflate(R.layout.button_store_membership, null);
		TextView text = (TextView)button.findViewById(R.id.TVTitle);
		text.setText(title);
		text = (TextView)button.findViewById(R.id.TVDesc);
		text.setText(subtitle);
		text = (TextView)button.findViewById(R.id.TVPrice);
		text.setText(price);
		// The SKU serves as the tag so onClick can fetch its details from the inventory.
		button.setTag(sku);
		button.setOnClickListener(this);

		return button;
	}

	@Override
	public void onClick(View v) {
		String tag = (String)v.getTag();
		SkuDetails productDetails = inventory.getSkuDetails(tag);
		HashMap<String,String> product = new HashMap<String, String>();
		product.put(StoreActivity.MEMBERSHIP_TITLE, productDetails.getTitle());
		product.put(StoreActivity.MEMBERSHIP_DESCRIPTION, productDetails.getDescription());
		product.put(StoreActivity.MEMBERSHIP_PRICE, productDetails.getPrice());
		product.put(StoreActivity.MEMBERSHIP_SKU, productDetails.getSku());
		product.put(StoreActivity.MEMBERSHIP_TYPE, productDetails.getType());
		((StoreActivity)getSherlockActivity()).addToCart(product,false);
		
		FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.FLStoreContainer, new StoreGiftFragment(),StoreActivity.TAG_GIFT);
		ft.addToBackStack(StoreActivity.TAG_GIFT);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();
	}

	@Override
	public void processResponse(String resp) {
		try {
			JSONArray productArray = new JSONArray(resp);
			// skuList is rebuilt on every reply before the query starts, so the list the query
			// callback walks is the one just queried.
			skuList = new ArrayList<String>();
			// Get the SKU info
			for(int i = 0; i < productArray.length(); i++) {
				JSONObject product = productArray.getJSONObject(i);
				// Only each entry's "id" is taken; these ids are the SKUs whose details the
				// inventory query fetches.
				skuList.add(product.getString("id"));
			}

			// Look up the SkuDetails for all SKU's
			mHelper.queryInventoryAsync(true, skuList, this);
		} catch (JSONException e) {}
	}

	@Override
	public void serverCallOverload() {
		// Only the spinner is hidden here; the list stays empty and the user can leave with back
		// or up.
		loading.setVisibility(View.GONE);
	}
	
	/**
	 * Lets the helper take purchase results it started; anything else goes to the default
	 * handling.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// pass on the activity result
		if(!mHelper.handleActivityResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Closes the store after either setup error dialog is acknowledged.
		getSherlockActivity().finish();
	}

}
