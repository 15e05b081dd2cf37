package com.torvatia.gaynl.controller;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdListener;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.ad.InterstitialAd;
import com.torvatia.gaynl.user.UserMessage;
import com.torvatia.gaynl.util.Cache;
import com.torvatia.gaynl.util.GcmRegistrar;
import com.splunk.mint.Mint;

import java.util.HashMap;
import java.util.List;

/**
 * Main {@link Application} class.<br/>
 * Holds important objects for communication with the database and
 * handling of registered shared preferences listeners. Also contains
 * static Strings with shared preferences keys.
 */
public class GayNLApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener,
		IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener,
		IabHelper.OnConsumeMultiFinishedListener {
	
	//////////////////////////////////////////////////////////////
	// Constants
	//////////////////////////////////////////////////////////////
	
	private static final String TAG = "GayNLApplication";
	
	/**
	 * The key for the username preference.
	 */
	public static final String PREF_USERNAME = "username";
	/**
	 * The key for the secret preference.
	 */
	public static final String PREF_SECRET = "secret";
	/**
	 * The key for the incognito preference.
	 */
	public static final String PREF_INCOGNITO = "incognito";
	/**
	 * The key for the ageFrom preference.
	 */
	public static final String PREF_AGEFROM = "ageFrom";
	/**
	 * The key for the ageTo preference.
	 */
	public static final String PREF_AGETO = "ageTo";
	/**
	 * The key for the notifications preference.
	 */
	public static final String PREF_NOTIFICATIONS = "updaterToggle";
	/**
	 * The key for the ringtone preference.
	 */
	public static final String PREF_RINGTONE = "ringtone";
	/**
	 * The key for the goldmember preference.
	 */
	public static final String PREF_GOLDMEMBER = "goldmember";
	/**
	 * The key for the adsDisabled preference.
	 */
	public static final String PREF_ADSDISABLED = "adsDisabled";
	/**
	 * The GCM sender id.
	 */
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	//////////////////////////////////////////////////////////////
	// Members
	//////////////////////////////////////////////////////////////
	
	private GayNL gayApi;
	private String version;
	private SharedPreferences prefs;
	private UserMessage message;
	private boolean loggedIn;
	private boolean isMessengerOpen;
	private AlarmManager am;
	private BroadcastReceiver br;
	private String secret;
	private PendingIntent pi;
	private boolean isGoldmember;
	private int nrOfNewMessages;
	private HashMap<String, String> tempGift;
	private HashMap<String, String> tempAddress;
	private InterstitialAd mInterstitialAd;
	private IabHelper mHelper;

	//////////////////////////////////////////////////////////////
	// Application lifecycle functions
	//////////////////////////////////////////////////////////////
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Initiate Mint API.
		Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");

		// Register shared preferences listener.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Activities and fragments read and edit this same instance through getPrefs, so any
		// removal of the secret reaches onSharedPreferenceChanged. The application lives as long
		// as the process, so the registration stays in effect.
		prefs.registerOnSharedPreferenceChangeListener(this);
		// A login stored by an earlier run is the one a logout ends on the server.
		secret = prefs.getString(PREF_SECRET, "");
		
		// Get the version name.
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {}

		// If the package lookup fails, version stays null and is passed to GayNL as null.
		if (pInfo != null) {
			version = pInfo.versionName;
		}

		// Start Google Analytics session.
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession(getString(R.string.codeGoogleAnalytics), this);

		gayApi = new GayNL(version, tracker);
		message = new UserMessage(this);
		loggedIn = false;
		isGoldmember = false;
		
		isMessengerOpen = false;
		nrOfNewMessages = 0;
		
		// Prepare the interstitial ad.
		mInterstitialAd = new InterstitialAd(this);

		// Consume purchases left over from an earlier run.
		mHelper = new IabHelper(this, getBase64EncodedPublicKey());
		mHelper.startSetup(this);
	}
	
	/**
	 * Shows an interstitial ad.
	 * 
	 * @param listener The listener to attach.
	 */
	public void showInterstitialAd(AdListener listener) {
		if (mInterstitialAd != null) {
			mInterstitialAd.show(listener);
		}
	}
	
	/**
	 * Call Cache flush if the application has memory that it can release.
	 */
	@Override
	public void onLowMemory() {
	    super.onLowMemory();
	    Cache.flush();
	}
	
	
	//////////////////////////////////////////////////////////////
	// Getters and setters
	//////////////////////////////////////////////////////////////
	
	/**
	 * Returns the {@link UserMessage} class object.
	 * 
	 * @return The {@link UserMessage} class object.
	 */
	public UserMessage getMessageClass() {
		return message;
	}
	
	/**
	 * Returns the {@link GayNL} class object.
	 * 
	 * @return The {@link GayNL} class object.
	 */
	public GayNL getGayApi() {
		return gayApi;
	}
	
	/**
	 * Checks if the user is logged in.
	 * 
	 * @return True if the user is logged in.
	 */
	public boolean isLoggedIn() {
		return loggedIn;
	}
	
	/**
	 * Sets if the user is logged in.
	 * 
	 * @param loggedIn Sets the value that holds if the user
	 *            is logged in.
	 */
	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}
	
	/**
	 * Checks if the user is a gold member.
	 * 
	 * @return True if the user is a gold member.
	 */
	public boolean isGoldmember() {
		return isGoldmember;
	}
	
	/**
	 * Sets if the user is a gold member.
	 * 
	 * @param isGoldmember Sets if the user is a gold member.
	 */
	public void setGoldmember(boolean isGoldmember) {
		this.isGoldmember = isGoldmember;
	}
	
	/**
	 * Checks if the user has disabled ads.
	 * 
	 * @return True if the user has disabled ads.
	 */
	public boolean isAdsDisabled() {
		// The preference is read on each call, so a change from setAdsDisabled is seen
		// immediately. It defaults to ads shown.
		return prefs.getBoolean(PREF_ADSDISABLED, false);
	}
	
	/**
	 * If set to true, the ads are disabled.
	 * 
	 * @param adsDisabled If true, the ads are disabled.
	 */
	public void setAdsDisabled(boolean adsDisabled) {
		prefs.edit().putBoolean(PREF_ADSDISABLED, adsDisabled).commit();
	}

	/**
	 * Set how many new messages the user has.
	 * 
	 * @param nrOfNewMessages
	 *            The value of how many new messages the user has.
	 */
	public void setNrOfNewMessages(int nrOfNewMessages) {
		this.nrOfNewMessages = nrOfNewMessages;
	}
	
	/**
	 * Get how many new messages the user has.
	 * 
	 * @return The value of how many new messages the user has.
	 */
	public int getNrOfNewMessages() {
		return this.nrOfNewMessages;
	}
	
	/**
	 * Keeps track if the messenger is currently opened.
	 * 
	 * @return True if the messenger is open.
	 */
	public boolean isMessengerOpen() {
		return isMessengerOpen;
	}

	/**
	 * Set the currently used state of messenger.
	 * 
	 * @param isMessengerOpen Sets the value of isMessengerOpen.
	 */
	public void setMessengerOpen(boolean isMessengerOpen) {
		this.isMessengerOpen = isMessengerOpen;
	}
	
	/**
	 * Logs out the user and considerate all stuff that must be considered on the way.
	 */
	private void logout() {
		// Clears the secret from the server that is connected to the user.
		gayApi.logout(secret);
		// Clears the secret from this instance of the object.
		secret = prefs.getString(PREF_SECRET, "");
		// Sets that the user isn't logged in.
		loggedIn = false;
		
		// Clear preferences.
		SharedPreferences.Editor editor = prefs.edit();
		// The secret itself is not removed here, because logout only runs after it has already
		// been emptied. The server call above used the previous value still held in the field,
		// before the field was re-read.
		editor.remove(PREF_USERNAME);
		editor.remove(PREF_ADSDISABLED);
		editor.remove(PREF_INCOGNITO);
		editor.remove(PREF_GOLDMEMBER);
		editor.commit();
		
		// Stop the updater.
		if (am != null && pi != null && br != null) {
			// The alarm and receiver exist only after foolGoogle has run. Without this check,
			// unregisterReceiver would throw for a receiver that was never registered.
			am.cancel(pi);
			this.unregisterReceiver(br);
		}
		// Remove all notifications that are shown.
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		// Clear cache.
		Cache.clearCache();
		
		// Unregister from GCM push notifications.
		new GcmRegistrar(this).unregisterGcm();
		
	}
	
	
	/**
	 * Sets the secret variable and runs logout() if secret is empty.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Changes to other keys are ignored.
		if (key.equals(PREF_SECRET)) {
			// A missing secret and an empty secret both count as logged out. Any other value is
			// cached in the field.
			if (prefs.getString(PREF_SECRET, "").equals("")) {
				logout();
			} else {
				secret = prefs.getString(PREF_SECRET, "");
				foolGoogle();
			}
		}
	}
	
	/**
	 * Returns the shared preferences object from the application.
	 * 
	 * @return The shared preferences.
	 */
	public SharedPreferences getPrefs(){
		return prefs;
	}
	
	/**
	 * Passes the network state to the API object.
	 * 
	 * @param networkState
	 *            The state of the network.
	 */
	public void setNetworkState(boolean networkState) {
		gayApi.setNetworkState(networkState);
	}
	
	/**
	 * Returns the application version.
	 * 
	 * @return The application version.
	 */
	public String getVersion(){
		return version;
	}
	
	
	//////////////////////////////////////////////////////////////
	// Google games
	//////////////////////////////////////////////////////////////
	
	private void foolGoogle() {
		// Every account except this one gets an hourly wake-up that reloads the contacts.
		if (!prefs.getString(PREF_USERNAME, "").equalsIgnoreCase("sample_user")) {
			// The contacts reload reads the secret when the alarm fires, not when the receiver is
			// registered.
			br = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					gayApi.loadContacts(null, 1, prefs.getString(PREF_SECRET, ""));
				}
			};
			// The filter action and the broadcast intent action must match, or the alarm never
			// reaches the receiver.
			registerReceiver(br, new IntentFilter("com.torvatia.wakeupgaynl"));
			pi = PendingIntent.getBroadcast(this, 0, new Intent("com.torvatia.wakeupgaynl"), 0);
			am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// The first wake-up comes one hour after registration and then repeats hourly. Timing
			// is inexact, so the system may shift it.
			am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock
					.elapsedRealtime()
					+ AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, pi);
		}
	}
	
	/**
	 * The gift and address are kept until a consumed purchase uses them or giftSent clears them.
	 */
	public void giftNotSentYet(HashMap<String, String> tempGift, HashMap<String, String> tempAddress) {
		this.tempGift = tempGift;
		this.tempAddress = tempAddress;
	}
	
	public void giftSent() {
		tempGift = null;
		tempAddress = null;
	}
	
	
	//////////////////////////////////////////////////////////////
	// Play Store
	//////////////////////////////////////////////////////////////
	
	/**
     * Assembles the base64-encoded public key used for in-app billing.
     * 
     * @return The base64EncodedPublicKey, partly taken from the resources. 
     */
    public String getBase64EncodedPublicKey() {
    	String key;
    	
    	key = "BAQEFAAOCAQ8AMIIBCgKCAQEAlC8kzRvP6fjT";
    	// The second literal is prepended, so it ends up at the start of the key. The order of all
    	// pieces, including the resource segment in the middle, decides the key.
    	key = "MIIBIjANBgkqhkiG9w0" + key;
    	key += "LvQQlascYnwZ5U6cE3LgembOjLgs";
    	key += getString(R.string.base64EncodedPublicKey);
    	
    	key += "+RFweyvh4OdukZgoug+SzGo1eswTYvCgc8H7s+6LLoH9SHzl+";
    	key += "/QYhwodQZ6acRQjH+Qu/IEzmUpprao66iOarZwiE+GuC+0o5x";
    	key += "hJnHpV0R+AM/PdDeQ7R5Hn0lir26v2WGyxKaCQ+yZFBLO5RE3";
    	key += "4ibpANavHEedNwIzMtOnPopQdYoOHyoewM9XF34LTHZOQ5P1i";
    	key += "lho1Or513wqukRxsFXDkIdQIDAQAB";
    	
    	return key;
	}
    
    /**
	 * Called when billing has setup and queries myPurchases and consume
	 * them if any.
	 */
	@Override
	public void onIabSetupFinished(IabResult result) {
		// The inventory is queried only after a successful setup. A failure ends the chain
		// silently.
		if (result.isSuccess()) {
			mHelper.queryInventoryAsync(this);
		}
	}
	
	/**
	 * Called when myPurchases query is done and consume them if they exist.
	 */
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		if (result.isSuccess()) {
			// Consume purchases async.
			mHelper.consumeAsync(inv.getAllPurchases(), this);
		}
	}

	/**
	 * Called when purchases are consumed.
	 */
	@Override
	public void onConsumeMultiFinished(List<Purchase> consumed, List<IabResult> result) {
		
		// The secret is read once for the whole batch.
		String secret = prefs.getString(GayNLApplication.PREF_SECRET, "");
		
		// Purchases and results are paired by index. Math.min stops at the shorter list.
		for(int i = 0; i < Math.min(consumed.size(), result.size()); i++){
			
			if(result.get(i).isSuccess()){
				Purchase purchase = consumed.get(i);
				
				// SKUs "1r" and "3" are always saved without a gift, because clearing here forces
				// the branch below.
				if(purchase.getSku().equals("1r") || purchase.getSku().equals("3")){
					// Clear any pending gift for these SKUs, so they are saved without one.
					giftSent();
				}
				
				// At most one purchase per batch carries the gift: giftSent at the end of each
				// iteration clears it for the rest.
				if(tempGift == null) {
					// Save gold membership without gift.
					gayApi.saveGoldmembership(null,
											  purchase.getSku(),
											  purchase.getToken(),
											  purchase.getOrderId(),
					                          secret);
				} else {
					// Save/send gift and gold membership.
					gayApi.saveGoldmembershipWithGift(null,
													  purchase.getSku(),
													  tempGift.get("giftid"),
													  tempAddress.get("username"),
													  tempAddress.get("street"),
													  tempAddress.get("zipcode"),
													  tempAddress.get("city"),
													  purchase.getToken(),
													  purchase.getOrderId(),
							                          secret);
					// TODO: Think about what to do if the save on server failed but the transaction on
					// Google Play went through.
				}
				
				// Clear temp gift and address for next purchases.
				giftSent();
				
			}
		}
	}

	
}
