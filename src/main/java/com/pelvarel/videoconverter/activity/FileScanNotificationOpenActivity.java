/*
 * Landing screen for the file-scan notification. When ActivityHelper's file-scan state is 0 it
 * asks the user first; otherwise it forwards straight to EditorActivity. Accepting stores state 1
 * and forwards, while declining stores 2 and leaves through finishToMain. Because only 0 triggers
 * the dialog, a stored 2 also forwards directly on later opens.
 */
package com.pelvarel.videoconverter.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelvarel.videoconverter.R;
import com.pelvarel.videoconverter.VideoEditorApplication;
import com.pelvarel.videoconverter.tool.ActivityHelper;
import com.pelvarel.videoconverter.util.DialogUtils;

/**
 * Notification通知栏跳转过来的界面
 */
public class FileScanNotificationOpenActivity extends BaseActivity {
    private Activity activity;
    private Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        context = this;
        // 判断文件复制功能是否开启：未开启则弹窗询问，已开启则直接跳转
        if (ActivityHelper.getFileScanState(context) == 0) {
            showScanDialog();
        } else {
            openScanActivity();
        }
    }

    /**
     * Passes the notification's "momentImages" extra on unchanged (null if absent) and marks the
     * launch with fileScanOpenType 1. It then finishes so this screen is not left behind.
     */
    private void openScanActivity() {
        Intent intent = new Intent(context, EditorActivity.class);
        intent.putExtra("fileScanOpenType", 1);
        Bundle bundle = new Bundle();
        bundle.putSerializable("momentImages", getIntent().getSerializableExtra("momentImages"));
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    public void showScanDialog() {
        String button_bt_dialog_ok = getString(R.string.file_scan_notification_dialog_ok);
        String button_bt_dialog_cancel = getString(R.string.file_scan_notification_dialog_cancel);
        // The two content strings are joined with a newline into one message; the tip string is
        // passed separately.
        Dialog dialog = DialogUtils.showGrayTipsDialog(this, getString(R.string.file_scan_notification_dialog_title),
                getString(R.string.file_scan_notification_dialog_content_1) + "\n" + getString(R.string.file_scan_notification_dialog_content_2),
                getString(R.string.file_scan_notification_dialog_content_tip),
                true, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //开启文件复制功能并跳转
                        ActivityHelper.setFileScanState(context, 1);
                        openScanActivity();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //把文件复制功能的选择结果保存到本地
                        ActivityHelper.setFileScanState(context, 2);
                        VideoEditorApplication.finishToMain(activity);
                    }
                }, null, true);
        // Not cancelable, so Back or an outside touch cannot dismiss it; the user must pick one of
        // the two buttons.
        dialog.setCancelable(false);
        Button bt_dialog_ok = (Button) dialog.findViewById(R.id.bt_dialog_ok);
        bt_dialog_ok.setText(button_bt_dialog_ok);
        Button bt_dialog_cancel = (Button) dialog.findViewById(R.id.bt_dialog_cancel);
        bt_dialog_cancel.setText(button_bt_dialog_cancel);
    }

    @Override
    public void onBackPressed() {
        // Back leaves through VideoEditorApplication.finishToMain instead of a plain finish().
        VideoEditorApplication.finishToMain(activity);
    }
}
