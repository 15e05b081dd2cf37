package com.torvatia.gaynl.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvatia.gaynl.R;
import com.torvatia.gaynl.dao.UserDAO;
import com.torvatia.gaynl.model.User;
import com.torvatia.gaynl.util.MyAdapter;
import com.squareup.picasso.Picasso;

/**
 * Adapter that holds the spotlight data and is responsible for connecting the data to the 
 * view. (Used by the {@link ViewPager}.)
 */
public class SpotlightAdapter extends PagerAdapter implements MyAdapter {
	
	//////////////////////////////////////////////////////////////
	// Inner classes
	//////////////////////////////////////////////////////////////
	
	/**
	 * Listener that gets informed about certain events happening in the
	 * {@link SpotlightAdapter}.
	 */
	public static interface SpotlightListener {
		
		/**
		 * Called when a spotlight is clicked.
		 */
		public void onSpotlightClicked();
		
	}
	
	//////////////////////////////////////////////////////////////
	// Constants
	//////////////////////////////////////////////////////////////
	
	@SuppressWarnings("unused")
	private static final String TAG = "SpotlightAdapter";
	
	//////////////////////////////////////////////////////////////
	// Members
	//////////////////////////////////////////////////////////////
	
	private Context mContext;
	private UserDAO mDataSource;
	private SpotlightListener mListener;
	
	//////////////////////////////////////////////////////////////
	// Constructors
	//////////////////////////////////////////////////////////////
	
	/**
	 * Constructs a new spotlight adapter.
	 * 
	 * @param context The context.
	 * @param dataSource The data source.
	 */
	public SpotlightAdapter(Context context, UserDAO dataSource) {
		mContext = context;
		mDataSource = dataSource;
	}
	
	//////////////////////////////////////////////////////////////
	// Public methods
	//////////////////////////////////////////////////////////////
	
	/**
	 * Sets the listener that gets informed about certain events happening in the 
	 * {@link SpotlightAdapter}.
	 * 
	 * @param listener The listener.
	 */
	public void setSpotlightListener(SpotlightListener listener) {
		mListener = listener;
	}
	
	//////////////////////////////////////////////////////////////
	// Overridden methods
	//////////////////////////////////////////////////////////////
	
	@Override
	public int getCount() {
		// With no data source there are zero pages.
		return mDataSource != null ? mDataSource.length() : 0;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key, so identity comparison is
		// enough.
		return view == (View)object;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		User user = mDataSource.getUser(position);
		ViewPager pager = (ViewPager) container;
		
		// Each page is inflated fresh. That is why the default text colour needs no reset for
		// users who are not online.
		View view = View.inflate(mContext, R.layout.page_spotlight, null);
		TextView name = (TextView)view.findViewById(R.id.TVSpot);
		name.setText(user.getUsername());
		if (user.getStatus() == User.Status.ONLINE) {
			name.setTextColor(mContext.getResources().getColor(R.color.online_gaynlholo));
		}
		name.setTypeface(Typeface.DEFAULT_BOLD);
		ImageView image = (ImageView)view.findViewById(R.id.IVSpot);
		image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Notify the listener about the click.
				if (mListener != null) {
					mListener.onSpotlightClicked();
				}
			}
		});
		// The placeholder shows until the large image arrives.
		Picasso.with(mContext).load(user.getImageLarge()).placeholder(R.drawable.defaultimage).into(image);
		
		pager.addView(view);
		
		return view;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object view) {
		((ViewPager)container).removeView((View)view);
	}
	
	public void notifyDataSetChanged(UserDAO newData) {
		// Swapping the source works because getItemPosition makes the pager drop every existing
		// page.
		mDataSource = newData;
	
		notifyDataSetChanged();
	}
	
	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE forces every page to be rebuilt on each notifyDataSetChanged. New data
		// then shows even when the page count is unchanged.
		return POSITION_NONE;
	}
	
}
