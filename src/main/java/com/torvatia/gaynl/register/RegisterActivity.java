/*
 * Hosts a multi-step sign-up in one container: the user-info step is added first, and each step
 * replaces the one before it while pushing onto the back stack. The steps share one string map
 * held here. Later steps fetch it with getRegistrationData and add keys in place, and the map
 * survives recreation through the saved-state bundle.
 */
package com.torvatia.gaynl.register;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.torvatia.gaynl.R;

import java.util.HashMap;

public class RegisterActivity extends SherlockFragmentActivity {

	public static final String TAG_REGISTER = "reg1";
	public static final String TAG_BIRTHDATE = "reg2";
	public static final String TAG_REGION = "reg3";
	public static final String TAG_PIC = "reg4";
	
	public static final String REG_DATA = "REG_DATA";
	public static final String REG_USERNAME = "username";
	public static final String REG_EMAIL = "email";
	public static final String REG_GENDER = "gender";
	public static final String REG_GENDER_READ = "genderReadable";
	public static final String REG_ORIENTATION = "orientation";
	public static final String REG_ORIENTATION_READ = "orientationReadable";
	public static final String REG_BIRTHDATE = "birthdate";
	public static final String REG_COUNTRY = "country";
	public static final String REG_COUNTRY_READ = "countryReadable";
	public static final String REG_REGION_READ = "regionReadable";
	public static final String REG_REGION = "region";
	public static final String REG_CITY = "city";
	
	/**
	 * Shared answers keyed by the REG_ constants. The first step replaces it with a new map, and
	 * later steps write into that same instance.
	 */
	private HashMap<String, String> registrationData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Null fragments so they will be recreated by the new activity
		if(savedInstanceState != null)
			savedInstanceState.remove("android:support:fragments");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		// Starts empty so the map is never null, even on a restore whose bundle lacks REG_DATA.
		setRegistrationData(new HashMap<String,String>());
		
		// A restore keeps the saved map. Its fragments were dropped above, so every start adds the
		// first step.
		if(savedInstanceState != null && savedInstanceState.getSerializable(REG_DATA) != null)
			setRegistrationData(((HashMap<String,String>) savedInstanceState.getSerializable(REG_DATA)));
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.FLRegisterContainer, new RegisterFragment(), TAG_REGISTER);
		ft.commit();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// HashMap is Serializable, so the whole map rides in the bundle and is read back in
		// onCreate.
		outState.putSerializable(REG_DATA, registrationData);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// The action bar's up arrow acts like Back: it pops the current step off the back stack,
		// or leaves the activity when on the first step.
		case android.R.id.home: {
			onBackPressed();
		} break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}


	public HashMap<String, String> getRegistrationData() {
		return registrationData;
	}


	public void setRegistrationData(HashMap<String, String> registrationData) {
		this.registrationData = registrationData;
	}
}
