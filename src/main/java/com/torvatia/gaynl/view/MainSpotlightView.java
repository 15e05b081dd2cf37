/*
 * Fills five fixed spotlight slots, one large and four small, with users taken in order from a
 * UserDAO, and reports which slot's user was tapped. refresh walks the DAO from a start index,
 * wrapping around at the end, sets each slot's image, username and status colour, and returns the
 * index to start from on the next call, so repeated calls rotate through the users. A tap is
 * resolved by reading the username currently shown in that slot, so it reflects whatever the last
 * refresh wrote there. setUserDAO must be called before refresh.
 */
package com.torvatia.gaynl.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvatia.gaynl.R;
import com.torvatia.gaynl.controller.GayNL;
import com.torvatia.gaynl.dao.UserDAO;
import com.torvatia.gaynl.model.User;

/**
 * Custom view for the spotlight tab.
 * 
 */
public class MainSpotlightView extends RelativeLayout implements View.OnClickListener {
	@SuppressWarnings("unused")
	private static final String TAG = "MainSpotlightView";
	private ProgressBar mLoading;
	private ViewListener mViewListener;
	
	// User data the spotlight entries are taken from
	private UserDAO mUserData;
	
	public void setViewListener(ViewListener viewListener) {
		this.mViewListener = viewListener;
	}
	
	public void setUserDAO(UserDAO userDao) {
		mUserData = userDao;
	}
	
	/**
	 * Constructor, instantiates interface components.
	 * @param context The context to associate the view with.
	 * @param attrs The attributes of the view.
	 */
    public MainSpotlightView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }
    
    /**
     * Called once the view has been inflated, caches references to child views
     * and sets up listeners for the main layout elements.
     */
    @Override
    protected void onFinishInflate() {
    	super.onFinishInflate();
    	mLoading = (ProgressBar) findViewById(R.id.PBLoading);
    	RelativeLayout spotBig = (RelativeLayout) findViewById(R.id.RLSpotBig);
    	// All five slot containers share this view as their click listener, and onClick tells them
    	// apart by ID.
    	spotBig.setOnClickListener(this);
    	RelativeLayout spot1 = (RelativeLayout) findViewById(R.id.RLSpot1);
    	spot1.setOnClickListener(this);
    	RelativeLayout spot2 = (RelativeLayout) findViewById(R.id.RLSpot2);
    	spot2.setOnClickListener(this);
    	RelativeLayout spot3 = (RelativeLayout) findViewById(R.id.RLSpot3);
    	spot3.setOnClickListener(this);
    	RelativeLayout spot4 = (RelativeLayout) findViewById(R.id.RLSpot4);
    	spot4.setOnClickListener(this);
    }
    
    /**
     * Handles spotlight clicks.
     */
	@Override
	public void onClick(View view) {
		// Starts at 0 only so the variable is assigned; the default branch returns before the
		// value is ever used.
		int textViewResID = 0;
    	
    	// Map the clicked spot to the text view holding its username
    	switch (view.getId()) {
    	case R.id.RLSpotBig:
    		textViewResID = R.id.TVSpotBig;
    		break;
    		
    	case R.id.RLSpot1:
    		textViewResID = R.id.TVSpot1;
    		break;
    		
    	case R.id.RLSpot2:
    		textViewResID = R.id.TVSpot2;
    		break;
    		
    	case R.id.RLSpot3:
    		textViewResID = R.id.TVSpot3;
    		break;
    		
    	case R.id.RLSpot4:
    		textViewResID = R.id.TVSpot4;
    		break;
    		
    	default:
    		// Any other view ID is not a slot, so the click is dropped.
    		return;
    	}
    	
    	TextView textView = (TextView) findViewById(textViewResID);
    	// The username is read back from the slot's label, so a slot that has never been refreshed
    	// yields whatever text the layout gave it.
    	String username = textView.getText().toString();
		
		
		if (mViewListener != null) {
			mViewListener.profileClicked(username);
		}
    }
    
    /**
     * Update the display with the user's spotlight 
     * profiles.
     * @param startPos The index of the first user in the online users list.
     * @param api The gayNL API to use.
     * @return The index of the next user.
     */
	public int refresh(int startPos, GayNL api) {
    	User curSpot;
    	// Worked example: with startPos 3 and a DAO of length 6, the slots receive users 3, 4, 5,
    	// 0 and 1, and 2 is returned. The DAO length must be non-zero because it is the modulus,
    	// and with fewer than five users the same user fills more than one slot.
    	int curPos = startPos;
    	String imageUrl;
    	ImageView simpleImage;
    	int imageViewResId;
    	TextView nameText;
    	int textViewResId;
    	View statusView;
    	int statusViewResId;
    	
    	// For each spot
    	for (int i = 0; i < 5; i++) {
    		// Grab the next user
    		curSpot = mUserData.getUser(curPos);
    		
    		// Determine the correct resource IDs
    		// for the current spot
    		switch(i) {
    		case 0:
    			imageViewResId = R.id.IVSpotBig;
    			textViewResId = R.id.TVSpotBig;
    			statusViewResId = R.id.VSpotBigStatus;
    			break;
    			
    		case 1:
    			imageViewResId = R.id.IVSpot1;
    			textViewResId = R.id.TVSpot1;
    			statusViewResId = R.id.VSpot1Status;
    			break;
    			
    		case 2:
    			imageViewResId = R.id.IVSpot2;
    			textViewResId = R.id.TVSpot2;
    			statusViewResId = R.id.VSpot2Status;
    			break;
    			
    		case 3:
    			imageViewResId = R.id.IVSpot3;
    			textViewResId = R.id.TVSpot3;
    			statusViewResId = R.id.VSpot3Status;
    			break;
    			
    		case 4:
    			imageViewResId = R.id.IVSpot4;
    			textViewResId = R.id.TVSpot4;
    			statusViewResId = R.id.VSpot4Status;
    			break;
    			
    		default:
    			// Cannot be reached while i stays within 0 to 4; it only keeps the three resource
    			// IDs definitely assigned.
    			return curPos;
    		}
    		
    		// Set the spotlight's image
    		imageUrl = curSpot.getImageLocation();
    		simpleImage = (ImageView) findViewById(imageViewResId);
    		api.loadSingleImage(simpleImage, imageUrl);
    		// The image, label and status views are each made visible here, so every slot shows
    		// from the first refresh on, whatever visibility the layout gave it.
    		simpleImage.setVisibility(View.VISIBLE);
    		
    		// Set the spotlight's username
    		nameText = (TextView) findViewById(textViewResId);
    		nameText.setText(curSpot.getUsername());
    		nameText.setVisibility(View.VISIBLE);
    		
    		// Set the spotlight's online/offline status
    		statusView = findViewById(statusViewResId);
    		
    		// Only ONLINE gets the online colour; every other status shares the background colour.
    		if (curSpot.getStatus() == User.Status.ONLINE) {
    			statusView.setBackgroundColor(getResources().getColor(R.color.online_gaynlholo));
    		} else {
    			statusView.setBackgroundColor(getResources().getColor(R.color.background_gaynlholo));
    		}
    		
    		statusView.setVisibility(View.VISIBLE);
    		
    		// Advancing modulo the DAO length wraps from the last user back to index 0.
    		curPos = ((curPos + 1) % mUserData.length());
    	}
    	
    	return curPos;
    }
    
	/**
	 * Shows or hides the loading indicator.
	 * @param show True to show the loading indicator, false to hide it.
	 */
    public void showLoading(boolean show) {
    	if (show) {
    		mLoading.setVisibility(View.VISIBLE);
    	} else {
    		mLoading.setVisibility(View.GONE);
    	}
    }
    
    public interface ViewListener {
    	public void profileClicked(String username);
    }
}
