package com.torvatia.gaynl.controller;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdSize;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.ad.AdFragment;
import com.torvatia.gaynl.adapter.MainContactAdapter;
import com.torvatia.gaynl.model.User;
import com.torvatia.gaynl.view.MainContactView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The controller class of the Contact list in the main drawer. This class handles all the logic to be done.
 * 
 *
 */
public class MainContactFragment extends BaseFragment implements MainContactView.ViewListener {

	private static final String TAG = "ContactFragment";
	
	private MainContactAdapter mAdapter;
	private IntentFilter mFilter;
	private ContactReceiver mReceiver;
	private MainContactView mMainView;
	private int mPageNr;
	private JSONArray mContactArray;
	private boolean mSortedAlphabetical;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container, no view is created and the fields below stay null.
		if (container == null) {
			return null;
		}

		mMainView = (MainContactView) inflater.inflate(R.layout.fragment_contacts, container, false);
		mMainView.setViewListener(this);
		
		// Register a listener for new messages
		mReceiver = new ContactReceiver();
		// The action must match the broadcast sent for new messages. The receiver is registered in
		// onResume and unregistered in onPause; those calls must stay paired, since unregistering
		// a receiver that is not registered throws.
		mFilter = new IntentFilter("com.torvatia.gaynl.NEW_MESSAGES");

		// Instantiate some stuff
		mContactArray = new JSONArray();
		mAdapter = new MainContactAdapter(getSherlockActivity(), mContactArray);
		mMainView.setAdapter(mAdapter);
		mPageNr = 1;
		return mMainView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Display advertisement
		AdFragment.show(gaynlApp, getChildFragmentManager(), R.id.AVContacts, new AdSize(320, 100));
	}

	/**
	 * If this view becomes active again, reload the contacts.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Reloads the current mPageNr, not page 1. After scrolling to page 3, a resume fetches
		// page 3 and merges it into the list.
		gayApi.loadContacts(MainContactFragment.this, mPageNr, getSecret());

		// Register for new messages
		getSherlockActivity().registerReceiver(mReceiver, mFilter);
	}

	/**
	 * When the view is no longer active, stop listening for new messages.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Stop listening for new messages
		getActivity().unregisterReceiver(mReceiver);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Inflate the menu for this view
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_contacts, menu);
	}
	
	/**
	 * Prepare the menu for this view. If the list is sorted alphabetical, show the button to sort
	 * by online, and vice versa.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.itemSortAlphabetical).setVisible(!mSortedAlphabetical);
		menu.findItem(R.id.itemSortOnline).setVisible(mSortedAlphabetical);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Check for the refresh button
		if (item.getItemId() == R.id.itemRefresh) {
			refresh();
		} else if (item.getItemId() == R.id.itemSortAlphabetical)  {
			mAdapter.sortAlphabetical();
			mSortedAlphabetical = true;
			getSherlockActivity().supportInvalidateOptionsMenu();
		} else if (item.getItemId() == R.id.itemSortOnline) {
			mAdapter.sortOnline();
			mSortedAlphabetical = false;
			getSherlockActivity().supportInvalidateOptionsMenu();
		} else {
			result = false;
		}
		return result;
	}
	
	@Override
	public void loadNextPage() {
		// Load more contacts from the API
		mPageNr++;
		gayApi.loadContacts(MainContactFragment.this, mPageNr, getSecret());
	}
	
	@Override
	public void profileClicked(int position) {
		// 	On click, view the clicked users profile.
		User selectedUser = (User) mAdapter.getItem(position);
		
		int newMessages = selectedUser.getMessages();
		
		// Start the user profile view
		Intent profile = new Intent(getActivity(), UserProfileActivity.class);
		profile.putExtra("profile_name", selectedUser.getUsername());
		profile.putExtra("newMessages", newMessages);

		// Say we read them all
		if (newMessages > 0) {
			// Subtracts this contact's unread count from the global total. cancelAll clears every
			// notification of the app, not only this contact's.
			gaynlApp.setNrOfNewMessages(gaynlApp.getNrOfNewMessages() - newMessages);
			mContactArray = new JSONArray();
			mPageNr = 1;
			((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		}
		
		startActivity(profile);
	}
	
	/**
	 * Call the API, to refresh the contacts list.
	 */
	private void refresh() {
		mPageNr = 1;
		mMainView.showLoading(true);
		mContactArray = new JSONArray();
		gayApi.loadContacts(MainContactFragment.this, mPageNr, getSecret());
	}
	
	/**
	 * Call failed
	 */
	@Override
	public void serverCallOverload() {
		// Dismiss the refresh indicator
		if (!isAdded() || isDetached() || getSherlockActivity() == null)
			return;
		((MainDrawerActivity) getSherlockActivity()).doneLoading();
		mMainView.showLoading(false);
	}
	
	/**
	 * View has received data.
	 */
	@Override
	public void processResponse(String response) {
		// A response can arrive after the fragment is detached. The cast also requires the host
		// activity to be a MainDrawerActivity.
		if (!isAdded() || isDetached() || getSherlockActivity() == null)
			return;
		((MainDrawerActivity) getSherlockActivity()).doneLoading();
		mMainView.showLoading(false);
		
		// Clear the array if we're loading the first page
		if(mPageNr == 1 && mContactArray.length() != 0) {
			mContactArray = new JSONArray();
		}
		
		// Load the contacts
		try {
			if(mContactArray.length() == 0) {
				mContactArray = new JSONArray(response);
			} else {
				JSONArray tempArray = new JSONArray(response);
				if (tempArray.length() > 0 && !mContactArray.equals(tempArray)) {
					// Merge the received contacts into the list
					for(int i = 0, tempLength = tempArray.length(); i < tempLength; i++) {
						JSONObject tempObject = tempArray.getJSONObject(i);
						Boolean inserted = false;
						
						// Check if a friend already exists in the curList, if so, replace it
						// else, just add it at the end of our list
						for(int j = 0, contactLength = mContactArray.length(); j < contactLength; j++) {
							String curName = mContactArray.getJSONObject(j).getString("username");
							if(tempObject.getString("username").equals(curName)) {
								mContactArray.put(j, tempObject);
								inserted = true;
								break;
							}
						}
						
						if(!inserted) {
							mContactArray.put(tempArray.get(i));
						}
					}
				}
			}
			
			// Only the exact text "[]" counts as an empty page.
			if(response.equals("[]") && mPageNr > 1) {
				mPageNr--;
			}
			
			// Start collecting images
			mAdapter.notifyDataSetChanged(mContactArray);
			List<String> urls = new ArrayList<String>();
			
			for(int i = 0, contactLength = mContactArray.length(); i < contactLength; i++) {
				String imgUrl = mContactArray.getJSONObject(i).optString("image", null);
				if(imgUrl != null) {
					urls.add(imgUrl);
				}
			}
			
			// Image URLs are collected for the whole list, not just the page that arrived.
			gayApi.loadImageList(mAdapter, urls, true);
		} catch (Exception e) {
		}
	}
	
	/**
	 * The receiver which listens to new messages.
	 */
	class ContactReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Refresh the view
			mPageNr = 1;
			gayApi.loadContacts(MainContactFragment.this, mPageNr, getSecret());

		}
	}

}
