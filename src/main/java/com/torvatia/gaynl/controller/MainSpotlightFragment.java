/*
 * Rotates through a spotlight list of users, stepping to the next one every ten seconds while the
 * fragment is resumed. The list is requested once when the view is built. processResponse parses
 * it into the UserDAO shared with the view and starts the rotation. Each step asks the view to
 * show an entry from the current position and keeps the position it returns. onPause stops the
 * timer, and onResume restarts it once data exists.
 */
package com.torvatia.gaynl.controller;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.ad.AdFragment;
import com.torvatia.gaynl.dao.UserDAO;
import com.torvatia.gaynl.user.UserTabWidget;
import com.torvatia.gaynl.view.MainSpotlightView;

import org.json.JSONArray;
import org.json.JSONException;

public class MainSpotlightFragment extends BaseFragment implements MainSpotlightView.ViewListener
{	
	private final static String TAG = "SpotlightFragment";
	
	/**
	 * Interval between rotation steps, in milliseconds, which is 10 seconds.
	 */
	private final static int REFRESH_DELAY_MS = 10000;
	
	private int position; 

	private final Handler refreshHandler = new Handler();
	private final Runnable refreshRunnable = new Runnable(){ @Override public void run() { refreshSpotlight(); } };
	
    private MainSpotlightView mView;

    private UserDAO mUserData; 
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		if (container == null) {
			return null;
		}

		position = 0;
		
		mView = (MainSpotlightView)inflater.inflate(R.layout.fragment_spotlight, container, false);
		mView.setViewListener(this);
		mUserData = new UserDAO();
		mView.setUserDAO(mUserData);
		
		gayApi.loadSpotlight(this, getSecret());
		
		return mView;
	}
    
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		AdFragment.show(gaynlApp, getChildFragmentManager(), R.id.AVSpotlight, AdSize.BANNER);
	}
	

	@Override
	public void onResume() 
	{
		super.onResume();		
		if(mUserData != null && mUserData.length() > 0)
    	{
			// Removing pending callbacks before posting keeps only one step scheduled, so repeated
			// resumes do not speed up the rotation.
			refreshHandler.removeCallbacks(refreshRunnable, null);
	    	refreshHandler.postDelayed(refreshRunnable, REFRESH_DELAY_MS);
    	}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		refreshHandler.removeCallbacks(refreshRunnable, null);
	}
	
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
	}
	
	private void refreshSpotlight() 
	{
    	// Ends the rotation when there is no view, instead of stepping on a null view.
    	if(mView == null) {
    		refreshHandler.removeCallbacks(refreshRunnable, null);
    		return;
    	}
    	position = mView.refresh(position, gayApi);
    	refreshHandler.removeCallbacks(refreshRunnable, null);
    	// A fragment that is not resumed goes on rotating from onResume.
    	if (isResumed())
    		refreshHandler.postDelayed(refreshRunnable, REFRESH_DELAY_MS);
	}
	
	@Override
	public void processResponse(String resp) 
	{
		mView.showLoading(false);

		try 
        {
        	// Each reply is parsed into the same UserDAO, and the first rotation step runs at
        	// once.
        	mUserData.parseJSON(new JSONArray(resp));
    		refreshSpotlight();	
        } 
        catch (JSONException e) {}
	}
	
	
	@Override
	public void serverCallOverload() 
	{
		mView.showLoading(false);
	}
	
	@Override
	public void profileClicked(String username) {

		Intent profileIntent = new Intent(getActivity(), UserTabWidget.class);
		profileIntent.putExtra("profile", username);
		startActivity(profileIntent);
		
	}
	
}
