package com.torvatia.gaynl.util;

import android.os.Handler;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.github.espiandev.showcaseview.ShowcaseView;

/**
 * A showcase helper for the application. Shows a series of showcases one
 * after another, using an integer value to keep track of the user's progress.
 * 
 * @see ShowcaseView
 */
public class ShowcaseHelper implements ShowcaseView.OnShowcaseEventListener {

    /**
     * These values are used as showcaseId for one-shot showcases, so each one is kept distinct.
     */
    public static final int ID_MAIN_PREF = 1;
    public static final int ID_MAIN_TAB = 2;
    public static final int ID_USER_ACTION = 3;
    public static final int ID_USER_TAB = 4;
    public static final int ID_USER_INFO = 5;
    public static final int ID_MESSENGER_ATTACHMENT = 6;

    /**
     * Holds the data needed to display one showcase. The title- and detail
     * texts and either the tab bar, an item in a Fragment or an item of a
     * given showcase type.
     */
    public static class ShowcaseData {

        /**
         * These are negative so they cannot collide with the ShowcaseView item types that the
         * five-argument constructor passes through to the default branch.
         */
        public final static int ITEM_TAB_BAR = -1;
        public final static int ITEM_IN_FRAGMENT = -2;

        int mId;
        int mType;
        int mItemId;
        int mTitleId;
        int mDetailId;

        /**
         * Constructor for pointing to the tab bar
         * 
         * @param titleId
         *            The id of the title string
         * @param detailtextId
         *            The id of the detail text string
         * @param id
         *            The id of this showcase
         */
        public ShowcaseData(int titleId, int detailtextId, int id) {
            mId = id;
            mType = ITEM_TAB_BAR;
            // The item id is unused for the tab bar.
            mItemId = 0;
            mTitleId = titleId;
            mDetailId = detailtextId;
        }

        /**
         * Constructor for showcasing an item in a Fragment
         * 
         * @param itemId
         *            The resource id of the item
         * @param titleId
         *            The id of the title string
         * @param detailtextId
         *            The id of the detail text string
         * @param id
         *            The id of this showcase
         */
        public ShowcaseData(int itemId, int titleId, int detailtextId, int id) {
            mId = id;
            mType = ITEM_IN_FRAGMENT;
            mItemId = itemId;
            mTitleId = titleId;
            mDetailId = detailtextId;
        }

        /**
         * Here itemId is the second argument, while the four-argument constructor takes it first.
         * Mixing the two up shifts every argument by one.
         */
        public ShowcaseData(int type, int itemId, int titleId, int detailtextId, int id) {
            mId = id;
            mType = type;
            mItemId = itemId;
            mTitleId = titleId;
            mDetailId = detailtextId;
        }

        @Override
        public String toString() {
            String result = "ShowcaseData\nId:\t" + mId
                    + "\nType:\t" + mType
                    + "\nItem:\t" + mItemId
                    + "\nTitle:\t" + mTitleId
                    + "\nDetail:\t" + mDetailId;

            return result;
        }
    };

    private final SherlockFragmentActivity mActivity;
    /**
     * This is an index into mShowcaseArray. It only ever increases, so one helper runs its
     * sequence once.
     */
    private int curShowcase;
    private final ShowcaseData[] mShowcaseArray;

    /**
     * Class constructor
     * 
     * @param activity
     *            The activity the showcases are shown in
     * @param showcaseArray
     *            The showcases to display, in order
     */
    public ShowcaseHelper(SherlockFragmentActivity activity, ShowcaseData[] showcaseArray) {
        // The array is kept by reference, so later changes to it affect the sequence.
        mActivity = activity;
        curShowcase = 0;
        mShowcaseArray = showcaseArray;
    }

    /**
     * Shows the current showcase.
     * 
     * Calls itself recursively via Listeners when user hides one shot and there
     * are more to display
     */
    public void showcase() {

        // make sure there is still data to display
        if (curShowcase < mShowcaseArray.length) {
            // Past the last entry showcase() does nothing, which ends the recursion.
            ShowcaseData curShowcaseData = mShowcaseArray[curShowcase];

            // A null entry ends the sequence: nothing is shown, so no hide event moves past it.
            if (curShowcaseData != null) {

                // set up a ShowcaseView.ConfigOptions with the id of this showcase
                ShowcaseView.ConfigOptions options = new ShowcaseView.ConfigOptions();
                options.shotType = ShowcaseView.TYPE_ONE_SHOT;
                options.block = true;
                options.showcaseId = curShowcaseData.mId;

                // figure out what to show
                switch (curShowcaseData.mType) {

                    // This case registers its own listener so it can also stop the repeat. It
                    // advances the same way as onShowcaseViewHide.
                    case ShowcaseData.ITEM_TAB_BAR:// point to the tab bar
                    {

                        ShowcaseView sv;

                        // point a quarter of the way across the screen, just
                        // below the action bar
                        final int centerOfTabBar = mActivity.getSupportActionBar().getHeight()
                                + (mActivity.getWindow().getDecorView().getTop() / 2);
                        // Worked example: a decor view 720 px wide gives x = 180 and a gesture
                        // from 360 to 0. Integer division means a width of 721 gives the same
                        // values.
                        final int screenWidth = mActivity.getWindow().getDecorView().getWidth();

                        sv = ShowcaseView.insertShowcaseView(
                                screenWidth / 4, centerOfTabBar, mActivity,
                                curShowcaseData.mTitleId, curShowcaseData.mDetailId, options);

                        // animate the gesture
                        // from halfway across the screen to 0 (left edge)
                        sv.animateGesture(screenWidth / 4 * 2, 0, 0, 0);
                        // The handler is created on the calling thread, so showcase() must run on
                        // a thread with a Looper, normally the UI thread. The runnable re-posts
                        // itself every 5000 ms.
                        final Handler handler = new Handler();
                        // make sure the gesture animation repeats
                        Runnable repeat = new Runnable() {
                            @Override
                            public void run() {
                                sv.animateGesture(screenWidth / 4 * 2, 0, 0, 0);
                                handler.postDelayed(this, 5000);
                            }
                        };
                        handler.postDelayed(repeat, 5000);

                        // remove repeat runnable
                        sv.setOnShowcaseEventListener(new ShowcaseView.OnShowcaseEventListener() {

                            @Override
                            public void onShowcaseViewHide(ShowcaseView showcaseView) {

                                // Without this, the runnable keeps re-posting and animating the
                                // hidden view indefinitely.
                                handler.removeCallbacks(repeat, null);

                                // increase showcase number
                                curShowcase++;

                                // show next showcase
                                showcase();

                            }

                            @Override
                            public void onShowcaseViewShow(ShowcaseView showcaseView) {
                            }
                        });

                    }// end ITEM_TAB_BAR
                        break;
                    case ShowcaseData.ITEM_IN_FRAGMENT: {

                        ShowcaseView sv;

                        // view inside a fragment so resource id should be
                        // fetched recursively
                        sv = ShowcaseView.insertShowcaseView(
                                curShowcaseData.mItemId, mActivity,
                                curShowcaseData.mTitleId, curShowcaseData.mDetailId, options);

                        // When no view is returned, no listener is attached and the sequence stops
                        // here.
                        if (sv != null) {
                            sv.setOnShowcaseEventListener(ShowcaseHelper.this);
                        }
                        
                    }// end ITEM_IN_FRAGMENT
                        break;
                    default:// item identified by showcase type and resource id
                    {
                        ShowcaseView sv;

                        // Any other mType is handed to ShowcaseView as an item type, together with
                        // mItemId.
                        sv = ShowcaseView.insertShowcaseViewWithType(
                                curShowcaseData.mType, curShowcaseData.mItemId, mActivity,
                                curShowcaseData.mTitleId, curShowcaseData.mDetailId, options);

                        if (sv != null) {
                            sv.setOnShowcaseEventListener(ShowcaseHelper.this);
                        }

                    }// end default
                        break;
                }// end switch mType

            }// end curShowcaseData != null
        }// end curShowcase < mShowcaseArray.length

    }// end showcase()
    
    /**
     * Moves on to the next showcase when the current one is hidden.
     */
    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {

        // increase showcase number
        curShowcase++;

        // show next showcase
        showcase();
    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {
    }
}
