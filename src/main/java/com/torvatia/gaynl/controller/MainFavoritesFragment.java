/*
 * Shows the user's favorites list in pages, but only for gold members. Others see a member-status
 * view and a button that opens a prefilled text message. onResume requests the current page
 * through gayApi, and the reply arrives in processResponse, which rebuilds or merges
 * favoritesArray, pushes it into the adapter and queues the entries' images. pageNr is shared
 * state: loadNextPage raises it, refresh and some profile clicks reset it to 1, and an empty page
 * steps it back. The host MainDrawerActivity is told through doneLoading() to end the refresh
 * spinner when a reply or an overload arrives.
 */
package com.torvatia.gaynl.controller;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.torvatia.gaynl.adapter.MainFavoritesAdapter;
import com.torvatia.gaynl.model.User;
import com.torvatia.gaynl.view.MainFavoritesView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainFavoritesFragment extends BaseFragment implements MainFavoritesView.ViewListener {

	private static final String TAG = "FavoritesFragment";

	private MainFavoritesView mView;
	/**
	 * Holds every entry loaded so far across pages. The adapter is handed this array again after
	 * each change, since the field is often replaced with a new array.
	 */
	private JSONArray favoritesArray;
	private MainFavoritesAdapter mAdapter;
	private int pageNr;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// With no container there is nothing to attach to, so no view, adapter or page state is
		// set up.
		if (container == null) {
			return null;
		}

		mView = (MainFavoritesView) inflater.inflate(R.layout.fragment_favorites, container, false);
		mView.setViewListener(this);

		favoritesArray = new JSONArray();
		mAdapter = new MainFavoritesAdapter(getSherlockActivity(), favoritesArray);
		mView.setAdapter(mAdapter);

		pageNr = 1;

		return mView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		AdFragment.show(gaynlApp, getChildFragmentManager(), R.id.AVFavorites, AdSize.BANNER);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloads on every resume with the current pageNr, so returning from a profile after
		// profileClicked reset it fetches page 1 afresh.
		if (gaynlApp.isGoldmember()) {
			mView.setMemberStatus(true);
			loadFavorites();
		} else {
			mView.setMemberStatus(false);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private void loadFavorites() {
		if (gaynlApp.isLoggedIn()) {
			gayApi.loadFavorites(this, pageNr, getSecret());
		}
	}

	@Override
	public void processResponse(String resp) {
		// A reply can arrive after the fragment has detached. Returning early keeps the host cast
		// and the view calls from running without an activity.
		if (getSherlockActivity() == null) {
			return;
		}
		
		((MainDrawerActivity) getSherlockActivity()).doneLoading();
		mView.showLoading(false);
		
		// A page-1 reply replaces the whole list instead of merging into it.
		if (pageNr == 1) {
			if (favoritesArray.length() != 0) {
				favoritesArray = new JSONArray();
			}
		}
		
		try {
			if (favoritesArray.length() == 0) {
				favoritesArray = new JSONArray(resp);
			} else {
				JSONArray tempArray;
				
				tempArray = new JSONArray(resp);
				if (tempArray.length() > 0) {
					if (!favoritesArray.equals(tempArray)) {
						int tempLength = tempArray.length();
						// Merges by the "username" field: a match overwrites that slot, and
						// anything else is appended. For example, list [a, b] and page [b', c]
						// give [a, b', c].
						for (int i = 0; i < tempLength; i++) {
							JSONObject tempObject = tempArray.getJSONObject(i);
							Boolean inserted = false;
							int favoritesLength = favoritesArray.length();
							for(int j = 0; j < favoritesLength; j++) {
								String curName = favoritesArray.getJSONObject(j).getString("username");
								if (tempObject.getString("username").equals(curName)){
									favoritesArray.put(j, tempObject);
									inserted = true;
									break;
								}
							}
							if (!inserted) {
								favoritesArray.put(tempArray.get(i));
							}
						}
					}
				}
			}
			
			// Only the exact text "[]" counts as empty. Stepping back, for example from 3 to 2,
			// makes the next loadNextPage() ask for page 3 again.
			if (resp.equals("[]") && pageNr > 1) {
				pageNr--;
			}

			mAdapter.notifyDataSetChanged(favoritesArray);


			final List<String> urls = new ArrayList<String>();
			// An entry without "image" adds no url.
			for (int i = 0, length = favoritesArray.length(); i < length; i++) {
				final String imgUrl = favoritesArray.getJSONObject(i).optString("image", null);
				if (imgUrl != null) {
					urls.add(imgUrl);
				}
			}
			gayApi.loadImageList(mAdapter, urls, true);
		} catch (Exception e) {
			// Do nothing
		}
	}

	@Override
	public void serverCallOverload() {
		// Stops both the action-bar spinner and the view's loading state when the server reports
		// an overload.
		if (getSherlockActivity() != null)
			((MainDrawerActivity) getSherlockActivity()).doneLoading();
		mView.showLoading(false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Non-members get a menu without the refresh item, so the host's mRefreshItem stays null
		// and doneLoading() has nothing to clear.
		if (gaynlApp.isGoldmember()) {
			inflater.inflate(R.menu.menu_refresh, menu);
		} else {
			inflater.inflate(R.menu.menu, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rVal;
		
		rVal = false;

		if (item.getItemId() == R.id.itemRefresh) {
			refresh();
			rVal = true;
		}

		return rVal;
	}

	private void refresh() {
		pageNr = 1;
		mView.showLoading(true);
		// Clearing the array here means the reply is taken whole as the new list.
		favoritesArray = new JSONArray();
		loadFavorites();
	}

	@Override
	public void loadNextPage() {
		pageNr++;
		loadFavorites();
	}

	@Override
	public void profileClicked(int position) {
		User user;
		Intent profileIntent;
		int newMessages;

		user = (User) mAdapter.getItem(position);
		newMessages = user.getMessages();
		
		profileIntent = new Intent(getActivity(), UserProfileActivity.class);
		profileIntent.putExtra("profile_name", user.getUsername());
		profileIntent.putExtra("newMessages", newMessages);
		
		// When the favorite had unread messages, the app-wide counter drops by that many and the
		// list and page reset, so the next resume reloads from page 1. All notifications this app
		// has shown are also cancelled.
		if (newMessages > 0) {
			gaynlApp.setNrOfNewMessages(gaynlApp.getNrOfNewMessages() - newMessages);
			this.favoritesArray = new JSONArray();
			pageNr = 1;
			((NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		}
		
		startActivity(profileIntent);
	}

	@Override
	public void buyGoldButtonClicked() {
		Intent textIntent;
		
		textIntent = new Intent(Intent.ACTION_VIEW);
		textIntent.setData(Uri.parse("sms:3434"));
		// The message body includes the stored username, or the textEnterUsernameHere string when
		// none is saved.
		textIntent.putExtra("sms_body", "gold " + prefs.getString("username", this.getResources().getString(R.string.textEnterUsernameHere)) + " aan");
		this.startActivity(textIntent);
	}

}
