/*
 * Adapts a JSONArray of objects, each with "key" and "value" strings, into rows of a ListView
 * built from listitem_stats. getView recycles rows when it can, getCount treats a null array as
 * empty, and each row's position doubles as its id.
 */
package com.torvatia.gaynl.user;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvatia.gaynl.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserStatsAdapter extends BaseAdapter
{
	private static final String TAG = "StatsAdapter";
	private LayoutInflater inflater;
	private Activity parentActivity;
	private int layoutItemId;
	private JSONArray dataSource;

	public UserStatsAdapter(Activity activity, JSONArray dataSource)
	{
		parentActivity = activity;
		layoutItemId = R.layout.listitem_stats;
		this.dataSource = dataSource;
		inflater = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parentView)
	{
		View view;
		// The view is inflated only when there is no recycled row to reuse.
		if (convertView == null)
		{
			view = inflater.inflate(layoutItemId, parentView, false);
		}
		else
		{
			view = convertView;
		}

		TextView statsKey = (TextView) view.findViewById(R.id.TVStatsItemTitle);
		TextView statsValue = (TextView) view.findViewById(R.id.TVStatsContent);

		JSONObject cur;
		// If the element is not an object or lacks "key" or "value", the exception is swallowed
		// and the row keeps whatever text it held before.
		try
		{
			cur = dataSource.getJSONObject(pos);
			statsKey.setText(cur.getString("key"));
			statsValue.setText(cur.getString("value"));
		}
		catch (JSONException e)
		{
		}
		
		return view;
	}

	@Override
	public int getCount()
	{
		// A null array gives an empty list.
		if (dataSource != null)
		{
			return dataSource.length();
		}
		else
		{
			return 0;
		}
	}

	@Override
	public Object getItem(int idx)
	{
		try
		{
			if (dataSource != null)
			{
				// Returns the raw array element, not just a JSONObject. An out-of-range index
				// throws a JSONException, which gives null.
				return dataSource.get(idx);
			}
			return null;
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	@Override
	public long getItemId(int position)
	{
		// The position serves as the id, and hasStableIds reports true on that basis.
		return position;
	}
	
	@Override
	public boolean hasStableIds() 
	{
		return true;
	}

	public int getItemViewType(int pos) 
	{
		return Adapter.IGNORE_ITEM_VIEW_TYPE;
	}

	public int getViewTypeCount() 
	{
		return 1;
	}
}
