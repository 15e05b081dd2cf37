/*
 * Shows one profile's picture, name and age with hot and not buttons, and forwards taps to a
 * listener. setProfile fills the view, hides the spinner, reveals the profile area and re-enables
 * the buttons. A hot or not tap disables both buttons before notifying, so no second vote can be
 * sent until the next setProfile call. Child views are looked up only outside edit mode.
 */
package com.torvatia.gaynl.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvatia.gaynl.R;
import com.torvatia.gaynl.controller.GayNLApplication;
import com.torvatia.gaynl.model.User;

/**
 * Will contain the buttons and the profile picture used in the HotOrNot frame.
 * 
 */
public class HotNotView extends RelativeLayout implements View.OnClickListener {
	@SuppressWarnings("unused")
	private static final String TAG = HotNotView.class.getSimpleName();

	private TextView mName;
	private ImageView mImage;
	private Button mNotButton;
	private Button mHotButton;
	private ProgressBar mLoading;
	private RelativeLayout mHotNotLayout;

	private String mProfileName;

	private Context mContext;

	public interface ViewListener {
		public void onHotClicked();

		public void onNotClicked();

		public void onProfileClicked();
	}

	private ViewListener mListener;

	public void setViewListener(ViewListener listener) {
		mListener = listener;
	}

	public HotNotView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// In the layout editor preview the lookups and listeners are skipped, so every field stays
		// null there.
		if (!isInEditMode()) {
			mHotNotLayout = (RelativeLayout) findViewById(R.id.RLHotNotProfile);
			mName = (TextView) findViewById(R.id.TVName);
			mLoading = (ProgressBar) findViewById(R.id.PBLoading);

			mImage = (ImageView) findViewById(R.id.IVHotNot);
			mImage.setOnClickListener(this);

			mNotButton = (Button) findViewById(R.id.BNot);
			mNotButton.setOnClickListener(this);

			mHotButton = (Button) findViewById(R.id.BHot);
			mHotButton.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// With no listener set, taps do nothing and the buttons stay enabled.
		if (mListener != null) {
			int id = v.getId();
			if (R.id.BNot == id) {
				setHotNotButtonsEnabled(false);
				mListener.onNotClicked();
			} else if (R.id.BHot == id) {
				setHotNotButtonsEnabled(false);
				mListener.onHotClicked();
			} else if (R.id.IVHotNot == id) {
				// Tapping the picture does not disable the vote buttons.
				mListener.onProfileClicked();
			}
		}
	}

	public void setProfile(User profile) {
		mProfileName = profile.getUsername();

		// A username of abc with age 30 is shown as "abc, 30".
		String nameString = mProfileName + ", " + profile.getAge();
		mName.setText(nameString);

		if (User.Status.ONLINE == profile.getStatus()) {
			mName.setTextColor(mContext.getResources().getColor(
					R.color.online_gaynlholo));
		} else {
			// The colour is set in both branches because the view is reused for the next profile,
			// which may be offline.
			mName.setTextColor(Color.WHITE);
		}

		((GayNLApplication) mContext.getApplicationContext()).getGayApi()
				.loadSingleImage(mImage, profile.getImageLocation());
		setLoading(false);
		if (mHotNotLayout.getVisibility() != View.VISIBLE) {
			mHotNotLayout.setVisibility(View.VISIBLE);
		}
		setHotNotButtonsEnabled(true);
	}

	public void setHotNotButtonsEnabled(boolean enable) {
		mNotButton.setEnabled(enable);
		mHotButton.setEnabled(enable);
	}

	public void setLoading(boolean isLoading) {
		int visible = (isLoading) ? View.VISIBLE : View.GONE;

		// Visibility is changed only when the new value differs from the current one.
		if (visible != mLoading.getVisibility()) {
			mLoading.setVisibility(visible);
		}
	}
}
