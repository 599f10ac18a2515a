package com.pelvarel.videoconverter.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/** Runtime permission checks; nothing here asks the user. */
public class PermissionUtil {

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Whether the activity holds the permission; requesting it is the caller's part. */
    public static boolean checkPermission(Activity activity, String permission) {
        return hasPermission(activity, permission);
    }
}
