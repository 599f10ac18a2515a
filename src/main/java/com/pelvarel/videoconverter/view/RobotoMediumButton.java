package com.pelvarel.videoconverter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** A Button in Roboto Medium, from the app's assets. */
public class RobotoMediumButton extends Button {

    public RobotoMediumButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(RobotoMediumTextView.getRobotoMedium(context));
    }
}
