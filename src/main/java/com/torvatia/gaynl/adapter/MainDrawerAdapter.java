/*
 * Supplies the drawer's list rows, one for each MainFragments entry in the list given at
 * construction. Each row shows the entry's toString text and an icon picked by a switch on the
 * entry. getCount and getItem treat a null list as empty, but getView reads the list directly.
 */
package com.torvatia.gaynl.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvatia.gaynl.R;
import com.torvatia.gaynl.controller.MainDrawerActivity;

import java.util.ArrayList;

public class MainDrawerAdapter extends BaseAdapter {
    private static final String TAG = "MainDrawerAdapter";

    private Context mContext;
    /**
     * Kept by reference, so any change the caller makes to this list is seen by the adapter.
     */
    private ArrayList<MainDrawerActivity.MainFragments> mEntries;

    //simple data source listing those item options
    public MainDrawerAdapter(Context context, ArrayList<MainDrawerActivity.MainFragments> entries) {
        mContext = context;
        mEntries = entries;
    }

    @Override
    public int getCount()
    {
        //safe even when we don't have the data yet
        return mEntries != null ? mEntries.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return mEntries != null ? mEntries.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports the same id, the layout resource id, no matter which position is asked
        // for.
        return R.layout.listitem_drawer;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        MainDrawerActivity.MainFragments curOption = mEntries.get(position);
        String title = curOption.toString();
        // A fresh row is inflated on every call and convertView is never reused; the null parent
        // means the layout root gets no parent layout params.
        View view = View.inflate(mContext, R.layout.listitem_drawer, null);

        TextView titleText = (TextView)view.findViewById(R.id.TVTitle);
        titleText.setText(title);

        ImageView iconView = (ImageView)view.findViewById(R.id.IVIcon);

        int iconResId;

        //match the icon with the option
        switch(curOption)
        {
            case CONTACTS:
                iconResId = R.drawable.ic_drawer_contacts;
                break;
            case FAVORITES:
                iconResId = R.drawable.ic_drawer_favorites;
                break;
            case NEARBY:
                iconResId = R.drawable.ic_drawer_nearby;
                break;
            case NEWS:
                iconResId = R.drawable.ic_drawer_news;
                break;
            case SEARCH:
                iconResId = R.drawable.ic_drawer_search;
                break;
            case SPOTLIGHT:
                iconResId = R.drawable.ic_drawer_profiles;
                break;

            // HOTNOT shares the chat icon, just as SPOTLIGHT above uses the profiles icon.
            case HOTNOT:
                iconResId = R.drawable.ic_drawer_chat;
                break;
            case PREFS:
                iconResId = R.drawable.ic_action_settings;
                break;
            // Any entry not matched above gets the user icon, so a new MainFragments value still
            // renders a row.
            default:
                iconResId = R.drawable.ic_drawer_user;
        }
        iconView.setImageResource(iconResId);

        return view;
    }
}
