package com.pelvarel.videoconverter.tool;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/** A one-line hint bubble next to a view; any touch closes it. */
public class TipPopup {

    /**
     * Shows text stringRes below anchor (above it when there is no room below), moved by xOff and
     * yOff pixels and aligned by gravity (0: start edges aligned).
     */
    public static void show(Activity activity, View anchor, int stringRes, int xOff, int yOff, int gravity) {
        float density = activity.getResources().getDisplayMetrics().density;
        int padding = (int) (8 * density);
        TextView text = new TextView(activity);
        text.setText(stringRes);
        text.setTextColor(0xFFFFFFFF);
        text.setPadding(padding, padding, padding, padding);
        final PopupWindow popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(0xCC000000));
        popup.setOutsideTouchable(true);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        popup.showAsDropDown(anchor, xOff, yOff, gravity);
    }
}
