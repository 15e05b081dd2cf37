/*
 * Hosts the app's main screen: a navigation drawer whose list of MainFragments entries decides
 * what fills the content frame, either by swapping in a fragment or by starting another activity.
 * onCreate builds the drawer entries, loads the first section and wires an ActionBarDrawerToggle
 * that keeps the home button and the options menu in step with the drawer. The refresh action item
 * shows a spinner view until a fragment calls doneLoading(). Intents carrying a notification flag
 * switch to the contacts section, and onResume sends a logged-out user to LoginActivity.
 */
package com.torvatia.gaynl.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.adapter.MainDrawerAdapter;
import com.torvatia.gaynl.util.Cache;
import com.torvatia.gaynl.view.MainDrawerView;

import java.util.ArrayList;

public class MainDrawerActivity extends SherlockFragmentActivity implements MainDrawerView.ViewListener {
	private static final String TAG = "MainDrawerActivity";

	private MainDrawerView mView;
	private MainDrawerAdapter mAdapter;
	private ActionBarDrawerToggle mDrawerToggle;
	private MenuItem mRefreshItem;
	private boolean mNotificationHandled;

	/**
	 * Drawer sections, where each constant's text serves as both its drawer label and the action
	 * bar title that loadFragment sets. USER has no fixed text, so toString() returns null until
	 * setUsername() fills it in.
	 */
	public enum MainFragments {
		SPOTLIGHT("Profielen"), CONTACTS("Vrienden"), FAVORITES("Favorieten"), NEARBY("In de buurt"), SEARCH("Zoeken"), NEWS("Nieuws"), USER,
		HOTNOT("Hot or Not"),
		PREFS("Instellingen");

		private String mText;

		private MainFragments() {
		}

		private MainFragments(String text) {
			mText = text;
		}

		/**
		 * Changes state on the single shared USER constant, so the name stays for every later use
		 * of USER in the process. On any other constant it does nothing but still returns the
		 * constant, which allows chaining into entries.add().
		 */
		public MainFragments setUsername(String username) {
			if (USER.equals(this)) {
				mText = username;
			}
			return this;
		}

		@Override
		public String toString() {
			return mText;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean ret = false;

		if (item.getItemId() == android.R.id.home) {
			if (mView.isDrawerOpen()) {
				mView.closeDrawer();
			} else {
				mView.openDrawer();
			}
			ret = true;
		} else if (item.getItemId() == R.id.itemRefresh) {
			LayoutInflater menuInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			item.setActionView(menuInflater.inflate(R.layout.actionview_refresh, null));
		}

		return ret;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ArrayList<MainFragments> entries;
		String username;

		mView = (MainDrawerView) View.inflate(this, R.layout.activity_main, null);
		mView.setViewListener(this);
		setContentView(mView);

		username = ((GayNLApplication) getApplicationContext()).getPrefs().getString("username", "");

		// HOTNOT is not listed, so the drawer never offers it, though loadFragment can still build
		// it. Adapter positions follow this order: for example, position 0 is USER and position 7
		// is PREFS.
		entries = new ArrayList<MainDrawerActivity.MainFragments>();
		entries.add(MainFragments.USER.setUsername(username));
		entries.add(MainFragments.SPOTLIGHT);
		entries.add(MainFragments.NEARBY);
		entries.add(MainFragments.NEWS);
		entries.add(MainFragments.SEARCH);
		entries.add(MainFragments.CONTACTS);
		entries.add(MainFragments.FAVORITES);
		entries.add(MainFragments.PREFS);
		mAdapter = new MainDrawerAdapter(this, entries);
		mView.setAdapter(mAdapter);

		if(getIntent().getBooleanExtra("from_notification", false)){
			loadFragment(MainFragments.CONTACTS);
		} else {		
			loadFragment(MainFragments.SPOTLIGHT);
		}

		// Invalidating the menu on open and close reruns onPrepareOptionsMenu, which hides refresh
		// and search while the drawer is open.
		mDrawerToggle = new ActionBarDrawerToggle(this, mView, R.drawable.ic_menu, R.string.drawer_open, R.string.drawer_closed) {

			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				supportInvalidateOptionsMenu();
			}

			/** Called when a drawer has settled in a completely open state. */
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				supportInvalidateOptionsMenu();
			}

		};
		mView.setDrawerListener(mDrawerToggle);

		// Enable the Up button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setIcon(android.R.color.transparent);

		if (getIntent().getBooleanExtra("NEW_USER", false)) {
			AlertDialog.Builder builder;

			builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.textWelcomeNewUser);
			builder.setPositiveButton(R.string.buttonOk, null);
			builder.show();
		}

		// Lets onResume() act on the "fromNotification" extra once per intent.
		mNotificationHandled = false;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Runs after any restored state is applied, so the drawer indicator matches whether the
		// drawer is open.
		mDrawerToggle.syncState();
	}

	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		boolean rVal;
		boolean show;
		MenuItem searchItem;

		// Keeps the refresh item so doneLoading() can later clear its spinner. It stays null when
		// the current menu has no refresh item.
		mRefreshItem = menu.findItem(R.id.itemRefresh);
		searchItem = menu.findItem(R.id.itemSearch);
		rVal = true;
		show = !mView.isDrawerOpen();

		if (mRefreshItem != null) {
			mRefreshItem.setVisible(show);
		}
		if (searchItem != null) {
			searchItem.setVisible(show);
		}

		rVal = super.onPrepareOptionsMenu(menu);

		return rVal;
	}

	public void doneLoading() {
		// A hidden item can still hold the spinner set in onOptionsItemSelected().
		if (mRefreshItem != null) {
			mRefreshItem.setActionView(null);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only a notification intent replaces getIntent(). Clearing the flag makes the next
		// onResume() switch to contacts once, even if an earlier notification was already handled.
		if (intent.getBooleanExtra("fromNotification", false)) {
			this.setIntent(intent);
			mNotificationHandled = false;
		}
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A logged-out user gets LoginActivity and this activity finishes on every resume. The
		// notification check below still runs afterward in the same call.
		if (!((GayNLApplication) getApplication()).isLoggedIn()) {
			// Start login activity
			startActivity(new Intent(this, LoginActivity.class));

			// close main
			finish();
		}

		// mNotificationHandled stops repeated resumes with the same intent from reloading contacts
		// each time.
		if (getIntent().getBooleanExtra("fromNotification", false) && !mNotificationHandled) {
			loadFragment(MainFragments.CONTACTS);
			mNotificationHandled = true;
		}
	}

	@Override
	protected void onDestroy() {
		Cache.flush();
		super.onDestroy();
	}

	@Override
	public void itemClicked(int position) {
		MainFragments item;

		// Positions match the entries list from onCreate. For example, tapping position 5 gives
		// CONTACTS, which falls to the default branch of loadFragment.
		item = (MainFragments) mAdapter.getItem(position);

		loadFragment(item);

		mView.closeDrawer();
	}

	private void loadFragment(MainFragments item) {
		Fragment f;

		// USER and PREFS open separate activities and return early, leaving the current fragment
		// and title in place. CONTACTS, and any value not listed here, ends in the default branch.
		switch (item) {
		case USER:
			loadUserProfile();
			return;
		case FAVORITES: {
			f = new MainFavoritesFragment();
			break;
		}
		case NEARBY: {
			f = new MainLocationFragment();
			break;
		}
		case NEWS: {
			f = new MainNewsFragment();
			break;
		}
		case SEARCH: {
			f = new MainSearchFragment();
			break;
		}
		case SPOTLIGHT: {
			f = new MainFeaturedFragment();
			break;
		}
		case HOTNOT: {
			f = new HotNotFragment();
			break;
		}
		case PREFS:{
			startActivity(new Intent(this, PreferenceActivity.class));
			return;
		}
		default: {
			f = new MainContactFragment();
			break;
		}
		}

		// Commit the loaded fragment
		FragmentManager fragManager = getSupportFragmentManager();
		// replace() drops whatever fragment the content frame held, so each selection builds a
		// fresh fragment instance.
		fragManager.beginTransaction().replace(R.id.content_frame, f).commit();

		// Update actionbar title
		getSupportActionBar().setTitle(item.toString());
	}

	/**
	 * Reads the username again instead of reusing the text USER got in onCreate, so an unset
	 * preference sends an empty profile_name.
	 */
	private void loadUserProfile() {
		String username;
		Intent i;

		// Get the username from preference
		username = ((GayNLApplication) getApplicationContext()).getPrefs().getString("username", "");

		// Load profile of username
		i = new Intent(this, UserProfileActivity.class);
		i.putExtra("profile_name", username);
		startActivity(i);
	}
}
