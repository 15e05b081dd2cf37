/*
 * Featured screen that combines a spotlight pager and its page indicator with four user grid
 * blocks: new, online, recent visitors and nearby. onFinishInflate wires the pager once its
 * adapter is present and gives each grid a title and a listener tagged with its SpotlightGrids
 * value. Grid taps are mapped back to a user and passed on by username; spotlight taps are passed
 * on as the pager's current page. The progress bar is hidden once the first grid receives data.
 */
package com.torvatia.gaynl.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.torvatia.gaynl.R;
import com.torvatia.gaynl.adapter.SpotlightAdapter;
import com.torvatia.gaynl.dao.UserDAO;
import com.torvatia.gaynl.model.User;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * This class represents the UI as it's layout.
 * 
 */
public class MainFeaturedView extends ScrollView implements SpotlightAdapter.SpotlightListener {
    @SuppressWarnings("unused")
    private static final String TAG = MainFeaturedView.class.getSimpleName();

    public interface ViewListener {
        public void spotlightClicked(int position);

        public void userClicked(String username);
    }

    /**
     * Identifies the four grid blocks in loadUsersIntoGrid and gridItemClicked.
     */
    public enum SpotlightGrids {
        GRID_NEW, GRID_ONLINE, GRID_VISITORS, GRID_NEARBY
    };

    private ViewPager mSpotlightPager;
    private SpotlightAdapter mSpotAdapter;
    private CirclePageIndicator mSpotIndicator;
    /**
     * Receives both spotlight page taps and grid user taps; while it is null, both are dropped.
     */
    private ViewListener mSpotListener;

    private GridBlockView mNewGrid;
    private GridBlockView mOnlineGrid;
    private GridBlockView mVisitorsGrid;
    private GridBlockView mNearbyGrid;

    private ProgressBar mLoadingBar;

    public void setSpotlightListener(ViewListener listener) {
        mSpotListener = listener;
    }

    public void setSpotlightAdapter(SpotlightAdapter adapter) {
        // Whichever comes second, this call or onFinishInflate, attaches the adapter, registers
        // this view for spotlight taps and binds the indicator to the pager.
        mSpotAdapter = adapter;

        if (mSpotlightPager != null) {
            mSpotlightPager.setAdapter(mSpotAdapter);
            mSpotAdapter.setSpotlightListener(this);
            mSpotIndicator.setViewPager(mSpotlightPager);
        }
    }

    public MainFeaturedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mSpotlightPager = (ViewPager) findViewById(R.id.VPSpotlight);
        mSpotIndicator = (CirclePageIndicator) findViewById(R.id.PISpot);
        mLoadingBar = (ProgressBar) findViewById(R.id.PBLoading);

        if (mSpotAdapter != null) {
            mSpotlightPager.setAdapter(mSpotAdapter);
            mSpotAdapter.setSpotlightListener(this);
            mSpotIndicator.setViewPager(mSpotlightPager);
        }

        mNewGrid = (GridBlockView) findViewById(R.id.GB1);
        mOnlineGrid = (GridBlockView) findViewById(R.id.GB2);
        mVisitorsGrid = (GridBlockView) findViewById(R.id.GB3);
        mNearbyGrid = (GridBlockView) findViewById(R.id.GB4);

        // The titles are fixed here, so each grid's role depends on its layout id: GB1 is new, GB2
        // online, GB3 visitors and GB4 nearby.
        mNewGrid.setTitle("Nieuw");
        mOnlineGrid.setTitle("Online");
        mVisitorsGrid.setTitle("Laatste bezoekers");
        mNearbyGrid.setTitle("In de buurt");

        // Each anonymous listener adds the grid's identity, because GridBlockView reports only a
        // cell index.
        mNewGrid.setGridBlockListener(new GridBlockView.GridBlockListener() {
            @Override
            public void GridItemClicked(int position) {
                gridItemClicked(SpotlightGrids.GRID_NEW, position);
            }
        });
        mOnlineGrid.setGridBlockListener(new GridBlockView.GridBlockListener() {
            @Override
            public void GridItemClicked(int position) {
                gridItemClicked(SpotlightGrids.GRID_ONLINE, position);
            }
        });
        mVisitorsGrid.setGridBlockListener(new GridBlockView.GridBlockListener() {
            @Override
            public void GridItemClicked(int position) {
                gridItemClicked(SpotlightGrids.GRID_VISITORS, position);
            }
        });
        mNearbyGrid.setGridBlockListener(new GridBlockView.GridBlockListener() {
            @Override
            public void GridItemClicked(int position) {
                gridItemClicked(SpotlightGrids.GRID_NEARBY, position);
            }
        });
    }

    @Override
    public void onSpotlightClicked() {
        if (mSpotListener != null) {
            // The reported position is the page shown when the tap arrives.
            mSpotListener.spotlightClicked(mSpotlightPager.getCurrentItem());
        }
    }

    public void loadNextSpotlight() {
        // The guard avoids a modulo by zero. The step wraps around: with 5 pages and page 4 shown,
        // (4 + 1) % 5 gives page 0.
        if (mSpotAdapter.getCount() > 0) {
            mSpotlightPager.setCurrentItem((mSpotlightPager.getCurrentItem() + 1)
                    % mSpotAdapter.getCount());
        }
    }

    public void loadUsersIntoGrid(UserDAO users, SpotlightGrids grid) {
        GridBlockView curGrid;

        // GRID_NEARBY falls to the default branch, so all four values map to a grid.
        switch (grid) {
            case GRID_NEW:
                curGrid = mNewGrid;
                break;
            case GRID_ONLINE:
                curGrid = mOnlineGrid;
                break;
            case GRID_VISITORS:
                curGrid = mVisitorsGrid;
                break;
            default:
                curGrid = mNearbyGrid;
        }

        curGrid.setUserData(users);

        // The bar is hidden after the first grid of any kind is filled, not after all four.
        if (mLoadingBar != null && mLoadingBar.getVisibility() == View.VISIBLE) {
            mLoadingBar.setVisibility(View.GONE);
        }
    }

    private void gridItemClicked(SpotlightGrids grid, int position) {
        GridBlockView curGrid;

        // Here GRID_VISITORS is the default, unlike in loadUsersIntoGrid; both switches still
        // cover all four values.
        switch (grid) {
            case GRID_NEW:
                curGrid = mNewGrid;
                break;
            case GRID_ONLINE:
                curGrid = mOnlineGrid;
                break;
            case GRID_NEARBY:
                curGrid = mNearbyGrid;
                break;
            default:
                curGrid = mVisitorsGrid;
        }

        User clickedUser = curGrid.getUserData(position);

        // the grid may have been refilled with fewer users than before
        if (mSpotListener != null && clickedUser != null) {
            // The listener gets the username rather than the index, so the receiver doesn't need
            // to know which grid or cell produced it.
            mSpotListener.userClicked(clickedUser.getUsername());
        }
    }
}
