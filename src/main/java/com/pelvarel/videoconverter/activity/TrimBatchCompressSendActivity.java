/*
 * Takes a batch of videos shared to the app through a multi-item send intent, checks each one and
 * hands the accepted list to TrimBatchCompress for compression. onCreate checks storage
 * permission, loads the ffmpeg library and then calls loadBatchVideos. That method fills
 * imageDetailInfos and totalSize from the intent's stream URIs. Only when it returns true are the
 * list and total passed on, both through the static TrimBatchCompress.pendingImages and as extras,
 * before this activity finishes. Failed checks show a toast and leave through
 * VideoEditorApplication.finishToMain. A file over the free resolution limit, for a user who is
 * neither pro nor licensed, opens the purchase dialog from showProDialog instead.
 */
package com.pelvarel.videoconverter.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.pelvarel.videoconverter.R;
import com.pelvarel.videoconverter.VideoEditorApplication;
import com.pelvarel.videoconverter.tool.ImageDetailInfo;
import com.pelvarel.videoconverter.tool.Logger;
import com.pelvarel.videoconverter.tool.ToastUtil;
import com.pelvarel.videoconverter.util.DeviceInfo;
import com.pelvarel.videoconverter.util.DialogUtils;
import com.pelvarel.videoconverter.util.FileUtil;
import com.pelvarel.videoconverter.util.PermissionUtil;
import com.obsavel.videoeditor.activity.Tools;

import java.util.ArrayList;

import org.stagex.danmaku.helper.SystemUtility;

public class TrimBatchCompressSendActivity extends BaseActivity {
    /**
     * Passed to TrimBatchCompress as the editor_type extra.
     */
    private final String editorType = "compress";
    private Handler handler;
    /**
     * Holds the path of the URI being checked in the current loop pass and is overwritten on every
     * pass.
     */
    private String sendPath = "";
    private Activity activity;
    private Context context;
    /**
     * Sum of FileUtil.getFileSize over the accepted videos only; loadBatchVideos resets it before
     * each scan.
     */
    private long totalSize = 0;//record total file size
    /**
     * Filled in URI order, and only with videos that passed every check in loadBatchVideos.
     */
    private ArrayList<ImageDetailInfo> imageDetailInfos;//record all files;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without storage permission, the incoming intent is kept in
        // VideoEditorApplication.pendingIntent and SplashActivity takes over. Nothing is loaded here
        // in that case.
        if (!PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            VideoEditorApplication.pendingIntent = getIntent();
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            finish();
        } else {
            activity = this;
            context = this;
            handler = new Handler();
            // Loaded before loadBatchVideos, whose loop probes every file through
            // Tools.getVideoRealWidthHeight.
            Tools.loadFfmpegLibrary();
            // On false nothing is started here; loadBatchVideos itself decides whether to show a
            // toast and call finishToMain.
            if (loadBatchVideos()) {
                // The application's background init is started only when EffectLib.initState is 0;
                // any other value skips it.
                if(hl.productor.fxlib.EffectLib.initState == 0){
                    ((VideoEditorApplication)getApplicationContext()).startBackgroundInit();
                }
                // The same list reaches TrimBatchCompress twice, as the static pendingImages and
                // as the parcelable extra below.
                TrimBatchCompress.pendingImages = imageDetailInfos;
                Intent intent = new Intent(context, TrimBatchCompress.class);
                intent.putExtra("editor_type", editorType);
                intent.putExtra("selected", 0);
                intent.putParcelableArrayListExtra("imageDetailInfoList", imageDetailInfos);
                intent.putExtra("total_size", totalSize);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Collects videos from an ACTION_SEND_MULTIPLE intent's EXTRA_STREAM list and returns true
     * when at least one was accepted. Any other action leaves the list empty and ends in the
     * unavailable-video toast and finishToMain at the bottom. A null action, or a null or empty
     * URI list, returns false at once without that toast.
     */
    @SuppressWarnings("unchecked")
    protected boolean loadBatchVideos() {
        boolean rt = false;
        totalSize = 0;//每次重新加载 清空之前的总文件大小记录
        imageDetailInfos = new ArrayList<ImageDetailInfo>();
        Intent tempIntent = getIntent();
        String action = tempIntent.getAction();
        if (action == null) {
            return rt;
        }
        if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
            Bundle extras = tempIntent.getExtras();
            if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
                try {
                    // Get resource path from intent callee
                    ArrayList<Uri> uris = extras.getParcelableArrayList(Intent.EXTRA_STREAM);

                    if (uris == null || uris.size() == 0) {
                        return rt;
                    }
                    // The batch limit is checked before any file is looked at: 11 shared videos
                    // show compress_add_video_long and leave with nothing checked, while 10 go on
                    // to the loop.
                    if (uris.size() > 10) {
                        ToastUtil.show(R.string.compress_add_video_long, -1, 1);
                        VideoEditorApplication.finishToMain(activity);
                        return rt;
                    }

                    // a rejected video stops the scan; videos collected before it are still used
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

                        // Only the name after the last "/" is tested. A name that fails is skipped
                        // with continue and the scan goes on, unlike the checks below, which end
                        // it.
                        if (!SystemUtility.isSupVideoFormatPont(sendPath.substring(sendPath.lastIndexOf("/") + 1,
                                sendPath.length())))
                            continue;

                        // check size
                        if (FileUtil.isFileUnavailable(context, sendPath, false)) {
                            // No toast is shown here; the break ends the scan and keeps the videos
                            // already collected.
                            VideoEditorApplication.finishToMain(activity);
                            break;
                        } else if (!DeviceInfo.isVideoSizeSupported(sendPath)) {
                            // DeviceInfo.isVideoSizeSupported decides this from the path alone,
                            // before the file is probed.
                            ToastUtil.show(R.string.too_big_video, -1, 1);
                            VideoEditorApplication.finishToMain(activity);
                            break;
                        }

                        int[] videoWidthHeight = Tools.getVideoRealWidthHeight(sendPath);
                        // Indices 0 and 1 of the probe result must be nonzero; index 4 only says
                        // whether there is audio. Index 3 is stored as the duration.
                        if (videoWidthHeight[0] == 0 || videoWidthHeight[1] == 0) {
                            ToastUtil.show(R.string.unregnizeformat, -1, 1);
                            VideoEditorApplication.finishToMain(activity);
                            break;
                        }

                        // The shorter side: 1920x1080 gives 1080 and
                        // passes; 320x240 gives 240 and is rejected.
                        int shortSide = videoWidthHeight[0] > videoWidthHeight[1] ? videoWidthHeight[1] : videoWidthHeight[0];
                        // The limit is inclusive, so a short side of exactly 240 is rejected and
                        // 241 passes.
                        if (shortSide <= 240) {
                            ToastUtil.show(R.string.outer_mp4_convert_less_than_240p_tip);
                            VideoEditorApplication.finishToMain(activity);
                            break;
                        }

                        // Videos collected before this one are kept, and rt is still decided by
                        // the list size after the loop.
                        if (!VideoEditorApplication.isProOrLicensed()) {
                            // This is the same value as shortSide above.
                            int resolution = Math.min(videoWidthHeight[0], videoWidthHeight[1]);
                            if(resolution > hl.productor.fxlib.EffectLib.maxFreeResolution) {
                                showProDialog();
                                break;
                            }
                        }
                        long fileSize = FileUtil.getFileSize(sendPath);
                        // Sizes add up across accepted files, for example 5000000 and 3000000 give
                        // a totalSize of 8000000.
                        totalSize = totalSize + fileSize;

                        ImageDetailInfo item = new ImageDetailInfo();
                        item.size = fileSize;
                        item.path = sendPath;
                        item.duration = videoWidthHeight[3];
                        // Text after the last "/", so "/sdcard/a/clip.mp4" gives "clip.mp4".
                        item.name = sendPath.substring(sendPath.lastIndexOf("/") + 1);
                        imageDetailInfos.add(item);// add
                    }

                    if (imageDetailInfos.size() > 0)
                        rt = true;
                } catch (Exception e) {
                    // An exception leaves rt false, because rt is set only after the loop, so the
                    // toast below runs even if some videos were added.
                    Logger.error("VIDEO EDITOR", e.toString());
                }
            } else if (extras != null && extras.containsKey(Intent.EXTRA_TEXT)) {
            }
        }

        if (!rt) {
            ToastUtil.show(getResources().getString(R.string.unvailable_video), -1, 1);
            VideoEditorApplication.finishToMain(activity);
        }
        return rt;
    }

    /**
     * The OK button opens the Play Store with a referrer string. Cancel, and any key pressed while
     * the dialog has focus, call finishToMain. After the dialog is built, the OK label and cancel
     * colour are set by looking up bt_dialog_ok and bt_dialog_cancel, so its layout must contain
     * both buttons.
     */
    public void showProDialog() {
        String strBtnOk = getString(R.string.setting_purchase);

        Dialog dialog = DialogUtils.showTipsDialogWithKeyListener(TrimBatchCompressSendActivity.this,
                getString(R.string.choose_4k_buypro_title),
                getString(R.string.choose_4k_buypro_content),
                true,
                false,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        VideoEditorApplication.openPlayStore(context, "utm_source%3Dtrim4kbanner%26utm_medium%3Dtrimbanner");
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
                        // Returning false leaves the key event unconsumed after finishToMain has
                        // run.
                        return false;
                    }
                },
                false
        );
        ((Button)dialog.findViewById(R.id.bt_dialog_ok)).setText(strBtnOk);
        ((Button)dialog.findViewById(R.id.bt_dialog_cancel)).setTextColor(getResources().getColor(R.color.bt_dialog_cancel_color));

    }

    @Override
    public void onBackPressed() {
        // Back closes through VideoEditorApplication.finishToMain instead of the default
        // handling.
        VideoEditorApplication.finishToMain(activity);
    }
}
