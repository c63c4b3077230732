// Stand-in for the Google Mobile Ads SDK (not served in any registry reached here); ads are not
// rebuilt. Only the members this project calls exist.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    private MobileAds() {
    }

    /**
     * Only logs; the SDK is not started.
     */
    public static void initialize(Context context, String applicationCode) {
        Log.i("MobileAds", "stand-in: initialized for " + applicationCode);
    }
}
