// Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads): an empty request and the
// failure code its callers test.
package com.google.android.gms.ads;

/** A banner request; it carries no targeting. */
public class AdRequest {
    /** The ad server had no ad to serve. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
