package com.pelvarel.videoconverter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The folder cover image of the chooser's folder list. */
public class CustomImageView extends ImageView {

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
