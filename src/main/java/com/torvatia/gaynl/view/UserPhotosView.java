/*
 * Shows a user's photos in a swipeable pager with a circle indicator and a title line for the
 * current photo. setPhotos installs a new UserPhotosAdapter for the list, attaches the indicator
 * to the pager and then sets the title for the current page directly. Later page changes reach
 * onPageSelected through the indicator, which keeps the title in step with the photo on screen.
 */
package com.torvatia.gaynl.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvatia.gaynl.R;
import com.torvatia.gaynl.adapter.UserPhotosAdapter;
import com.torvatia.gaynl.model.Photo;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

/**
 * Custom user photos view, for when viewing a profile
 * and clicking on "Photos".
 * 
 */

public class UserPhotosView extends RelativeLayout implements ViewPager.OnPageChangeListener {
	private static final String TAG = "UserPhotosView";
	private ViewPager mPager;
	private CirclePageIndicator mPagerIndicator;
	private Context mContext;
	private ArrayList<Photo> mPhotos;
	private TextView mPhotoTitle;
	
	/**
	 * Constructor instantiating components and retrieving the context.
	 * @param context The context to associate the view with.
	 * @param attrs The attributes that the view should have.
	 */
    public UserPhotosView(Context context, AttributeSet attrs) { 
    	super(context, attrs);
    	mContext = context;
    }
    
    /**
     * Called once the view is fully inflated, caches references
     * to the main components and sets up listeners.
     */
    @Override
    protected void onFinishInflate() {
    	super.onFinishInflate();
    	
    	if (!isInEditMode()) {
	    	mPager = (ViewPager) findViewById(R.id.VPPhotos);
	    	mPagerIndicator = (CirclePageIndicator) findViewById(R.id.PIPhotos);
	    	mPhotoTitle = (TextView) findViewById(R.id.TVPhotoTitle);
	    	// The listener is registered on the indicator rather than on the pager; the indicator
	    	// receives page changes once setViewPager links it to the pager.
	    	mPagerIndicator.setOnPageChangeListener(this);
    	}
    }
    
    /**
     * Sets the photo array associated with this view's
     * ViewPager adapter.
     * @param photos An ArrayList containing the photos to display.
     */
    public void setPhotos(ArrayList<Photo> photos) {
    	mPhotos = photos;
    	// A new adapter is built on every call; this requires onFinishInflate to have run outside
    	// edit mode, or mPager is still null.
    	mPager.setAdapter(new UserPhotosAdapter(mContext, mPhotos));
    	mPagerIndicator.setViewPager(mPager);
    	// The title for the page that is already showing is set directly here instead of waiting
    	// for a page change.
    	this.onPageSelected(mPager.getCurrentItem());
    }
    
    /**
     * Not implemented.
     */
    @Override
	public void onPageScrollStateChanged(int position) { }

    /**
     * Not implemented.
     */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

	 /**
     * Called whenever a new page is selected, keeps
	 * photo title in sync with the displayed photos.
     */
	@Override
	public void onPageSelected(int position) {
		String photoTitle = null;
		
		// A position past the end, a null list or a null entry all leave the title null.
		if (mPhotos != null && position < mPhotos.size()) {
			Photo photo = mPhotos.get(position);
			
			if (photo != null) {
				photoTitle = photo.getTitle();
			}
		}
		
		// A null or empty title hides the line with GONE, and the text is cleared so no earlier
		// title is left behind.
		if (photoTitle != null && photoTitle.length() > 0) {
			mPhotoTitle.setText(photoTitle);
			mPhotoTitle.setVisibility(View.VISIBLE);
		} else {
			mPhotoTitle.setText("");
			mPhotoTitle.setVisibility(View.GONE);
		}
	}
}
