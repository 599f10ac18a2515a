package com.pelvarel.videoconverter.util;

import android.app.ActivityManager;
import android.content.Context;

/** The app's process state. */
public class AppUtil {

    /** True while none of the app's screens is in the foreground. */
    public static boolean isAppInBackground(Context context) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
