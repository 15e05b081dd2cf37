/*
 * Pages through a list of profile photos in a ViewPager. For each position the pager asks for,
 * instantiateItem inflates a page layout and has Picasso fetch the photo's image source into its
 * ImageView. It then adds the page to the pager and returns the page view itself as the key.
 * destroyItem removes that same view, and isViewFromObject matches pages by identity. The list is
 * held by reference, so the caller and the adapter share it.
 */
package com.torvatia.gaynl.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torvatia.gaynl.R;
import com.torvatia.gaynl.model.Photo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Adapter that holds the photos of a profile and is responsible for connecting them to the 
 * view, one page per photo. (Used by the {@link ViewPager}.)
 */
public class UserPhotosAdapter extends PagerAdapter {
	
	//////////////////////////////////////////////////////////////
	// Members
	//////////////////////////////////////////////////////////////
	
	private Context mContext;
	/**
	 * May be null, in which case getCount reports no pages and the pager requests none.
	 */
	private ArrayList<Photo> mPhotos;
	
	//////////////////////////////////////////////////////////////
	// Constructors
	//////////////////////////////////////////////////////////////
	
	/**
	 * Constructs a new user photos adapter.
	 * 
	 * @param context The context.
	 * @param photos The photos to show.
	 */
	public UserPhotosAdapter(Context context, ArrayList<Photo> photos) {
		mContext = context;
		mPhotos = photos;
	}
	
	//////////////////////////////////////////////////////////////
	// Overridden methods
	//////////////////////////////////////////////////////////////
	
	@Override
	public int getCount() {
		// With no photos there are zero pages.
		return mPhotos != null ? mPhotos.size() : 0;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key.
		return view == (View)object;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Photo photo = mPhotos.get(position);
		// The cast assumes the container is the ViewPager itself; addView here and removeView in
		// destroyItem act on it directly.
		ViewPager pager = (ViewPager) container;
		
		// Inflated with no parent, so the pager's own addView below is what attaches it.
		View view = View.inflate(mContext, R.layout.new_page_user_photo, null);
		ImageView image = (ImageView)view.findViewById(R.id.IVUserPhoto);
		// The placeholder shows until the image arrives.
		Picasso.with(mContext).load(photo.getImageSource()).placeholder(R.drawable.defaultimage).into(image);
		
		// The page must be in the container before it is returned, or the pager finds no view
		// matching the key.
		pager.addView(view);
		
		return view;
	}
	
	/**
	 * The third argument is the view that instantiateItem returned as the key.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object view) {
		((ViewPager)container).removeView((View)view);
	}
	
}
