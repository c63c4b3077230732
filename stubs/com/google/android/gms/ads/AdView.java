// Stand-in for the Google Mobile Ads SDK (not served in any registry reached here); ads are not
// rebuilt. Only the members this project calls exist.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * The banner's place in a layout; it shows the layout's background and no ad.
 */
public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only logs; the SDK would fetch a banner.
     */
    public void loadAd(AdRequest adRequest) {
        Log.i("AdView", "stand-in: banner requested");
    }
}
