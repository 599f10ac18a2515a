/*
 * Takes a single video that was shared or opened with the app and forwards it to TrimActivity.
 * onCreate checks storage permission, then calls loadSharedVideo to resolve sendPath from the
 * intent. The checks then run in a fixed order: file name format, DeviceInfo.isVideoSizeSupported,
 * nonzero probe dimensions, a short side above 240, a 2184 by 3848 resolution cap, and finally the
 * ad or free-resolution gate. Each failed check up to the cap shows a toast and calls
 * finishToMain. When the gate fails, a purchase dialog opens instead. When it passes, TrimActivity
 * gets the path, name, single-entry playlist and probe array as extras, and this activity
 * finishes.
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

public class TrimCompressSendActivity extends BaseActivity {
    /**
     * Chooses which branch of the dispatch in onCreate runs and is passed on as editor_type.
     */
    private final String editorType = "compress_send";
    private Handler handler;
    /**
     * Starts as "" so the TextUtils.isEmpty check in onCreate also catches an intent from which
     * loadSharedVideo resolved nothing.
     */
    private String sendPath = "";
    private Activity activity;
    private Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without storage permission, the intent is kept in VideoEditorApplication.pendingIntent and
        // SplashActivity takes over before anything is loaded.
        if (!PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            VideoEditorApplication.pendingIntent = getIntent();
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            finish();
        } else {
            activity = this;
            context = this;
            handler = new Handler();
            // Both conditions must hold; otherwise the else branch calls plain finish() rather
            // than finishToMain.
            if (loadSharedVideo() && !TextUtils.isEmpty(sendPath)) {
                // Text after the last "/". With no "/" at all, lastIndexOf gives -1 and the whole
                // path is used.
                String fileName = sendPath.substring(sendPath.lastIndexOf("/") + 1, sendPath.length());
                // The format is judged by file name alone, before the file is measured or probed.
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

                    // This check runs before the ffmpeg library is loaded, and an unsupported size
                    // shows the unregnizeformat toast here.
                    if (!DeviceInfo.isVideoSizeSupported(sendPath)) {
                        ToastUtil.show(R.string.unregnizeformat, -1, 1);
                        VideoEditorApplication.finishToMain(activity);
                        return;
                    }
                    Tools.loadFfmpegLibrary();
                    // The ffmpeg library is loaded on the line above, just before this probe.
                    int[] videoWidthHeight = Tools.getVideoRealWidthHeight(sendPath);
                    // Indices 0 and 1 of the probe result must be nonzero; index 4 only says
                    // whether there is audio.
                    if (videoWidthHeight[0] == 0 || videoWidthHeight[1] == 0) {
                        ToastUtil.show(R.string.unregnizeformat, -1, 1);
                        VideoEditorApplication.finishToMain(activity);
                        return;
                    }
                    // The shorter side: 1280x720 gives 720 and passes;
                    // 426x240 gives 240 and is rejected.
                    int shortSide = videoWidthHeight[0] > videoWidthHeight[1] ? videoWidthHeight[1] : videoWidthHeight[0];
                    // Inclusive limit: a short side of 240 is rejected and 241 passes.
                    if (shortSide <= 240) {
                        ToastUtil.show(R.string.outer_mp4_convert_less_than_240p_tip);
                        VideoEditorApplication.finishToMain(activity);
                        return;
                    }

                    // The same value as shortSide, kept under a second name for the cap and the
                    // gate below.
                    int minWH = Math.min(videoWidthHeight[0], videoWidthHeight[1]);
                    int maxWHSize = Math.max(videoWidthHeight[0], videoWidthHeight[1]);
                    // Taking min and max makes the cap work for either orientation: 3840x2160 and
                    // 2160x3840 both pass, because 2160 is at most 2184 and 3840 is at most 3848.
                    // 4096x2160 fails on the long side.
                    if (!(minWH <= 2184 && maxWHSize <= 3848)) {
                        ToastUtil.show(getString(R.string.toast_resolution_to_big), 80, 5000);
                        VideoEditorApplication.finishToMain(activity);
                        return;
                    }
                    // Goes on when UserPreferences.shouldShowAd is true or the short side is at
                    // most EffectLib.maxFreeResolution. Otherwise the purchase dialog opens and
                    // nothing is started.
                    if (UserPreferences.shouldShowAd(context) || minWH <= hl.productor.fxlib.EffectLib.maxFreeResolution){
                        if (editorType.equals("trim")) {
                            Intent intent = new Intent(this, TrimActivity.class);
                            ArrayList<String> pathList = new ArrayList<String>();
                            pathList.add(sendPath);
                            // Carries the whole probe array, not just width and height.
                            intent.putExtra("video_size", videoWidthHeight);
                            intent.putExtra("editor_type", editorType);
                            intent.putExtra("selected", 0);
                            // The playlist always holds this one path, sent through the
                            // Serializable overload of putExtra.
                            intent.putExtra("playlist", pathList);
                            intent.putExtra("name", fileName);
                            intent.putExtra("path", sendPath);
                            startActivity(intent);
                            finish();

                        } else if (editorType.equals("mp3")) {
                            // Index 4 of the probe must be nonzero. On zero only the toast is
                            // shown, and neither TrimActivity nor finish runs.
                            if (videoWidthHeight[4] == 0) {
                                ToastUtil.show(R.string.mp4_noaudio_notsupport, -1, 1);
                            } else {
                                Intent intent = new Intent(this, TrimActivity.class);
                                ArrayList<String> pathList = new ArrayList<String>();
                                pathList.add(sendPath);
                                intent.putExtra("video_size", videoWidthHeight);
                                intent.putExtra("editor_type", editorType);
                                intent.putExtra("selected", 0);
                                intent.putExtra("playlist", pathList);
                                intent.putExtra("name", fileName);
                                intent.putExtra("path", sendPath);
                                // Apart from editor_type, this extra is the only difference from
                                // the other launches.
                                intent.putExtra("trimaudio", 1);
                                startActivity(intent);
                                finish();
                            }
                        } else if (editorType.equals("compress")) {
                            Intent intent = new Intent(this, TrimActivity.class);
                            ArrayList<String> pathList = new ArrayList<String>();
                            pathList.add(sendPath);
                            intent.putExtra("video_size", videoWidthHeight);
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
                            intent.putExtra("video_size", videoWidthHeight);
                            intent.putExtra("editor_type", editorType);
                            intent.putExtra("selected", 0);
                            intent.putExtra("playlist", pathList);
                            intent.putExtra("name", fileName);
                            intent.putExtra("path", sendPath);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        // The second listener, and any key pressed while the dialog has focus,
                        // leave through finishToMain.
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
     * Resolves sendPath from the intent and returns true when a path was found. SEND,
     * SEND_MULTIPLE and EDIT read EXTRA_STREAM; VIEW reads the intent data. On false only a toast
     * is shown here, and onCreate does the finishing. Early returns for a null action, an empty
     * URI list or null VIEW data skip the toast.
     */
    @SuppressWarnings("unchecked")
    protected boolean loadSharedVideo() {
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

                    // SEND_MULTIPLE reads a list. SEND and EDIT read a single URI and wrap it, so
                    // a null URI leaves the list empty.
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

                    // With several URIs, sendPath ends up holding the last one that resolves. If
                    // none resolves, rt stays false.
                    for (Uri uri : uris) {
                        // The result goes into a local first, so a URI that does not resolve
                        // leaves the path of an earlier one in sendPath.
                        String path = FileUtil.getPathFromUri(context, uri);
                        if (path == null) {
                            if (uri.toString().contains("file://")) {
                                path = uri.getPath();
                            }
                            if (path == null) {
                                continue;
                            }
                        }
                        sendPath = path;
                        Logger.debug("VIDEO EDITOR", "sendPath-->" + sendPath);
                    }
                    // isEmpty works here because sendPath starts as "" rather than null.
                    if (!TextUtils.isEmpty(sendPath))
                        rt = true;
                } catch (Exception e) {
                    // rt stays false after an exception even if sendPath was already set, so
                    // onCreate finishes without launching.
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
            // No finish happens here; onCreate's else branch calls finish() when this returns
            // false.
            ToastUtil.show(getResources().getString(R.string.unvailable_video), -1, 1);
        }
        return rt;
    }
    @Override
    public void onBackPressed() {
        // Back closes through VideoEditorApplication.finishToMain instead of the default
        // handling.
        VideoEditorApplication.finishToMain(activity);
    }
}
