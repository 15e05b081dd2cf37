/*
 * Fills a fixed block of nine cells, each with an image and a name, from a user list, and reports
 * taps on filled cells by their index. Each constructor inflates the block layout into this view.
 * setUserData stores the list and redraws all nine cells; cells past the end of the list get a
 * default image and no name. The cell index is stored as the image's tag, onClick hands it to the
 * listener, and getUserData maps it back to a user, so a cell's index is the same as its list
 * index.
 */
package com.torvatia.gaynl.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvatia.gaynl.R;
import com.torvatia.gaynl.controller.GayNLApplication;
import com.torvatia.gaynl.dao.UserDAO;
import com.torvatia.gaynl.model.User;

/**
 * At the moment only with 9 entries per grid block.
 *
 */
public class GridBlockView extends RelativeLayout implements View.OnClickListener {
    @SuppressWarnings("unused")
    private static final String TAG = GridBlockView.class.getSimpleName();

    private Context mContext;
    /**
     * Receives the index of a tapped cell; while this is null, taps are ignored.
     */
    private GridBlockListener mListener;
    private UserDAO mUserData;

    public interface GridBlockListener {
        public void GridItemClicked(int position);
    }

    public void setGridBlockListener(GridBlockListener listener) {
        mListener = listener;
    }

    public GridBlockView(Context context) {
        super(context);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.grid_block, this);
    }

    public GridBlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.grid_block, this);
    }

    public void setTitle(String title) {
        TextView titleView = (TextView) findViewById(R.id.TVTitle);
        titleView.setText(title);
    }

    /**
     * The list must not be null, because populateView reads its length without checking.
     */
    public void setUserData(UserDAO userData) {
        mUserData = userData;
        populateView();
    }

    /**
     * Returns null instead of throwing when no list is set or the index is past the end. For a
     * list of four users, index 3 gives the fourth user and index 4 gives null.
     */
    public User getUserData(int position) {
        if (mUserData != null && mUserData.length() > position) {
            return mUserData.getUser(position);
        } else {
            return null;
        }
    }

    private void populateView() {
        // maybe more generic way, just blindly dealing with 9 views now
        for (int i = 0; i < 9; i++) {
            // get the corresponding items
            int imageResId;
            int textResId;
            // Maps the loop index to the pair of view ids for that cell. Index 8 falls to the
            // default branch, so the default holds the ninth and last cell.
            switch (i) {
                case 0:
                    imageResId = R.id.IVGrid1;
                    textResId = R.id.TVGrid1;
                    break;
                case 1:
                    imageResId = R.id.IVGrid2;
                    textResId = R.id.TVGrid2;
                    break;
                case 2:
                    imageResId = R.id.IVGrid3;
                    textResId = R.id.TVGrid3;
                    break;
                case 3:
                    imageResId = R.id.IVGrid4;
                    textResId = R.id.TVGrid4;
                    break;
                case 4:
                    imageResId = R.id.IVGrid5;
                    textResId = R.id.TVGrid5;
                    break;
                case 5:
                    imageResId = R.id.IVGrid6;
                    textResId = R.id.TVGrid6;
                    break;
                case 6:
                    imageResId = R.id.IVGrid7;
                    textResId = R.id.TVGrid7;
                    break;
                case 7:
                    imageResId = R.id.IVGrid8;
                    textResId = R.id.TVGrid8;
                    break;
                default:
                    imageResId = R.id.IVGrid9;
                    textResId = R.id.TVGrid9;
            }

            // get the items from the XML
            ImageView image = (ImageView) findViewById(imageResId);
            TextView username = (TextView) findViewById(textResId);

            // populate the items
            if (mUserData.length() > i) {
                User user = mUserData.getUser(i);

                username.setText(user.getUsername());

                if (User.Status.ONLINE == user.getStatus()) {
                    username.setTextColor(mContext.getResources().getColor(
                            R.color.online_gaynlholo));
                }
                // The tag carries the cell index that onClick reads back. Only cells that hold a
                // user get the click listener here.
                image.setTag(i);
                image.setOnClickListener(this);

                ((GayNLApplication) mContext.getApplicationContext())
                        .getGayApi().loadSingleImage(image, user.getImageLocation());
            } else {
                // Cells past the end of the list are blanked so that names and images from an
                // earlier, longer list don't remain.
                image.setImageResource(R.drawable.defaultimage);
                username.setText("");
            }
        }

        // The grid container is made visible only after every cell has been filled.
        View relLayout = findViewById(R.id.RLGrid);
        relLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            // The tag was set from an int and boxed, so casting to Integer recovers the cell
            // index.
            mListener.GridItemClicked((Integer) v.getTag());
        }
    }
}
