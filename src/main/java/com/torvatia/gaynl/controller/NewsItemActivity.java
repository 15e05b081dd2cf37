/*
 * Shows one news article whose numeric id arrives as the string extra "id". onCreate asks gayApi
 * for the article with this activity as the callback and shows a loading state; processResponse
 * parses the answer, fills the view and builds a plain-text share intent. The intent is kept in
 * mShareIntent and the menu is rebuilt, so onCreateOptionsMenu can hand it to the share provider
 * whichever of the two runs first. A server overload, a timeout or a logged-out state on resume
 * all close the screen.
 */
package com.torvatia.gaynl.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.model.NewsItem;
import com.torvatia.gaynl.util.NewsParser;
import com.torvatia.gaynl.view.NewsItemView;

public class NewsItemActivity extends BaseActivity {
	
	private static final String TAG = "NewsItemActivity";

    private ShareActionProvider shareActionProvider;
    private Intent mShareIntent;
	
	private NewsItemView mView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		mView = (NewsItemView) View.inflate(this, R.layout.activity_newsitem, null);
		setContentView(mView);
		
		// Integer.parseInt throws NumberFormatException when the extra is missing or not numeric,
		// so callers must always pass a numeric string.
		int newsId = Integer.parseInt(getIntent().getStringExtra("id"));
		
		gayApi.loadNewsItem(this, getSecret(), newsId);

		// Stays on until processResponse turns it off; the overload and timeout paths finish the
		// activity instead.
		mView.showLoading(true);
		
		// Enable back button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so returning to this screen after logging out closes it.
		if(!gaynlApp.isLoggedIn()) {
			finish();
		} else {
			mView.onResume();
        }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mView.onPause();
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_newsitem, menu);
		
		// Set up ShareProvider
	    shareActionProvider = (ShareActionProvider) menu.findItem(R.id.itemShare).getActionProvider();
	    // Stays null until the article has loaded, so a menu built earlier has a share item with
	    // no intent yet.
	    if (mShareIntent != null) shareActionProvider.setShareIntent(mShareIntent);
				
		return true;
	}
	
	/**
	 * Only the home button is handled here; every other item falls through to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch(item.getItemId()) {
			case android.R.id.home:
				// Go back to parent activity
				onBackPressed();
				handled = true;
		}
		
		if(!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	public void serverCallOverload() {
		finish();
	}
	
	@Override
	public void processResponse(String resp) {
		
		NewsItem news = NewsParser.parseJson(resp);
		
		mView.loadNews(news);
		mView.showLoading(false);
		
		// Activate the share button
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		// The shared text is the title followed by an article address built from the same raw "id"
		// extra that onCreate parsed.
		shareIntent.putExtra(Intent.EXTRA_TEXT, news.getTitle() + " - http://www.news.example/article/" + getIntent().getStringExtra("id") + "/");
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, news.getTitle());
		
		// The article can arrive before the menu is built; the menu built after this call hands
		// the intent to its share provider.
		mShareIntent = shareIntent;
		supportInvalidateOptionsMenu();
		
	}

	@Override
	public void onNetworkCallTimeout() {
		super.onNetworkCallTimeout();
		finish();
	}
	
}
