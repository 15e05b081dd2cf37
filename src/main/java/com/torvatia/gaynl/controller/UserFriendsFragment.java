/*
 * Lists the friends of the user named in the KEY_USERNAME argument. onCreateView builds the list
 * with an empty adapter and starts the request with this fragment as the callback. processResponse
 * fills the adapter from the JSON array and then asks gayApi to fetch the contacts' images into
 * it. A banner ad is added once the view exists, and tapping a row opens that user's profile.
 */
package com.torvatia.gaynl.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.ad.AdFragment;
import com.torvatia.gaynl.adapter.MainContactAdapter;
import com.torvatia.gaynl.model.User;
import com.torvatia.gaynl.view.MainContactView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UserFriendsFragment extends BaseFragment implements MainContactView.ViewListener {
	
	// Constants
	private static final String TAG = "UserFriendsFragment";
	
	/**
	 * UserProfileActivity fills this argument from the loaded profile.
	 */
	public static final String KEY_USERNAME = "username";
	
	// Views
	private MainContactView mView;
	
	// Adapters
	private MainContactAdapter mAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Initialize view
		mView = (MainContactView) inflater.inflate(R.layout.fragment_contacts, container, false);
    	mView.setViewListener(this);
    	
    	// Initialize adapters
    	mAdapter = new MainContactAdapter(getSherlockActivity(), new JSONArray());
    	mView.setAdapter(mAdapter);
    	
    	// Customize layout
    	mView.setBackgroundResource(R.color.background_gaynlholo);
    	mView.removeFooter();
    	
		String username = getArguments().getString(KEY_USERNAME);
		
		// The request starts in onCreateView, so each new view sends it again.
		gayApi.loadUserFriends(this, username, getSecret());
		
		setHasOptionsMenu(false);
		return mView;
	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Adloading
        AdFragment.show(gaynlApp, getChildFragmentManager(), R.id.AVContacts, AdSize.BANNER);
	}
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();    		
    }

	@Override
	public void processResponse(String resp) {

		// Loading is hidden before parsing, so it goes away even when parsing fails.
		mView.showLoading(false);
		
		try {
			JSONArray contactArray = new JSONArray(resp);
			mAdapter.notifyDataSetChanged(contactArray);
			
			List<String> urls = new ArrayList<String>();
			// Only entries with an "image" field give a URL; optString returns null when the field
			// is missing. Example: three contacts, one without an image, give two URLs.
			for(int i = 0, contactLength = contactArray.length(); i < contactLength; i++) {
				String url = contactArray.getJSONObject(i).optString("image", null);
				if (url != null) urls.add(url);
			}
			gayApi.loadImageList(mAdapter, urls, true);
			
		} catch (JSONException e) {
			// A body that is not a JSON array is reported with the connection-timeout text.
			Toast.makeText(getSherlockActivity(), R.string.textConnectionTimeout, Toast.LENGTH_SHORT).show();
		}
		
	}

	@Override
	public void loadNextPage() {
		
	}

	@Override
	public void serverCallOverload() {
		mView.showLoading(false);
	}

	@Override
	public void profileClicked(int position) {
		// The adapter's item at that position is expected to be a User.
		User selectedUser = (User) mAdapter.getItem(position);

		Intent profileIntent = new Intent(getActivity(), UserProfileActivity.class);
		profileIntent.putExtra(UserProfileActivity.KEY_PROFILENAME, selectedUser.getUsername());
		getSherlockActivity().startActivity(profileIntent);
	}
	
}
