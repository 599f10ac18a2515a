/*
 * Base class for the app's screens that tracks the foreground screen in two static fields and
 * registers each instance with a shared activity stack on create, removing it again on destroy.
 * onResume marks the instance current and not finished. If an export notifier exists, onResume
 * asks it to show progress. It also refreshes the app-icon badge when a preference flag is set,
 * then clears the flag. finish records the outgoing screen as lastActivity, and onDestroy clears
 * whichever static reference still points at this instance.
 */
package com.pelvarel.videoconverter.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;

import com.pelvarel.videoconverter.ActivityStack;
import com.pelvarel.videoconverter.UserPreferences;
import com.pelvarel.videoconverter.VideoEditorApplication;
import com.pelvarel.videoconverter.util.BadgeUtil;

/**
 * Activity的基类。
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Shared across all subclasses; onDestroy nulls each only when it still refers to the instance
     * being destroyed.
     */
    public static Context lastActivity;
    public static Context currentActivity;

    public boolean finished;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
        currentActivity = this;
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
        // Copies currentActivity rather than this, so if another screen has resumed since, that
        // screen becomes lastActivity.
        lastActivity = currentActivity;
        finished = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
        finished = false;

        if (VideoEditorApplication.exportNotifier != null) {
            VideoEditorApplication.exportNotifier.showProgress(null, true);
        }

        // Clearing the flag right after updating means the badge is refreshed on the first resume
        // after the flag is set, not on every resume.
        if (UserPreferences.isBadgeAppIcon(this)) {
            BadgeUtil.updateBadge(this);
            UserPreferences.setBadgeAppIcon(this, Boolean.valueOf(false));
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any message dismisses the dialog, but only if one has been assigned.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
        if (currentActivity == this) {
            currentActivity = null;
        }
        if (lastActivity == this) {
            lastActivity = null;
        }
    }
}
