// Stand-in for the Google Mobile Ads SDK (not served in any registry reached here); ads are not
// rebuilt. Only the members this project calls exist.
package com.google.android.gms.ads;

/**
 * An ad request; it carries nothing, as the stand-in serves no ads.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
