/*
 * Shows a paged news list in a tab, with a progress bar and a footer row that requests the next
 * page. The host may set the adapter and a ViewListener before or after inflation. Footer taps ask
 * the listener for more items, and taps on an article row pass the row's tag on as the article ID.
 */
package com.torvatia.gaynl.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.torvatia.gaynl.R;
import com.torvatia.gaynl.adapter.MainNewsAdapter;

/**
 * Custom view for the news tab.
 * 
 */
public class MainNewsView extends RelativeLayout implements AdapterView.OnItemClickListener {
	private Context mContext;
	private MainNewsAdapter mAdapter;
	private ProgressBar mLoading;
	private ListView mList;
	private FooterView mFooter;
	
	private ViewListener mViewListener;
	
	public void setViewListener(ViewListener viewListener) {
		this.mViewListener = viewListener;
	}
	
	/**
	 * Binds immediately when the list exists; otherwise onFinishInflate binds the stored adapter.
	 */
	public void setAdapter(MainNewsAdapter adapter) {
		this.mAdapter = adapter;
		
		if (mList != null) {
			mList.setAdapter(this.mAdapter);
		}
	}
	
	public MainNewsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mLoading = (ProgressBar) findViewById(R.id.PBLoading);
		mList = (ListView) findViewById(R.id.LVNews);
		mList.setOnItemClickListener(this);
		
		if (mAdapter != null) {
			mList.setAdapter(mAdapter);
		}
		
		mFooter = (FooterView) View.inflate(mContext, R.layout.listitem_footer, null);
		mList.addFooterView(mFooter);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (view == mFooter) {
			mFooter.setLoadingState(true);
			
			if (mViewListener != null) {
				mViewListener.loadNextPage();
			}
		} else if (mViewListener != null) {
			// The article ID comes from the row view's tag rather than from the position, so each
			// article row must carry a tag; a row without one is ignored.
			Object tag = view.getTag();
			
			if (tag != null) {
				String articleId = tag.toString();
				mViewListener.articleClicked(articleId);
			}
		}
	}
	
	/**
	 * Shows or hides loading indicators for the view and its sub-items.
	 * @param show True will show the loading indicator, false will hide it.
	 */
	public void showLoading(boolean show) {
		if (show) {
			mLoading.setVisibility(View.VISIBLE);
		} else {
			mLoading.setVisibility(View.GONE);
		}
		
		// Also sets or clears the footer's loading state, which a footer tap turns on.
		mFooter.setLoadingState(show);
	}
	
	public interface ViewListener {
		public void loadNextPage();
		public void articleClicked(String articleId);
	}
}
