/*
 * Shows a member's profile named by the KEY_PROFILENAME extra and closes at once when that name is
 * null or empty. If a secret is stored it requests the profile; the answer is parsed into mProfile
 * and the profile fragment becomes the base layer. That fragment reports button presses back here,
 * which stack the stats, photos or friends fragment on top or open the messenger. Every path
 * except the initial request reads mProfile, so it relies on the answer having arrived first. A
 * timeout shows a message and closes the screen.
 */
package com.torvatia.gaynl.controller;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.model.Profile;
import com.torvatia.gaynl.util.APICallBackListener;
import com.torvatia.gaynl.util.ProfileParser;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileActivity extends SherlockFragmentActivity implements APICallBackListener, UserProfileFragment.ViewListener {
	
	// Constants
	private static final String TAG = "UserProfileActivity";
	public static final String KEY_PROFILENAME = "profile_name";
	
	// Models
	private Profile mProfile;
	
	// Variables
	private String mProfileName;
	
	// Enums
	private enum FragmentType { PROFILE, STATS, PHOTOS, FRIENDS }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_user);
		
		// getExtras() must be non-null, so the starting intent always needs extras.
		mProfileName = getIntent().getExtras().getString(KEY_PROFILENAME);	
		
		if(mProfileName == null || mProfileName.length() == 0) {
			Log.e(TAG, "No username set! Finishing profile activity");
			finish();
			return;
		}
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(mProfileName);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// With no stored secret no request is made, so only the title and back button appear.
		String secret = PreferenceManager.getDefaultSharedPreferences(this).getString("secret", "");
		if(secret.length() > 0) {
        	GayNL gayApi = ((GayNLApplication)getApplication()).getGayApi();
        	gayApi.loadProfile(this, mProfileName, secret);
        }
	}
	
	/**
	 * Reads mProfile, so it is only valid after onNetworkCallComplete has parsed a profile; the
	 * button callbacks come from the profile fragment, which exists only after that.
	 */
	private void loadFragment(FragmentType type) {
		Fragment fragment = null;
		
		// Create arguments
		Bundle arguments = new Bundle();
		
		switch(type) {
			case FRIENDS:
				fragment = new UserFriendsFragment();
				
				arguments.putString(UserFriendsFragment.KEY_USERNAME, mProfile.getUser().getUsername());
				fragment.setArguments(arguments);
				
				break;
			case PHOTOS:
				fragment = new UserPhotosFragment();
				
				arguments.putParcelableArrayList(UserPhotosFragment.KEY_PHOTOS, mProfile.getPhotos());
				fragment.setArguments(arguments);
				
				break;
			case PROFILE:
				fragment = new UserProfileFragment();
				
				arguments.putParcelable("profile", mProfile);
				fragment.setArguments(arguments);
				
				((UserProfileFragment)fragment).setViewListener(this);
				
				break;
			case STATS:
				fragment = new UserStatsFragment();
				
				arguments.putParcelableArrayList("stats", mProfile.getStats());
				fragment.setArguments(arguments);
				
				break;
		}
		
		if(fragment != null) {
			FragmentManager fm = getSupportFragmentManager();
			
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.FLContent, fragment, null);
			
			// Add to backstack if it's not the profile
			if(type != FragmentType.PROFILE) ft.addToBackStack(null);
			
			// The answer arrives asynchronously and may land after the state has been saved; this
			// commit accepts losing the transaction where a plain commit would throw.
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = false;
		
		switch(item.getItemId()) {
			case android.R.id.home:
				// Go back to parent activity
				onBackPressed();
				handled = true;
        }
		
		// Unlike the other screens, items other than home return false without asking the
		// superclass.
		return handled;
	}
	
	@Override
	public void onNetworkCallComplete(String resp) {
		
		try {
			JSONObject responseObj = new JSONObject(resp);
			mProfile = ProfileParser.parseJson(responseObj);
			
			// An answer without a user, such as for a member who is gone, or one that arrives after
			// the user left, loads no profile.
			if (mProfile.getUser() != null && !isFinishing())
				loadFragment(FragmentType.PROFILE);
		} catch (JSONException e) {
			// A body that is not JSON is only logged and no fragment is shown.
			e.printStackTrace();
		}

	}

	@Override
	public void onNetworkCallTimeout() {
		Toast.makeText(this, R.string.textConnectionTimeout, Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void onStatsButtonClicked() {
		loadFragment(FragmentType.STATS);
	}

	@Override
	public void onPhotosButtonClicked() {
		loadFragment(FragmentType.PHOTOS);
	}

	@Override
	public void onFriendsButtonClicked() {
		loadFragment(FragmentType.FRIENDS);
	}

	@Override
	public void onMessageButtonClicked() {
		Intent intent = new Intent(this, MessengerActivity.class);
		// The messenger receives the name under the key "profilename", not KEY_PROFILENAME.
		intent.putExtra("profilename", mProfile.getUser().getUsername());
		startActivity(intent);
	}
	
}
