/*
 * Handles the final registration step. The gallery button starts a content picker, and
 * onActivityResult decodes the chosen image at a reduced sample size and keeps it. Once a picture
 * is present, the register button collects the earlier steps' data from RegisterActivity, shows a
 * horizontal progress dialog and hands everything to gayApi.signUp. The answer arrives through
 * processResponse or serverCallOverload, and both dismiss the dialog and re-enable the button. A
 * successful answer stores the username and secret in preferences, marks the app logged in and
 * returns to LoginActivity.
 */
package com.torvatia.gaynl.register;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.torvatia.gaynl.R;
import com.torvatia.gaynl.controller.BaseFragment;
import com.torvatia.gaynl.controller.GayNLApplication;
import com.torvatia.gaynl.controller.LoginActivity;
import com.torvatia.gaynl.util.GcmRegistrar;

import java.io.FileNotFoundException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Last step: the user picks a profile picture from the gallery, then the account is created with
 * everything the earlier steps stored. On success the user is logged in and sent back to login with
 * NEW_USER, which opens the main screen with a welcome.
 */
public class RegisterProfilePictureFragment extends BaseFragment implements View.OnClickListener {

	@SuppressWarnings("unused")
	private static final String TAG = "ProfilePictureFragment";
	
	/**
	 * Request code checked in onActivityResult; only this code produces a picture.
	 */
	private static final int REQUEST_GALLERY = 1;
	
	/** Pictures from the gallery are halved until both sides fit within this many pixels. */
	private static final int MAX_PICTURE_SIZE = 650;
	
	private ImageView pictureView;
	private Button galleryButton;
	private Button registerButton;
	private ProgressDialog progressDialog;
	/**
	 * Null until a gallery pick decodes; onClick refuses to register while it is null.
	 */
	private Bitmap profilePicture;
	/**
	 * Set in onClick just before the sign-up call and read in processResponse, because the success
	 * answer supplies only the secret.
	 */
	private String username;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.new_fragment_register_picture, container, false);
		
		pictureView = (ImageView) view.findViewById(R.id.IVProfilePicture);
		galleryButton = (Button) view.findViewById(R.id.BGallery);
		galleryButton.setOnClickListener(this);
		registerButton = (Button) view.findViewById(R.id.BRegister);
		registerButton.setOnClickListener(this);
		
		// The upload drives this dialog from 0 to 100: the form fields fill the first half and the
		// picture the second (GayNL.MultipartRequestSender), so the style must be horizontal.
		progressDialog = new ProgressDialog(getSherlockActivity());
		progressDialog.setIcon(R.drawable.ic_launcher);
		progressDialog.setTitle(R.string.app_name);
		// res, gayApi, prefs and gaynlApp are not declared in this class; they come from
		// BaseFragment.
		progressDialog.setMessage(res.getString(R.string.textRegisteringUser));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		// The dialog cannot be cancelled, so the user cannot dismiss it during the upload; only
		// the two callbacks and onDetach close it.
		progressDialog.setCancelable(false);
		
		setHasOptionsMenu(false);
		return view;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Closes the dialog if the fragment leaves its activity while an upload is still running,
		// since the dialog's window belongs to that activity.
		if(progressDialog!=null) progressDialog.dismiss();
	}

	@Override
	public void onClick(View v) {
		// Any click that is not on the gallery button is treated as the register button.
		if(v == galleryButton) {
			// ACTION_GET_CONTENT with an image MIME type lets any installed picker answer.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_GALLERY);
		} else if(profilePicture == null) {
			// The upload needs a picture.
			Toast.makeText(getSherlockActivity(), R.string.textPictureMissing, Toast.LENGTH_LONG).show();
		} else {
			// The button stays disabled until processResponse or serverCallOverload runs.
			registerButton.setEnabled(false);
			// Reset for a repeated attempt, since an earlier upload may have left the bar near
			// 100.
			progressDialog.setIndeterminate(false);
			progressDialog.setProgress(0);
			progressDialog.setMessage(res.getString(R.string.textRegisteringUser));
			progressDialog.show();
			
			// The cast requires this fragment to be hosted by RegisterActivity.
			HashMap<String, String> rd = ((RegisterActivity) getSherlockActivity()).getRegistrationData();
			// Kept for storing with the secret.
			username = rd.get(RegisterActivity.REG_USERNAME);
			gayApi.signUp(this, username, rd.get(RegisterActivity.REG_EMAIL),
					rd.get(RegisterActivity.REG_GENDER), rd.get(RegisterActivity.REG_ORIENTATION),
					rd.get(RegisterActivity.REG_BIRTHDATE), rd.get(RegisterActivity.REG_COUNTRY),
					rd.get(RegisterActivity.REG_REGION), rd.get(RegisterActivity.REG_CITY),
					profilePicture, progressDialog);
		}
	}
	
	/**
	 * A new picture replaces the previous one. Cancelled or empty results keep it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns before the request code is checked, so a cancelled pick never clears the current
		// picture.
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		
		Bitmap picture = null;
		if (requestCode == REQUEST_GALLERY && data.getData() != null) {
			// decodePicture gives null when the stream cannot be opened or decoded, and then the
			// old picture stays.
			picture = decodePicture(data.getData());
		}
		
		if (picture != null) {
			profilePicture = picture;
			pictureView.setImageBitmap(profilePicture);
		}
	}
	
	/**
	 * Decodes the picture behind the Uri, halved until both sides fit within MAX_PICTURE_SIZE.
	 * 
	 * @return The picture, or null if it cannot be read.
	 */
	private Bitmap decodePicture(Uri uri) {
		try {
			// The first pass reads only the dimensions.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, no bitmap is allocated; only outWidth and outHeight are
			// filled in.
			BitmapFactory.decodeStream(getSherlockActivity().getContentResolver().openInputStream(uri), null, options);
			
			int scale = 1;
			int height = options.outHeight;
			int width = options.outWidth;
			// Example: a 3000x2000 image halves to 1500x1000, then 750x500, then 375x250, giving
			// scale 8. A 650x400 image keeps scale 1. If reading the bounds fails, both sides are
			// -1 and the loop does not run.
			while (height > MAX_PICTURE_SIZE || width > MAX_PICTURE_SIZE) {
				height /= 2;
				width /= 2;
				scale *= 2;
			}
			
			// New options, so inJustDecodeBounds is false again and this decode returns a real
			// bitmap.
			options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			// The stream is opened a second time because the first pass consumed it.
			return BitmapFactory.decodeStream(getSherlockActivity().getContentResolver().openInputStream(uri), null, options);
		} catch (FileNotFoundException e) {
			return null;
		}
	}
	
	/**
	 * The answer has the shape of a login answer: authcode "200" with secret and goldmember. The
	 * credentials are stored under the same keys LoginActivity uses.
	 */
	@Override
	public void processResponse(String resp) {
		// Both callbacks first close the dialog and re-enable the button, whatever the outcome.
		if(progressDialog!=null) progressDialog.dismiss();
		registerButton.setEnabled(true);
		
		try {
			JSONObject response = new JSONObject(resp);
			// optString returns an empty string when authcode is absent, so such an answer takes
			// the failure branch.
			if (response.optString("authcode").equals("200")) {
				// getString throws when secret is missing from a 200 answer. Control then jumps to
				// the timeout toast below before anything is stored.
				String secret = response.getString("secret");
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(GayNLApplication.PREF_USERNAME, username);
				editor.putString(GayNLApplication.PREF_SECRET, secret);
				// commit writes synchronously, so the credentials are in place before
				// LoginActivity starts.
				editor.commit();
				
				gaynlApp.setLoggedIn(true);
				// optInt gives 0 when the key is missing, so that member is not marked gold.
				gaynlApp.setGoldmember(response.optInt("goldmember") > 0);
				new GcmRegistrar(gaynlApp).registerGCM();
				
				// Back to the login screen below, which shows the welcome through NEW_USER.
				Intent intent = new Intent(getSherlockActivity(), LoginActivity.class);
				intent.putExtra("NEW_USER", true);
				// CLEAR_TOP with SINGLE_TOP reuses the LoginActivity already in the task, delivers
				// this intent to it and removes the activities above it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				getSherlockActivity().finish();
			} else {
				// A "reason" from the server is shown as is.
				String reason = response.optString("reason");
				AlertDialog.Builder b = new AlertDialog.Builder(getSherlockActivity());
				b.setTitle(R.string.app_name);
				b.setIcon(R.drawable.ic_launcher);
				if (reason.length() > 0) {
					b.setMessage(reason);
				} else {
					b.setMessage(R.string.textRegisterFailed);
				}
				b.setPositiveButton(R.string.buttonOk, null);
				b.show();
			}
		} catch (JSONException e) {
			// Any answer that does not parse as a JSON object, including an empty body, is
			// reported with the connection timeout text.
			Toast.makeText(getSherlockActivity(), R.string.textConnectionTimeout, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Nothing is stored and the user can press register again.
	 */
	@Override
	public void serverCallOverload() {
		if(progressDialog!=null) progressDialog.dismiss();
		registerButton.setEnabled(true);
	}
	
}
