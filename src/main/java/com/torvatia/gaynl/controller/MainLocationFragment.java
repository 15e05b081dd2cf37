/*
 * Shows a pageable list of nearby users, fetched using the device's position and the age range
 * stored in preferences. Each resume takes the last known GPS fix, or else the network fix,
 * registers for location updates and requests the current page. Later location changes request
 * that same page again. processResponse replaces or merges each reply into nearbyArray, hands the
 * array to the adapter and queues the users' images. pageNr, loc and nearbyArray are shared by the
 * refresh, paging and location callbacks.
 */
package com.torvatia.gaynl.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdSize;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.ad.AdFragment;
import com.torvatia.gaynl.adapter.MainLocationAdapter;
import com.torvatia.gaynl.model.User;
import com.torvatia.gaynl.view.MainLocationView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainLocationFragment extends BaseFragment implements MainLocationView.ViewListener, LocationListener, DialogInterface.OnClickListener
{
	private final static String TAG = "LocationFragment";
	   
	/**
	 * Passed with LOCATION_MIN_DIST to every requestLocationUpdates call, as the minimum time in
	 * milliseconds and the minimum distance in metres between updates.
	 */
	private final static long LOCATION_MIN_TIME = 5 * 60 * 1000; // 5 minutes
	private final static float LOCATION_MIN_DIST = 100;
	
	/**
	 * One-based page index sent with each nearby request. refresh resets it to 1, loadNextPage
	 * raises it, and an empty reply on a later page lowers it again.
	 */
	private int pageNr;
	private JSONArray nearbyArray;
	private MainLocationAdapter mAdapter;
	private String geoLocation, ageFrom, ageTo;

	private MainLocationView mView;
    private LocationManager locManager;
    private Location loc;   


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		if (container == null) {
			return null;
		}

		mView = (MainLocationView)inflater.inflate(R.layout.fragment_location, container, false);
		mView.setViewListener(this);

		locManager =  (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		
		nearbyArray = new JSONArray();
		mAdapter = new MainLocationAdapter(getActivity(), nearbyArray);
		mView.setAdapter(mAdapter);
		
		pageNr = 1;

		
		return mView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		AdFragment.show(gaynlApp, getChildFragmentManager(), R.id.AVLocation, AdSize.BANNER);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();	
		
		mView.showLoading(true);
		// A stale fix lets a list load before the first update arrives. If neither provider has
		// one, loc stays null and loadNearby sends nothing.
		loc = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if(loc == null){
			loc = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		ageFrom = prefs.getString("ageFrom", "16");
		ageTo   = prefs.getString("ageTo", "99");
		
		// Only enabled providers are returned, so GPS wins whenever it is on. With neither
		// enabled, the dialog's buttons are handled by this fragment's onClick.
		List<String> enabledProviders = locManager.getProviders(true);
		if(enabledProviders.contains(LocationManager.GPS_PROVIDER))
		{
			locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_MIN_TIME, LOCATION_MIN_DIST, this);
		}
		else if(enabledProviders.contains(LocationManager.NETWORK_PROVIDER))
		{
			locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_MIN_TIME, LOCATION_MIN_DIST, this);
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(res.getString(R.string.textNoLocationSourceEnabled));
			builder.setTitle(R.string.app_name);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setPositiveButton(R.string.buttonOk, this);
			builder.setNegativeButton(R.string.buttonCancel, this);
			builder.show();
		}
		
		loadNearby();
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
		if(locManager != null)
			locManager.removeUpdates(this);

	}
	
	@Override
	public void onDestroyView() {

		super.onDestroyView();
	}

	
	private void loadNearby()
	{
		if(loc != null)
		{
			// Formatted as "latitude,longitude", so 52.37 and 4.89 become "52.37,4.89".
			geoLocation = loc.getLatitude() + "," + loc.getLongitude();
			if(gaynlApp.isLoggedIn())
			  gayApi.loadNearby(this, getSecret(), geoLocation, pageNr, ageFrom, ageTo);
		}
		// Hidden on every call, even when no request goes out; processResponse shows it again if
		// the list ends up empty.
		mView.showNoResults(false);
	}
	
	/**
	 * The emptied array makes the next reply replace the list rather than merge into it.
	 */
	private void refresh()
	{
		pageNr = 1;
		mView.showLoading(true);
		nearbyArray = new JSONArray();
		loadNearby();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		// Any button closes the dialog; only the positive one opens the system location settings.
		dialog.dismiss();
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
		  startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		inflater.inflate(R.menu.menu_refresh, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case R.id.itemRefresh:
				refresh();
				break;
		}
		
		return true;
	}
	
	@Override
	public void serverCallOverload() 
	{
		// Replies can arrive after the fragment has left its activity, so the activity and view
		// are touched only while it is still attached.
		if(this.isAdded() && !this.isDetached() && this.getSherlockActivity() != null){
			((MainDrawerActivity)getSherlockActivity()).doneLoading();
			mView.showLoading(false);
		}
		
	}

	@Override
	public void processResponse(String resp) 
	{
		if(this.isAdded() && !this.isDetached() && this.getSherlockActivity() != null){
			((MainDrawerActivity)getSherlockActivity()).doneLoading();
			mView.showLoading(false);
			
			try {
				// An empty list takes the reply as it is. Otherwise each returned user is matched
				// by username and either overwrites that entry in place or is appended. For
				// example, held users a,b and a reply of b,c give a, b with new data, c.
				if(nearbyArray.length() == 0) {
					nearbyArray = new JSONArray(resp);
				} else {
					JSONArray tempArray = new JSONArray(resp);
					if (tempArray.length() > 0 && !nearbyArray.equals(tempArray)) { //we got more users from server, add them into the current nearbyarray
						int tempLength = tempArray.length();
						for(int i = 0; i < tempLength; i++) {
							JSONObject tempObject = tempArray.getJSONObject(i);
							Boolean inserted = false;
							int nearbyLength = nearbyArray.length();
							for(int j = 0; j < nearbyLength; j++) {
								String curName = nearbyArray.getJSONObject(j).getString("username");
								if(tempObject.getString("username").equals(curName)) {
									nearbyArray.put(j, tempObject);
									inserted = true;
									break;
								}
							}
							if(inserted == false) {
								nearbyArray.put(tempArray.get(i));
							}
						}
					}
				} 

				// An empty page beyond the first moves the page number back, so the next
				// loadNextPage asks for that page again.
				if(resp.equals("[]") && pageNr > 1){
					pageNr--;
				}
				
				if(nearbyArray.length() == 0){
					mView.showNoResults(true);
				}
				mAdapter.notifyDataSetChanged(nearbyArray);
				List<String> urls = new ArrayList<String>();
				int nearbyLength = nearbyArray.length();
				for (int i=0; i<nearbyLength; i++){  //Add all image url's of the users to urls
					String imgUrl = nearbyArray.getJSONObject(i).optString("image", null);
					if (imgUrl != null)
						urls.add(imgUrl);
				}
				gayApi.loadImageList(mAdapter, urls, true);
				
			} catch (Exception e) {}
		}
	}

	@Override
	public void onLocationChanged(Location location) 
	{	
		loc = location;
		loadNearby();
	}

	@Override
	public void onProviderDisabled(String provider) 
	{
	}

	@Override
	public void onProviderEnabled(String provider) 
	{
		// Registers whichever provider was enabled. Only GPS also reloads at once from its last
		// fix, which may be null, and then nothing is sent.
		locManager.requestLocationUpdates(provider, LOCATION_MIN_TIME, LOCATION_MIN_DIST, this);
		if(provider.equals(LocationManager.GPS_PROVIDER))
		{
			loc = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			loadNearby();
		}
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) 
	{
	}

	@Override
	public void loadNextPage() {
		pageNr++;
		loadNearby();
		
	}

	@Override
	public void profileClicked(int position) {
		// Items are expected to be User objects; the profile screen receives the username as
		// "profile_name".
		User selectedUser = (User) mAdapter.getItem(position);
		String clickedName = selectedUser.getUsername();

		Intent profileIntent = new Intent(getActivity(), UserProfileActivity.class);
		profileIntent.putExtra("profile_name", clickedName);
		startActivity(profileIntent);
		
	}
}
