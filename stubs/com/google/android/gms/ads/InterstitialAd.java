// Stand-in for the Google Mobile Ads SDK (not served in any registry reached here); ads are not
// rebuilt. Only the members this project calls exist.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * A full-screen ad that is "loaded" at once by loadAd and used up by show, which only logs.
 */
public class InterstitialAd {

    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest adRequest) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        Log.i("InterstitialAd", "stand-in: interstitial shown for " + adUnitId);
    }
}
