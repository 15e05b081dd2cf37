/*
 * Runs a user search from the action-bar search field and lists the matches. A non-empty query
 * hides the keyboard and is sent with the stored age range. processResponse builds a fresh adapter
 * over each result array, so results replace one another rather than add up, and it queues the
 * users' images. The search view and menu item exist only once the options menu has been created.
 */
package com.torvatia.gaynl.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.android.gms.ads.AdSize;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.ad.AdFragment;
import com.torvatia.gaynl.adapter.MainContactAdapter;
import com.torvatia.gaynl.model.User;
import com.torvatia.gaynl.view.MainSearchView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MainSearchFragment extends BaseFragment implements MainSearchView.ViewListener, SearchView.OnQueryTextListener
{	
	private final static String TAG = "SearchFragment";

	private SearchView mSearchView;
	private MenuItem mSearchIcon;
	
	private MainSearchView mView;

	private JSONArray mSearchArray;
	private MainContactAdapter mAdapter;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{				
		if (container == null) {
			return null;
		}

		mView = (MainSearchView)inflater.inflate(R.layout.fragment_search, container, false);
		mView.setViewListener(this);
		
		return mView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();		
	}
	

	@Override
	public void onPause()
	{
		super.onPause();

		//make keyboard go away
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the fragment view's window token, so the keyboard closes when the screen is left
		// while the search field still has focus.
		imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
	}

	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		AdFragment.show(gaynlApp, getChildFragmentManager(), R.id.AVSearch, AdSize.BANNER);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		inflater.inflate(R.menu.menu_search, menu);
		mSearchIcon = menu.findItem(R.id.itemSearch);
		mSearchView = (SearchView) mSearchIcon.getActionView();
		mSearchView.setQueryHint(res.getString(R.string.hintSearch));
		// Shows the search field expanded instead of as an icon.
		mSearchView.setIconifiedByDefault(false);
		mSearchView.setOnQueryTextListener(this);
	}
	
	@Override
	public void serverCallOverload() 
	{
		mView.showLoading(false);
	}

	@Override
	public void processResponse(String resp) 
	{
		mView.showLoading(false);

		try 
		{
			mSearchArray = new JSONArray(resp);
			
			// A new adapter per reply, so positions passed to profileClicked always refer to the
			// latest result list.
			mAdapter = new MainContactAdapter(getActivity(), mSearchArray);
			mView.setAdapter(mAdapter);
			
			List<String> urls = new ArrayList<String>();
			int nrOfResults = mSearchArray.length();
			for (int i=0; i < nrOfResults; i++){  //Add all image url's of the results to urls
				String imgUrl = mSearchArray.getJSONObject(i).optString("image", null);
				if (imgUrl != null)
					urls.add(imgUrl);
			}
			gayApi.loadImageList(mAdapter, urls, true);
			mView.showResults(mSearchArray.length() > 0);
			
		} catch (Exception e) {}
	}
	
	@Override
	public void onNetworkCallTimeout() {
		super.onNetworkCallTimeout();
		mView.showLoading(false);
    }

	@Override
	public boolean onQueryTextSubmit(String query) 
	{
		mView.hideHint();

		//make keyboard go away
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
		
        // An empty query sends nothing and only shows a toast. The age range defaults to 16 to 99
        // when preferences hold none.
        if (!query.equals("")) 
        {
        	String ageFrom = prefs.getString("ageFrom","16");
    		String ageTo   = prefs.getString("ageTo", "99");
    		gayApi.search(this, getSecret(), query, ageFrom, ageTo);
    		mView.showLoading(true);
        } 
        else 
        {
        	Toast.makeText(getActivity(), R.string.textSearchFieldsEmpty, Toast.LENGTH_SHORT).show();
        }

		// Returning true marks the submit as handled here.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves text changes to the default handling; searches go out only on
		// submit.
		return false;
	}

	@Override
	public void searchHintIconClicked() {
		// Relies on onCreateOptionsMenu having set mSearchIcon and mSearchView before the hint can
		// be clicked.
		mSearchIcon.expandActionView();
		mSearchView.requestFocus();
	}
	
	
	@Override
	public void profileClicked(int position) {
		
		// The position indexes the current adapter, which is only set after a reply; its items are
		// expected to be User objects.
		User user = (User) mAdapter.getItem(position);
		Intent profileIntent = new Intent(getActivity(), UserProfileActivity.class);
		profileIntent.putExtra("profile_name", user.getUsername());
		startActivity(profileIntent);
	}
	
}
