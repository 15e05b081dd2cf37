/*
 * Shows one user's profile in a scrolling view. After inflation it finds its child views and sends
 * their clicks to a ViewListener. setProfile then fills in the counts, the header line and the
 * button states, and renders the HTML profile text on a background thread, fetching any inline
 * images at a reduced size. setProfile relies on onFinishInflate having run first, because
 * updateFields writes to the views that method looks up.
 */
package com.torvatia.gaynl.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torvatia.gaynl.R;
import com.torvatia.gaynl.controller.GayNLApplication;
import com.torvatia.gaynl.model.Profile;
import com.torvatia.gaynl.model.User;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class UserProfileView extends ScrollView implements View.OnClickListener {
	private static final String TAG = "UserProfileView";
	
	/**
	 * Used to reach the application's image loader and the resources that inline image drawables
	 * are built with.
	 */
	private Context mContext;
	
	// interface
	private ViewListener mListener;
	
	// profile
	private Profile mProfile;
	
	// fields
	private ImageView mProfileImage;
	private TextView mStatsButton;
	private TextView mPicturesButton;
	private TextView mFriendsButton;
	private LinearLayout mButtonsLayout;
	private TextView mAddFriendButton;
	private TextView mMessageButton;
	private TextView mEraseVisitButton;
	private TextView mFavoriteButton;
	private TextView mBlockButton;
	private TextView mProfileInfo;
	private TextView mProfileText;
	
	
	/**
	 * Each callback matches one button; tapping the profile picture also calls
	 * onPicturesButtonClicked.
	 */
	public interface ViewListener {
		public void onStatsButtonClicked();
		public void onPicturesButtonClicked();
		public void onFriendsButtonClicked();
		public void onAddFriendButtonClicked();
		public void onMessageButtonClicked();
		public void onEraseVisitButtonClicked();
		public void onFavoriteButtonClicked();
		public void onBlockButtonClicked();
	}
	
	public void setViewListener(ViewListener listener) {
		mListener = listener;
	}
	
	public UserProfileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// exit if we are in edit mode
		if (isInEditMode()) 
			return;

		mProfileImage = (ImageView)findViewById(R.id.IVProfilePic);
		mProfileImage.setOnClickListener(this);
		
		mStatsButton = (TextView)findViewById(R.id.TVStats);
		mStatsButton.setOnClickListener(this);
		
		mPicturesButton = (TextView)findViewById(R.id.TVPhotos);
		mPicturesButton.setOnClickListener(this);
		
		mFriendsButton = (TextView)findViewById(R.id.TVFriends);
		mFriendsButton.setOnClickListener(this);
		
		mAddFriendButton = (TextView)findViewById(R.id.TVAddFriend);
		mAddFriendButton.setOnClickListener(this);
		
		mMessageButton = (TextView)findViewById(R.id.TVSendMessage);
		mMessageButton.setOnClickListener(this);
		
		mEraseVisitButton = (TextView)findViewById(R.id.TVEraseVisit);
		mEraseVisitButton.setOnClickListener(this);
		
		mFavoriteButton = (TextView)findViewById(R.id.TVFavorite);
		mFavoriteButton.setOnClickListener(this);
		
		mBlockButton = (TextView)findViewById(R.id.TVBlock);
		mBlockButton.setOnClickListener(this);
		
		mProfileInfo = (TextView)findViewById(R.id.TVProfileInfo);
		mProfileText = (TextView)findViewById(R.id.TVProfileText);
		
		mButtonsLayout = (LinearLayout)findViewById(R.id.LLProfileButtons);
	}

	@Override
	public void onClick(View v) {
		// no listener set, nothing to notify
		if (mListener == null) 
			return;
		
		// listen to button clicks
		switch(v.getId()) {
			case R.id.TVStats:
				mListener.onStatsButtonClicked();
				break;
			case R.id.TVPhotos:
			case R.id.IVProfilePic:
				mListener.onPicturesButtonClicked();
				break;
			case R.id.TVFriends:
				mListener.onFriendsButtonClicked();
				break;
			case R.id.TVAddFriend:
				// The button is disabled before the listener runs so repeated taps cannot fire the
				// action twice; it stays disabled until the caller calls
				// setAddFriendButtonEnabled(true). The erase-visit, favorite and block cases below
				// work the same way with their own setters.
				v.setEnabled(false);
				mListener.onAddFriendButtonClicked();
				break;
			case R.id.TVSendMessage:
				mListener.onMessageButtonClicked();
				break;
			case R.id.TVEraseVisit:
				v.setEnabled(false);
				mListener.onEraseVisitButtonClicked();
				break;
			case R.id.TVFavorite:
				v.setEnabled(false);
				mListener.onFavoriteButtonClicked();
				break;
			case R.id.TVBlock:
				v.setEnabled(false);
				mListener.onBlockButtonClicked();
				break;
		}
	}
	
	/**
	 * Can be called again with a new profile, and each call refreshes the views from it.
	 */
	public void setProfile(Profile profile) {
		// set profile
		mProfile = profile;
		updateFields();
	}
	
	private void updateFields() {
		// make sure profile is not null
		if (mProfile == null) return;
		
		// set button values
		mStatsButton.setText(String.valueOf(mProfile.getStatsCount()));
		mPicturesButton.setText(String.valueOf(mProfile.getPhotoCount()));
		mFriendsButton.setText(String.valueOf(mProfile.getFriendCount()));
		
		// disable picture button
		if (mProfile.getPhotoCount() == 0) {
			mPicturesButton.setEnabled(false);
		}
		
		// get user
		User user = mProfile.getUser();
		// Without a user, only the counts are refreshed; the header, button states, text and
		// picture keep their old values.
		if (user == null) return;
		
		// set profile header info
		String profileInfoString = user.getGender() + ", " + user.getAge() + " jaar, " + user.getLocation();
		mProfileInfo.setText(profileInfoString);
		
		// set button states
		setProfileBlocked(user.isBlocked());
		setProfileFavorite(user.isFavorite());
		setProfileIsFriend(user.isBuddy());
		
		// set profile text
		String profileText = mProfile.getProfileText();
		if (profileText != null && profileText.length() > 0) {
			// Parsing runs off the UI thread because the image getter opens network connections.
			// Empty or null text starts no task, so the earlier text stays.
			new AsyncHtmlReader(mProfileText).execute(mProfile.getProfileText());
		}
		
		// load image
		((GayNLApplication)mContext.getApplicationContext()).getGayApi().loadSingleImage(mProfileImage, user.getImageLocation());
	}
	
	public void hideButtons() {
		mButtonsLayout.setVisibility(View.GONE);
	}
	
	public void setAddFriendButtonEnabled(boolean enabled) {
		mAddFriendButton.setEnabled(enabled);
	}
	
	public void setProfileIsFriend(boolean isFriend) {
		// The same button serves both adding and removing, so only its label changes with friend
		// state.
		int labelResId = isFriend ? R.string.button_removefriend : R.string.button_addfriend;
		mAddFriendButton.setText(labelResId);
	}
	
	public void setBlockButtonEnabled(boolean enabled) {
		mBlockButton.setEnabled(enabled);
	}

	public void setProfileBlocked(boolean blocked) {
		int labelResId = blocked ? R.string.button_unblock : R.string.button_block;
		mBlockButton.setText(labelResId);
	}
	
	public void setFavoriteButtonEnabled(boolean enabled) {
		mFavoriteButton.setEnabled(enabled);
	}

	public void setProfileFavorite(boolean favorite) {
		// Favorite state shows as a background color, not as a label change.
		int colorValue = favorite ? getResources().getColor(R.color.transparent_orange) : Color.WHITE;
		mFavoriteButton.setBackgroundColor(colorValue);
	}
	
	public void setEraseVisitButtonEnabled(boolean enabled) {
		mEraseVisitButton.setEnabled(enabled);
	}
	
	/**
	 * An inner class, so getDrawable can read the outer view's width, padding and context.
	 */
	class AsyncHtmlReader extends AsyncTask<String, Void, Spanned> implements Html.ImageGetter {
		private TextView mText;
		
		public AsyncHtmlReader(TextView profileTextView) {
			mText = profileTextView;
		}
		
		@Override
		protected Spanned doInBackground(String... params) {
			// Html.fromHtml calls getDrawable once for each image tag, on this background thread;
			// no tag handler is passed.
			return Html.fromHtml(params[0], this, null);
		}

		@Override
		protected void onPostExecute(Spanned result) {
			mText.setText(result);
			// The text is set on the UI thread, and LinkMovementMethod makes links in the rendered
			// HTML clickable.
			mText.setMovementMethod(LinkMovementMethod.getInstance());
		}

		@Override
		public Drawable getDrawable(String source) {
			// Stays null if any step throws, so the caller gets null for that image.
			Drawable temp = null;
			
			try {
				// get dimensions and size of the image
				URL imageUrl = new URL(source);
				HttpURLConnection httpConn = (HttpURLConnection)imageUrl.openConnection();
				httpConn.setConnectTimeout(7500);
				httpConn.setReadTimeout(15000);
				httpConn.setDoOutput(false);
				InputStream imageStream = httpConn.getInputStream();
				
				// read image dimensions and size only
				BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
				boundsOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(imageStream, null, boundsOptions);
				
				// close stream again
				imageStream.close();
				httpConn.disconnect();
				
				// max are set to 400
				int maxWidth = 400;
				int maxHeight = 400;
				int scale = 1;
				
				// calculate downscale that has to be done
				if (boundsOptions.outHeight > maxHeight || boundsOptions.outWidth > maxWidth) {
					// The scale is a power of two derived from the larger side against 400. For
					// 1600x1200: 400/1600 = 0.25, log(0.25)/log(0.5) = 2, so scale is 4 and the
					// decode is 400x300. For a 1000-pixel side: 0.4 gives about 1.32, which rounds
					// to 1, so scale is 2 and the decode is 500 wide, above 400.
					scale = (int) Math.pow(
							2,
							(int) Math.round(Math.log(maxWidth / (double) Math
									.max(boundsOptions.outHeight,
											boundsOptions.outWidth))
									/ Math.log(0.5)));
				}
				
				// create new http connection
				HttpURLConnection secondHttpConn = (HttpURLConnection)imageUrl.openConnection();
				secondHttpConn.setConnectTimeout(7500);
				secondHttpConn.setReadTimeout(15000);
				secondHttpConn.setDoOutput(false);
				InputStream secondStream = secondHttpConn.getInputStream();
				
				// load the actual bitmap
				BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
				decodeOptions.inSampleSize = scale;
				Bitmap bmp = BitmapFactory.decodeStream(secondStream, null, decodeOptions);
				
				// close stream again
				secondStream.close();
				secondHttpConn.disconnect();
				
				// create new drawable
				temp = new BitmapDrawable(mContext.getResources(), bmp);
				if (temp != null) {
					// define scaling ratio
					float height = temp.getIntrinsicHeight();
					float width = temp.getIntrinsicWidth();
					// Fits the image to this scroll view's width inside its padding, keeping the
					// aspect ratio. For a 500x400 image and a content width of 250, ratio is 2 and
					// the bounds become 250x200.
					float reqWidth = getWidth() - (getPaddingLeft() + getPaddingRight());
					float ratio = 1.0f;
					// scale down drawable if necessary
					if (width > reqWidth) {
						ratio = width / reqWidth;
					}
					temp.setBounds(0, 0, (int) (width / ratio), (int) (height / ratio));
				}
			} catch (SocketTimeoutException ste) {
				temp = null;
			} catch (FileNotFoundException fnfe) {
				temp = null;
			} catch (Exception e) {
			}
			
			return temp;
		}
	}
}
