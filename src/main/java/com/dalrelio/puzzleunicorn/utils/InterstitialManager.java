/*
 * Lazily builds one InterstitialAd for the process, with the ad unit id from resources, and starts
 * loading it at once.
 */
package com.dalrelio.puzzleunicorn.utils;

import android.content.Context;

import com.dalrelio.puzzleunicorn.MyApplication;
import com.dalrelio.puzzleunicorn.R;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Keeps one interstitial loaded ahead, so that it can be shown at once.
 */
public class InterstitialManager {

    private static InterstitialManager instance;
    private final InterstitialAd interstitialAd;

    private InterstitialManager(Context context) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.interstitial_ad_unit_id));
        interstitialAd.loadAd(MyApplication.getInstance().getAdRequest());
    }

    public static synchronized InterstitialManager getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the long-lived singleton from holding on to an
            // activity.
            instance = new InterstitialManager(context.getApplicationContext());
        }
        return instance;
    }

    public void showInterstitial() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        // A new ad is requested on every call, whether or not one was shown.
        interstitialAd.loadAd(MyApplication.getInstance().getAdRequest());
    }
}
