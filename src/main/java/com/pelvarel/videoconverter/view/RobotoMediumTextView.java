package com.pelvarel.videoconverter.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView in Roboto Medium, from the app's assets. */
public class RobotoMediumTextView extends TextView {
    private static Typeface robotoMedium;

    public RobotoMediumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(getRobotoMedium(context));
    }

    /** Loaded once and shared with RobotoMediumButton. */
    static Typeface getRobotoMedium(Context context) {
        if (robotoMedium == null) {
            robotoMedium = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Medium.ttf");
        }
        return robotoMedium;
    }
}
