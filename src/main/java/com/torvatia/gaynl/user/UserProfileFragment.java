/*
 * Shows one user's profile, read as a JSON object from the hosting UserTabWidget, as an info panel
 * with age, orientation and location, a status label with a colour bar, and a profile image.
 * onCreateView finds the views, loads the profile if a user is already there and starts a
 * three-step showcase. onResume reloads it through refreshFragment. Tapping the panel slides it
 * down out of view or back up. The fields infoShowing and profileInfoHeight carry the panel's
 * state between loadProfile and onClick.
 */
package com.torvatia.gaynl.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvatia.gaynl.R;
import com.torvatia.gaynl.controller.BaseFragment;
import com.torvatia.gaynl.util.ShowcaseHelper;

import org.json.JSONObject;

public class UserProfileFragment extends BaseFragment implements View.OnClickListener
{
	private UserTabWidget parent;
	private static final String TAG = "ProfileFragment";

	private View statusIndicator;
	private TextView profileInfo;
	private TextView profileStatus;
	private ImageView profileImage;
	private ProgressBar pbLoading;
	private RelativeLayout profileInfoLayout;
	
	private JSONObject user;
	/**
	 * True while the info panel is slid up into view. loadProfile sets it the first time it
	 * reveals the panel, and each click flips it.
	 */
	private boolean infoShowing;
	/**
	 * Distance in pixels of the last slide-out, kept so the next slide-in moves back the same
	 * amount. It is 0 until the first slide-out.
	 */
	private int profileInfoHeight;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = null;
		if (container != null)
		{
			view = inflater.inflate(R.layout.fragment_profile_old, container, false);
			statusIndicator = view.findViewById(R.id.VStatus);
			profileImage = (ImageView) view.findViewById(R.id.IVProfileImage);
			profileInfo = (TextView) view.findViewById(R.id.TVProfileTextHeader);
			pbLoading = (ProgressBar) view.findViewById(R.id.PBLoading);
			profileInfoLayout = (RelativeLayout) view.findViewById(R.id.RLProfileInfo);
			profileStatus = (TextView) view.findViewById(R.id.TVStatus);

			parent = (UserTabWidget) getSherlockActivity();
			profileInfoLayout.setOnClickListener(this);
			infoShowing = false;

			// onResume will run loadProfile again through refreshFragment, so the profile is drawn
			// twice on first show.
			user = parent.getUserObject();
			if (user != null)
				loadProfile();
			
			ShowcaseHelper.ShowcaseData[] showcases = new ShowcaseHelper.ShowcaseData[] {
					new ShowcaseHelper.ShowcaseData(3, R.id.itemEraseVisit, R.string.titleShowcaseUser, R.string.textShowcaseUser, ShowcaseHelper.ID_USER_ACTION),
					new ShowcaseHelper.ShowcaseData(R.string.titleShowcaseUserTabBar, R.string.textShowcaseUserTabBar, ShowcaseHelper.ID_USER_TAB),
					new ShowcaseHelper.ShowcaseData(ShowcaseHelper.ShowcaseData.ITEM_IN_FRAGMENT, R.id.TVStatus, R.string.titleShowcaseUserInfo, R.string.textShowcaseUserInfo, ShowcaseHelper.ID_USER_INFO)
			};
			
			ShowcaseHelper showcaseHelper = new ShowcaseHelper(parent, showcases);
			showcaseHelper.showcase();
		}
		return view;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		refreshFragment();
	}

	private void loadProfile()
	{
		// The spinner is hidden before parsing, so it stays hidden even when the JSON is
		// incomplete.
		pbLoading.setVisibility(View.INVISIBLE);
		try
		{
			String infoText = "";
			// getString throws a JSONException for a missing key, which jumps to the empty catch
			// and skips the text, status and image. Example: age "25" gives prefixAge + "25" +
			// suffixAge on the first line.
			infoText += res.getString(R.string.prefixAge) + user.getString("age") + res.getString(R.string.suffixAge) + "\n";
			infoText += res.getString(R.string.prefixOrientation) + user.getString("gender") + ", " + user.getString("orientation") + "\n";
			infoText += res.getString(R.string.prefixLocation) + user.getString("location");

			profileInfo.setText(infoText);
			// The slide-in animation runs and infoShowing is set only when the panel first becomes
			// visible. Later refreshes only replace the text.
			if (profileInfoLayout.getVisibility() != View.VISIBLE)
			{
				Animation slide_in = AnimationUtils.loadAnimation(parent, R.anim.slide_in_bottom);
				profileInfoLayout.startAnimation(slide_in);
				profileInfoLayout.setVisibility(View.VISIBLE);
				profileInfo.setVisibility(View.VISIBLE);
				infoShowing = true;
			}
			
			// "status" is a string. Text that isn't a number throws, which skips the status and
			// the image. 2 is away, 1 is online, anything else is offline.
			int status = Integer.parseInt(user.getString("status"));
			int color;
			switch (status)
			{
				case 2:
					color = getResources().getColor(R.color.orange_gaynlholo);
					profileStatus.setText(R.string.textAway);
					break;
				case 1:
					color = getResources().getColor(R.color.online_gaynlholo);
					profileStatus.setText(R.string.textOnline);
					break;
				default:
					color = getResources().getColor(R.color.background_gaynlholo);
					profileStatus.setText(R.string.textOffline);
					break;
			}
			profileStatus.setVisibility(View.VISIBLE);
			statusIndicator.setVisibility(View.VISIBLE);
			statusIndicator.setBackgroundColor(color);
			// The image load comes last, so any earlier exception also skips it.
			gayApi.loadSingleImage(profileImage, user.getString("image"));
		}
		catch (Exception e)
		{
			
		}
	}
	
	@Override
	public void processResponse(String resp)
	{
		
	}

	@Override
	public void serverCallOverload()
	{
		
	}

	@Override
	public void refreshFragment()
	{
		user = parent.getUserObject();
		loadProfile();
	}

	@Override
	public void onClick(View arg0)
	{
		if (infoShowing)
		{
			// The panel's height is measured with its vertical padding at slide-out time. Example:
			// height 120 with 8px top and bottom gives a 136px slide down.
			profileInfoHeight = profileInfo.getHeight() + profileInfo.getPaddingBottom() + profileInfo.getPaddingTop();
			TranslateAnimation slide_out = new TranslateAnimation(0, 0, 0, profileInfoHeight);
			slide_out.setDuration(300);
			// setFillAfter keeps the panel drawn at its end offset after the animation. The layout
			// position itself does not move.
			slide_out.setFillAfter(true);
			profileInfoLayout.startAnimation(slide_out);
		}
		else
		{
			// Before any slide-out, profileInfoHeight is 0 and this animation moves nothing.
			TranslateAnimation slide_in = new TranslateAnimation(0, 0, profileInfoHeight, 0);
			slide_in.setDuration(300);
			slide_in.setFillAfter(true);
			profileInfoLayout.startAnimation(slide_in);
		}
		// The flag flips after the animation starts, so the next tap takes the other branch.
		infoShowing = !infoShowing;
	}
}
