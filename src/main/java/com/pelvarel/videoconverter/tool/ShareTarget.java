package com.pelvarel.videoconverter.tool;

import android.graphics.drawable.Drawable;

/**
 * One app offered in the share sheet.
 */
public class ShareTarget {
    /** An icon resource, or -1 to use {@link #icon}. */
    public int iconResId = -1;
    public Drawable icon;
    public CharSequence label;
}
