/*
 * Keeps this device registered for cloud messaging once per app version. registerGCM reads the
 * stored ID and, if it is empty or was saved under another version code, registers off the main
 * thread. It then sends the new ID with a device identifier and the user's secret to the backend,
 * and stores the ID with the current version code. The backend reply comes back through the
 * callback methods. unregisterGcm undoes the registration and removes the stored ID.
 */
package com.torvatia.gaynl.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.torvatia.gaynl.controller.GayNLApplication;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class GcmRegistrar implements APICallBackListener {

	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "app_version";
	private static final String TAG = "GCMRegistrar";

	/**
	 * The application context is stored, so holding it does not keep an activity alive;
	 * sendRegistrationIdToBackend also casts it to GayNLApplication.
	 */
	private Context mContext; 

	public GcmRegistrar(Context context) {
		mContext = context.getApplicationContext();
	}

	public void registerGCM() {
		String mRegId = getRegistrationId();

		// Empty covers both "never stored" and "stored by another version", and both lead to a new
		// registration.
		if (mRegId.length() == 0) {
			registerInBackground();
		}
	}

	private String getRegistrationId() {
		final SharedPreferences prefs = getGCMPreferences(mContext);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.length() == 0) {
			return "";
		}

		// A registration ID stored by another app version is not used.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(mContext);

		if (registeredVersion != currentVersion) {
			return "";
		}
		return registrationId;
	}

	/**
	 * Returns the installed version code; a lookup failure on the app's own package is rethrown
	 * unchecked.
	 */
	private int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private SharedPreferences getGCMPreferences(Context context) {
		// Private preferences file named after this class, separate from the app's main
		// preferences.
		return context.getSharedPreferences(GcmRegistrar.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}
	
	private void registerInBackground() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging
							.getInstance(mContext);
					String regid = gcm.register("YOUR_GCM_SENDER_ID");
					// The backend is sent the ID before it is stored locally; an IOException skips
					// both steps, so the next registerGCM retries.
					sendRegistrationIdToBackend(regid);
					storeRegistrationId(mContext, regid);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				return null;
			}
		}.execute(null, null, null);
	}


	/**
	 * Uses the telephony device ID, falling back to ANDROID_ID when that is null.
	 */
	private void sendRegistrationIdToBackend(final String regId) {
		GayNLApplication gaynlApp = (GayNLApplication) mContext;
		TelephonyManager telephonyManager = ((TelephonyManager) gaynlApp
				.getSystemService(Context.TELEPHONY_SERVICE));
		String deviceId = telephonyManager.getDeviceId();
		if (deviceId == null)
			deviceId = Settings.Secure.getString(gaynlApp.getContentResolver(),
					Settings.Secure.ANDROID_ID);

		String secret = gaynlApp.getPrefs().getString("secret", "");

		// Nothing is sent unless the ID, secret and device ID are all non-empty; this object
		// receives the reply.
		if (regId.length() > 0 && secret.length() > 0 && deviceId.length() > 0) {
			gaynlApp.getGayApi().registerC2DM(this, regId, secret, deviceId);
		}
	}

	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously, which is acceptable here since it runs on the background
		// task.
		editor.commit();
	}

	/**
	 * Removes the stored ID even when the unregister call throws; the stored version code is left
	 * in place.
	 */
	public void unregisterGcm() {
		GoogleCloudMessaging gcm = GoogleCloudMessaging
				.getInstance(mContext);
		try {
			gcm.unregister();
		} catch (IOException e) {
			e.printStackTrace();
		}
		removeRegistrationId(mContext);
	}

	private void removeRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(PROPERTY_REG_ID);
		editor.commit();
	}


	@Override
	public void onNetworkCallComplete(String resp) {
		try {
			JSONArray response = new JSONArray(resp);
			if (response.getBoolean(0)) {
				Log.i(TAG, "Succesfully registered GCM with Google AND server");    		
			} else {  
				Log.d(TAG, response.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onNetworkCallTimeout() {
	}

}
