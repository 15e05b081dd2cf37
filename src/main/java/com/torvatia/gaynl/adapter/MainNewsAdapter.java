package com.torvatia.gaynl.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.ad.AdFragment;
import com.torvatia.gaynl.controller.GayNLApplication;
import com.torvatia.gaynl.util.Cache;
import com.torvatia.gaynl.util.MyAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists news articles from a JSON array. When ads are enabled and there are more than two
 * articles, position 2 holds an ad. Both row kinds use listitem_news and switch its sections on or
 * off.
 */
public class MainNewsAdapter extends BaseAdapter implements MyAdapter {
    /**
     * Tag used for log file debugging.
     */
    private static final String TAG = "NewsAdapter";

    private FragmentManager manager;
    private JSONArray dataSource;
    private Activity parentActivity;
    private LayoutInflater inflater;

    /**
     * simply instantiates the parameters
     * @param parentActivity
     * @param news
     * @param manager
     */
    public MainNewsAdapter(Activity parentActivity, JSONArray news, FragmentManager manager) {
        this.parentActivity = parentActivity;
        dataSource = news;
        inflater = (LayoutInflater) this.parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.manager = manager;
    }

    /**
     * This method sets the listview item, selecting the views to display based on
     * whether or not it's an AD view or a News View
     */
    @Override
    public View getView(int pos, View convertView, ViewGroup parentView)
    {
        //insert the ad
        if (getItemViewType(pos) == 0) //insert the ad
        {
            if (convertView == null)
            {
                // Ad rows and news rows inflate the same layout, so each branch hides the section
                // it does not use.
                convertView = inflater.inflate(R.layout.listitem_news, parentView, false);
            }

            // Only the ad part of the row stays visible for the ad slot.
            convertView.findViewById(R.id.LLNewsItem).setVisibility(View.GONE);

            PublisherAdView publisherAdView = (PublisherAdView) convertView.findViewById(R.id.ad);

            if (!((GayNLApplication) parentActivity.getApplication()).isAdsDisabled())
            {
                AdFragment.load(publisherAdView);
                publisherAdView.setVisibility(View.VISIBLE);
            }
        }
        //handle news items
        else
        {
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.listitem_news, parentView, false);
            }

            convertView.findViewById(R.id.LLNewsItem).setVisibility(View.VISIBLE);

            TextView newsTitleTextView = (TextView) convertView.findViewById(R.id.TVNewsTitle);
            ImageView newsImageView = (ImageView) convertView.findViewById(R.id.IVNewsImage);

            try
            {
                //skip the ad slot when mapping the list position to the news index
                int index = (2 == getViewTypeCount() && pos > 2) ? pos - 1 : pos;
                // Example: with ads on and 5 articles, positions 0-1 map to articles 0-1, position
                // 2 is the ad, and positions 3-5 map to articles 2-4.
                JSONObject current = dataSource.getJSONObject(index);

                String newsTitle = current.getString("title");
                newsTitleTextView.setText(newsTitle);

                // TODO: This should be in a utility
                // TODO: Potential repeated thread issue as well as ensuring always on UI thread
                String url = current.getString("image");
                Bitmap temp = Cache.getCacheFile(url);
                Drawable imageDrawable;

                if (temp == null)
                {
                    imageDrawable = parentActivity.getResources().getDrawable(R.drawable.defaultimage);
                }
                else
                {
                    imageDrawable = new BitmapDrawable(parentActivity.getResources(), temp);
                }

                newsImageView.setImageDrawable(imageDrawable);

                // The tag is the article's "id" string.
                convertView.setTag(current.getString("id"));
            }
            catch (JSONException e)
            {
                // TODO: Fix
            }

            //remove the ad section for Views that aren't advertisements
            convertView.findViewById(R.id.ad).setVisibility(View.GONE);
        }

        return convertView;
    }

    public void notifyDataSetChanged(JSONArray newSource)
    {
        // The new array replaces the old reference; it is not parsed into a DAO.
        this.dataSource = newSource;

        super.notifyDataSetChanged();
    }

    // TODO: Refactor: Reduce dependencies, remove ad coupling if possible
    @Override
    public int getCount() {
        int length = (dataSource != null ? dataSource.length() : 0);

        //An advertisement is only added in when we have more than two news articles

        //if we have more than two news items and the ads are enabled
        if (2 == getViewTypeCount() && length > 2) {
            // Example: 2 articles give a count of 2 with no ad, and 3 articles give a count of 4.
            length++;
        }

        return length;
    }

    @Override
    public Object getItem(int idx)
    {
        int pos = idx;

        //if we have ads enabled
        if (2 == getViewTypeCount())
        {
            //if we don't need to return an ad
            if (2 != idx)
            {
                //if we have gotten more than two news items
                if (idx > 2)
                {
                    // Same mapping as getView: items after the ad slot shift back by one.
                    pos--;
                }
            }

            //we have an ad, bail out
            else
            {
                // The ad slot has no data item, so callers get null at position 2.
                return null;
            }
        }

        try
        {
            if (dataSource != null)
            {
                return dataSource.get(pos);
            }
        }
        catch (JSONException e)
        {
            // TODO: Fix
        }

        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    /**
     * This returns the item view type based on what the pos
     * parameter is asking for. If the pos is the ad location
     * we specify this, elsewhere we return the regular news
     * view.
     */
    @Override
    public int getItemViewType(int pos)
    {
        //if the position is 2 (for the ad position)
        return 2 == pos && 2 == getViewTypeCount() ? 0 : 1;
    }

    @Override
    public int getViewTypeCount()
    {
        // This is read on every call. getCount, getItem and the ad slot all depend on it, so they
        // change together when the setting changes.
        return ((GayNLApplication)parentActivity.getApplication()).isAdsDisabled() ? 1 : 2;
    }
}
