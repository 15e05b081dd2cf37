package com.torvatia.gaynl.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvatia.gaynl.R;
import com.torvatia.gaynl.model.Stat;

import java.util.ArrayList;

/**
 * Adapter that holds the user stats and is responsible for connecting the data to the 
 * view.
 */
public class UserStatsAdapter extends BaseAdapter {
	
	
	//////////////////////////////////////////////////////////////
	// Members
	//////////////////////////////////////////////////////////////
	
	private ArrayList<Stat> mStats;
	private Context mContext;
	
	
	//////////////////////////////////////////////////////////////
	// Constructors
	//////////////////////////////////////////////////////////////
	
	/**
	 * Constructs a new user stats adapter.
	 * 
	 * @param statsList The list of stats to be held in the adapter.
	 */
	public UserStatsAdapter(Context context, ArrayList<Stat> statsList) {
		mStats = statsList;
		mContext = context;
	}
	
	
	//////////////////////////////////////////////////////////////
	// Overridden methods
	//////////////////////////////////////////////////////////////
	
	@Override
	public int getCount() {
		// A null list shows as an empty list.
		return mStats != null ? mStats.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mStats != null ? mStats.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are safe because both text views are overwritten below. No value from a
		// previous stat remains.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.listitem_stats, null);
		}
		
		Stat stat = mStats.get(position);
		
		TextView tv = (TextView)convertView.findViewById(R.id.TVStatsItemTitle);
		tv.setText(stat.getKey());
		tv = (TextView)convertView.findViewById(R.id.TVStatsContent);
		tv.setText(stat.getValue());
		
		return convertView;
	}
	
}
