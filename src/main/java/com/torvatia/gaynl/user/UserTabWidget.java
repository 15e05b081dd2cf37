/*
 * Shows another member's profile as four action-bar tabs, each backed by a fragment that
 * TabListener adds on first selection and reattaches later. onCreate builds the tabs and starts a
 * profile load through the shared API object, which answers in onNetworkCallComplete. That
 * callback stores user, text, stats and photos for the fragments to read through the getters, and
 * refreshes the fragment named by the static curFragTag. It also handles replies to the favorite,
 * erase-visit and buddy-request menu actions, updating isBuddy and isFavorite and rebuilding the
 * menu.
 */
package com.torvatia.gaynl.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.controller.BaseFragment;
import com.torvatia.gaynl.controller.GayNL;
import com.torvatia.gaynl.controller.GayNLApplication;
import com.torvatia.gaynl.controller.LoginActivity;
import com.torvatia.gaynl.util.APICallBackListener;
import com.torvatia.gaynl.util.Cache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserTabWidget extends SherlockFragmentActivity implements APICallBackListener, DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnClickListener {
	private static final String TAG = "UserTabWidget";
	
	public static final String KEY_PROFILE = "profile";
	/**
	 * TAG_PROFILE equals KEY_PROFILE, so "profile" is both the intent extra holding the member
	 * name and the first tab's fragment tag.
	 */
	public static final String TAG_PROFILE = KEY_PROFILE;
	public static final String TAG_STATS = "stats";
	public static final String TAG_PHOTOS = "photos";
	public static final String TAG_MESSENGER = "messenger";
	
	public GayNL gayUser;
	
	private SharedPreferences prefs;
	private GayNLApplication gaynlApp;
	
	/**
	 * Static so the static TabListener can write it; it holds the last selected tab's tag and is
	 * read when profile data arrives. Being static, it is shared by every instance of this
	 * activity.
	 */
	private static String curFragTag;
	
	/**
	 * Indexes 0 and 1 match the rows of the buddy-request dialog; a non-gold member only sees row
	 * 0, so index 1 then stays false.
	 */
	private boolean[] buddyRequestOptions = { false, false };
	
	private JSONArray stats, photos;
	private JSONObject user;
	private String profileText;
	private String profileName;
	
	private boolean menuUpdated;
	
	private boolean isBuddy, isFavorite;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Discard saved fragment state so the tabs build their fragments anew
		if(savedInstanceState != null){
			savedInstanceState.remove("android:support:fragments");
		}
		super.onCreate(savedInstanceState);
		menuUpdated = false;
		isBuddy = false;
		isFavorite = false;
		// Both fields start as the same empty array until the profile response replaces them, so
		// fragments reading early get empty data.
		stats = photos = new JSONArray();
		user = new JSONObject();
		profileText = "";
		profileName = getIntent().getStringExtra(KEY_PROFILE);
		gaynlApp = (GayNLApplication)getApplication();
		gayUser = gaynlApp.getGayApi();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		((ViewGroup)findViewById(android.R.id.content)).setBackgroundColor(Color.WHITE);
		
		ActionBar actionbar = getSupportActionBar();
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionbar.setTitle(profileName);
		
		ActionBar.Tab tab = actionbar.newTab();
		tab.setText(R.string.titleProfile);
		tab.setTabListener(new TabListener<UserProfileFragment>(this, TAG_PROFILE, UserProfileFragment.class));
		// The first tab is selected only when the "newMessages" extra is 0 or absent; with 3 new
		// messages it is added unselected and the messenger tab below is selected instead, so one
		// tab opens either way.
		actionbar.addTab(tab, getIntent().getIntExtra("newMessages", 0)==0);
		
		tab = actionbar.newTab();
		tab.setText(R.string.titleStats);
		tab.setTabListener(new TabListener<UserStatsFragment>(this, TAG_STATS, UserStatsFragment.class));
		actionbar.addTab(tab, false);
		
		tab = actionbar.newTab();
		tab.setText(R.string.titlePhotos);
		tab.setTabListener(new TabListener<UserPhotosFragment>(this, TAG_PHOTOS, UserPhotosFragment.class));
		actionbar.addTab(tab, false);
		
		tab = actionbar.newTab();
		tab.setText(R.string.titleMessenger);
		tab.setTabListener(new TabListener<UserMessengerFragment>(this, TAG_MESSENGER, UserMessengerFragment.class));
		actionbar.addTab(tab, getIntent().getIntExtra("newMessages", 0) > 0);
		
		actionbar.setDisplayHomeAsUpEnabled(true);
		
		// The result arrives later in onNetworkCallComplete; until then fragments see the empty
		// defaults set above.
		gayUser.loadProfile(this, profileName, prefs.getString("secret", ""));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so a session lost while away sends the user to the login screen
		// and closes this screen.
		if(!((GayNLApplication)getApplication()).isLoggedIn()){
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Cache.flush();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_profile, menu);
		
		if(isBuddy){
			menu.findItem(R.id.itemBuddyRequest).setVisible(false);
		}
		if(isFavorite){
			menu.findItem(R.id.itemAddFavorite).setVisible(false);
			menu.findItem(R.id.itemRemoveFavorite).setVisible(true);
		}else{
			menu.findItem(R.id.itemAddFavorite).setVisible(true);
			menu.findItem(R.id.itemRemoveFavorite).setVisible(false);
		}
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(isBuddy){
			menu.findItem(R.id.itemBuddyRequest).setVisible(false).setEnabled(false);
		}
		if(isFavorite){
			menu.findItem(R.id.itemAddFavorite).setVisible(false);
			menu.findItem(R.id.itemRemoveFavorite).setVisible(true);
		}else{
			menu.findItem(R.id.itemAddFavorite).setVisible(true);
			menu.findItem(R.id.itemRemoveFavorite).setVisible(false);
		}
		
		// Forces one extra menu rebuild after a prepare; the network callbacks clear menuUpdated
		// when a flag changes, so the next prepare invalidates once more and then stops instead of
		// looping.
		if(!menuUpdated){
			menuUpdated = true;
			supportInvalidateOptionsMenu();
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		case R.id.itemAddFavorite:
			gayUser.addFavorite(this, profileName, prefs.getString("secret", ""));
			return true;
		case R.id.itemRemoveFavorite:
			gayUser.removeFavorite(this, profileName, prefs.getString("secret", ""));
			return true;
		case R.id.itemBuddyRequest:
			openBuddyRequestDialog();
			return true;
		case R.id.itemEraseVisit:{
			// Non-gold members get a dialog whose positive button opens the SMS composer instead
			// of erasing the visit.
			if(gaynlApp.isGoldmember()){
				gayUser.eraseVisit(this, profileName, prefs.getString("secret", ""));
			}else{
				AlertDialog.Builder erasedialog = new AlertDialog.Builder(this);
				erasedialog.setTitle(R.string.app_name);
				erasedialog.setIcon(R.drawable.ic_launcher);
				erasedialog.setMessage(R.string.textGoldmemberFunctionSMS);
				erasedialog.setNegativeButton(R.string.buttonCancel, null);
				
				erasedialog.setPositiveButton(R.string.textGoldmemberFunctionShort, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openStore();
					}
				});
				
				AlertDialog faderdialog = erasedialog.create();
				faderdialog.show();
			}
			return true;
		}default:
			return false;
		}
	}
	
	private void openStore(){
		// Opens the messaging app with prefilled text containing the stored username, or the
		// "enter username" placeholder string when none is saved.
		Intent sms = new Intent(Intent.ACTION_VIEW);
		sms.setData(Uri.parse("sms:3434"));
		sms.putExtra("sms_body", "gold "+PreferenceManager.getDefaultSharedPreferences(this).getString("username", getResources().getString(R.string.textEnterUsernameHere))+" aan");
		startActivity(sms);
	}
	
	private void openBuddyRequestDialog(){
		// Resets choices on every open, because the checkboxes start unchecked (null checked
		// array) while an earlier dialog may have left flags set.
		buddyRequestOptions[0] = buddyRequestOptions[1] = false;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.titleBuddyRequestDialog);
		CharSequence[] options = getResources().getStringArray(R.array.buddyRequestOptionsArray);
		// The first option's text is a format string that receives the profile name.
		CharSequence[] goldOptions = { String.format(options[0].toString(), profileName),
				options[1] };
		
		if(!gaynlApp.isGoldmember()){
			CharSequence[] buddyOnlyOnRequest = { goldOptions[0] };
			builder.setMultiChoiceItems(buddyOnlyOnRequest, null, this);
		}else{
			builder.setMultiChoiceItems(goldOptions, null, this);
		}
		
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.buttonCancel, null);
		builder.setPositiveButton(R.string.buttonOk, this);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onNetworkCallTimeout() {
	}

	@Override
	public void onNetworkCallComplete(String data) {
		try{
			// Responses are told apart by key: a "user" entry means profile data, otherwise the
			// first true flag among buddyrequest, erasevisit, add_favorite and remove_favorite
			// picks the action; unparseable data is ignored.
			JSONObject json = new JSONObject(data);
			if(json.has("user")){
				user = json.optJSONObject("user");
				profileText = json.optString("profiletext");
				// optJSONArray returns null when the key is missing, so stats and photos can
				// become null here.
				stats = json.optJSONArray("stats");
				photos = json.optJSONArray("photos");
				isBuddy = user.optInt("buddy") > 0;
				isFavorite = user.optInt("favorite") > 0;
				
				// Rebuilds the menu only when a flag is set, since the defaults already mean not a
				// buddy and not a favorite.
				if(isBuddy || isFavorite){
					supportInvalidateOptionsMenu();
				}
				
				// Refreshes only the shown tab; tabs opened later read the stored data when
				// created.
				BaseFragment curFrag = (BaseFragment)getSupportFragmentManager().findFragmentByTag(curFragTag);
				if(curFrag != null){
					curFrag.refreshFragment();
				}
			}else if(json.optBoolean("buddyrequest")){
				isBuddy = true;
				menuUpdated = false;
				Toast.makeText(this, R.string.textBuddyRequestSent, Toast.LENGTH_SHORT).show();
				supportInvalidateOptionsMenu();
			}else if(json.optBoolean("erasevisit")){
				Toast.makeText(this, R.string.textVisitErased, Toast.LENGTH_SHORT).show();
			}else if(json.optBoolean("add_favorite")){
				isFavorite = true;
				menuUpdated = false;
				Toast.makeText(this, R.string.textFavoriteAdded, Toast.LENGTH_SHORT).show();
				supportInvalidateOptionsMenu();
			}else if(json.optBoolean("remove_favorite")){
				menuUpdated = false;
				isFavorite = false;
				Toast.makeText(this, R.string.textFavoriteRemoved, Toast.LENGTH_SHORT).show();
				supportInvalidateOptionsMenu();
			}
		}catch(JSONException e){}
	}
	
	public static class TabListener<T extends Fragment> implements ActionBar.TabListener {
		private Fragment mFragment;
	    private final SherlockFragmentActivity mActivity;
	    private final String mTag;
	    private final Class<T> mClass;
	    
	    public TabListener(SherlockFragmentActivity activity, String tag, Class<T> clz) {
	        mActivity = activity;
	        mTag = tag;
	        mClass = clz;
	    }
	    
		@Override
	    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			curFragTag = mTag;
			
			// Looks up by tag first so a fragment still held by the fragment manager is reattached
			// rather than duplicated.
			mFragment = mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
			if (mFragment == null) {
				Bundle args = new Bundle();
				// Every tab fragment, not just the messenger one, gets the profile name under the
				// messenger fragment's key.
				args.putString(UserMessengerFragment.KEY_PROFILENAME, mActivity.getIntent().getStringExtra(KEY_PROFILE));
				mFragment = SherlockFragment.instantiate(mActivity, mClass.getName(), args);
				ft.add(android.R.id.content, mFragment, mTag);
			} else {
				ft.attach(mFragment);
			}
		}
		@Override
	    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (mFragment != null) {
	            // Detaching keeps the fragment in the manager under its tag, so the lookup in
	            // onTabSelected finds it again.
	            ft.detach(mFragment);
	        }
		}
		@Override
	    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		gayUser.sendBuddyRequest(this, profileName, buddyRequestOptions, prefs.getString("secret", ""));
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// which is the row index: 0 or 1 for the gold list, only 0 for the single-row list.
		buddyRequestOptions[which] = isChecked;
	}
	
	
	/**
	 * Fragments read the loaded profile through these getters; stats and photos may be null after
	 * a response lacking those keys.
	 */
	public JSONArray getStats(){
		return stats;
	}
	public void setStats(JSONArray s){
		stats = s;
	}
	public JSONArray getPhotos(){
		return photos;
	}
	public void setPhotos(JSONArray p){
		photos = p;
	}
	public JSONObject getUserObject(){
		return user;
	}
	public void setUser(JSONObject u){
		user = u;
	}
	public String getProfileText(){
		return profileText;
	}
	public void setProfileText(String txt){
		profileText = txt;
	}
	public String getProfileName(){
		return profileName;
	}
	public void setProfileName(String name){
		profileName = name;
	}

}
