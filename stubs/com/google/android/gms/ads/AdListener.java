// Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads): the banner callbacks,
// each doing nothing unless overridden.
package com.google.android.gms.ads;

/** Banner events; the stand-in AdView raises none of them. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }
}
