/*
 * A list footer that shows either a progress spinner or a load-more label, never both at once. The
 * two child views are looked up only after the layout has inflated, so setLoadingState must not be
 * called before that.
 */
package com.torvatia.gaynl.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvatia.gaynl.R;

public class FooterView extends RelativeLayout {
	private ProgressBar mLoading;

	private TextView mText;

	private final static int TEXT_ID = R.string.textLoadMore;

	public FooterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Both lookups need the footer's own inflated children, which is why they are done here
		// rather than in the constructor.
		mLoading = (ProgressBar) findViewById(R.id.PBLoading);
		mText = (TextView) findViewById(R.id.TVLoadMore);
	}

	public void setLoadingState(boolean isLoading) {
		if (isLoading) {
			mLoading.setVisibility(View.VISIBLE);
			mText.setVisibility(View.GONE);
		} else {
			mLoading.setVisibility(View.GONE);
			mText.setVisibility(View.VISIBLE);
		}
	}
}
