/*
 * Splash screen: it picks a layout and logo, then either moves to the main screen after a
 * 4.5-second delay or asks for storage permission first. Navigation waits until write permission
 * is granted, either already at onCreate or later in onRequestPermissionsResult through request
 * code 1. The static firstLaunch flag lets a pick-mode launch skip the delay after the first run
 * in the process. The posted delayed navigation is removed in onDestroy. The same onCreate logs an
 * analytics event based on the package name and, for any other package name, overwrites the static
 * ad unit ids.
 */
package com.pelvarel.videoconverter.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelvarel.videoconverter.R;
import com.pelvarel.videoconverter.VideoEditorApplication;
import com.pelvarel.videoconverter.ads.AdUnitIds;
import com.pelvarel.videoconverter.ads.ActivityTracker;
import com.pelvarel.videoconverter.tool.FadeDialog;
import com.pelvarel.videoconverter.tool.Logger;
import com.pelvarel.videoconverter.util.PermissionUtil;

public class SplashActivity extends BaseActivity {
    /**
     * Static, so it lasts for the whole process; it is cleared by the first delayed navigation
     * that gets scheduled.
     */
    private static boolean firstLaunch = true;
    private ImageView logoView;
    public static boolean pickMode = false;

    public final int stateOne = 1;
    public final int stateTwo = 2;
    private String packageName;
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An intent flagged as bringing an existing task to the front only closes this screen, so
        // the splash does not run again over a live task.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        } else {
            // Screens whose size value is below 720 use the splash layout, and larger ones use the
            // main layout.
            if (VideoEditorApplication.getScreenSize(SplashActivity.this, true) < 720) {
                setContentView(R.layout.activity_splash);
            } else {
                setContentView(R.layout.activity_main);
            }
            pickMode = android.content.Intent.ACTION_PICK.equals(getIntent().getAction());
            logoView = (ImageView) findViewById(R.id.iv_logo_splash);
            if ("zh-CN".equals(VideoEditorApplication.localeTag)) {
                logoView.setImageResource(R.drawable.bg_logo_splash_zh_cn);
            } else {
                logoView.setImageResource(R.drawable.bg_logo_splash);
            }

            // The read-permission result is ignored; only write permission decides whether to
            // navigate now or to ask first.
            PermissionUtil.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (PermissionUtil.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // A pick-mode launch navigates only on the first launch in the process; later pick
                // launches close at once.
                if (!pickMode || firstLaunch) {
                    firstLaunch = false;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ActivityNavigator.navigate(SplashActivity.this, MainActivity.class);
                            overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_alpha_out);
                            finish();
                        }
                    }, 4500L);
                } else {
                    finish();
                }
            } else {
                // The write permission comes first in this array, and the result handler checks
                // only grantResults[0].
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(SplashActivity.this, permissions, 1);
            }
            try {
                packageName = getPackageName();
                Logger.debug("ADMOBFIXING", "pkName:" + packageName);
                // Only this exact package name logs the regular user event; any other name logs a
                // different event and replaces every ad unit id with fixed strings. Exceptions
                // here are swallowed so that startup goes on.
                if (packageName.equals("com.pelvarel.videoconverter")) {
                    final Bundle params = new Bundle();
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                    mFirebaseAnalytics.logEvent("NEW_ADMOB_USER", params);
                } else {//hacked
                    final Bundle params = new Bundle();
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                    mFirebaseAnalytics.logEvent("NEW_HACKED_USER", params);
                    AdUnitIds.bannerId = "xxxxxxxxxxx";
                    AdUnitIds.interstitialId = "xxxxxxxxxxx";
                    AdUnitIds.nativeId = "xxxxxxxxxxx";
                    AdUnitIds.rewardId = "xxxxxxxxxx";
                    AdUnitIds.splashId = "xxxxxxxxx";
                    AdUnitIds.openAdId = "xxxxxxxxxx";
                }
            } catch (Exception e) {
            }
            ActivityTracker.getInstance(this).setState(0);
            MainActivity.launchedFromSplash = true;

        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Removes the pending delayed navigation, so leaving within 4.5 seconds does not open the
        // main screen afterwards.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.info(null, "onRequestPermissionsResult requestCode:" + requestCode + " permissions:" + Logger.arrayToString(permissions) + " grantResults:" + Logger.arrayToString(grantResults));
        switch (requestCode) {
            default:
                return;
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // On grant, first-run setup runs first. A pending intent, if one is stored, is
                    // started and cleared instead of the normal delayed navigation.
                    VideoEditorApplication.getInstance().initFirstRun();
                    if (VideoEditorApplication.pendingIntent != null) {
                        startActivity(VideoEditorApplication.pendingIntent);
                        VideoEditorApplication.pendingIntent = null;
                        finish();
                        break;
                    }
                    if (!pickMode || firstLaunch) {
                        firstLaunch = false;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ActivityNavigator.navigate(SplashActivity.this, MainActivity.class);
                                overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_alpha_out);
                                finish();
                            }
                        }, 4500L);
                    } else {
                        finish();
                    }
                } else {
                    // On denial the tip dialog is shown; its OK button still opens the main
                    // screen.
                    showTipDialog(this, getString(R.string.user_permission_title_tip), getString(R.string.user_permission_msg_tip), true, false);
                }

        }
    }

    /**
     * okState shows or hides the title, and rateState shows or hides the cancel button. The dialog
     * cannot be cancelled, so OK is the only way to close it. It is shown only while the activity
     * is alive, and it is returned either way.
     */
    public Dialog showTipDialog(Context context, String title, String msg, boolean okState, boolean rateState) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_tips, null);
        final Dialog dialog = new FadeDialog(context, R.style.fade_dialog_style);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        TextView texttitle = (TextView) dialog.findViewById(R.id.dialog_title);
        texttitle.setText(title);
        if (okState) {
            texttitle.setVisibility(View.VISIBLE);
        } else {
            texttitle.setVisibility(View.GONE);
        }
        TextView text = (TextView) dialog.findViewById(R.id.dialog_content_tip);
        Button btOk = (Button) dialog.findViewById(R.id.bt_dialog_ok);
        btOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ActivityNavigator.navigate(SplashActivity.this, MainActivity.class);
                overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_alpha_out);
                finish();
            }
        });
        Button btCancel = (Button) dialog.findViewById(R.id.bt_dialog_cancel);
        if (rateState) {
            btCancel.setVisibility(View.VISIBLE);
        } else {
            btCancel.setVisibility(View.GONE);
        }
        text.setText(msg);
        if (context == null || ((Activity) context).isFinishing() || VideoEditorApplication.isActivityDestroyed((Activity) context) || dialog == null) {
        } else {
            dialog.show();
        }
        return dialog;
    }
}
