/*
 * Contact list screen: a list with a load-more footer and a progress bar, which reports profile
 * taps and next-page requests to a listener. The adapter may be set before or after inflation, and
 * whichever happens last attaches it to the list. Tapping the footer switches it to its spinner at
 * once, and showLoading(false) switches it back.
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
import com.torvatia.gaynl.adapter.MainContactAdapter;

/**
 * This class represents the UI as it's shown once the user presses on the
 * contacts tab.
 * 
 */
public class MainContactView extends RelativeLayout implements
        AdapterView.OnItemClickListener {
    @SuppressWarnings("unused")
    private static final String TAG = MainContactView.class.getSimpleName();

    public interface ViewListener {
        public void profileClicked(int position);

        public void loadNextPage();
    }

    private ListView mContactList;
    private MainContactAdapter mAdapter;
    private ViewListener mViewListener;
    private ProgressBar mLoading;
    private FooterView mFooter;
    private Context mContext;

    public void setViewListener(ViewListener viewListener) {
        mViewListener = viewListener;
    }

    public void setAdapter(MainContactAdapter adapter) {
        // Kept so that onFinishInflate can attach it if the list doesn't exist yet.
        mAdapter = adapter;

        if (mContactList != null) {
            mContactList.setAdapter(mAdapter);
        }
    }

    public MainContactView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mLoading = (ProgressBar) findViewById(R.id.PBLoading);
        mContactList = (ListView) findViewById(R.id.LVContacts);
        mContactList.setOnItemClickListener(this);

        if (mAdapter != null) {
            mContactList.setAdapter(mAdapter);
        }

        // Inflated without a parent and then cast, so the root of the footer layout must be a
        // FooterView.
        mFooter = (FooterView) View.inflate(mContext,
                R.layout.listitem_footer, null);

        mContactList.addFooterView(mFooter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The footer is matched by identity because it sits in the list like any other row and has
        // its own position.
        if (view == mFooter) {
            mFooter.setLoadingState(true);

            if (mViewListener != null) {
                mViewListener.loadNextPage();
            }
        } else if (mViewListener != null) {
            // The list position is passed on exactly as the ListView gives it.
            mViewListener.profileClicked(position);
        }
    }

    public void showLoading(boolean isLoading) {
        if (isLoading) {
            mLoading.setVisibility(View.VISIBLE);
        } else {
            mLoading.setVisibility(View.GONE);
        }

        mFooter.setLoadingState(isLoading);
    }

    /**
     * After removal, a later showLoading call still updates the detached footer, which is no
     * longer shown.
     */
    public void removeFooter() {
        mContactList.removeFooterView(mFooter);
    }
}
