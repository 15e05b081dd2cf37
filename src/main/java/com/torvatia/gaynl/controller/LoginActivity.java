package com.torvatia.gaynl.controller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.register.RegisterActivity;
import com.torvatia.gaynl.util.GcmRegistrar;
import com.torvatia.gaynl.view.LoginView;

import org.json.JSONObject;

/**
 * Controller class for the login view. User can log in or register. 
 * 
 *
 */
public class LoginActivity extends BaseActivity implements DialogInterface.OnClickListener, LoginView.ViewListener {
	
	private static final String TAG = "LoginActivity";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9001;

	private LoginView mView;
	private ProgressDialog mProgressDialog;
	private boolean mUpdateAvailable;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		
		mView = (LoginView) View.inflate(this, R.layout.activity_login, null);
		mView.setViewListener(this);
		setContentView(mView);
		
		// Check for playservices
		if(checkPlayServices()) {
			// Check for automatic login
			if(getSecret().length() > 0) {
				// Try if the current secret still is valid
				gayApi.autoLogin(this, prefs.getString("username", ""), getSecret());
				// The dialog cannot be cancelled by the user. It is dismissed in processResponse,
				// serverCallOverload, onNetworkCallTimeout or onStop.
				mProgressDialog = ProgressDialog.show(this, "", res.getString(R.string.textLoginLoading), true, false);
			} else {
				// Enter login credentials
				mView.showLoginFields();
			}
		} else {
			mView.showLoginFields();
		}
	}

	/**
	 * Display an ad. The listener will be called when the ad has been shown and closed.
	 * @param listener To be called when the ad has been closed.
	 */
	private void showAd(AdListener listener) {
		((GayNLApplication) getApplication()).showInterstitialAd(listener);
	}
	
	/**
	 * If the intent marks a new user, display an ad and then open the main drawer.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Acts only when the NEW_USER extra is true. The ad is shown first, and the main drawer
		// receives the same flag once the ad closes.
		if(intent.getBooleanExtra("NEW_USER", false)) {
			showAd(new AdListener() {
				@Override
				public void onAdClosed() {
					Intent intent = new Intent(LoginActivity.this, MainDrawerActivity.class);
					intent.putExtra("NEW_USER", true);
					startActivity(intent);
					overridePendingTransition(R.anim.fade_in, 0);
					finish();
				}
			});
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Check playservices
		checkPlayServices();
		
		// Check if we are logged in
		if (gaynlApp.isLoggedIn()) {
			// This runs on every return to this activity. When already logged in, it forwards to
			// the main drawer after the ad.
			showAd(new AdListener() {
				public void onAdClosed() {
					startActivity(new Intent(LoginActivity.this, MainDrawerActivity.class));
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					finish();
				}
			});
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			// Set to null so later null checks skip a dialog that is already dismissed.
			mProgressDialog = null;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * Call failed
	 */
	@Override
	public void serverCallOverload() {
		// Dismiss dialog
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		// Display login fields
		mView.showLoginFields();
	}
	
	/**
	 * Call succeeded
	 */
	@Override
	public void processResponse(String response) {
		// Dismiss dialog
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		// Try to get the response code
		try {
			JSONObject mResponseObject = new JSONObject(response);
			String authCode = mResponseObject.getString("authcode");

			final String adTitle = mResponseObject.optString("ad_title");
			final String adText = mResponseObject.optString("ad_content");
			final String adUrl;

			if(!mResponseObject.optString("ad_url").startsWith("http://") && !mResponseObject.optString("ad_url").startsWith("https://")) {
				adUrl = "http://" + mResponseObject.optString("ad_url");
			} else {
				adUrl = mResponseObject.optString("ad_url");
			}

			// Editor for the stored credentials
			final SharedPreferences.Editor editor = prefs.edit();

			// Check for update
			mUpdateAvailable = mResponseObject.optBoolean("updateAvailable");

			// Update available, say so
			if (mUpdateAvailable) {
				// Display an alert dialog
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setTitle(R.string.app_name);
				b.setIcon(R.drawable.ic_launcher);
				b.setMessage(R.string.textUpdateAvailable);
				b.setPositiveButton(R.string.buttonUpdate, this);
				b.setNegativeButton(R.string.buttonNotNow, this);
				b.show();
			}

			// Response code is OK, proceed with logging in
			if (authCode.equals("200")) {
				// Store the username in Preferences
				String user = mView.getUsername();
				// The stored name is overwritten only by a non-empty field, so an empty field
				// keeps the previous username.
				if (user.length() > 0) {
					editor.putString("username", user);
				}

				// "secret" and "goldmember" are required keys. A missing one throws into the
				// catch, and a missing "goldmember" is found only after the secret has been
				// committed.
				editor.putString("secret", mResponseObject.getString("secret"));
				editor.commit();

				gaynlApp.setLoggedIn(true);
				gaynlApp.setGoldmember(mResponseObject.getInt("goldmember") > 0 ? true : false);
				registerGCM();

				// If there is an advertisement, display it
				if ((adTitle != null && adTitle.length() > 0) && (adText != null && adText.length() > 0) && (adUrl != null && adUrl.length() > 0)) {
					// Display an alert dialog
					AlertDialog.Builder b = new AlertDialog.Builder(this);
					b.setTitle(adTitle);
					b.setIcon(R.drawable.ic_launcher);
					b.setMessage(adText);
					b.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Start webbrowser
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl)));
						}
					});
					b.setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only Cancel continues the login. OK opens the ad URL and leaves this
							// activity in place.
							finishLogin();
						}
					});
					b.show();
				} else {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					Handler mHandler = new Handler();
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							finishLogin();
						}
					}, 1000);
				}
				// Login procedure failed, respond accordingly
			} else {
				// Dismiss dialog
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}

				// Remove secret from preferences
				editor.remove("secret");
				// Clearing the secret stops the next start from trying auto-login with a rejected
				// secret.
				editor.commit();

				// Login has failed, show the dialog
				if (authCode.equals("403")) {
					AlertDialog.Builder b = new AlertDialog.Builder(this);
					b.setTitle(R.string.app_name);
					b.setIcon(R.drawable.ic_launcher);
					// The message resource id may come from the "message" extra of the launching
					// intent. Without that extra, the default is the unauthorized text.
					b.setMessage(getIntent().getIntExtra("message", R.string.textAccountUnauthorized));
					b.setPositiveButton(R.string.buttonOk, null);
					b.show();
					// Or just show a toast
				} else {
					Toast.makeText(this, R.string.textLoginError, Toast.LENGTH_LONG).show();
				}
				mView.showLoginFields();
			}

		} catch (Exception e) {
			mView.showLoginFields();
		}
	}


	/**
	 * Request to register to GCM service
	 */
	private void registerGCM() {
		GcmRegistrar r = new GcmRegistrar(gaynlApp);
		r.registerGCM();
	}
	
	/**
	 * Check the device for Google Play Services
	 * @return true if Google Play Services are available
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setIcon(R.drawable.ic_launcher);
				b.setTitle(R.string.title_alert_push_unsupported);
				b.setMessage(R.string.text_alert_push_unsupported);
				b.setPositiveButton(R.string.buttonOk, null);
			}
			// Both recoverable and unsupported results return false, so onCreate skips auto-login
			// and shows the login fields.
			return false;
		}
		return true;
	}
	
	/**
	 * Finish the login and start the main drawer
	 */
	private void finishLogin() {
		// While the update dialog is up, this does nothing. That dialog's "not now" button
		// continues to the main drawer instead.
		if (!mUpdateAvailable) {
			showAd(new AdListener() {
				@Override
				public void onAdClosed() {
					startActivity(new Intent(LoginActivity.this, MainDrawerActivity.class));
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					finish();
				}
			});
		}
	}
	
	@Override
	public void onNetworkCallComplete(String response) {
		// A null response is treated as server overload. A non-null response that fails
		// checkIfValidResponse is handled like a timeout.
		if (response != null) {
			if (checkIfValidResponse(response)) {
				processResponse(response);
			} else {
				onNetworkCallTimeout();
			}
		} else {
			Toast.makeText(this, R.string.textServerOverload, Toast.LENGTH_LONG).show();
			serverCallOverload();
		}
	}
	
	/**
	 * The network call has failed. Show the login fields
	 */
	@Override
	public void onNetworkCallTimeout() {
		super.onNetworkCallTimeout();
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		mView.showLoginFields();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// Update, try to take to play store
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.torvatia.gaynl")));
				} catch (ActivityNotFoundException e) {
					// Google play was not found, open browser
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.torvatia.gaynl")));
				}
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				// Not now: stay on the login view,
				// or go to the main drawer if the user is already logged in
				if (gaynlApp.isLoggedIn()) {
					showAd(new AdListener() {
						public void onAdClosed() {
							startActivity(new Intent(LoginActivity.this, MainDrawerActivity.class));
							overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
							finish();
						}
					});
				}
				break;
		}
	}

	@Override
	public void loginButtonPressed() {
		// Check if the two edittexts are filled
		String username = mView.getUsername();
		String password = mView.getPassword();
		// Both fields are required; with either one empty, no request is sent.
		if (username.length() > 0 && password.length() > 0) {
			gayApi.login(LoginActivity.this, username, password);
			mProgressDialog = ProgressDialog.show(LoginActivity.this, "", res.getString(R.string.textLoginLoading), true, false);
		} else {
			Toast.makeText(LoginActivity.this, R.string.textLoginFieldsEmpty, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void registerButtonPressed() {
		startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
	}

}
