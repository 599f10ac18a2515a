package com.pelvarel.videoconverter.util;

import android.content.Context;
import android.content.Intent;

import com.pelvarel.videoconverter.activity.SplashActivity;

/**
 * The count on the app's launcher icon, set through the badge broadcast that launchers with
 * badge support listen to (Android itself has no badge API for this).
 */
public class BadgeUtil {

    public static void setBadge(Context context, int count) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", SplashActivity.class.getName());
        context.sendBroadcast(intent);
    }

    public static void clearBadge(Context context) {
        setBadge(context, 0);
    }

    /** The user is back in the app, so the reminder badge has done its job and goes. */
    public static void updateBadge(Context context) {
        clearBadge(context);
    }
}
