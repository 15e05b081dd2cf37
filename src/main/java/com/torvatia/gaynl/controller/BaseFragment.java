package com.torvatia.gaynl.controller;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.util.APICallBackListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract {@link SherlockFragment} that holds functions that all other {@link SherlockFragment} classes in the application
 * need.
 */
public abstract class BaseFragment extends SherlockFragment implements APICallBackListener {
	
	//////////////////////////////////////////////////////////////
	// Members
	//////////////////////////////////////////////////////////////
	
	protected SharedPreferences prefs;
	protected GayNLApplication gaynlApp;
	protected GayNL gayApi;
	protected Resources res;
	
	//////////////////////////////////////////////////////////////
	// Fragment lifecycle functions
	//////////////////////////////////////////////////////////////
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The activity is attached during onCreate, so getSherlockActivity is not null here.
		gaynlApp = (GayNLApplication)getSherlockActivity().getApplication();
		prefs = gaynlApp.getPrefs();
		res = getResources();
		gayApi = gaynlApp.getGayApi();
		
		// This is needed for onCreateOptionsMenu to work properly.
		setHasOptionsMenu(true);
	}
	
	/**
	 * TODO: Connect this to sherlock theme. The drawables are created but not applied to the ActionBar.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		SherlockFragmentActivity context = getSherlockActivity();
		if (context != null) {
			ActionBar ab = context.getSupportActionBar();
			if (ab != null) {
				if (prefs.getBoolean(GayNLApplication.PREF_INCOGNITO, false)) {
					new ColorDrawable(getResources().getColor(R.color.incognito_gaynlholo));
				} else {
					new ColorDrawable(getResources().getColor(R.color.orange_gaynlholo));
				}
			}
		}
	}
	
	
	//////////////////////////////////////////////////////////////
	// Other methods
	//////////////////////////////////////////////////////////////
	
	// Check if the login is invalidated.
	private Boolean checkIfLoginInvalidated(String resp) {
		// Unlike BaseActivity, this only clears the secret. There is no toast or navigation;
		// logout follows from the preference listener.
		boolean invalidated = false;
		try {
			JSONObject jObject = new JSONObject(resp);
			if (jObject.has("authcode")) {
				String authcode = jObject.getString("authcode");
				
				if (authcode.equals("401")) {
					// The stored secret is no longer valid; remove it.
					SharedPreferences.Editor editor = prefs.edit();
					editor.remove("secret");
					editor.commit();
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
		// Both a JSON object and a JSON array are accepted. Anything else is rejected.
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
	
	/**
	 * Refreshes the fragment.<br/>
	 * Can of course also be overridden if custom things should be called.
	 */
	public void refreshFragment() {
		
	}
	
	
	//////////////////////////////////////////////////////////////
	// Interface functions
	//////////////////////////////////////////////////////////////
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false leaves the item for the activity or other fragments to handle.
		return false;
	}
	
	@Override
	public void onNetworkCallComplete(String resp) {
		if (resp != null) {
			if (checkIfValidResponse(resp)) {
				if (!(checkIfLoginInvalidated(resp))) {
					processResponse(resp);
				}
			} else {
				onNetworkCallTimeout();
			}
		} else {
			// A response can arrive after the fragment is detached. The toast is then skipped, but
			// serverCallOverload still runs, so subclasses must cope with having no activity.
			if (getSherlockActivity() != null) {
				Toast.makeText(getSherlockActivity(), R.string.textServerOverload, Toast.LENGTH_LONG).show();
			}
			serverCallOverload();
		}
	}
	
	@Override
	public void onNetworkCallTimeout() {
		// The same detached case as above: the toast is skipped and serverCallOverload still runs.
		if (getSherlockActivity() != null) {
			Toast.makeText(getSherlockActivity(), R.string.textConnectionTimeout, Toast.LENGTH_LONG).show();
		}
		serverCallOverload();
	}
	
	/**
	 * Returns the secret from the {@link SharedPreferences}.
	 * 
	 * @return The secret stored in the {@link SharedPreferences}.
	 */
	protected String getSecret() {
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
