/*
 * Shows a user's photos one at a time in a fading ImageSwitcher, taking the photo list from the
 * parent UserTabWidget each time the fragment is refreshed or resumed. When the first entry is the
 * string "false", only the no-photo text is shown. Otherwise loadImages asks the API to load every
 * thumbnail and full image, passing a PhotoAdapter whose only role is to call loadCurrentImage(0)
 * when loading reports a change. Horizontal flings step the index forward or back with
 * wrap-around, and each shown photo falls back from the full image to the thumbnail to a default
 * drawable.
 */
package com.torvatia.gaynl.user;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.torvatia.gaynl.R;
import com.torvatia.gaynl.controller.BaseFragment;
import com.torvatia.gaynl.util.Cache;
import com.torvatia.gaynl.util.MyAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that shows users' photos.
 */
public class UserPhotosFragment extends BaseFragment implements
		ViewSwitcher.ViewFactory {
	@SuppressWarnings("unused")
	private static final String TAG = "PhotosFragment";
	private ImageSwitcher photo;
	private JSONArray photos;
	private int curPhotoIndex;
	/**
	 * Hash of the bitmap on screen. The value 0 means the default image, and -1 means nothing has
	 * been set since the view was created, so the first load always swaps.
	 */
	private int curBitmapHash;
	private TextView photoTitle;
	private TextView photoCounter;
	private TextView noPhotoText;
	private UserTabWidget parent;
	private final GestureDetector gdt = new GestureDetector(
			getSherlockActivity(), new GestureListener());
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;
		
		if (container == null) {
			view = null;
		} else {
			view = inflater.inflate(R.layout.fragment_photos, container,
					false);
	
			parent = (UserTabWidget) getSherlockActivity();
			photo = (ImageSwitcher) view.findViewById(R.id.ISPhoto);
			photoTitle = (TextView) view.findViewById(R.id.TVPhotoTitle);
			photoCounter = (TextView) view.findViewById(R.id.TVPhotoCounter);
			noPhotoText = (TextView) view.findViewById(R.id.TVNoPhoto);
			curPhotoIndex = 0;
			curBitmapHash = -1;
	
			photo.setFactory(this);
			photo.setInAnimation(AnimationUtils.loadAnimation(parent,
					android.R.anim.fade_in));
			photo.setOutAnimation(AnimationUtils.loadAnimation(parent,
					android.R.anim.fade_out));
			photo.setOnTouchListener(new View.OnTouchListener() {
	
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					gdt.onTouchEvent(event);
					return true;
				}
			});
		}
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		refreshFragment();
	}	

	@Override 
	public void refreshFragment() {
		photos = parent.getPhotos();
		
		// A null or empty list leaves the views unchanged.
		if(photos != null && photos.length() > 0)
			try {
				if(photos.getString(0).equals("false")) {
					noPhotoText.setVisibility(View.VISIBLE);
					photoCounter.setVisibility(View.GONE);
				} else {
					loadImages();
				}
			} catch (JSONException e) { }
	}
	
	@Override
	public void serverCallOverload() { } 
	
	@Override
	public void processResponse(String resp) { }
	
	/**
	 * Starts loading the thumbnails and full images of all photos.
	 */
	private void loadImages() {
		noPhotoText.setVisibility(View.INVISIBLE);
		photoCounter.setVisibility(View.VISIBLE);

		List<String> thumbUrls = new ArrayList<String>();
		List<String> imgUrls = new ArrayList<String>();
		JSONObject cur;
		String thumbUrl, imgUrl;		
		int nrOfPhotos = photos.length();
		
		PhotoAdapter mockAdapter = new PhotoAdapter();
		for (int i = 0; i < nrOfPhotos; ++i) {
			// An entry that fails to parse keeps the empty strings set here.
			imgUrl = thumbUrl = "";
			try {
				cur = photos.getJSONObject(i);
				// The "t" prefix marks thumbnail keys. loadCurrentImage uses the same prefix when
				// it falls back to the thumbnail.
				thumbUrl = "t" + cur.getString("thumb");
				imgUrl = cur.getString("image");
			} catch (JSONException e) { }
			
			if (imgUrl != null) {
				thumbUrls.add(thumbUrl);
				imgUrls.add(imgUrl);
			}
		}
		// Passes the cache the number of images about to be loaded before either list is
		// requested.
		Cache.flushIfOverThreshold(thumbUrls.size()+imgUrls.size());
		gayApi.loadImageList(mockAdapter, thumbUrls, false);
		gayApi.loadImageList(mockAdapter, imgUrls, false);
	}
	
	/**
	 * Renders no rows. It serves only as the callback for loadImageList and redraws the current
	 * photo without moving the index.
	 */
	class PhotoAdapter extends BaseAdapter implements MyAdapter {
		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return null;
		}

		@Override
		public void notifyDataSetChanged() {
			loadCurrentImage(0);
		}
	}
	
	private void loadCurrentImage(int direction) {
		if (isAdded() && !isDetached() && getSherlockActivity() != null
				&& photos != null) {
			Spanned titleText;
			Drawable photoDrawable;
			Bitmap photoBmp;
			String counterText = "";
			JSONObject curPhotoObj;
	
			// Only the sign of direction counts: positive goes forward, negative goes back, and
			// zero redraws the current photo.
			if (direction > 0) {
				++curPhotoIndex;
			} else if (direction < 0) {
				--curPhotoIndex;
			}
	
			// Wraps the index. Example: with 3 photos, going forward from index 2 reaches 3 and
			// returns to 0, and going back from 0 reaches -1 and moves to 2.
			if (curPhotoIndex == photos.length()) {
				curPhotoIndex = 0;
			} else if (curPhotoIndex < 0) {
				curPhotoIndex = photos.length() - 1;
			}
	
			try {
				curPhotoObj = photos.getJSONObject(curPhotoIndex);
	
				titleText = Html
						.fromHtml(curPhotoObj.getString("title"));
	
				photoBmp = Cache.getCacheFile(curPhotoObj.getString("image"));
				photoDrawable = new BitmapDrawable(getResources(), photoBmp);
	
				// Falls back to the cached thumbnail if the full image isn't cached yet, and to
				// the default drawable if the thumbnail is missing too.
				if (photoBmp == null) {
					photoBmp = Cache.getCacheFile("t" + curPhotoObj.getString("thumb"));
					photoDrawable = new BitmapDrawable(getResources(), photoBmp);
					if (photoBmp == null) {
						photoDrawable = getResources().getDrawable(
								R.drawable.defaultimage);
					}
				}
				// The drawable is swapped only when the bitmap changes, so repeated redraws don't
				// replay the fade. The default image counts as hash 0, and nothing shown yet as -1.
				int photoBmpHash = (photoBmp == null) ? 0 : photoBmp.hashCode();
				if(curBitmapHash != photoBmpHash) {
					photo.setImageDrawable(photoDrawable);
					curBitmapHash = photoBmpHash;
				}
				// One-based position, for example "(1/3)" for the first of three photos.
				counterText = "(" + (curPhotoIndex + 1) + "/"
						+ photos.length() + ")";
				
				int curVisible = photoTitle.getVisibility();
				// The slide animations run only when the title's visibility actually changes, so
				// moving between two titled photos just swaps the text.
				if (!titleText.toString().equals("")) {
					photoTitle.setText(titleText);
					if (curVisible != View.VISIBLE) {
						Animation slide_in = AnimationUtils.loadAnimation(
								parent, R.anim.slide_in_bottom);
						photoTitle.setVisibility(View.VISIBLE);
						photoTitle.startAnimation(slide_in);
					}
				} else if (curVisible == View.VISIBLE) {
					Animation slide_out = AnimationUtils.loadAnimation(
							parent, R.anim.slide_out_bottom);
					photoTitle.startAnimation(slide_out);
					photoTitle.setVisibility(View.GONE);
				}
				photoCounter.setText(counterText);
			} catch (JSONException e) {
			}
		}  else if (photos == null) {
			noPhotoText.setVisibility(View.VISIBLE);
			photoCounter.setVisibility(View.GONE);
		}
	}

	@Override
	public View makeView() {
		// Called by the ImageSwitcher for each of the two views it alternates between, so both
		// crop to fill the frame.
		ImageView iView = new ImageView(parent);
		iView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		iView.setBackgroundColor(Color.TRANSPARENT);

		return iView;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A right-to-left fling longer than 120 px and faster than 200 px/s shows the next
			// photo, and the mirrored fling shows the previous one. Slower or shorter flings do
			// nothing.
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				loadCurrentImage(1);
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				loadCurrentImage(-1);
			}
			return false;
		}
	}
}
