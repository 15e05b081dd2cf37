/*
 * Shows a pageable news list. Page 1 is requested as soon as the view is built and again on
 * refresh, and loadNextPage asks for the following page. processResponse either replaces newsArray
 * or appends the new page, hands the result to the adapter and queues the article images. Tapping
 * an article opens NewsItemActivity with its id.
 */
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
import com.torvatia.gaynl.adapter.MainNewsAdapter;
import com.torvatia.gaynl.view.MainNewsView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MainNewsFragment extends BaseFragment implements MainNewsView.ViewListener
{	
	private final static String TAG = "NewsFragment";
	
	/**
	 * One-based page index used for every request; nothing lowers it when a page comes back empty.
	 */
	private int pageNr;
	private JSONArray newsArray;
	private MainNewsAdapter adapter;
	
	private MainNewsView mView;
	
	public MainNewsFragment()
	{
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{	
		if (container == null) {
			return null;
		}

		mView = (MainNewsView)inflater.inflate(R.layout.fragment_news, container, false);
		mView.setViewListener(this);
		newsArray = new JSONArray();
		adapter = new MainNewsAdapter(getActivity(), newsArray, getChildFragmentManager());
		mView.setAdapter(adapter);
		
		pageNr = 1;
		
		gayApi.loadNews(this, pageNr, getSecret());
		mView.showLoading(true);		
		return mView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	@Override
	public void onDestroyView() {

		super.onDestroyView();
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		inflater.inflate(R.menu.menu_refresh, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean consumed = false;
		if (item.getItemId() == R.id.itemRefresh) 
		{
			refresh();
			consumed = true;
		}
		// Returns false for other items so other menu handlers can still process them.
		return consumed;
		
	}
	
	private void refresh()
	{
		pageNr = 1;
		mView.showLoading(true);
		// Emptying the array and going back to page 1 makes processResponse replace the list
		// instead of appending to it.
		newsArray = new JSONArray();
	    gayApi.loadNews(this, pageNr, getSecret());		
	}
	
	@Override
	public void serverCallOverload() 
	{
		MainDrawerActivity parent = ((MainDrawerActivity)getSherlockActivity());
		// Unlike processResponse, this only checks that an activity is present.
		if(parent != null){
			parent.doneLoading();
			mView.showLoading(false);
		}
		
	}
	
	@Override
	public void processResponse(String resp) 
	{
		if(this.isAdded() && !this.isDetached() && this.getSherlockActivity() != null){
			((MainDrawerActivity)getSherlockActivity()).doneLoading();
			
			mView.showLoading(false);

			try 
			{
				// Appends only past the first page of an already filled list; a first-page reply,
				// such as after refresh, replaces the list.
				if (newsArray.length() != 0 && pageNr != 1){
					JSONArray tempArray = new JSONArray(resp);
					int i = 0;
					while (i < tempArray.length()){
						newsArray.put(tempArray.getJSONObject(i));
						i++;
					}
				}
				else {
					newsArray = new JSONArray(resp);
				}

				adapter.notifyDataSetChanged(newsArray);
				List<String> urls = new ArrayList<String>();
				int newsLength = newsArray.length();
				for (int i=0; i<newsLength; i++){
					String imgUrl = newsArray.getJSONObject(i).optString("image", null);
					if (imgUrl != null)
						urls.add(imgUrl);
				}
				gayApi.loadImageList(adapter, urls, true);
				
			} catch (Exception e) {}
		}
		
	}

	@Override
	public void loadNextPage() 
	{
		pageNr++;
		gayApi.loadNews(this, pageNr, getSecret());
		
	}

	@Override
	public void articleClicked(String id) 
	{
		startActivity(new Intent(getActivity(), NewsItemActivity.class).putExtra("id", id));
	}
	
}
