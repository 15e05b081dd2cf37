package com.torvatia.gaynl.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.model.User;
import com.torvatia.gaynl.user.UserTabWidget;
import com.torvatia.gaynl.util.APICallBackListener;
import com.torvatia.gaynl.util.UserParser;
import com.torvatia.gaynl.view.HotNotView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller class for the hotnot game. User can view profiles and give an opinion if he finds 
 * the user hot or not.
 * 
 *
 */
public class HotNotFragment extends BaseFragment implements HotNotView.ViewListener {
	
	private static final String TAG = "HotNotFragment";
	
	private HotNotView mView;
	private String mProfileName;
	
	/**
	 * Callback listener, to be used in the hotnot calls
	 */
	private APICallBackListener mHotNotCallbackListener = new APICallBackListener() {
		
		@Override
		public void onNetworkCallTimeout() {
			// A timeout re-enables the vote buttons so the user can vote again.
			mView.setHotNotButtonsEnabled(true);
		}
		
		@Override
		public void onNetworkCallComplete(String response) {
			try {
				JSONObject resp = new JSONObject(response);
				resp.optBoolean("is_match");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			refresh();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
		// The layout's root element must be a HotNotView, or this cast fails. It is inflated
		// without a parent, so the fragment container attaches it.
		mView = (HotNotView) View.inflate(getActivity(), R.layout.fragment_hotnot, null);
		mView.setViewListener(HotNotFragment.this);
		return mView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The first profile is requested only once the view exists, because processResponse writes
		// into mView.
		gayApi.loadHotNotProfile(HotNotFragment.this, getSecret());
	}	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_refresh, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Check for the refresh button
		if (item.getItemId() == R.id.itemRefresh) {
			refresh();
			return true;
		}

		return false;
	}
	
	/**
	 * View received its data. Set the view with the received data.
	 */
	@Override
	public void processResponse(String response) {
		try {
			JSONObject resp = new JSONObject(response);
			// The response must hold a "user" object. On a JSONException the previous profile and
			// mProfileName stay as they were.
			User profile = UserParser.parseJson(resp.getJSONObject("user"));
			mProfileName = profile.getUsername();
			mView.setProfile(profile);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Network call failed. Stop the loading indicator.
	 */
	@Override
	public void serverCallOverload() {
		// Only the loading indicator stops; the profile already shown stays visible.
		mView.setLoading(false);
	}
	
	@Override
	public void onNotClicked() {
		// Votes on whichever profile was parsed last. Before the first response arrives,
		// mProfileName is still null.
		gayApi.sendHotNot(mHotNotCallbackListener,mProfileName, false, getSecret());
	}
	
	@Override
	public void onHotClicked() {
		gayApi.sendHotNot(mHotNotCallbackListener, mProfileName, true, getSecret());
	}
	
	@Override
	public void onProfileClicked() {
		// Start the user profile view
		Intent profile = new Intent(getActivity(), UserTabWidget.class);
		profile.putExtra("profile", mProfileName);
		startActivity(profile);
	}
	
	/**
	 * Retrieve a new profile
	 */
	private void refresh() {
		gayApi.loadHotNotProfile(HotNotFragment.this, getSecret());
	}

}
