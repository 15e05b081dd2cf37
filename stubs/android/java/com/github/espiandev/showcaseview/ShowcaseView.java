// Stand-in for the ShowcaseView library: a dimmed overlay on top of the activity that circles a
// target (a point, a view or an action item) and shows a title and a detail text. A tap hides it.
// A one-shot showcase is shown once per showcase id; the shown ids are kept in the
// "showcase_internal" preferences.
package com.github.espiandev.showcaseview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Overlay pointing out one item of the screen. It is added to the activity's decor view one main
 * looper turn after insertion, so a listener set right after insertion hears about the show.
 */
public class ShowcaseView extends FrameLayout {

	/** Shot type of a showcase that is shown only once per showcase id. Other values show it every time. */
	public static final int TYPE_ONE_SHOT = 1;

	private static final String PREFS_NAME = "showcase_internal";
	private static final String PREF_HAS_SHOT = "hasShot";

	/**
	 * Options of one showcase.
	 */
	public static class ConfigOptions {
		/** TYPE_ONE_SHOT, or 0 to show the showcase every time. */
		public int shotType = 0;
		/** When true the overlay takes every touch; when false the touch that hides it also reaches the screen below. */
		public boolean block = true;
		/** Identifies a one-shot showcase. */
		public int showcaseId = 0;
	}

	/**
	 * Told when a showcase is shown and when it is hidden.
	 */
	public interface OnShowcaseEventListener {
		void onShowcaseViewHide(ShowcaseView showcaseView);

		void onShowcaseViewShow(ShowcaseView showcaseView);
	}

	private final Activity mActivity;
	private final ConfigOptions mOptions;
	/** The showcased view, or null when the target is a point. */
	private View mTargetView;
	private float mTargetX;
	private float mTargetY;
	private OnShowcaseEventListener mListener;
	private final TextView mTitle;
	private final TextView mDetail;
	private final LinearLayout mText;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mDensity;
	/** Start and end of the gesture, as offsets from the target. */
	private float mGestureStartX, mGestureStartY, mGestureEndX, mGestureEndY;
	private ValueAnimator mGesture;

	private ShowcaseView(Activity activity, int titleRes, int detailRes, ConfigOptions options) {
		super(activity);
		mActivity = activity;
		mOptions = options != null ? options : new ConfigOptions();
		mDensity = activity.getResources().getDisplayMetrics().density;
		setBackgroundColor(0xB0000000);
		setClickable(true);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});

		mTitle = new TextView(activity);
		mTitle.setText(activity.getString(titleRes));
		mTitle.setTextColor(Color.WHITE);
		mTitle.setTextSize(22);
		mTitle.setTypeface(Typeface.DEFAULT_BOLD);
		mDetail = new TextView(activity);
		mDetail.setText(activity.getString(detailRes));
		mDetail.setTextColor(Color.WHITE);
		mDetail.setTextSize(16);
		mText = new LinearLayout(activity);
		mText.setOrientation(LinearLayout.VERTICAL);
		int padding = (int) (24 * mDensity);
		mText.setPadding(padding, padding, padding, padding);
		mText.addView(mTitle);
		mText.addView(mDetail);
		addView(mText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	/**
	 * Showcases the point (x, y) of the activity's window.
	 */
	public static ShowcaseView insertShowcaseView(float x, float y, Activity activity, int titleRes,
			int detailRes, ConfigOptions options) {
		ShowcaseView sv = new ShowcaseView(activity, titleRes, detailRes, options);
		sv.mTargetX = x;
		sv.mTargetY = y;
		sv.insert();
		return sv;
	}

	/**
	 * Showcases the view with id viewId, looked up anywhere in the activity when shown. When there
	 * is no such view only the texts are shown.
	 */
	public static ShowcaseView insertShowcaseView(int viewId, Activity activity, int titleRes,
			int detailRes, ConfigOptions options) {
		ShowcaseView sv = new ShowcaseView(activity, titleRes, detailRes, options);
		sv.insert(viewId);
		return sv;
	}

	/**
	 * Showcases an item of the given type (such as an action item) by its id. Every type is looked
	 * up the same way, by id in the activity's views.
	 */
	public static ShowcaseView insertShowcaseViewWithType(int itemType, int itemId, Activity activity,
			int titleRes, int detailRes, ConfigOptions options) {
		return insertShowcaseView(itemId, activity, titleRes, detailRes, options);
	}

	public void setOnShowcaseEventListener(OnShowcaseEventListener listener) {
		mListener = listener;
	}

	/**
	 * Moves a finger mark once from the start to the end point. Both points are offsets from the
	 * showcased point.
	 */
	public void animateGesture(float offsetStartX, float offsetStartY, float offsetEndX, float offsetEndY) {
		mGestureStartX = offsetStartX;
		mGestureStartY = offsetStartY;
		mGestureEndX = offsetEndX;
		mGestureEndY = offsetEndY;
		if (mGesture != null)
			mGesture.cancel();
		mGesture = ValueAnimator.ofFloat(0f, 1f);
		mGesture.setDuration(1000);
		mGesture.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				invalidate();
			}
		});
		mGesture.start();
	}

	private void insert() {
		insert(View.NO_ID);
	}

	/**
	 * Shows the overlay on the next main looper turn, once the activity's views exist. A one-shot
	 * showcase that was shown before is not shown again; its listener is told it is hidden, so a
	 * sequence of showcases moves on to the next one.
	 */
	private void insert(final int viewId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (isOneShot() && getPrefs().getBoolean(PREF_HAS_SHOT + mOptions.showcaseId, false)) {
					if (mListener != null)
						mListener.onShowcaseViewHide(ShowcaseView.this);
					return;
				}
				if (viewId != View.NO_ID)
					mTargetView = mActivity.findViewById(viewId);
				((ViewGroup) mActivity.getWindow().getDecorView()).addView(ShowcaseView.this,
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				if (mListener != null)
					mListener.onShowcaseViewShow(ShowcaseView.this);
			}
		});
	}

	/** Removes the overlay, remembers a one-shot showcase as shown and tells the listener. */
	private void hide() {
		if (getParent() == null)
			return;
		((ViewGroup) getParent()).removeView(this);
		if (mGesture != null)
			mGesture.cancel();
		if (isOneShot())
			getPrefs().edit().putBoolean(PREF_HAS_SHOT + mOptions.showcaseId, true).commit();
		if (mListener != null)
			mListener.onShowcaseViewHide(this);
	}

	private boolean isOneShot() {
		return mOptions.shotType == TYPE_ONE_SHOT;
	}

	private SharedPreferences getPrefs() {
		return mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** Reads the target view's centre into mTargetX/Y, in this overlay's coordinates. */
	private void updateTarget() {
		if (mTargetView == null)
			return;
		int[] target = new int[2];
		int[] self = new int[2];
		mTargetView.getLocationInWindow(target);
		getLocationInWindow(self);
		mTargetX = target[0] - self[0] + mTargetView.getWidth() / 2f;
		mTargetY = target[1] - self[1] + mTargetView.getHeight() / 2f;
	}

	private boolean hasTarget() {
		return mTargetView != null || mTargetX != 0 || mTargetY != 0;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		updateTarget();
		// The texts go to the half of the screen away from the target.
		LayoutParams lp = (LayoutParams) mText.getLayoutParams();
		lp.gravity = hasTarget() && mTargetY > (bottom - top) / 2f ? Gravity.TOP : Gravity.BOTTOM;
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		updateTarget();
		if (!hasTarget())
			return;
		mPaint.setColor(Color.WHITE);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(3 * mDensity);
		canvas.drawCircle(mTargetX, mTargetY, 40 * mDensity, mPaint);
		if (mGesture != null && mGesture.isRunning()) {
			float f = (Float) mGesture.getAnimatedValue();
			mPaint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(mTargetX + mGestureStartX + (mGestureEndX - mGestureStartX) * f,
					mTargetY + mGestureStartY + (mGestureEndY - mGestureStartY) * f, 12 * mDensity, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without blocking, the first touch hides the overlay and goes on to the views below.
		if (!mOptions.block) {
			post(new Runnable() {
				@Override
				public void run() {
					hide();
				}
			});
			return false;
		}
		return super.onTouchEvent(event);
	}
}
