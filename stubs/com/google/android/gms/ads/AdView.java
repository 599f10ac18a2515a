// Stand-in for Google Mobile Ads' AdView (com.google.android.gms.ads): a banner view that loads
// nothing, because this build has no ad service.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * An empty banner container. loadAd serves nothing and reports nothing: a no-fill report would
 * make its callers rebuild the banner and load again without end.
 */
public class AdView extends FrameLayout {
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /** No banner is shown, so the size is not used. */
    public void setAdSize(AdSize adSize) {
    }

    /** No load takes place, so the listener is never called. */
    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest request) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
