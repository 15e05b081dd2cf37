/*
 * Shows another member's profile, which the caller passes as a Parcelable in the arguments. Taps
 * on stats, pictures, friends and message are passed on to an optional host listener. The fragment
 * itself runs the favorite, block, erase-visit and friend actions through the API. Each action's
 * APICallBackListener re-enables the matching view button, changes the cached User flag and the
 * view only when the JSON reply confirms it, and otherwise shows an error toast. Block and
 * erase-visit need gold membership. The friend dialog stores its checkbox choices in a shared
 * array, and the OK handler sends that array with the request.
 */
package com.torvatia.gaynl.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.ad.AdFragment;
import com.torvatia.gaynl.model.Profile;
import com.torvatia.gaynl.model.User;
import com.torvatia.gaynl.util.APICallBackListener;
import com.torvatia.gaynl.view.UserProfileView;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileFragment extends BaseFragment implements UserProfileView.ViewListener {
	
	private static final String TAG = "UserProfileFragment";
	
	/**
	 * Arguments key under which the caller puts the Profile parcelable read in onViewCreated.
	 */
	public static final String KEY_PROFILE = "profile";
	
	/**
	 * Implemented by the host to handle the profile's navigation buttons. The fragment only
	 * forwards taps and does nothing while no listener is set.
	 */
	public interface ViewListener {
		public void onStatsButtonClicked();
		public void onPhotosButtonClicked();
		public void onFriendsButtonClicked();
		public void onMessageButtonClicked();
	}
	
	private ViewListener mListener;
	
	private UserProfileView mView;
	
	private Profile mProfile;
	
	/**
	 * Checkbox states of the friend request dialog, indexed by option position. Both are reset to
	 * false each time the dialog opens and sent as they stand when OK is pressed. Non-gold members
	 * see only the first option, so the second slot stays false for them.
	 */
	private boolean[] mBuddyRequestOptions = {false, false};
	
	public void setViewListener(ViewListener listener) {
		mListener = listener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
		// The layout's root must be a UserProfileView, or this cast throws.
		mView = (UserProfileView) inflater.inflate(R.layout.fragment_user_profile, null);
		mView.setViewListener(this);
		return mView;
	}
	
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		
		Bundle args = getArguments();

		if(getArguments() != null) {
			mProfile = args.getParcelable(KEY_PROFILE);
			
			if(mProfile != null) {
				mView.setProfile(mProfile);
				
				// Usernames are compared ignoring case, so "Bob" and "bob" count as the same
				// member. On the viewer's own profile the action buttons are hidden.
				if(prefs.getString("username", "").equalsIgnoreCase(mProfile.getUser().getUsername()))
					mView.hideButtons();
			}
		}
		
		// A banner ad is placed in the child container R.id.ad each time the view is created.
		AdFragment.show(gaynlApp, getChildFragmentManager(), R.id.ad, AdSize.BANNER);
	}
	
	/**
	 * No shared server response is handled here; each action has its own callback listener below.
	 */
	@Override
	public void processResponse(String resp) {
	}

	@Override
	public void serverCallOverload() {
	}

	@Override
	public void onStatsButtonClicked() {
		if(mListener!=null)
			mListener.onStatsButtonClicked();
	}

	@Override
	public void onPicturesButtonClicked() {
		if(mListener!=null)
			mListener.onPhotosButtonClicked();
	}

	@Override
	public void onFriendsButtonClicked() {
		if(mListener!=null)
			mListener.onFriendsButtonClicked();
	}

	@Override
	public void onMessageButtonClicked() {
		if(mListener!=null)
			mListener.onMessageButtonClicked();
	}

	@Override
	public void onEraseVisitButtonClicked() {
		// For non-gold members the membership dialog is shown instead. The button is re-enabled
		// right away, because no callback will arrive to do it.
		if(gaynlApp.isGoldmember()){
			 gayApi.eraseVisit(mEraseVisitListener, mProfile.getUser().getUsername(), getSecret());
		} else {
			showMembershipDialog();
			mView.setEraseVisitButtonEnabled(true);
		}
	}
	
	/**
	 * Handles the erase-visit reply. The button is re-enabled first on both timeout and
	 * completion, so it stays usable whatever the outcome.
	 */
	private APICallBackListener mEraseVisitListener = new APICallBackListener() {

		private static final String KEY_ERASEVISIT = "erasevisit";

		@Override
		public void onNetworkCallTimeout() {
			mView.setEraseVisitButtonEnabled(true);
			Toast.makeText(gaynlApp, R.string.text_erasevisit_error, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onNetworkCallComplete(String resp) {
			mView.setEraseVisitButtonEnabled(true);

    	    try {
    	    	// getBoolean throws when the key is missing or not a boolean, and that falls
    	    	// through to the error toast, as does false. Only true returns early with the
    	    	// success toast.
    	    	if(new JSONObject(resp).getBoolean(KEY_ERASEVISIT)) {
    	    		Toast.makeText(gaynlApp, R.string.text_erasevisit_success, Toast.LENGTH_SHORT).show();
    	    		return;
    	    	}
    	    }
    	    catch(JSONException e){}
    	    
    	    Toast.makeText(gaynlApp, R.string.text_erasevisit_error, Toast.LENGTH_SHORT).show();
		}
	};
	
	@Override
	public void onFavoriteButtonClicked() {
		User user = mProfile.getUser();
		
		// The cached favorite flag picks the call: a favorite is removed, anyone else is added.
		// The flag only changes once the reply confirms it.
		if(user.isFavorite()) gayApi.removeFavorite(mFavoriteListener, user.getUsername(), getSecret());
		else gayApi.addFavorite(mFavoriteListener, user.getUsername(), getSecret());
	}
	
	private APICallBackListener mFavoriteListener = new APICallBackListener() {

		private static final String KEY_ADD = "add_favorite";
		private static final String KEY_REMOVE = "remove_favorite";
		
		@Override
		public void onNetworkCallTimeout() {
			mView.setFavoriteButtonEnabled(true);
			Toast.makeText(gaynlApp, R.string.text_favorite_error, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onNetworkCallComplete(String resp) {
			mView.setFavoriteButtonEnabled(true);
			
			try {
				JSONObject response = new JSONObject(resp);
				
    	    	// optBoolean gives false for a missing key, so a reply with neither key true ends
    	    	// in the error toast. Example: {"add_favorite":true} sets the flag and shows the
    	    	// success toast.
    	    	if(response.optBoolean(KEY_ADD)) {
    	    		mProfile.getUser().setFavorite(true);
    	    		mView.setProfileFavorite(true);
    	    		Toast.makeText(gaynlApp, R.string.text_favorite_success, Toast.LENGTH_SHORT).show();
    	    		return;
    	    	} else if(response.optBoolean(KEY_REMOVE)) {
    	    		mProfile.getUser().setFavorite(false);
    	    		mView.setProfileFavorite(false);
    	    		Toast.makeText(gaynlApp, R.string.text_unfavorite_succes, Toast.LENGTH_SHORT).show();
    	    		return;
    	    	}
    	    	    
			} catch (JSONException e){}
    	    
    	    Toast.makeText(gaynlApp, R.string.text_favorite_error, Toast.LENGTH_SHORT).show();
		}
	};
	
	@Override
	public void onBlockButtonClicked() {
		
		// The server toggles the block and replies with the resulting state, not a success flag.
		if(gaynlApp.isGoldmember()){
			User user = mProfile.getUser();
			gayApi.toggleProfileBlock(mBlockListener, user.getUsername(), getSecret());
		} else {
			showMembershipDialog();
			mView.setBlockButtonEnabled(true);
		}
	}
	
	private APICallBackListener mBlockListener = new APICallBackListener() {

		private static final String KEY_BLOCK = "ignoreuser";
		
		@Override
		public void onNetworkCallTimeout() {
			mView.setBlockButtonEnabled(true);
			Toast.makeText(gaynlApp, R.string.text_block_error, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onNetworkCallComplete(String resp) {
			mView.setBlockButtonEnabled(true);

    	    try {
    	    	boolean newIgnoreStatus = new JSONObject(resp).getBoolean(KEY_BLOCK);
    	    	User user = mProfile.getUser();
    	    	
    	    	// A reply counts as success only when it differs from the cached state. Example:
    	    	// cached false and reply true marks the user blocked and shows the block toast. A
    	    	// reply equal to the cached state shows the error toast.
    	    	if(user.isBlocked()!=newIgnoreStatus) {
		    		user.setBlocked(newIgnoreStatus);
    	    		mView.setProfileBlocked(user.isBlocked());
		    		Toast.makeText(gaynlApp,
		    					user.isBlocked() ? R.string.text_block_success : R.string.text_unblock_succes,
		    					Toast.LENGTH_SHORT).show();
    	    		return;
    	    	}
    	    }
    	    catch(JSONException e){}
    	    
    	    Toast.makeText(gaynlApp,
    	   					R.string.text_block_error,
    	   					Toast.LENGTH_SHORT).show();
		}
	};
	
	private DialogInterface.OnClickListener mFriendRequestClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Sends the checkbox states as they are when OK is pressed; which is ignored.
			gayApi.sendBuddyRequest(mAddFriendListener, mProfile.getUser().getUsername(),
											mBuddyRequestOptions, getSecret());

		}
	};
	
	private DialogInterface.OnMultiChoiceClickListener mFriendRequestMultiListener = 
			new DialogInterface.OnMultiChoiceClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			// which is the item position, 0 or 1, matching the two array slots.
			mBuddyRequestOptions[which] = isChecked;

		}
	};
	
	@Override
	public void onAddFriendButtonClicked() {
		// Non-buddies get the request dialog. For an existing buddy the button removes them at
		// once, without confirmation.
		if(!mProfile.getUser().isBuddy()) {
			// Build the friend request dialog and set the options, then display
			mBuddyRequestOptions[1] =  mBuddyRequestOptions[0] = false;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.titleBuddyRequestDialog);
			CharSequence[] options = getResources().getStringArray(R.array.buddyRequestOptionsArray);
			CharSequence[] optionsGold = new CharSequence[2];
			// The first option string is a format pattern filled in with the profile's username;
			// the second is used unchanged.
			optionsGold[0] = String.format(options[0].toString(), mProfile.getUser().getUsername());
			optionsGold[1] = options[1];
			
			// Non-gold members are offered only the first option.
			if (!gaynlApp.isGoldmember()) {
				CharSequence[] optionsLight = new CharSequence[1];
				optionsLight[0] = optionsGold[0];
				builder.setMultiChoiceItems(optionsLight, null, mFriendRequestMultiListener);
			} else {
				builder.setMultiChoiceItems(optionsGold, null, mFriendRequestMultiListener);
			}
			
			builder.setCancelable(true);
			// Cancel and dismissing the dialog both re-enable the button, since neither sends a
			// request. After OK, the request callback re-enables it.
			builder.setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mView.setAddFriendButtonEnabled(true);					
				}
			});
			
			builder.setPositiveButton(R.string.buttonOk, mFriendRequestClickListener);
			
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					mView.setAddFriendButtonEnabled(true);
					
				}
			});
			builder.create().show();
		}
		else {
			gayApi.removeBuddy(mAddFriendListener, mProfile.getUser().getUsername(), getSecret());
		}
	}
	
	private APICallBackListener mAddFriendListener = new APICallBackListener() {

		private static final String KEY_ADD = "buddyrequest";
		private static final String KEY_REMOVE = "removebuddy";
		
		@Override
		public void onNetworkCallTimeout() {
			mView.setAddFriendButtonEnabled(true);
			Toast.makeText(gaynlApp, R.string.text_addfriend_error, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onNetworkCallComplete(String resp) {
			mView.setAddFriendButtonEnabled(true);
			
			try {
				JSONObject response = new JSONObject(resp);
				
    	    	// Same reply scheme as favorites: the first key that is true decides the outcome,
    	    	// and anything else shows the error toast.
    	    	if(response.optBoolean(KEY_ADD)) {
    	    		mProfile.getUser().setBuddy(true);
    	    		mView.setProfileIsFriend(true);
    	    		Toast.makeText(gaynlApp, R.string.text_addfriend_success, Toast.LENGTH_SHORT).show();
    	    		return;
    	    	} else if(response.optBoolean(KEY_REMOVE)) {
    	    		mProfile.getUser().setBuddy(false);
    	    		mView.setProfileIsFriend(false);
    	    		Toast.makeText(gaynlApp, R.string.text_removefriend_success, Toast.LENGTH_SHORT).show();
    	    		return;
    	    	}
    	    	    
			} catch (JSONException e){}
    	    
    	    Toast.makeText(gaynlApp, R.string.text_addfriend_error, Toast.LENGTH_SHORT).show();
			
		}
	};
	
	/**
	 * Opens an SMS composer to a short code with a body built from the stored username. When no
	 * username is stored, a placeholder resource string goes in its place.
	 */
	private void openMembershipStore() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("sms:3434"));
		i.putExtra("sms_body", "gold "+PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("username", getResources().getString(R.string.textEnterUsernameHere))+" aan");
		startActivity(i);
	}
	
		/**
		 * The positive button leads to openMembershipStore; Cancel only closes the dialog.
		 */
		private void showMembershipDialog() {
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			b.setTitle(R.string.app_name);
			b.setIcon(R.drawable.ic_launcher);
			b.setMessage(R.string.textGoldmemberFunctionSMS);
			b.setNegativeButton(R.string.buttonCancel, null);
			b.setPositiveButton(R.string.textGoldmemberFunctionShort,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							openMembershipStore();

						}

					});
			b.show();
		}
}
