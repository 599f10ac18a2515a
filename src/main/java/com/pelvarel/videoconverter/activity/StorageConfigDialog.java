package com.pelvarel.videoconverter.activity;

import android.app.Activity;
import android.view.View;

import com.pelvarel.videoconverter.VideoEditorApplication;
import com.pelvarel.videoconverter.util.DialogUtils;

/** Offers to store exports on the other storage when the current one lacks space. */
public class StorageConfigDialog {

    /**
     * Shows tipStringId with OK and Cancel. OK switches the stored choice: otherPathIndex 1 to the
     * SD card, 0 to the internal storage.
     */
    public static void show(Activity activity, int tipStringId, final int otherPathIndex) {
        DialogUtils.showTipsDialog(activity, "", activity.getString(tipStringId), false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoEditorApplication.setStoredOnSdCard(otherPathIndex == 1);
            }
        });
    }
}
