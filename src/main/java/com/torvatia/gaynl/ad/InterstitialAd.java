package com.torvatia.gaynl.ad;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.controller.GayNLApplication;

/**Handler for an Interstitial Ad.<br>
 * <br>
 * This class will request the ad in the constructor and attempt to display the ad when show is called.
 * See show for more details.
 * */
public class InterstitialAd
{
    private PublisherInterstitialAd mPublisherInterstitialAd;
    private AdListener mAdListener;

    /**
     * Constructs a new InterstitialAd for the current context. The ad will be requested in the constructor
     * to prevent a short lapse before displaying ability.
     *
     * @param context The context of the parent application.
     */
    public InterstitialAd(GayNLApplication context)
    {
        // Nothing is requested when ads are disabled.
        if (!context.isAdsDisabled())
        {
            // This object is only created when ads are enabled. Every other method checks it for
            // null, so with ads disabled nothing is loaded or shown.
            mPublisherInterstitialAd = new PublisherInterstitialAd(context);
            mPublisherInterstitialAd.setAdUnitId(context.getString(R.string.codeAdMob));
            requestNew();

            mPublisherInterstitialAd.setAdListener(new AdListener()
            {
                @Override
                public void onAdClosed()
                {
                    if (mAdListener != null)
                        mAdListener.onAdClosed();

                    // A caller's listener serves one display only. Clearing it keeps a later close
                    // from reaching an earlier caller.
                    mAdListener = null;
                    // A shown interstitial is used up, so the next one is requested as soon as
                    // this one closes.
                    requestNew();
                }
            });
        }
    }

    /**
     * Displays the Interstitial ad to the user. The listener will be called when the ad has finished
     * displaying. If ads are disabled or the ad has not been loaded, the ad is not shown and
     * onAdClosed of the listener is called right away.
     *
     * @param listener The AdListener to be invoked when the ad finishes
     * display.
     */
    public void show(AdListener listener)
    {
        // If the ad has finished loading so that it is available to show to the user.
        if (mPublisherInterstitialAd != null && mPublisherInterstitialAd.isLoaded())
        {
            // Stored before showing so that onAdClosed can pass the close back to this caller.
            mAdListener = listener;
            mPublisherInterstitialAd.show();
        }
        // Otherwise we won't display the ad to the user.
        else if (listener != null) listener.onAdClosed();
    }

    /**
     * Requests a new interstitial ad from the server. The listener need only be set once,
     * but the request is needed every time an ad is shown to the user.
     */
    private void requestNew()
    {
        // The emulator and the listed device receive test ads instead of live ones.
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                .addTestDevice(PublisherAdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("7CF7849E315B2E1E7C80A8CE6D18B143")
                .build();
        // This guard makes the call do nothing when ads are disabled and no ad object exists.
        if (mPublisherInterstitialAd != null)
        {
            mPublisherInterstitialAd.loadAd(adRequest);
        }
    }
}
