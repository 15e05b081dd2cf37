/*
 * Shows a list of nearby locations with a central progress bar, a no-results message and a footer
 * row that asks for more items. The host supplies the adapter and a ViewListener, and either may
 * be set before or after inflation, because setAdapter and onFinishInflate each bind whatever
 * adapter exists at that point. Row taps go to the listener: the footer requests the next page,
 * and any other row reports its list position. The host then calls showLoading and showNoResults
 * to reflect the state of its request.
 */
package com.torvatia.gaynl.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvatia.gaynl.R;
import com.torvatia.gaynl.adapter.MainLocationAdapter;

/**
 * Custom view for the location tab.
 * 
 */
public class MainLocationView extends RelativeLayout implements AdapterView.OnItemClickListener {
	private static final String TAG = "MainLocationView";
	private Context mContext;
	private MainLocationAdapter mAdapter;
	private ProgressBar mLoading;
	private ListView mList;
	private TextView mNoResultsText;
	private FooterView mFooter;

	private ViewListener mViewListener;
	
	public void setViewListener(ViewListener viewListener) {
		this.mViewListener = viewListener;
	}
	
	/**
	 * Stores the adapter and binds it at once only if the list already exists; before inflation
	 * the list is null, and onFinishInflate binds the stored adapter instead.
	 */
	public void setAdapter(MainLocationAdapter adapter) {
		this.mAdapter = adapter;
		
		if (mList != null) {
			mList.setAdapter(this.mAdapter);
		}
	}
	
	/**
	 * Constructor, instantiates application components.
	 * @param context The context to associate with.
	 * @param attrs The view's attributes.
	 */
    public MainLocationView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	mContext = context;
    }
    
    /**
     * Called once the view has been inflated, caches references 
     * to child views for future use.
     */
    @Override
    protected void onFinishInflate() {
    	super.onFinishInflate();
    	mLoading = (ProgressBar) findViewById(R.id.PBLoading);
    	mNoResultsText = (TextView) findViewById(R.id.TVNoLocationResults);
    	mList = (ListView) findViewById(R.id.LVNearby);
    	mList.setOnItemClickListener(this);
    	
    	if (mAdapter != null) {
    		mList.setAdapter(mAdapter);
    	}
    	
    	// The footer is inflated without a parent and appended as a list footer, so it sits after
    	// the last row and reaches onItemClick like any other row.
    	mFooter = (FooterView) View.inflate(mContext, R.layout.listitem_footer, null);
		mList.addFooterView(mFooter);
    }
    
    /**
     * Handles clicks and dispatches them to the parent.
     */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The footer is recognised by identity and switches to its loading state at once, even
		// when no listener is set, until showLoading(false) clears it.
		if (view == mFooter) {
			mFooter.setLoadingState(true);
			
			if (mViewListener != null) {
				mViewListener.loadNextPage();
			}
		} else if (mViewListener != null) {
			// The raw list position is passed on; this view adds no header rows, so it lines up
			// with the adapter index of the tapped row.
			mViewListener.profileClicked(position);
		}
	}
    
	/**
	 * Hides or shows the loading indicator, both 
	 * in the center of the screen and in the footerview.
	 * @param show True to show loading indicators, false to hide them.
	 */
	public void showLoading(boolean show) {
		if (show) {
			mLoading.setVisibility(View.VISIBLE);
		} else {
			mLoading.setVisibility(View.GONE);
		}
		
		// The footer indicator follows the same flag, so hiding loading also ends the state that a
		// footer tap turned on.
		mFooter.setLoadingState(show);
	}
	
	/**
	 * Hides or shows the "No Results" text.
	 * @param show True to show the "No Results" text, false to hide it.
	 */
	public void showNoResults(boolean show) {
		if (show) {
			mNoResultsText.setVisibility(View.VISIBLE);
		} else {
			mNoResultsText.setVisibility(View.GONE);
		}
	}
	
    public interface ViewListener {
    	public void profileClicked(int position);
    	public void loadNextPage();
    }
}
