/*
 * Builds and fills banner ads. show() stores the wanted AdSize in fragment arguments as two ints
 * and swaps a new fragment into the container. When that fragment later creates its view,
 * onCreateView rebuilds the size from those ints, makes a PublisherAdView with the ad unit id from
 * resources, and passes it to load(), which builds the request and starts loading. load() can also
 * be used on its own for ad views that a layout inflates.
 */
package com.torvatia.gaynl.ad;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.controller.GayNLApplication;

/**
 * Fragment that holds one banner ad.<br>
 * <br>
 * Use {@link #show} to put a banner into a container, and {@link #load} to request an ad for a
 * {@link PublisherAdView} that a layout already holds.
 */
public class AdFragment extends Fragment {

	/**
	 * Argument keys written by show and read back in onCreateView; both sides must use the same
	 * pair.
	 */
	private static final String KEY_WIDTH = "width";
	private static final String KEY_HEIGHT = "height";

	/**
	 * Puts a banner of the given size into the container. Does nothing when ads are disabled.
	 * 
	 * @param app The application, which knows if ads are disabled.
	 * @param fm The fragment manager that owns the container.
	 * @param containerViewId The id of the container view.
	 * @param size The size of the banner.
	 */
	public static void show(GayNLApplication app, FragmentManager fm, int containerViewId, AdSize size) {
		// When ads are disabled no transaction runs, so whatever the container already holds stays
		// there.
		if (app.isAdsDisabled()) {
			return;
		}

		// AdSize is not Parcelable, so the arguments keep its width and height.
		Bundle arguments = new Bundle();
		arguments.putInt(KEY_WIDTH, size.getWidth());
		arguments.putInt(KEY_HEIGHT, size.getHeight());

		AdFragment fragment = new AdFragment();
		fragment.setArguments(arguments);
		// replace removes any fragment already in the container, so calling show twice still
		// leaves one banner. commit only schedules the transaction, so the ad view exists only
		// once the manager runs it.
		fm.beginTransaction().replace(containerViewId, fragment).commit();
	}

	/**
	 * Requests an ad for the view. The emulator and the listed device receive test ads, as with
	 * {@link InterstitialAd}.
	 * 
	 * @param view The ad view to fill.
	 */
	public static void load(PublisherAdView view) {
		// The emulator and one fixed device id are marked as test devices on every request built
		// here.
		PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
				.addTestDevice(PublisherAdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("7C565A2A087FDD20CF5D4E96A4F34714")
				.build();
		view.loadAd(adRequest);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle arguments = getArguments();

		PublisherAdView adView = new PublisherAdView(getActivity());
		// This relies on show having set the arguments; getArguments() is null for a fragment
		// created any other way.
		adView.setAdSizes(new AdSize(arguments.getInt(KEY_WIDTH), arguments.getInt(KEY_HEIGHT)));
		adView.setAdUnitId(getString(R.string.codeAdMob));
		// The request starts before the view is attached to the container.
		load(adView);

		return adView;
	}

}
