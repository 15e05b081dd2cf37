/*
 * A navigation drawer whose side list reports taps by position to a listener. The open, close and
 * query helpers all treat that list as the drawer child, so the list must be the drawer panel in
 * the layout.
 */
package com.torvatia.gaynl.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.torvatia.gaynl.R;

/**
 * This class represents the side drawer representing the navigation to the
 * different functions.
 * 
 */
public class MainDrawerView extends DrawerLayout implements AdapterView.OnItemClickListener {
    @SuppressWarnings("unused")
    private static final String TAG = MainDrawerView.class.getSimpleName();

    public interface ViewListener {
        public void itemClicked(int position);
    }

    private ListView mDrawerList;
    private BaseAdapter mAdapter;
    private ViewListener mViewListener;

    public void setViewListener(ViewListener viewListener) {
        mViewListener = viewListener;
    }

    public void setAdapter(BaseAdapter adapter) {
        // Stored so that onFinishInflate can attach it when it is set before the list exists.
        mAdapter = adapter;

        if (mDrawerList != null) {
            mDrawerList.setAdapter(mAdapter);
        }
    }

    public MainDrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerList.setOnItemClickListener(this);

        if (mAdapter != null) {
            mDrawerList.setAdapter(mAdapter);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Taps are dropped when no listener is set.
        if (mViewListener != null) {
            mViewListener.itemClicked(position);
        }
    }

    public void closeDrawer() {
        // Passes the list as the drawer view, so the animation and the open state belong to that
        // panel.
        closeDrawer(mDrawerList);
    }

    public boolean isDrawerOpen() {
        return isDrawerOpen(mDrawerList);
    }

    public void openDrawer() {
        openDrawer(mDrawerList);
    }
}
