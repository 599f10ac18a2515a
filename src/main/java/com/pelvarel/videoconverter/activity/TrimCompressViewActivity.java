/*
 * Opens a single video received through a view, send or edit intent and forwards it to
 * TrimActivity with editor type "compress". onCreate checks storage permission and then calls
 * loadViewVideo, which writes the resolved file path into sendPath. The checks then run in order:
 * name format, DeviceInfo.isVideoSizeSupported, nonzero probe dimensions, a short side above 240,
 * a 2184 by 3848 cap, and the ad or free-resolution gate. A failed check up to the cap shows a
 * toast and calls finishToMain. A failed gate opens the purchase dialog. A passing video starts
 * TrimActivity with the path, name and a single-entry playlist, and this activity finishes.
 */
package com.pelvarel.videoconverter.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.pelvarel.videoconverter.R;
import com.pelvarel.videoconverter.UserPreferences;
import com.pelvarel.videoconverter.VideoEditorApplication;
import com.pelvarel.videoconverter.tool.Logger;
import com.pelvarel.videoconverter.tool.ToastUtil;
import com.pelvarel.videoconverter.util.DeviceInfo;
import com.pelvarel.videoconverter.util.DialogUtils;
import com.pelvarel.videoconverter.util.FileUtil;
import com.pelvarel.videoconverter.util.PermissionUtil;
import com.obsavel.videoeditor.activity.Tools;

import java.util.ArrayList;

import org.stagex.danmaku.helper.SystemUtility;

public class TrimCompressViewActivity extends BaseActivity {
    /**
     * Chooses the dispatch branch in onCreate and is passed on as editor_type.
     */
    private final String editorType = "compress";
    private Handler handler;
    /**
     * Starts as "" and is overwritten by loadViewVideo, possibly with null.
     */
    private String sendPath = "";
    private Activity activity;
    private Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without storage permission, the intent is parked in VideoEditorApplication.pendingIntent
        // and SplashActivity is started instead.
        if (!PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            VideoEditorApplication.pendingIntent = getIntent();
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            finish();
        } else {
            activity = this;
            context = this;
            handler = new Handler();
            // Needs both a true result and a non-empty path; otherwise plain finish() runs.
            if (loadViewVideo() && !TextUtils.isEmpty(sendPath)) {
                // Text after the last "/", for example "/sdcard/v/a.mp4" gives "a.mp4"; a path
                // without "/" is used whole.
                String fileName = sendPath.substring(sendPath.lastIndexOf("/") + 1, sendPath.length());

                if (!SystemUtility.isSupVideoFormatPont(fileName)) {
                    ToastUtil.show(
                            getResources().getString(R.string.unregnizeformat),
                            -1, 1);
                    VideoEditorApplication.finishToMain(activity);
                } else {
                    // Background init is started only when EffectLib.initState is 0.
                    if(hl.productor.fxlib.EffectLib.initState == 0){
                        ((VideoEditorApplication)getApplicationContext()).startBackgroundInit();
                    }
                    // The size check comes before the library load and the probe, and an
                    // unsupported size shows too_big_video.
                    if (!DeviceInfo.isVideoSizeSupported(sendPath)) {
                        ToastUtil.show(R.string.too_big_video, -1, 1);
                        VideoEditorApplication.finishToMain(activity);
                        return;
                    }
                    Tools.loadFfmpegLibrary();
                    int[] videoWidthHeight = Tools.getVideoRealWidthHeight(sendPath);
                    // Indices 0 and 1 of the probe result must both be nonzero to continue; index
                    // 4 only says whether there is audio.
                    if (videoWidthHeight[0] == 0 || videoWidthHeight[1] == 0) {
                        ToastUtil.show(R.string.unregnizeformat, -1, 1);
                        VideoEditorApplication.finishToMain(activity);
                        return;
                    }
                    int shortSide = videoWidthHeight[0] > videoWidthHeight[1] ? videoWidthHeight[1] : videoWidthHeight[0];
                    // Inclusive limit: 240 is rejected and 241 passes.
                    if (shortSide <= 240) {
                        ToastUtil.show(R.string.outer_mp4_convert_less_than_240p_tip);
                        VideoEditorApplication.finishToMain(activity);
                        return;
                    }

                    int minWH = Math.min(videoWidthHeight[0], videoWidthHeight[1]);
                    int maxWHSize = Math.max(videoWidthHeight[0], videoWidthHeight[1]);
                    // Min and max make the cap hold for either orientation: 3840x2160 passes, and
                    // 4096x2160 fails because 4096 is over 3848.
                    if (!(minWH <= 2184 && maxWHSize <= 3848)) {
                        ToastUtil.show(getString(R.string.toast_resolution_to_big), 80, 5000);
                        VideoEditorApplication.finishToMain(activity);
                        return;
                    }
                    // Goes on when UserPreferences.shouldShowAd is true or the short side is at
                    // most EffectLib.maxFreeResolution. Otherwise the purchase dialog is shown.
                    if (UserPreferences.shouldShowAd(context) || minWH <= hl.productor.fxlib.EffectLib.maxFreeResolution){
                        if (editorType.equals("trim")) {

                            Intent intent = new Intent(this, TrimActivity.class);

                            ArrayList<String> pathList = new ArrayList<String>();
                            pathList.add(sendPath);

                            // This launch sends no video_size extra; TrimActivity gets the type,
                            // selection, playlist, name and path.
                            intent.putExtra("editor_type", editorType);
                            intent.putExtra("selected", 0);
                            intent.putExtra("playlist", pathList);
                            intent.putExtra("name", fileName);
                            intent.putExtra("path", sendPath);
                            startActivity(intent);
                            finish();

                        } else if (editorType.equals("mp3")) {

                            // Index 4 of the probe must be nonzero. On zero only the toast is
                            // shown, and the activity is neither finished nor forwarded.
                            if (videoWidthHeight[4] == 0) {
                                ToastUtil.show(R.string.mp4_noaudio_notsupport, -1, 1);
                            } else {

                                Intent intent = new Intent(this, TrimActivity.class);

                                ArrayList<String> pathList = new ArrayList<String>();
                                pathList.add(sendPath);

                                intent.putExtra("editor_type", editorType);
                                intent.putExtra("selected", 0);
                                intent.putExtra("playlist", pathList);
                                intent.putExtra("name", fileName);
                                intent.putExtra("path", sendPath);
                                // Besides editor_type, this extra is the only one that differs
                                // from the other launches.
                                intent.putExtra("trimaudio", 1);
                                startActivity(intent);
                                finish();
                            }
                        } else if (editorType.equals("compress")) {
                            Intent intent = new Intent(this, TrimActivity.class);

                            ArrayList<String> pathList = new ArrayList<String>();
                            pathList.add(sendPath);

                            intent.putExtra("editor_type", editorType);
                            intent.putExtra("selected", 0);
                            intent.putExtra("playlist", pathList);
                            intent.putExtra("name", fileName);
                            intent.putExtra("path", sendPath);
                            startActivity(intent);
                            finish();
                        } else if (editorType.equals("compress_send")) {
                            Intent intent = new Intent(this, TrimActivity.class);

                            ArrayList<String> pathList = new ArrayList<String>();
                            pathList.add(sendPath);

                            intent.putExtra("editor_type", editorType);
                            intent.putExtra("selected", 0);
                            intent.putExtra("playlist", pathList);
                            intent.putExtra("name", fileName);
                            intent.putExtra("path", sendPath);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        // The second listener, and any key while the dialog has focus, leave
                        // through finishToMain.
                        DialogUtils.showGpPurchaseDialog(
                                context,
                                getString(R.string.gp_dialog_1080p_title),
                                false,
                                getString(R.string.gp_dialog_1080p_des),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                },
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        VideoEditorApplication.finishToMain(activity);
                                    }
                                },
                                new DialogInterface.OnKeyListener() {
                                    @Override
                                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                        VideoEditorApplication.finishToMain(activity);
                                        // Returning false leaves the key event unconsumed.
                                        return false;
                                    }
                                }
                        );
                    }
                }
            } else {
                finish();
            }
        }
    }

    /**
     * Resolves sendPath from SEND, SEND_MULTIPLE or EDIT intents through EXTRA_STREAM, or from a
     * VIEW intent's data, and returns true when a path was found. On false only the
     * unavailable-video toast is shown, and onCreate does the finishing. Early returns for a null
     * action, an empty URI list or null VIEW data skip that toast.
     */
    @SuppressWarnings("unchecked")
    protected boolean loadViewVideo() {
        boolean rt = false;
        Intent tempIntent = getIntent();
        String action = tempIntent.getAction();
        if (action == null) {
            return rt;
        }
        if ((action.equals(Intent.ACTION_SEND)) || (action.equals(Intent.ACTION_SEND_MULTIPLE))
                || (action.equals(Intent.ACTION_EDIT))) {
            Bundle extras = tempIntent.getExtras();
            if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
                try {
                    // Get resource path from intent callee
                    ArrayList<Uri> uris = new ArrayList<Uri>();

                    // SEND_MULTIPLE reads a list. Other actions read a single URI and wrap it, and
                    // a null one leaves the list empty.
                    if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                        uris = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
                    } else {
                        Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
                        if (uri != null)
                            uris.add(uri);
                    }
                    // getParcelableArrayList can give null, hence both checks.
                    if (uris == null || uris.size() == 0) {
                        return rt;
                    }

                    // sendPath is overwritten on every pass, so the result depends on the last
                    // URI. If it resolves, rt becomes true. If not, sendPath is null and rt stays
                    // false, whatever the earlier URIs gave.
                    for (Uri uri : uris) {
                        sendPath = FileUtil.getPathFromUri(context, uri);
                        Logger.debug("VIDEO EDITOR", "sendPath-->" + sendPath);
                        if (sendPath == null) {
                            if (uri.toString().contains("file://")) {
                                sendPath = uri.getPath();
                            }
                            if (sendPath == null) {
                                continue;
                            }
                        }
                    }
                    // Only null is tested here; an empty path is caught by the TextUtils.isEmpty
                    // check in onCreate.
                    if (sendPath != null)
                        rt = true;
                } catch (Exception e) {
                    // An exception leaves rt false, so onCreate finishes without launching.
                    Logger.error("VIDEO EDITOR", e.toString());
                }
            } else if (extras != null && extras.containsKey(Intent.EXTRA_TEXT)) {
            }
        } else if (action.equals(Intent.ACTION_VIEW)) {
            Uri sourceUri = tempIntent.getData();
            if (sourceUri == null)
                return rt;
            sendPath = FileUtil.getPathFromViewUri(context, tempIntent.getData());
            if (sendPath == null) {
                if (sourceUri.toString().contains("file://")) {
                    sendPath = sourceUri.getPath();
                }
                if (sendPath == null) {
                    return rt;
                } else {
                    rt = true;
                }
            } else {
                rt = true;
            }
        }

        if (!rt) {
            // Only a toast here; onCreate's else branch then calls finish().
            ToastUtil.show(getResources().getString(R.string.unvailable_video), -1, 1);
        }
        return rt;
    }
    @Override
    public void onBackPressed() {
        // Back goes through VideoEditorApplication.finishToMain instead of the default handling.
        VideoEditorApplication.finishToMain(activity);
    }
}
