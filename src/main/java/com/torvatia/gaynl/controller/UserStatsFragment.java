/*
 * Shows a profile's stats as a list. The caller puts an ArrayList of Stat parcelables under
 * KEY_STATS in the arguments. onCreateView inflates the ListView and gives it an opaque
 * background, and onViewCreated reads the list and hands it to UserStatsAdapter. The server
 * callbacks that BaseFragment requires do nothing here, because nothing in this class issues a
 * server call.
 */
package com.torvatia.gaynl.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torvatia.gaynl.R;
import com.torvatia.gaynl.adapter.UserStatsAdapter;
import com.torvatia.gaynl.model.Stat;

import java.util.ArrayList;

/**
 * Lists the stats of a profile. It is added on top of the profile, so its background is opaque.
 */
public class UserStatsFragment extends BaseFragment {
	
	private static final String TAG = "UserStatsFragment";
	
	/**
	 * Arguments key for the stats list. The value must be written with putParcelableArrayList,
	 * since it is read back with getParcelableArrayList.
	 */
	public static final String KEY_STATS = "stats";
	
	private ListView mView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mView = (ListView) inflater.inflate(R.layout.new_fragment_user_stats, container, false);
		mView.setBackgroundResource(R.color.background_gaynlholo);
		
		setHasOptionsMenu(false);
		return mView;
		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Read only after onCreateView has set mView, which the adapter is attached to.
		ArrayList<Stat> stats = getArguments().getParcelableArrayList(KEY_STATS);
		mView.setAdapter(new UserStatsAdapter(getSherlockActivity(), stats));
	}

	@Override
	public void processResponse(String resp) {

	}
	
	@Override
	public void serverCallOverload() {

	}
	
}
