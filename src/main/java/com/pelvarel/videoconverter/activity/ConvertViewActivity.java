/*
 * Opens a video handed to the app by a send, edit or view intent, resolves it to a file path and
 * forwards it to TrimActivity or ConvertActivity tagged "compress". onCreate calls
 * resolveIntentPath first, which stores the path in sourcePath, and the type check, size probe and
 * routing all read that field afterwards. MP4 names that DeviceInfo accepts go to trimming and
 * everything else to conversion, both limited for non-pro users by EffectLib.maxFreeResolution. A
 * refusal after a path is found exits through VideoEditorApplication.finishToMain, while an
 * unresolved intent uses plain finish().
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

public class ConvertViewActivity extends BaseActivity {
    private Activity activity;
    private Context context;
    /**
     * Passed as "editor_type" to both TrimActivity and ConvertActivity.
     */
    private final String editorType = "compress";
    /**
     * Empty until resolveIntentPath writes it; that method can also leave it null.
     */
    private String sourcePath = "";
    private Handler handler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        context = this;
        handler = new Handler();
        // resolveIntentPath runs first to fill sourcePath. The isEmpty test then catches an empty
        // path that resolveIntentPath still reported as found.
        if (!resolveIntentPath() || TextUtils.isEmpty(sourcePath)) {
            finish();
        } else {
            if (!Tools.isVideoFile(sourcePath)) {
                ToastUtil.show(R.string.convert_wrong_type_tip);
                VideoEditorApplication.finishToMain(activity);
            } else {
                // Name is the part after the last '/': "/storage/emulated/0/a.mp4" gives "a.mp4".
                // Without any '/', the whole path is kept.
                String name = sourcePath.substring(sourcePath.lastIndexOf("/") + 1, sourcePath.length());
                // startBackgroundInit runs only while EffectLib.initState is still 0.
                if (EffectLib.initState == 0) {
                    ((VideoEditorApplication)getApplicationContext()).startBackgroundInit();
                }
                Tools.loadFfmpegLibrary();
                // Element 0 and element 1 are read as width and height below, and the full array
                // travels on as "video_size".
                int[] videoWidthHeight = Tools.getVideoRealWidthHeight(sourcePath);
                // If width or height is zero, the wrong-type tip is shown and the activity exits.
                // Element 4 only says whether there is audio.
                if (videoWidthHeight[0] == 0
                        || videoWidthHeight[1] == 0) {
                    ToastUtil.show(R.string.convert_wrong_type_tip);
                    VideoEditorApplication.finishToMain(activity);
                } else {
                    // Only ".mp4" names (case-insensitive) that DeviceInfo.isVideoSizeSupported accepts
                    // take the trim route. Other files go straight to ConvertActivity.
                    if (name.toLowerCase().endsWith(".mp4") && DeviceInfo.isVideoSizeSupported(sourcePath)) {
                        // Smaller of the two sides, e.g. 1280x720 gives 720.
                        int minWidthHeight = videoWidthHeight[0] > videoWidthHeight[1] ? videoWidthHeight[1] : videoWidthHeight[0];
                        // The bound is inclusive, so a 426x240 MP4 stops here with the sub-240p
                        // tip.
                        if (minWidthHeight <=240) {
                            ToastUtil.show(R.string.outer_mp4_convert_less_than_240p_tip);
                            VideoEditorApplication.finishToMain(activity);
                        } else {
                            // Shown before the pro gate, so it accompanies the buy-pro dialog too.
                            ToastUtil.show(R.string.outer_mp4_convert_tip);
                            // Non-pro users need the shorter side within
                            // EffectLib.maxFreeResolution. Pro users always pass.
                            if (VideoEditorApplication.isProOrLicensed()
                                || Math.min(videoWidthHeight[0], videoWidthHeight[1]) <= EffectLib.maxFreeResolution) {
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
                                // Finishing after the start keeps this routing screen out of the
                                // back stack.
                                finish();
                            } else {
                                // There is no exit here; the dialog's listeners close the
                                // activity.
                                showBuyProDialog();
                            }

                        }
                    } else {
                        // Conversion uses the same gate, but a refusal shows the long 4K toast and
                        // exits, with no purchase offer.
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
     * Stores the launching intent's file path in sourcePath and returns true when one was found.
     * EXTRA_STREAM is read for send, send-multiple and edit, and the intent data for view. A null
     * action, an empty stream list and a null view path return false with no toast; every other
     * failure falls through to the unavailable-video toast.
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
                        // May be null; the check below handles that like an empty list.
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

                    // Every URI overwrites sourcePath, so the last one decides. If the last URI
                    // does not resolve, sourcePath ends null even when an earlier URI resolved,
                    // and the method falls to the toast.
                    for (Uri imageUri : imageUris) {
                        sourcePath = FileUtil.getPathFromUri(context, imageUri);
                        // Logged before the fallback runs, so an unresolved URI is logged as
                        // "null".
                        Logger.debug("VIDEO EDITOR", "sendPath-->" + sourcePath);
                        if (sourcePath == null) {
                            if (imageUri.toString().contains("file://")) {
                                sourcePath = imageUri.getPath();
                            }
                            if (sourcePath == null) {
                            }
                        }
                    }

                    // An empty string counts as found here and is rejected later by onCreate.
                    if (sourcePath != null) {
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
            // Returns false without a toast, so view intents never reach it.
            if (sourcePath == null) {
                return false;
            }
            if (sourcePath != null) {
                return true;
            }
        }

        ToastUtil.show(getResources().getString(R.string.unvailable_video), -1, Toast.LENGTH_LONG);
        return false;
    }

    /**
     * Purchase prompt for a non-pro user whose MP4 exceeds EffectLib.maxFreeResolution. The first
     * listener opens the store with a referrer string and leaves the activity open. The second
     * listener and the key listener both exit through finishToMain.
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
                        // Fires for any key event, not only Back; returning false lets the dialog
                        // still process it.
                        VideoEditorApplication.finishToMain(activity);
                        return false;
                    }
                }, false);
        // Text and colour are applied after DialogUtils builds the dialog, replacing what it set
        // for these two buttons.
        Button bt_dialog_ok = (Button) dialog.findViewById(R.id.bt_dialog_ok);
        bt_dialog_ok.setText(button_bt_dialog_ok);
        Button bt_dialog_cancel = (Button) dialog.findViewById(R.id.bt_dialog_cancel);
        bt_dialog_cancel.setTextColor(getResources().getColor(R.color.bt_dialog_cancel_color));
    }

    /**
     * Back exits via VideoEditorApplication.finishToMain instead of finish().
     */
    @Override
    public void onBackPressed() {
        VideoEditorApplication.finishToMain(activity);
    }
}
