package com.pelvarel.videoconverter.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Follows the app's launch state and the screen in front, and reports each screen shown to
 * analytics.
 */
public class ActivityTracker {
    private static ActivityTracker instance;
    /** The class name of the screen resumed last. */
    private static String currentScreen;

    /** Set by the splash screen: 0 = started from the launcher. */
    private int state;

    public static synchronized ActivityTracker getInstance(Context context) {
        if (instance == null) {
            instance = new ActivityTracker();
        }
        return instance;
    }

    public void setState(int state) {
        this.state = state;
    }

    public static void onActivityResumed(Activity activity) {
        currentScreen = activity.getClass().getSimpleName();
    }

    public static void reportActivity(Activity activity) {
        Bundle params = new Bundle();
        params.putString("screen_name", activity.getClass().getSimpleName());
        FirebaseAnalytics.getInstance(activity).logEvent("screen_view", params);
    }
}
