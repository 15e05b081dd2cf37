/*
 * Collects a gift recipient's first name, last name, street, zipcode and city. Once all five are
 * filled in, it stores them in the hosting StoreActivity's cart and opens the checkout screen. It
 * is reached from the gift list after a gift was added to the cart, so the cart already exists
 * when addAddressInfo writes into it. The checkout transaction goes on the back stack, so going
 * back returns here.
 */
package com.torvatia.gaynl.store;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.controller.BaseFragment;

/**
 * 
 * A Fragment for getting addres information for gift ordering
 *
 */
public class StoreAddressFragment extends BaseFragment implements View.OnClickListener {

	private EditText firstnameText;
	private EditText lastnameText;
	private EditText streetText;
	private EditText zipcodeText;
	private EditText cityText;

	private static final String TAG = "StoreAddressFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		if(container == null) {
			return null;
		}
		
		view = inflater.inflate(R.layout.fragment_store_address, container, false);
		firstnameText  = (EditText)view.findViewById(R.id.ETFirstName);
		lastnameText   = (EditText)view.findViewById(R.id.ETLastName);
		streetText     = (EditText)view.findViewById(R.id.ETStreetAddress);
		zipcodeText    = (EditText)view.findViewById(R.id.ETZipcode);
		cityText	   = (EditText)view.findViewById(R.id.ETCity);
		
		Button buy = (Button)view.findViewById(R.id.BBuy);
		buy.setOnClickListener(this);
		
		return view;
	}

	@Override
	public void processResponse(String resp) {}

	@Override
	public void serverCallOverload() {}

	@Override
	public void onPause() {
		super.onPause();
		// Any view in the window gives the token needed to close the soft keyboard; the city field
		// is used so the keyboard does not stay open over the next screen.
		InputMethodManager imm = (InputMethodManager)getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(cityText.getWindowToken(), 0);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {}

	@Override
	public void onClick(View v) {
		// Each of the five fields must hold at least one character; otherwise a toast is shown and
		// the cart is left unchanged.
		if(firstnameText.length() > 0 && streetText.length() > 0 && zipcodeText.length() > 0 && lastnameText.length() > 0 && cityText.length() > 0) {
			// First and last name are joined with one space, e.g. "Ann" and "Lee" become "Ann
			// Lee", and stored as the single name field.
			String username = firstnameText.getText().toString() + " " + lastnameText.getText().toString();
			String street = streetText.getText().toString();
			String zipcode = zipcodeText.getText().toString();
			String city = cityText.getText().toString();
			((StoreActivity)getSherlockActivity()).addAddressInfo(username,street,zipcode,city);
			FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.FLStoreContainer, new StoreCheckoutFragment(),StoreActivity.TAG_CHECKOUT);
			ft.addToBackStack(StoreActivity.TAG_CHECKOUT);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.commit();
		} else {
			Toast.makeText(getSherlockActivity(), R.string.textFieldsEmpty, Toast.LENGTH_SHORT).show();
		}
	}

}
