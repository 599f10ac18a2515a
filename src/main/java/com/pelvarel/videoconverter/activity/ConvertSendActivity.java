/*
 * Takes a video shared into the app, turns the incoming URI into a file path and forwards it to
 * TrimActivity or ConvertActivity tagged "compress_send". onCreate first calls resolveIntentPath,
 * which writes sourcePath as a side effect, and every later check reads that field. A resolved
 * path is checked for video type and nonzero size. MP4 files that DeviceInfo accepts then take the
 * trim route and all other files the convert route, each gated by pro status or
 * EffectLib.maxFreeResolution. Refusals after resolution leave through
 * VideoEditorApplication.finishToMain, while a failed resolution uses plain finish().
 */
package com.pelvarel.videoconverter.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.pelvarel.videoconverter.R;
import com.pelvarel.videoconverter.VideoEditorApplication;
import com.pelvarel.videoconverter.tool.Logger;
import com.pelvarel.videoconverter.tool.ToastUtil;
import com.pelvarel.videoconverter.util.DeviceInfo;
import com.pelvarel.videoconverter.util.DialogUtils;
import com.pelvarel.videoconverter.util.FileUtil;
import com.obsavel.videoeditor.activity.Tools;

import hl.productor.fxlib.EffectLib;

import java.util.ArrayList;

public class ConvertSendActivity extends BaseActivity {
    private Activity activity;
    private Context context;
    /**
     * Sent as the "editor_type" extra on both routes below.
     */
    private final String editorType = "compress_send";
    /**
     * Starts empty and is written only by resolveIntentPath; onCreate reads it after that call
     * returns.
     */
    private String sourcePath = "";
    private Handler handler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        context = this;
        handler = new Handler();
        // resolveIntentPath must run first because it fills sourcePath. The empty check then
        // catches an empty path that resolveIntentPath still reported as success on the
        // ACTION_VIEW branch.
        if (!resolveIntentPath() || TextUtils.isEmpty(sourcePath)) {
            finish();
        } else {
            if (!Tools.isVideoFile(sourcePath)) {
                ToastUtil.show(R.string.convert_wrong_type_tip);
                VideoEditorApplication.finishToMain(activity);
            } else {
                // Keeps the text after the last '/': "/sdcard/Movies/clip.MP4" gives "clip.MP4". A
                // path with no '/' gives lastIndexOf -1, so the whole path is kept.
                String name = sourcePath.substring(sourcePath.lastIndexOf("/") + 1, sourcePath.length());
                // Background init is requested only while EffectLib.initState reads 0.
                if (EffectLib.initState == 0) {
                    ((VideoEditorApplication)getApplicationContext()).startBackgroundInit();
                }
                Tools.loadFfmpegLibrary();
                // Indexes 0 and 1 of the returned array are used below as width and height, and
                // the whole array is forwarded as "video_size".
                int[] videoWidthHeight = Tools.getVideoRealWidthHeight(sourcePath);
                // A zero width or zero height rejects the file with the wrong-type tip. Element 4
                // only says whether there is audio.
                if (videoWidthHeight[0] == 0
                        || videoWidthHeight[1] == 0) {
                    ToastUtil.show(R.string.convert_wrong_type_tip);
                    VideoEditorApplication.finishToMain(activity);
                } else {
                    // Only names ending in ".mp4" (any case) that DeviceInfo.isVideoSizeSupported
                    // accepts go to TrimActivity. Everything else goes to ConvertActivity.
                    if (name.toLowerCase().endsWith(".mp4") && DeviceInfo.isVideoSizeSupported(sourcePath)) {
                        // Shorter side of the frame: 1920x1080 gives 1080, 320x240 gives 240.
                        int minWidthHeight = videoWidthHeight[0] > videoWidthHeight[1] ? videoWidthHeight[1] : videoWidthHeight[0];
                        // The bound is inclusive, so a 320x240 MP4 is refused here and never
                        // reaches the pro check.
                        if (minWidthHeight <=240) {
                            ToastUtil.show(R.string.outer_mp4_convert_less_than_240p_tip);
                            VideoEditorApplication.finishToMain(activity);
                        } else {
                            // This tip is shown before the pro check, so it also appears when the
                            // buy-pro dialog follows.
                            ToastUtil.show(R.string.outer_mp4_convert_tip);
                        // Pro users skip the size check. Others may continue only if the shorter
                        // side is at most EffectLib.maxFreeResolution.
                        if (VideoEditorApplication.isProOrLicensed()
                                || Math.min(videoWidthHeight[0], videoWidthHeight[1]) <= EffectLib.maxFreeResolution) {
                            // Example: a 3840x2160 file has shorter side 2160 and reaches this
                            // point only for pro users or when 2160 is within
                            // EffectLib.maxFreeResolution.
                            Intent intent = new Intent(this, TrimActivity.class);
                            ArrayList<String> mediaFileList = new ArrayList<>();
                            mediaFileList.add(sourcePath);
                            intent.putExtra("video_size", videoWidthHeight);
                            intent.putExtra("editor_type", editorType);
                            intent.putExtra("selected", 0);                 //trim页面选中的是列表的哪一项
                            intent.putExtra("playlist", mediaFileList);     //被选中的列表
                            intent.putExtra("name", name);
                            intent.putExtra("path", sourcePath);
                            startActivity(intent);
                            // Calling finish() after startActivity removes this routing screen, so
                            // Back from TrimActivity does not return here.
                            finish();
                        } else {
                            // The activity stays open behind the dialog; the dialog's button and
                            // key listeners decide where it goes.
                            showBuyProDialog();
                        }

                        }
                    } else {
                        // Same size gate as the trim route, but a refusal here shows a long 4K
                        // toast and exits instead of offering a purchase.
                        if (VideoEditorApplication.isProOrLicensed()
                                || Math.min(videoWidthHeight[0], videoWidthHeight[1]) <= EffectLib.maxFreeResolution) {
                            Intent intent = new Intent(this, ConvertActivity.class);
                            intent.putExtra("video_size", videoWidthHeight);
                            intent.putExtra("editor_type", editorType);
                            intent.putExtra("name", name);
                            intent.putExtra("path", sourcePath);
                            startActivity(intent);
                            finish();
                        } else {
                            ToastUtil.show(R.string.convert_4k_not_support_tip, -1, Toast.LENGTH_LONG);
                            VideoEditorApplication.finishToMain(activity);
                        }
                    }

                }
            }
        }
    }

    /**
     * Fills sourcePath from the launching intent and returns true when a path was found. Send,
     * send-multiple and edit read EXTRA_STREAM, and view reads the intent data. A null action, an
     * empty stream list or a null view path return false without any toast.
     */
    protected boolean resolveIntentPath() {
        Intent intent = getIntent();
        String action = intent.getAction();

        if (action == null) {
            return false;
        }

        if (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SEND_MULTIPLE) || action.equals(Intent.ACTION_EDIT)) {
            Bundle bundle = intent.getExtras();
            if (bundle == null || !bundle.containsKey(Intent.EXTRA_STREAM)) {
                if (bundle != null && bundle.containsKey(Intent.EXTRA_TEXT)) {
                }
            } else {
                try {
                    ArrayList<Uri> imageUris = new ArrayList<>();
                    if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                        // getParcelableArrayList may return null, which the check below treats
                        // like an empty list.
                        imageUris = bundle.getParcelableArrayList(Intent.EXTRA_STREAM);
                    } else {
                        Uri value = bundle.getParcelable(Intent.EXTRA_STREAM);
                        if (value != null) {
                            imageUris.add(value);
                        }
                    }
                    if (imageUris == null || imageUris.size() == 0) {
                        return false;
                    }

                    // The last URI that resolves decides the result. If none resolves, the method
                    // ends with the toast.
                    for (Uri imageUri : imageUris) {
                        String path = FileUtil.getPathFromUri(context, imageUri);
                        if (path == null) {
                            if (imageUri.toString().contains("file://")) {
                                path = imageUri.getPath();
                            }
                            if (path == null) {
                                // Skipping keeps any path already set by an earlier URI in the
                                // list.
                                continue;
                            }
                        }
                        sourcePath = path;
                        Logger.debug("VIDEO EDITOR", "sendPath-->" + sourcePath);
                    }

                    // An empty path counts as failure and drops through to the toast.
                    if (!TextUtils.isEmpty(sourcePath)) {
                        return true;
                    }
                } catch (Exception exception) {
                    Logger.error("VIDEO EDITOR", exception.toString());
                }
            }
        } else if (action.equals(Intent.ACTION_VIEW)) {
            Uri data = intent.getData();
            if (data == null) {
                return false;
            }
            sourcePath = FileUtil.getPathFromViewUri(context, intent.getData());
            if (sourcePath == null) {
                if (data.toString().contains("file://")) {
                    sourcePath = data.getPath();
                }
            }
            // Returns without the toast. An empty-string path passes here and is caught later by
            // the isEmpty check in onCreate.
            if (sourcePath == null) {
                return false;
            }
            if (sourcePath != null) {
                return true;
            }
        }

        // Reached for an unmatched action, a send without EXTRA_STREAM, a list with no resolvable
        // URI, an empty path or a caught exception.
        ToastUtil.show(getResources().getString(R.string.unvailable_video), -1, Toast.LENGTH_LONG);
        return false;
    }

    /**
     * Offers a purchase when a non-pro user picks an MP4 above EffectLib.maxFreeResolution. The
     * first listener opens the store page with a referrer string. The second listener, and any key
     * event on the dialog, leave through finishToMain, so only the store action keeps this
     * activity alive.
     */
    public void showBuyProDialog() {
        String button_bt_dialog_ok = getString(R.string.setting_purchase);
        Dialog dialog = DialogUtils.showTipsDialogWithKeyListener(this, getString(R.string.choose_4k_buypro_title),
                getString(R.string.choose_4k_buypro_content), true,
                false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //跳转至VIP界面
                        VideoEditorApplication.openPlayStore(context, "utm_source%3Dtrim4kbanner%26utm_medium%3Dtrimbanner");
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VideoEditorApplication.finishToMain(activity);
                    }
                }, new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        VideoEditorApplication.finishToMain(activity);
                        // Any key, not only Back, exits; returning false leaves the event for the
                        // dialog to handle as well.
                        return false;
                    }
                }, false);
        // Button text and colour are set after DialogUtils has built the dialog, so they replace
        // what it set for these two buttons.
        Button bt_dialog_ok = (Button) dialog.findViewById(R.id.bt_dialog_ok);
        bt_dialog_ok.setText(button_bt_dialog_ok);
        Button bt_dialog_cancel = (Button) dialog.findViewById(R.id.bt_dialog_cancel);
        bt_dialog_cancel.setTextColor(getResources().getColor(R.color.bt_dialog_cancel_color));
    }

    /**
     * Back leaves through VideoEditorApplication.finishToMain rather than plain finish().
     */
    @Override
    public void onBackPressed() {
        VideoEditorApplication.finishToMain(activity);
    }
}
