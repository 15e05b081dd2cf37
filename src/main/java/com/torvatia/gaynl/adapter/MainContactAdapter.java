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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;

/**
 * Lists the users parsed from a JSON array into a UserDAO, one row per user. Each row shows the
 * name with its unread count, age, location, a status colour and the cached picture.
 */
public class MainContactAdapter extends BaseAdapter implements MyAdapter{
    /**
     * Tag used for log file debugging.
     */
    private static final String TAG = "ContactAdapter";

    /**
     * This compare is used for sorting the usernames alphabetically, ignoring case first.
     */
    private static Comparator<String> ALPHABETICAL_ORDER = new Comparator<String>()
    {
        /**
         * Compares the two strings for ordering alphabetically. Case is ignored, unless the
         * strings are equal when ignoring case; then the case-sensitive order decides.
         *
         * @param lhs The left string to compare.
         * @param rhs The right string to compare.
         * @return A negative value, zero, or a positive value depending on the ordering of the values.
         */
        @Override
        public int compare(String lhs, String rhs)
        {
            // Example: "bob" and "Bob" compare equal here, so compareTo decides and "Bob" comes
            // first because uppercase letters sort before lowercase. The result is 0 only for
            // identical strings.
            int res = String.CASE_INSENSITIVE_ORDER.compare(lhs, rhs);
            if (res == 0)
            {
                res = lhs.compareTo(rhs);
            }
            return res;
        }
    };

    private UserDAO mDataSource; //The storage for the users that are listed.

    private Activity mParentActivity;
    private LayoutInflater mInflater;


    /**
     * The array is parsed once here. Later data arrives through notifyDataSetChanged(JSONArray).
     */
    public MainContactAdapter(Activity parentActivity, JSONArray data) {
        mParentActivity = parentActivity;
        mDataSource = new UserDAO();
        mDataSource.parseJSON(data);
        mInflater = (LayoutInflater) mParentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parentView) {
        View view = null;
        // Recycled rows keep the settings of their previous user, so every field below is set
        // again.
        if (convertView == null) {
            view = mInflater.inflate(R.layout.listitem_contact, parentView, false);
        } else {
            view = convertView;
        }

        TextView nameTextView = (TextView)view.findViewById(R.id.TVContactName);
        TextView ageTextView = (TextView)view.findViewById(R.id.TVContactAge);
        TextView locationTextView = (TextView)view.findViewById(R.id.TVContactLoc);
        ImageView defaultImageView = (ImageView)view.findViewById(R.id.IVContactImage);
        View statusView = view.findViewById(R.id.VStatus);

        User user = mDataSource.getUser(pos);

        // Code that reads this tag expects a String[2], not a plain username.
        String[] tagInfo = new String[2]; //[0] Username [1] Number of messages

        //get the user name, append the number of messages to this, and the font of the text
        String profileUserName = user.getUsername();
        tagInfo[0] = profileUserName;
        int numberOfMessages = user.getMessages();
        // The count is stored as text, so a user with no messages gives "0".
        tagInfo[1] = user.getMessages() + "";
        if (numberOfMessages > 0) {
            // Example: "alex" with 3 messages is shown as "alex (3)" in bold.
            profileUserName += " (" + numberOfMessages + ")";
            nameTextView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            nameTextView.setTypeface(Typeface.DEFAULT);
        }
        nameTextView.setText(profileUserName);

        locationTextView.setText(user.getLocation());

        // Example: an age of 30 is shown as "30 jr.".
        ageTextView.setText(user.getAge() + " jr.");

        int color;
        //we set different colors depending on the status of the user
        switch(user.getStatus()) {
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

        // When no bitmap is returned for the picture location, the default image is used.
        Bitmap temp = Cache.getCacheFile(user.getImageLocation());
        Drawable imageDrawable;

        if (temp == null) {
            imageDrawable = mParentActivity.getResources().getDrawable(R.drawable.defaultimage);
        } else {
            imageDrawable = new BitmapDrawable(mParentActivity.getResources(), temp); //get the bitmap of the file and simply set the drawable to that
        }

        defaultImageView.setImageDrawable(imageDrawable);

        //The text and unread messages are needed for many different cases in this fragment,
        //so they are stored
        view.setTag(tagInfo);

        return view;
    }

    /**
     * The new array is parsed into the current data source. After a sort, that is the sorted DAO.
     */
    public void notifyDataSetChanged(JSONArray newSource) {
        mDataSource.parseJSON(newSource);

        super.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        //this way we don't risk an exception and simply return 0 if there is no data source for some reason
        return mDataSource != null ? mDataSource.length() : 0;
    }

    @Override
    public Object getItem(int idx) {
        // See getCount for notes
        return mDataSource != null ? mDataSource.getUser(idx) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so after a sort the same id refers to a different user.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    // Purposefully returning IGNORE_ITEM_VIEW_TYPE, which is an int of value '-1', as this
    // adapter only has the single layout listitem_contact.xml and no advertisement.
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

    /**
     * Puts online user first and offline users last, sorts each alphabetically by username
     */
    public void sortOnline() {
        // Names are sorted first. Each user is then fetched back from the old DAO by username, so
        // rows follow the sorted names.
        UserDAO sortedData = new UserDAO();

        ArrayList<String> onlineNames = new ArrayList<String>();
        ArrayList<String> offlineNames = new ArrayList<String>();

        for (int idx = 0; idx < mDataSource.length(); idx++) {
            User curUser = mDataSource.getUser(idx);
            // Only ONLINE counts as online. AWAY, SESSION and any other status are sorted into the
            // second group.
            if (curUser.getStatus() == User.Status.ONLINE) {
                onlineNames.add(curUser.getUsername());
            } else {
                offlineNames.add(curUser.getUsername());
            }
        }

        Collections.sort(onlineNames, ALPHABETICAL_ORDER); //sort each class individually
        Collections.sort(offlineNames, ALPHABETICAL_ORDER);

        for (int onlineIdx = 0; onlineIdx < onlineNames.size(); onlineIdx++) {
            sortedData.addUser(mDataSource.getUser(onlineNames.get(onlineIdx)));
        }
        for (int offlineIdx = 0; offlineIdx < offlineNames.size(); offlineIdx++) {
            sortedData.addUser(mDataSource.getUser(offlineNames.get(offlineIdx)));
        }

        // The sorted DAO replaces the old one, and getView reads positions from it.
        mDataSource = sortedData;
        // The no-argument call goes straight to BaseAdapter, so nothing is parsed again.
        notifyDataSetChanged();
    }
    /**
     * Exclusively sorts alphabetically.
     */
    public void sortAlphabetical() {
        // Same rebuild as sortOnline, but all names are in one group.
        UserDAO sortedData = new UserDAO();

        ArrayList<String> allNames = new ArrayList<String>();

        for (int idx = 0; idx < mDataSource.length(); idx++) {
            User curUser = mDataSource.getUser(idx);
            allNames.add(curUser.getUsername());
        }

        Collections.sort(allNames, ALPHABETICAL_ORDER);

        for (int nameIdx = 0; nameIdx < allNames.size(); nameIdx++) {
            sortedData.addUser(mDataSource.getUser(allNames.get(nameIdx)));
        }

        mDataSource = sortedData;
        notifyDataSetChanged();
    }
}
