/*
 * Asks the server for the gifts that go with the membership already in the cart and lists them as
 * buttons. On a choice, it adds the gift to the cart and opens the address screen. onCreateView
 * starts the request, and processResponse builds the buttons from the returned JSON array, which
 * is kept so onClick can look up the chosen entry by its position. When no gifts exist, a single
 * buy button leads straight to checkout without a gift.
 */
package com.torvatia.gaynl.store;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.controller.BaseFragment;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * A Fragment for selection for a gift for a membership.
 *
 */
public class StoreGiftFragment extends BaseFragment implements View.OnClickListener {

	private ProgressBar loading;
	private JSONArray giftArray;
	private LinearLayout storeLayout;
	private TextView titleText;

	private static final String TAG = "StoreGiftFragment";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		if(container == null) {
			return null;
		}

		view = inflater.inflate(R.layout.fragment_store_gift, container, false);
		storeLayout = (LinearLayout)view.findViewById(R.id.LLStore);
		loading = (ProgressBar)view.findViewById(R.id.PBLoading);
		titleText = (TextView)view.findViewById(R.id.TVTitle);
		
		// The membership SKU is in the cart because StoreMembershipFragment adds it before opening
		// this screen.
		String membershipId = ((StoreActivity)getSherlockActivity()).getShoppingCart().get(StoreActivity.TAG_MEMBERSHIP).get(StoreActivity.MEMBERSHIP_SKU);
		gayApi.getGifts(this,membershipId, getSecret());
		
		return view;
	}

	@Override
	public void onClick(View v) {
		// The tag is the gift's index in giftArray; the buy button shown when there are no gifts
		// carries -1 instead.
		int tag = (Integer)v.getTag();
		JSONObject giftObject = null;
		try {
			giftObject = giftArray.getJSONObject(tag);
			HashMap<String,String> gift = new HashMap<String, String>();
			gift.put(StoreActivity.GIFT_NAME, giftObject.getString("name"));
			gift.put(StoreActivity.GIFT_DESCRIPTION, giftObject.getString("description"));
			gift.put(StoreActivity.GIFT_ID, giftObject.getString("giftid"));
			((StoreActivity)getSherlockActivity()).addToCart(gift, true);
			
			FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.FLStoreContainer, new StoreAddressFragment(),StoreActivity.TAG_ADDRESS);
			ft.addToBackStack(StoreActivity.TAG_ADDRESS);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.commit();
		} catch (JSONException e) {
			FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.FLStoreContainer, new StoreCheckoutFragment(),StoreActivity.TAG_CHECKOUT);
			ft.addToBackStack(StoreActivity.TAG_CHECKOUT);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.commit();
		}
	}
	
	private View createGiftButton(String title, String subtitle, int position) {
		View button = LayoutInflater.from(getSherlockActivity()).inflate(R.layout.button_store_membership, null);
		TextView text = (TextView)button.findViewById(R.id.TVTitle);
		text.setText(title);
		text = (TextView)button.findViewById(R.id.TVDesc);
		text.setText(subtitle);
		text = (TextView)button.findViewById(R.id.TVPrice);
		text.setVisibility(View.GONE);
		// The position is stored as the tag so onClick can find the gift's JSON object again.
		button.setTag(position);
		button.setOnClickListener(this);
		
		return button;
	}

	@Override
	public void processResponse(String resp) {
		// The spinner is hidden before parsing, so it disappears even when the reply is not a
		// valid array.
		loading.setVisibility(View.GONE);
		try {
			giftArray = new JSONArray(resp);
			int numGifts = giftArray.length();
			if(numGifts == 0) {
				titleText.setText("Helaas er zijn geen gifts voor dit abonnement");
				Button gift = (Button)LayoutInflater.from(getSherlockActivity()).inflate(R.layout.button, null, false);
				gift.setText(R.string.buttonBuy);
				gift.setTag(-1);
				gift.setOnClickListener(this);
				storeLayout.addView(gift);
			} else {
				titleText.setText(R.string.textStoreSelectGift);
				for(int i = 0; i < numGifts; i++) {
					JSONObject gift = giftArray.getJSONObject(i);
					View button = createGiftButton(gift.getString("name"), gift.getString("description"), i);
					storeLayout.addView(button);
				}
			}
		} catch (JSONException e) {}
	}

	@Override
	public void serverCallOverload() {
		loading.setVisibility(View.GONE);
		// When the server reports overload, the screen is left by going back to the membership
		// list.
		getSherlockActivity().onBackPressed();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {}

}
