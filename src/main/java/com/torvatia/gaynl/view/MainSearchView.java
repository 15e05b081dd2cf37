/*
 * Shows search results as a list, next to a hint area with an icon, a progress bar and a
 * no-results message. The host supplies the adapter and a ViewListener; row taps report their
 * position, and taps on the hint icon are forwarded as a separate event. After a search the host
 * calls hideHint and then showResults to switch between the list and the no-results text, and uses
 * showLoading while the request runs.
 */
package com.torvatia.gaynl.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvatia.gaynl.R;
import com.torvatia.gaynl.adapter.MainContactAdapter;

/**
 * Main tab for search.
 * 
 */
public class MainSearchView extends RelativeLayout implements AdapterView.OnItemClickListener, View.OnClickListener {
	@SuppressWarnings("unused")
	private static final String TAG = "MainSearchView";
	private MainContactAdapter mAdapter;
	private ProgressBar mLoading;
	private ListView mList;
	private TextView mNoResultsText;
	private ImageButton mHintIcon;
	private RelativeLayout mHintLayout;
	
	private ViewListener mViewListener;
	
	
	public void setViewListener(ViewListener viewListener) {
		this.mViewListener = viewListener;
	}
	
	/**
	 * Binds at once if the list exists; otherwise onFinishInflate binds the stored adapter.
	 */
	public void setAdapter(MainContactAdapter adapter) {
		mAdapter = adapter;
		
		if (mList != null) {
			mList.setAdapter(adapter);
		}
	}
	
	public MainSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    @Override
    protected void onFinishInflate() {
    	super.onFinishInflate();
    	mList = (ListView) findViewById(R.id.LVSearchResults);
    	mLoading = (ProgressBar) findViewById(R.id.PBLoading);
    	mHintIcon = (ImageButton) findViewById(R.id.IVSearchHint);
    	mHintLayout = (RelativeLayout) findViewById(R.id.RLSearchHint);
		mList.setOnItemClickListener(this);
		// This view is the click listener only for the hint icon, so onClick does not need to
		// check which view was pressed.
		mHintIcon.setOnClickListener(this);
		mNoResultsText = (TextView) findViewById(R.id.TVNoSearchResults);
		
    	if (mAdapter != null) {
    		mList.setAdapter(mAdapter);
    	}
    }
    
    /**
     * Dispatches clicks to parent.
     */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mViewListener != null) {
			// No footer is added here, so every position belongs to a result row.
			mViewListener.profileClicked(position);
		}
	}
	
	/**
	 * Shows or hides the loading indicator.
	 * @param show True to show loading, false to hide it.
	 */
	public void showLoading(boolean show) {
		if (show) {
			mLoading.setVisibility(View.VISIBLE);
		} else {
			mLoading.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Hides the hint for when a search returns results.
	 */
	public void hideHint() {
		mHintLayout.setVisibility(View.GONE);
		// INVISIBLE keeps the message's layout space, while the hint uses GONE and gives up its
		// space.
		mNoResultsText.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Dispatches to parent on search hint icon press.
	 */
	@Override
	public void onClick(View v) {
		if (mViewListener != null) {
			mViewListener.searchHintIconClicked();
		}
	}
	
	/**
	 * Show or hide results.
	 * @param show True shows the results list view, false shows a message saying no results were found.
	 */
	public void showResults(boolean show) {		
		// The list and the message always get opposite visibilities, so exactly one of them shows
		// after each call.
		if (show) {
			mList.setVisibility(View.VISIBLE);
			mNoResultsText.setVisibility(View.INVISIBLE);
		} else {
			mList.setVisibility(View.INVISIBLE);
			mNoResultsText.setVisibility(View.VISIBLE);
		}
	}
	
	public interface ViewListener {
		public void profileClicked(int position);
		public void searchHintIconClicked();
	}
}
