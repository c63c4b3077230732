/*
 * Keeps the one Application object in a static field during onCreate so code without a Context can
 * reach it; each getAdRequest call builds a new, empty request.
 */
package com.dalrelio.puzzleunicorn;

import android.app.Application;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;

/**
 * Starts Flurry and hands out the ad settings shared by all screens.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null before this line runs.
        instance = this;
        new FlurryAgent.Builder().build(this, getString(R.string.flurry_api_key));
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public boolean getShowAds() {
        return true;
    }

    public AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }
}
