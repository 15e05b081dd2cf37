package com.torvatia.gaynl.controller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.util.APICallBackListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract {@link Activity} that holds functions that all other {@link Activity} classes in the application
 * need.
 */
public abstract class BaseActivity extends SherlockFragmentActivity implements APICallBackListener {
	
	//////////////////////////////////////////////////////////////
	// Members
	//////////////////////////////////////////////////////////////
	
	protected SharedPreferences prefs;
	protected GayNLApplication gaynlApp;
	protected GayNL gayApi;
	protected Resources res;
	
	//////////////////////////////////////////////////////////////
	// Activity lifecycle functions
	//////////////////////////////////////////////////////////////
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The manifest's application class must be GayNLApplication, or this cast throws.
		gaynlApp = (GayNLApplication)getApplication();
		prefs = gaynlApp.getPrefs();
		res = getResources();
		gayApi = gaynlApp.getGayApi();
	}
	
	/**
	 * TODO: Connect this to sherlock theme. The drawables are created but not applied to the ActionBar.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			if (prefs.getBoolean(GayNLApplication.PREF_INCOGNITO, false)) {
				new ColorDrawable(getResources().getColor(R.color.incognito_gaynlholo));
			} else {
				new ColorDrawable(getResources().getColor(R.color.orange_gaynlholo));
			}
		}
	}
	
	
	//////////////////////////////////////////////////////////////
	// Other methods
	//////////////////////////////////////////////////////////////
	
	// Check if the login is invalidated.
	private Boolean checkIfLoginInvalidated(String resp) {
		// Only a JSON object whose "authcode" is "401" counts as invalidated. JSON arrays and
		// parse failures count as still logged in.
		boolean invalidated = false;
		try {
			JSONObject jObject = new JSONObject(resp);
			if (jObject.has("authcode")) {
				String authcode = jObject.getString("authcode");
				
				if (authcode.equals("401")) {
					// The stored secret is no longer valid; remove it.
					SharedPreferences.Editor editor = prefs.edit();
					// Removing the secret also triggers GayNLApplication's preference listener,
					// which runs logout because the secret then reads as empty.
					editor.remove("secret");
					editor.commit();
					
					Toast.makeText(this, R.string.textLoginInfoNoLongerValid, Toast.LENGTH_LONG).show();
					// Go back to login activity.
					startActivity(new Intent(this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
					// The activity is finished after the login screen is started, so returning
					// does not land on a screen that needs a login.
					finish();
					invalidated = true;
				}
			}
		} catch (JSONException e) {
			invalidated = false;
		}
		return invalidated;
	}
	
	// Check if the response contains JSON.
	protected Boolean checkIfValidResponse(String resp) {
		// Both a JSON object and a JSON array are accepted. Anything else, including an empty
		// string, is rejected.
		try {
			new JSONObject(resp);
		} catch (JSONException e) {
			try {
				new JSONArray(resp);
			} catch (JSONException e1) {
				return false;
			}
		}
		return true;
	}
	
	
	//////////////////////////////////////////////////////////////
	// Interface functions
	//////////////////////////////////////////////////////////////
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false leaves the item for the activity's fragments to handle.
		return false;
	}
	
	@Override
	public void onNetworkCallComplete(String resp) {
		// A null response is treated as server overload and a non-JSON one as a timeout. A 401
		// response never reaches processResponse.
		if (resp != null) {
			if (checkIfValidResponse(resp)) {
				if (!(checkIfLoginInvalidated(resp))) {
					processResponse(resp);
				}
			} else {
				onNetworkCallTimeout();
			}
		} else {
			Toast.makeText(this, R.string.textServerOverload, Toast.LENGTH_LONG).show();
			serverCallOverload();
		}
	}
	
	@Override
	public void onNetworkCallTimeout() {
		Toast.makeText(this, R.string.textConnectionTimeout, Toast.LENGTH_LONG).show();
		serverCallOverload();
	}
	
	/**
	 * Returns the secret from the {@link SharedPreferences}.
	 * 
	 * @return The secret stored in the {@link SharedPreferences}.
	 */
	protected String getSecret() {
		// Returns an empty string when no secret is stored. The application treats an empty secret
		// as logged out.
		return prefs.getString(GayNLApplication.PREF_SECRET, "");
	}
	
	
	//////////////////////////////////////////////////////////////
	// Abstract methods
	//////////////////////////////////////////////////////////////
	
	/**
	 * Must be overridden and should handle what to do with the response.
	 * 
	 * @param resp The response as a {@link String}.
	 */
	public abstract void processResponse(String resp);
	
	/**
	 * Must be overridden and should handle what to do when the server put load on
	 * the activity.
	 */
	public abstract void serverCallOverload();
	
	
}
