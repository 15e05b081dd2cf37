/*
 * Favorites screen that shows either a paged list of favorite profiles or, for non-gold members, a
 * gold upgrade text and button. setMemberStatus picks which set is visible and wires the matching
 * click handler; list taps and button taps reach the listener only after that. The list's footer
 * requests the next page and shows a spinner until showLoading(false) is called.
 */
package com.torvatia.gaynl.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvatia.gaynl.R;
import com.torvatia.gaynl.adapter.MainFavoritesAdapter;

/**
 * This class represents the UI as its shown when the user presses on the
 * favorites tab.
 * 
 */
public class MainFavoritesView extends RelativeLayout implements
        AdapterView.OnItemClickListener, View.OnClickListener {
    @SuppressWarnings("unused")
    private static final String TAG = MainFavoritesView.class.getSimpleName();

    public interface ViewListener {
        public void profileClicked(int position);

        public void loadNextPage();

        public void buyGoldButtonClicked();
    }

    private ListView mList;
    private MainFavoritesAdapter mAdapter;
    private ViewListener mViewListener;
    private ProgressBar mLoading;

    /**
     * Shown together with goldButton, and only for members without gold status.
     */
    private TextView goldmemberText;
    private Button goldButton;

    private Context mContext;

    private FooterView mFooter;

    public void setViewListener(ViewListener viewListener) {
        mViewListener = viewListener;
    }

    public void setAdapter(MainFavoritesAdapter adapter) {
        mAdapter = adapter;

        if (mList != null) {
            mList.setAdapter(mAdapter);
        }
    }

    public MainFavoritesView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mLoading = (ProgressBar) findViewById(R.id.PBLoading);
        mList = (ListView) findViewById(R.id.LVFavorites);

        goldButton = (Button) findViewById(R.id.BSMS);
        goldmemberText = (TextView) findViewById(R.id.TVGoldmember);

        // Inflated without a parent, so the root of the footer layout must be a FooterView. Here
        // it is added before any adapter is attached.
        mFooter = (FooterView) View.inflate(mContext,
                R.layout.listitem_footer, null);
        mList.addFooterView(mFooter);

        if (mAdapter != null) {
            mList.setAdapter(mAdapter);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The footer is recognised by identity, not by position.
        if (view == mFooter) {
            mFooter.setLoadingState(true);
            if (mViewListener != null) {
                mViewListener.loadNextPage();
            }
        } else if (mViewListener != null) {
            mViewListener.profileClicked(position);
        }
    }

    @Override
    public void onClick(View v) {
        if (mViewListener != null) {
            mViewListener.buyGoldButtonClicked();
        }
    }

    public void setMemberStatus(boolean isGold) {
        if (isGold) {
            // List taps are wired only in the gold branch, so non-gold members can't open profiles
            // from the list.
            mList.setOnItemClickListener(this);
            goldmemberText.setVisibility(View.INVISIBLE);
            goldButton.setVisibility(View.INVISIBLE);
            mList.setVisibility(View.VISIBLE);
            // For gold members the spinner stays shown until a later showLoading(false) hides it.
            mLoading.setVisibility(View.VISIBLE);
        } else {
            goldButton.setOnClickListener(this);
            goldmemberText.setVisibility(View.VISIBLE);
            goldButton.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the list's space in the layout, unlike the GONE used by showLoading.
            mList.setVisibility(View.INVISIBLE);
            mLoading.setVisibility(View.INVISIBLE);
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
}
