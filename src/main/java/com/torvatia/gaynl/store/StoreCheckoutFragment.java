/*
 * Shows the chosen membership and, when the cart holds a gift, the gift and its delivery address
 * too. It then runs the billing purchase for the membership SKU and reports the finished purchase
 * to the server. Control runs from onClick through launchPurchaseFlow to onIabPurchaseFinished,
 * then for one-time items through consumeAsync and onConsumeFinished, and ends in
 * finalizeCheckout, whose server reply arrives in processResponse. The IabHelper is the one
 * StoreMembershipFragment set up and handed to StoreActivity. Both the success dialog and the
 * final failure dialog finish the activity when their button is pressed.
 */
package com.torvatia.gaynl.store;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Purchase;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.controller.BaseFragment;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 
 * A Fragment for payment confirmation
 *
 */
public class StoreCheckoutFragment extends BaseFragment implements View.OnClickListener, IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnConsumeFinishedListener, DialogInterface.OnClickListener {

	private HashMap<String, String> membership;
	private HashMap<String, String> gift;
	private HashMap<String, String> userinfo;
	/**
	 * Allows exactly one retry of a failed consume before an error dialog is shown; it is reset
	 * each time the view is created.
	 */
	private boolean triedConsume;
	private IabHelper mHelper;
	private static final String TAG = "StoreCheckoutFragment";
	private static final int requestCode = 1990;
	
	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		if(container == null) {
			return null;
		}

		view = inflater.inflate(R.layout.fragment_store_checkout, container, false);
		
		StoreActivity storeAct = (StoreActivity)getSherlockActivity();
		membership = (HashMap<String, String>)storeAct.getShoppingCart().get(StoreActivity.TAG_MEMBERSHIP);

		TextView title = (TextView)view.findViewById(R.id.TVMembershipTitle);
		title.setText(membership.get(StoreActivity.MEMBERSHIP_TITLE));
		title.setVisibility(View.VISIBLE);
		TextView desc = (TextView)view.findViewById(R.id.TVMembershipDescription);
		desc.setText(membership.get(StoreActivity.MEMBERSHIP_DESCRIPTION));
		desc.setVisibility(View.VISIBLE);
		TextView price = (TextView)view.findViewById(R.id.TVMembershipPrice);
		price.setText(membership.get(StoreActivity.MEMBERSHIP_PRICE));
		price.setVisibility(View.VISIBLE);
		
		gift = (HashMap<String, String>)storeAct.getShoppingCart().get(StoreActivity.TAG_GIFT);
		
		if(gift != null) {
			title = (TextView)view.findViewById(R.id.TVGiftTitle);
			title.setText(gift.get(StoreActivity.GIFT_NAME));
			title.setVisibility(View.VISIBLE);
			desc = (TextView)view.findViewById(R.id.TVGiftDescription);
			desc.setText(gift.get(StoreActivity.GIFT_DESCRIPTION));
			desc.setVisibility(View.VISIBLE);
			// The address is read only when a gift is in the cart, because only the gift path
			// passes through the address screen; without a gift, userinfo stays null.
			userinfo = storeAct.getAddressInfo();
			
			TextView user = (TextView)view.findViewById(R.id.TVName);
			user.setText(userinfo.get(StoreActivity.USERINFO_NAME));
			user.setVisibility(View.VISIBLE);
			TextView street = (TextView)view.findViewById(R.id.TVStreetname);
			street.setText(userinfo.get(StoreActivity.USERINFO_STREET));
			street.setVisibility(View.VISIBLE);
			TextView zipcode = (TextView)view.findViewById(R.id.TVZipcode);
			zipcode.setText(userinfo.get(StoreActivity.USERINFO_ZIPCODE) + " " + userinfo.get(StoreActivity.USERINFO_CITY));
			zipcode.setVisibility(View.VISIBLE);
		}
		
		// Add listener to the button
		Button buyButton = (Button)view.findViewById(R.id.BBuy);
		buyButton.setOnClickListener(this);
		
		mHelper = ((StoreActivity)getSherlockActivity()).getHelper();
		triedConsume = false;
		
		return view;
	}
	
	/**
	 * Sends the membership SKU, the purchase token and the order id to the server, plus the gift
	 * id and recipient address when a gift was chosen; the reply is handled in processResponse.
	 */
	private void finalizeCheckout(Purchase purchase) {
		if(gift != null) {
			gayApi.saveGoldmembershipWithGift(this, membership.get(StoreActivity.MEMBERSHIP_SKU), gift.get(StoreActivity.GIFT_ID), userinfo.get(StoreActivity.USERINFO_NAME), userinfo.get(StoreActivity.USERINFO_STREET), userinfo.get(StoreActivity.USERINFO_ZIPCODE), userinfo.get(StoreActivity.USERINFO_CITY), purchase.getToken(), purchase.getOrderId(), getSecret());
		} else {
			gayApi.saveGoldmembership(this, membership.get(StoreActivity.MEMBERSHIP_SKU), purchase.getToken(), purchase.getOrderId(), getSecret());
		}
	}

	@Override
	public void processResponse(String resp) {
		try {
			JSONArray statusArr = new JSONArray(resp);
			// optBoolean(0) yields false when the first element is missing or not a boolean, so
			// only a reply such as [true] counts as success; any other reply leaves the screen as
			// it is.
			boolean status = statusArr.optBoolean(0);
			if(status) {
				gaynlApp.giftSent();
				gaynlApp.setGoldmember(true);
				AlertDialog.Builder alert = new AlertDialog.Builder(getSherlockActivity());
				alert.setIcon(R.drawable.ic_launcher);
				alert.setTitle(R.string.app_name);
				alert.setMessage(R.string.textPurchaseSuccesful);
				// The dialog cannot be cancelled, so the only way out is the OK button, whose
				// handler closes the store.
				alert.setCancelable(false);
				alert.setPositiveButton(R.string.buttonOk, this);
				alert.show();
			}
		} catch (JSONException e) {}
	}

	@Override
	public void serverCallOverload() {}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {}

	@Override
	public void onClick(View v) {
		// The developer payload is the string form of the hash code of getSecret(), which
		// onIabPurchaseFinished compares against the returned payload; the request code lets
		// handleActivityResult recognise this purchase's result.
		mHelper.launchPurchaseFlow(getSherlockActivity(), membership.get(StoreActivity.MEMBERSHIP_SKU), membership.get(StoreActivity.MEMBERSHIP_TYPE), requestCode, this, String.valueOf(getSecret().hashCode()));
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Close the store once the dialog is dismissed
		getSherlockActivity().finish();
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		if (result.isFailure()) {
			// 1 is the billing response code for a cancel by the user
			if(result.getResponse() != 1) {
				Toast.makeText(getSherlockActivity(), getResources().getString(R.string.textPurchaseFailed, result.getResponse()), Toast.LENGTH_SHORT).show();
			}
			return;
		}
		
		// A purchase whose payload differs from the one sent in onClick is rejected with a toast
		// and is neither consumed nor reported to the server.
		if(!info.getDeveloperPayload().equals(String.valueOf(getSecret().hashCode()))) {
			Toast.makeText(getSherlockActivity(), R.string.textPurchaseAuthenticationFailed, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Gift was successfully bought on Google Play, remember it until it has been sent
		if(gift != null && userinfo != null) gaynlApp.giftNotSentYet(gift,userinfo);
			
		// One-time items are consumed first and reported only after the consume succeeds, while
		// subscriptions go straight to finalizeCheckout.
		if("inapp".equals(info.getItemType())) {
			// consume
			mHelper.consumeAsync(info, this);
		} else {
			finalizeCheckout(info);
		}
		
	}

	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		if(result.isSuccess()) {
			finalizeCheckout(purchase);
		} else {
			// The first failure retries the consume once; a second failure shows an error dialog
			// with the response code, whose button finishes the activity without reporting the
			// purchase.
			if(! triedConsume) {
				mHelper.consumeAsync(purchase, this);
				triedConsume = true;
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(getSherlockActivity());
				alert.setIcon(R.drawable.ic_launcher);
				alert.setTitle(R.string.app_name);
				alert.setMessage(getString(R.string.textPurchaseFailed, result.getResponse()));
				alert.setNeutralButton(R.string.buttonOk, this);
				alert.show();
			}
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// pass on the activity result
		if(!mHelper.handleActivityResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data);
    }

}
