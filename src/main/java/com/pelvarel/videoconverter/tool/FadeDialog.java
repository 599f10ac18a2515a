package com.pelvarel.videoconverter.tool;

import android.app.Dialog;
import android.content.Context;

/** A Dialog that fades in and out. */
public class FadeDialog extends Dialog {

    public FadeDialog(Context context, int themeResId) {
        super(context, themeResId);
        getWindow().setWindowAnimations(android.R.style.Animation_Toast);
    }
}
