package com.pelvarel.videoconverter.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/** Reports each screen shown to analytics. */
public class ActivityTracker {
    private static ActivityTracker instance;

    public static synchronized ActivityTracker getInstance(Context context) {
        if (instance == null) {
            instance = new ActivityTracker();
        }
        return instance;
    }

    /** The launch state the splash screen reports (0 = started from the launcher); nothing is kept. */
    public void setState(int state) {
    }

    /** The screen in front changed; nothing is kept. */
    public static void onActivityResumed(Activity activity) {
    }

    public static void reportActivity(Activity activity) {
        Bundle params = new Bundle();
        params.putString("screen_name", activity.getClass().getSimpleName());
        FirebaseAnalytics.getInstance(activity).logEvent("screen_view", params);
    }
}
