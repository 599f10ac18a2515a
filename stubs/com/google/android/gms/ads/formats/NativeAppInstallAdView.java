// Stand-in for Google Mobile Ads' NativeAppInstallAdView (com.google.android.gms.ads.formats): the
// container of a native app-install ad, which here never holds one.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** An empty native ad container, inflated from layouts. */
public class NativeAppInstallAdView extends FrameLayout {
    public NativeAppInstallAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
