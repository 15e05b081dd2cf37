/*
 * Runs the featured screen: a rotating spotlight strip plus four user grids (new, online,
 * visitors, nearby), all filled from one server reply. onCreateView asks gayApi for the featured
 * data using the last network location. When no location is known, it offers the location settings
 * instead and requests nothing. processResponse parses the reply into UserDAO objects for the
 * adapter and the grids and queues the spotlight images. While the fragment is resumed, a Handler
 * timer advances the spotlight every REFRESH_DELAY_MS, and taps on either the spotlight or a grid
 * open UserProfileActivity.
 */
package com.torvatia.gaynl.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.ad.AdFragment;
import com.torvatia.gaynl.adapter.SpotlightAdapter;
import com.torvatia.gaynl.dao.UserDAO;
import com.torvatia.gaynl.view.MainFeaturedView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFeaturedFragment extends BaseFragment implements MainFeaturedView.ViewListener {

	private static final String TAG = "MainFeaturedFragment";
	/**
	 * Ten seconds between spotlight advances.
	 */
	private static final int REFRESH_DELAY_MS = 10000;
	private final Handler mSpotRefreshHandler = new Handler();

	private MainFeaturedView mView;
	private SpotlightAdapter mSpotAdapter;
	private UserDAO mSpotData;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret;

		// Inflates without a parent, then looks up the MainFeaturedView inside the layout, since
		// that view is what the adapter and listener attach to.
		ret = inflater.inflate(R.layout.fragment_featured, null, false);
		mView = (MainFeaturedView) ret.findViewById(R.id.main_featured_view);
		mSpotData = new UserDAO();
		mSpotAdapter = new SpotlightAdapter(getSherlockActivity(), mSpotData);
		mView.setSpotlightAdapter(mSpotAdapter);
		mView.setSpotlightListener(this);

		LocationManager locMan = (LocationManager) getSherlockActivity().getSystemService(Context.LOCATION_SERVICE);
		// Uses only the cached network fix. A null result means no location is known, and the
		// featured request is skipped.
		Location loc = locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (loc != null) {			
			gayApi.loadFeatured(this, loc.getLongitude(), loc.getLatitude(), getSecret());
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.textNoLocationSourceEnabled);
			builder.setNegativeButton(R.string.buttonCancel, null);
			builder.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The dialog can outlive the fragment's attachment, so the activity is fetched
					// at click time and checked for null.
					Activity tempActivity = getActivity();
					if (tempActivity != null) {
						tempActivity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				}
			});
			builder.show();
		}
		return ret;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		AdFragment.show(gaynlApp, getChildFragmentManager(), R.id.AVSpotlight, AdSize.BANNER);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Removing first keeps only one pending callback, so repeated resumes don't start parallel
		// timers.
		mSpotRefreshHandler.removeCallbacks(mSpotRefreshRunnable, null);
		mSpotRefreshHandler.postDelayed(mSpotRefreshRunnable, REFRESH_DELAY_MS);
	}

	@Override
	public void onPause() {
		// Stops the timer while paused, and onResume starts it again with a full delay.
		mSpotRefreshHandler.removeCallbacks(mSpotRefreshRunnable, null);
		super.onPause();
	}

	@Override
	public void processResponse(String resp) {
		try {
			JSONObject fullResponse = new JSONObject(resp);
			// getJSONArray throws when "spotlight" is missing, which skips everything below, grids
			// included. The four grid keys use optJSONArray, so a missing one passes null to
			// UserDAO.parseJSON.
			JSONArray spotArray = fullResponse.getJSONArray("spotlight");
			mSpotData.parseJSON(spotArray);
			mSpotAdapter.notifyDataSetChanged(mSpotData);
			
			List<String> urls = new ArrayList<String>();
			
			// Users with no image location add no url.
			for (int i = 0, length = mSpotData.length(); i < length; i++) {
				final String imgUrl = mSpotData.getUser(i).getImageLocation();
				if (imgUrl != null) {
					urls.add(imgUrl);
				}
				
			}
			gayApi.loadImageList(mSpotAdapter, urls, true);

			// Parse all grids
			JSONArray newArray = fullResponse.optJSONArray("new");
			UserDAO newUsers = new UserDAO();
			newUsers.parseJSON(newArray);
			mView.loadUsersIntoGrid(newUsers, MainFeaturedView.SpotlightGrids.GRID_NEW);
			
			JSONArray onlineArray = fullResponse.optJSONArray("online");
			UserDAO onlineUsers = new UserDAO();
			onlineUsers.parseJSON(onlineArray);
			mView.loadUsersIntoGrid(onlineUsers, MainFeaturedView.SpotlightGrids.GRID_ONLINE);
			
			JSONArray visitorsArray = fullResponse.optJSONArray("visitors");
			UserDAO visitorsUsers = new UserDAO();
			visitorsUsers.parseJSON(visitorsArray);
			mView.loadUsersIntoGrid(visitorsUsers, MainFeaturedView.SpotlightGrids.GRID_VISITORS);
			
			JSONArray nearbyArray = fullResponse.optJSONArray("nearby");
			UserDAO nearbyUsers = new UserDAO();
			nearbyUsers.parseJSON(nearbyArray);
			mView.loadUsersIntoGrid(nearbyUsers, MainFeaturedView.SpotlightGrids.GRID_NEARBY);

		} catch (JSONException e) {
			// Do nothing
		}
	}

	@Override
	public void serverCallOverload() {
	}

	@Override
	public void spotlightClicked(int position) {
		Intent i;
		// position indexes mSpotData, the same object processResponse passes each reply through
		// with parseJSON.
		String username = mSpotData.getUser(position).getUsername();

		i = new Intent(getActivity(), UserProfileActivity.class);
		i.putExtra("profile_name", username);
		startActivity(i);
	}

	private void loadNextSpotlight() {
		// Load the next spotlight profiles
		mView.loadNextSpotlight();
		
		// Start the timer again
		mSpotRefreshHandler.removeCallbacks(mSpotRefreshRunnable, null);
		// Reposting from here chains the timer, so each run schedules the next. For example,
		// advances happen at 10 s, 20 s and 30 s after resume until onPause removes the callback.
		mSpotRefreshHandler.postDelayed(mSpotRefreshRunnable, REFRESH_DELAY_MS);
	}

	/**
	 * Kept as a field so that the same instance is both posted and removed, since removeCallbacks
	 * matches only this exact Runnable.
	 */
	private final Runnable mSpotRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			loadNextSpotlight();
		}
	};

	@Override
	public void userClicked(String username) {
		Intent i;

		i = new Intent(getActivity(), UserProfileActivity.class);
		i.putExtra("profile_name", username);
		startActivity(i);
	}

}
