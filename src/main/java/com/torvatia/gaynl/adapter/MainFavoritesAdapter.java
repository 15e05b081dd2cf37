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
 * Lists favourite users in the contact row layout. It adds a marker for mutual favourites.
 */
public class MainFavoritesAdapter extends BaseAdapter implements MyAdapter{
    /**
     * Tag used for log file debugging.
     */
    private static final String TAG = "FavoritesAdapter";

    private UserDAO mDataSource; //Used as an accessible datasource integrated into the application.

    private Activity mParentActivity;
    private int mLayoutItemId;
    private LayoutInflater mInflater;


    //instantiate dependencies
    public MainFavoritesAdapter(Activity parentActivity, JSONArray favoritesArrayJson)
    {
        mParentActivity = parentActivity;
        //this uses the contact layout item
        mLayoutItemId = R.layout.listitem_contact;
        //parse the user array into the DAO layer
        mDataSource = new UserDAO();
        mDataSource.parseJSON(favoritesArrayJson);
        mInflater = (LayoutInflater) mParentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parentView)
    {
        View view;

        if (convertView == null) //if we have not already created this view
        {
            view = mInflater.inflate(mLayoutItemId, parentView, false);
        }
        else //if we have already created this view
        {
            view = convertView;
        }

        TextView nameTextView = (TextView)view.findViewById(R.id.TVContactName);
        TextView ageTextView = (TextView)view.findViewById(R.id.TVContactAge);
        TextView locationTextView = (TextView)view.findViewById(R.id.TVContactLoc);
        ImageView defaultImageView = (ImageView)view.findViewById(R.id.IVContactImage);
        View statusView = view.findViewById(R.id.VStatus);
        // Only this adapter fills IVMutual in the contact layout.
        ImageView mutualImageView = (ImageView) view.findViewById(R.id.IVMutual);

        User user = mDataSource.getUser(pos);

        String profileUserName = user.getUsername();

        // The tag layout matches the contact list: [0] username, [1] message count as text.
        String[] tagInfo = new String[2];
        tagInfo[0] = profileUserName;

        int numberOfMessages = user.getMessages();
        tagInfo[1] = "" + numberOfMessages;

        //if there are messages it adds this tally into the name of the contact
        //it also makes the text bold as if it was unread messages
        if (numberOfMessages > 0)
        {
            // Example: "alex" with 2 messages becomes "alex (2)" in bold.
            profileUserName += " (" + numberOfMessages + ")";
            nameTextView.setTypeface(Typeface.DEFAULT_BOLD);
        }

        nameTextView.setText(profileUserName);

        locationTextView.setText(user.getLocation());

        // Example: an age of 25 is shown as "25 jr.".
        ageTextView.setText(user.getAge() + " jr.");

        int color;
        switch(user.getStatus())
        {
            //gets the color for the status based on the status of the user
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

        // Both branches set the visibility because a recycled row may still show the previous
        // user's marker. INVISIBLE keeps the space, so rows line up.
        if (user.isMutual())
        {
            mutualImageView.setVisibility(View.VISIBLE);
        }

        else
        {
            mutualImageView.setVisibility(View.INVISIBLE);
        }

        // When no bitmap is returned, the default image is used.
        Bitmap temp = Cache.getCacheFile(user.getImageLocation());
        Drawable imageDrawable;

        //if we did not have an image cached yet, load the default
        if (temp == null)
        {
            imageDrawable = mParentActivity.getResources().getDrawable(R.drawable.defaultimage);
        }
        //if there was a cached bitmap
        else
        {
            imageDrawable = new BitmapDrawable(mParentActivity.getResources(), temp);
        }

        defaultImageView.setImageDrawable(imageDrawable);

        //The text and unread messages are needed for many different cases in this fragment,
        //so they are stored
        view.setTag(tagInfo);

        return view;
    }

    public void notifyDataSetChanged(JSONArray newSource)
    {
        // Parses into the existing DAO instead of replacing it.
        mDataSource.parseJSON(newSource);

        //this way just calling the notifyDataSetChanged() is still relevant
        //basically, we've become an adapter with one non standard parameter
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return (mDataSource != null ? mDataSource.length() : 0);
    }

    @Override
    public Object getItem(int idx)
    {
        return (mDataSource != null ? mDataSource.getUser(idx) : null);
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

    @Override
    public int getItemViewType(int pos)
    {
        return Adapter.IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }
}
