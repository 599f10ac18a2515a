package com.pelvarel.videoconverter.tool;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/** A spinner on a see-through dialog, shown while a list loads. Touches outside do not close it. */
public class LoadingDialog extends Dialog {

    private LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setCanceledOnTouchOutside(false);
    }

    /** Builds the dialog; the caller shows it. */
    public static LoadingDialog create(Context context) {
        return new LoadingDialog(context);
    }
}
