package com.pelvarel.videoconverter.activity;

import android.app.Activity;
import android.content.Intent;

/** Opens a screen; the caller adds its own transition. */
public class ActivityNavigator {

    public static void navigate(Activity activity, Class<?> target) {
        activity.startActivity(new Intent(activity, target));
    }
}
