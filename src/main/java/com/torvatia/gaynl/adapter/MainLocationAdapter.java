package com.torvatia.gaynl.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvatia.gaynl.R;
import com.torvatia.gaynl.dao.UserDAO;
import com.torvatia.gaynl.model.User;
import com.torvatia.gaynl.util.Cache;
import com.torvatia.gaynl.util.MyAdapter;

import org.json.JSONArray;

/**
 * Lists nearby users with their distance, a buddy marker, status colour, age and cached picture.
 */
public class MainLocationAdapter extends BaseAdapter implements MyAdapter {

    /**
     * Tag used for log file debugging.
     */
    private static final String TAG = "LocationAdapter";

    private UserDAO dataSource; //The datasource to be stored for use by other methods.

    private Activity mParentActivity;
    private LayoutInflater inflater;

    //Used to integrate the parsed JSON objects into constructs easier for local use.
    public MainLocationAdapter(Activity parentActivity, JSONArray data)
    {
        mParentActivity = parentActivity;
        dataSource = new UserDAO();
        dataSource.parseJSON(data);
        inflater = (LayoutInflater) mParentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parentView)
    {
        View view;
        if (convertView == null)
        {
            // This adapter uses its own row layout, not the contact layout.
            view = inflater.inflate(R.layout.listitem_location, parentView, false);
        }
        else
        {
            view = convertView;
        }

        TextView nearbyNameTextView = (TextView)view.findViewById(R.id.TVNearbyName);
        TextView distanceTextView = (TextView)view.findViewById(R.id.TVDistance);
        TextView ageTextView = (TextView)view.findViewById(R.id.TVNearbyAge);
        ImageView nearbyImageView = (ImageView)view.findViewById(R.id.IVNearbyPhoto);
        ImageView buddyImageView = (ImageView)view.findViewById(R.id.IVFriends);
        View statusView = view.findViewById(R.id.VStatus);

        User user = dataSource.getUser(pos);

        String profileUserName = user.getUsername();
        int numberOfMessages = user.getMessages();
        if (numberOfMessages > 0)
        {
            profileUserName += " (" + numberOfMessages + ")";
            nearbyNameTextView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        nearbyNameTextView.setText(profileUserName);

        // The distance value is followed directly by the suffixDistance string.
        distanceTextView.setText(user.getDistance() + mParentActivity.getResources().getString(R.string.suffixDistance));

        // Set both ways because rows are recycled. INVISIBLE keeps the marker's space.
        if (user.isBuddy()) {
            buddyImageView.setVisibility(View.VISIBLE);
        } else {
            buddyImageView.setVisibility(View.INVISIBLE);
        }

        int color;
        //sets the color of the icon based on the online status of the user
        switch(user.getStatus())
        {
            case ONLINE:
                color = mParentActivity.getResources().getColor(R.color.online_gaynlholo);
                break;

            case AWAY:
                color = mParentActivity.getResources().getColor(R.color.orange_gaynlholo);
                break;

            case SESSION:
                color = Color.WHITE;
                break;

            default:
                color = mParentActivity.getResources().getColor(R.color.background_gaynlholo);
                break;
        }
        statusView.setBackgroundColor(color);

        // Example: an age of 40 is shown as "40 jr.".
        ageTextView.setText(user.getAge() + " jr.");

        Bitmap temp = Cache.getCacheFile(user.getImageLocation());
        Drawable imageDrawable;

        // When no bitmap is returned, the default image is used.
        if (temp == null)
            imageDrawable = mParentActivity.getResources().getDrawable(R.drawable.defaultimage);
        else
            imageDrawable = new BitmapDrawable(mParentActivity.getResources(), temp); //get the bitmap of the file and simply set the drawable to that

        nearbyImageView.setImageDrawable(imageDrawable);

        //The username is stored as the tag of the view
        view.setTag(user.getUsername());
        // The tag here is a plain String, unlike the String[] tags of the contact and favourites
        // lists.
        return view;
    }

    public void notifyDataSetChanged(JSONArray newSource)
    {
        // Parses into the existing DAO instead of replacing it.
        dataSource.parseJSON(newSource);

        //this way just calling the notifyDataSetChanged() is still relevant
        //basically, we've become an adapter with one non standard parameter
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return dataSource != null ? dataSource.length() : 0;
    }

    @Override
    public Object getItem(int idx)
    {
        return dataSource != null ? dataSource.getUser(idx) : null;
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the row position.
        return position;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    /**
     * Purposefully returning IGNORE_ITEM_VIEW_TYPE, which is an int of value '-1', as this
     * adapter only has a single view type.
     * */
    @Override
    public int getItemViewType(int pos)
    {
        return Adapter.IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public int getViewTypeCount()
    {
        //see notes for getItemViewType. Basically, there is only this single type of "view" to return when requested
        return 1;
    }
}
