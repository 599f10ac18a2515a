/*
 * Shows the result screen after a video is compressed, converted or exported, in one of two
 * layouts chosen by the "isBatchCompress" intent extra. handleIntent reads the intent extras; it
 * runs from onCreate and again from onNewIntent. For a batch it takes the file list from the
 * static batchImages, which the launching screen fills. For a single file it fills the path,
 * duration and size views and a thumbnail. The first window-focus change sizes the export bar
 * against the source bar. The delete button removes the originals: a batch is deleted on a worker
 * thread that reports back through cleanupHandler, and a single file is deleted on the spot.
 */
package com.pelvarel.videoconverter.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvarel.videoconverter.R;
import com.pelvarel.videoconverter.VideoEditorApplication;
import com.pelvarel.videoconverter.event.EventCenter;
import com.pelvarel.videoconverter.event.EventListener;
import com.pelvarel.videoconverter.event.EventMessage;
import com.pelvarel.videoconverter.imagecache.MediaScanner;
import com.pelvarel.videoconverter.manager.FileManager;
import com.pelvarel.videoconverter.cache.ThumbnailLoader;
import com.pelvarel.videoconverter.tool.ImageDetailInfo;
import com.pelvarel.videoconverter.tool.Logger;
import com.pelvarel.videoconverter.util.DeviceInfo;
import com.pelvarel.videoconverter.util.DialogUtils;
import com.pelvarel.videoconverter.util.FileUtil;
import com.obsavel.videoeditor.activity.Tools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.stagex.danmaku.helper.SystemUtility;
import org.xvideo.videoeditor.database.EditorProject;
import org.xvideo.videoeditor.database.MediaDatabase;

/**
 * 压缩、分享成功界面
 */
public class ShareResultActivity extends BaseActivity{
    private Context context;
    private TextView congratulationText;

    int sourceType = 0;

    private boolean isBatchCompress = false;
    private ArrayList<ImageDetailInfo> batchList;

    private LinearLayout batchCompressLayout;

    private TextView batchSaveSpaceText;
    private TextView batchSuccessText;
    private TextView batchFailText;
    private TextView batchPathText;
    private boolean isDeleteOriginal = false;

    private long totalSize = 0L;
    private long compressExportTotalSize;
    private int successCount = 0, failCount = 0;

    private String basePath;

    private boolean trimOrCompress;
    private EditorProject editorProject;
    private MediaDatabase mediaDatabase;
    private int editType = 0;
    private boolean export2share;
    private Toolbar toolbar;
    private String oldPath = "";
    private LinearLayout videoRootLayout;
    private RelativeLayout videoLayout;
    private ThumbnailLoader thumbnailLoader;
    private ImageView videoFrame;
    private MediaScannerConnection mediaScanner = null;
    private File outputFile = null;
    private ProgressDialog progressDialog;
    private LinearLayout shareExLayout;
    private TextView barVideoSize, barVideoExportSize;
    private LinearLayout lessVideoSizeLayout, exportSizeLayout;
    private ImageView sharePreview, oldVideoDeleteButton;
    private TextView videoSizeText, videoExportSizeText;
    private String storagePath;
    String filePath;
    private TextView fromTypeText;
    private TextView oldVideoSizeText;
    private TextView videoTimeSizeText;

    private boolean needsWidthUpdate = true;
    private String fromType = "compress";
    private int screenWidth, screenHeight;

    /**
     * Any message closes progressDialog if one has been set; the message contents are ignored.
     */
    private Handler dismissHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * Registered under event id 10 in onCreate and unregistered in onDestroy; it only logs what it
     * receives.
     */
    private EventListener messageListener = new EventListener() {
        @Override
        public void onMessage(EventMessage msg) {
            Logger.debug("myIMsgListener", "ok");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        android.util.Log.e("PPPPP", "ShareResultActivity oncreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_result_activity);
        editorProject = VideoEditorApplication.getInstance().getProjectDb();
        mediaDatabase = (MediaDatabase) getIntent().getSerializableExtra("date");
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        context = this;
        thumbnailLoader = ThumbnailLoader.getInstance(context);
        // A nonzero application exit code closes the screen before any view or listener is set up,
        // so nothing below runs.
        if (VideoEditorApplication.exitCode != 0) {
            this.finish();
            return;
        }
        storagePath = DeviceInfo.getStorageDir(context);

        // Set before initViews and handleIntent because both read it: the value 1 makes the share
        // section visible and takes the thumbnail from the output file rather than from
        // mediaDatabase.
        sourceType = 1;
        initViews();
        initBatchViews();
        EventCenter.getInstance().register(10, messageListener);
        VideoEditorApplication.initShareUrls();
        // Runs last because it writes into the views that initViews and initBatchViews have just
        // looked up.
        handleIntent();

    }

    private void initBatchViews() {
        batchCompressLayout = (LinearLayout) findViewById(R.id.layout_batch_compress);
        batchSaveSpaceText = (TextView) findViewById(R.id.tv_batch_sava_space);
        batchSuccessText = (TextView) findViewById(R.id.tv_batch_export_success);
        batchFailText = (TextView) findViewById(R.id.tv_batch_export_fail);
        batchPathText = (TextView) findViewById(R.id.tv_batch_compress_video_path);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that handleIntent, which always calls getIntent, sees the
        // new extras.
        setIntent(intent);
        handleIntent();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventCenter.getInstance().unregister(10, messageListener);
        // A screen rebuilt after a turn reads the list again.
        if (isFinishing()) {
            batchImages = null;
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs once: the flag is cleared only after videoSizeText has been measured, so focus
        // changes that arrive before layout simply wait for a later one.
        if (needsWidthUpdate) {
            if (videoSizeText.getWidth() != 0) {
                Logger.debug("setWidth", barVideoSize.getWidth() + "");
                if (isBatchCompress) {
                    // Bytes per pixel of the source bar, with a zero total treated as 1. Example:
                    // 800000 bytes over a 400 px bar gives 2000, so a 300000-byte export gets a
                    // 150 px bar.
                    double x = (totalSize == 0 ? 1 : totalSize) / barVideoSize.getWidth(); //每个像素对应多大空间
                    double y = compressExportTotalSize / x;
                    barVideoExportSize.setWidth((int) y);
                } else {
                    double s1 = FileUtil.getFileSize(oldPath);
                    double s2 = FileUtil.getFileSize(filePath);
                    Logger.debug("setWidth", barVideoSize.getWidth() + "");
                    videoExportSizeText.setText(FileUtil.formatFileSize(FileUtil.getFileSize(filePath), 1073741824L));
                    // The export bar is the output-to-source size ratio times the source bar
                    // width, with a zero source size treated as 1. Example: 25 MB from 100 MB on a
                    // 400 px bar gives 100 px.
                    barVideoExportSize.setWidth((int) (s2 / (s1 == 0 ? 1 : s1) * barVideoSize.getWidth()));
                }
                needsWidthUpdate = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Closes any open trim, convert, studio and batch screens through their static instances,
        // then opens a fresh studio screen that carries the output path and the project data.
        MyStudioActivity.restartPending = true;

        if (TrimActivity.instance != null)
            TrimActivity.instance.finish();
        if (ConvertActivity.instance != null)
            ConvertActivity.instance.finish();
        if (MyStudioActivity.instance != null)
            MyStudioActivity.instance.finish();
        if (TrimBatchCompress.instance != null && !TrimBatchCompress.instance.isFinishing())
            TrimBatchCompress.instance.finish();
        Intent intent = new Intent();
        intent.setClass(context, MyStudioActivity.class);
        intent.putExtra("shareChannel", shareChannel);
        intent.putExtra("export2share", true);
        intent.putExtra("path", filePath);
        intent.putExtra("trimOrCompress", trimOrCompress);
        intent.putExtra("date", mediaDatabase);
        context.startActivity(intent);
        ((Activity) context).finish();
    }

    private int shareChannel = 0;

    /**
     * Looks up the single-result views and wires the delete and preview buttons; handleIntent
     * later decides which of these views are shown.
     */
    public void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getText(R.string.share_result));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_back_white);
        videoTimeSizeText = (TextView) findViewById(R.id.tv_video_time_size);
        congratulationText = (TextView) findViewById(R.id.tv_congratulation);
        shareExLayout = (LinearLayout) findViewById(R.id.ln_share_ex);
        sharePreview = (ImageView) findViewById(R.id.bt_share_pre);

        lessVideoSizeLayout = (LinearLayout) findViewById(R.id.ll_less_video_size);
        exportSizeLayout = (LinearLayout) findViewById(R.id.layout_video_exprot_size);
        barVideoSize = (TextView) findViewById(R.id.bar_video_size);
        videoSizeText = (TextView) findViewById(R.id.tv_video_size);
        barVideoExportSize = (TextView) findViewById(R.id.bar_video_export_size);
        videoExportSizeText = (TextView) findViewById(R.id.tv_video_export_size);
        oldVideoDeleteButton = (ImageView) findViewById(R.id.img_video_old_delect);
        oldVideoSizeText = (TextView) findViewById(R.id.tv_old_video_size);
        fromTypeText = (TextView) findViewById(R.id.tv_from_type);

        oldVideoDeleteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogUtils.showTipsDialog(context, context.getString(R.string.sure_delete),
                        context.getString(R.string.share_result_video_size_content), false, new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // A batch is deleted on a worker thread, and the freed size
                                // arrives later through cleanupHandler. A single original is
                                // removed only if the file delete succeeds. The confirmation then
                                // reuses the saved-size text that handleIntent placed in
                                // oldVideoSizeText.
                                if (isBatchCompress) {
                                    deleteBatchFiles();
                                } else if (FileUtil.deleteFile(oldPath)) {
                                    final File oldFile = new File(oldPath);
                                    // Rescans the deleted path so the gallery drops its entry.
                                    new MediaScanner(context, oldFile);// 更新相册
                                    oldVideoDeleteButton.setVisibility(View.INVISIBLE);
                                    String content = String.format(getString(R.string.clean_up_size), oldVideoSizeText.getText().toString().trim());
                                    DialogUtils.showDeleteOldVideoDialog(context, content, null, null);
                                }
                            }
                        });

            }
        });

        sharePreview.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String type = Tools.getMediaType(filePath) == 0 ? "video/*" : "audio/*";
                intent.setDataAndType(Uri.parse("file://" + filePath), type);
                context.startActivity(intent);
            }
        });
        if (1 == sourceType || 4 == sourceType) {
            shareExLayout.setVisibility(View.VISIBLE);
        } else {
            shareExLayout.setVisibility(View.GONE);
        }
        videoRootLayout = (LinearLayout) findViewById(R.id.share_video_root_lay);
        videoLayout = (RelativeLayout) findViewById(R.id.share_video_lay);
        videoFrame = (ImageView) findViewById(R.id.share_video_frame);
        int videoWidth = (int) Tools.getScreenMetrics(this)[0];
        // Five sevenths of the screen width; for example 1080 px gives 771 px.
        int frameSize = videoWidth * 5 / 7;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(frameSize, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        lp.topMargin = getResources().getDimensionPixelSize(R.dimen.share_act_margintop);
        LinearLayout.LayoutParams frameLp = new LinearLayout.LayoutParams(frameSize, frameSize);
        frameLp.gravity = Gravity.CENTER;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // The toolbar's up arrow takes the same route as the back key.
                onBackPressed();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void handleIntent() {
        Intent intent = getIntent();
        videoLength = intent.getStringExtra("videoLength");
        shareChannel = intent.getIntExtra("shareChannel", 0);
        editType = intent.getIntExtra("editTypeNew", 0);
        trimOrCompress = intent.getBooleanExtra("trimOrCompress", false);
        export2share = intent.getBooleanExtra("export2share", false);
        isBatchCompress = intent.getBooleanExtra("isBatchCompress", false);
        if (isBatchCompress) {
            // Copies the reference to the static list, so the list must be set before this screen
            // starts. onDestroy clears it only when the screen is finishing.
            batchList = batchImages;
            totalSize = intent.getLongExtra("total_size", 0);
            compressExportTotalSize = intent.getLongExtra("compress_export_total_size", 0);
            successCount = intent.getIntExtra("success_count", 0);
            failCount = intent.getIntExtra("fail_count", 0);
            basePath = intent.getStringExtra("base_path");
            // This extra defaults to true, so a missing extra hides the delete button.
            isDeleteOriginal = intent.getBooleanExtra("isDeleteOriginal", true);

            shareExLayout.setVisibility(View.GONE);
            batchCompressLayout.setVisibility(View.VISIBLE);

            // The saved space is the source total minus the exported total, and it can go negative
            // if the export is larger.
            batchSaveSpaceText.setText(FileUtil.formatFileSize(totalSize - compressExportTotalSize, 1073741824L));
            videoSizeText.setText(FileUtil.formatFileSize(totalSize, 1073741824L));
            videoExportSizeText.setText(FileUtil.formatFileSize(compressExportTotalSize, 1073741824L));
            batchSuccessText.setText(getString(R.string.compress_after_video_success_count) + successCount);
            batchFailText.setText(getString(R.string.compress_after_video_fail_count) + failCount);
            batchPathText.setText(getString(R.string.file_path) + basePath);

            if (!isDeleteOriginal) {
                // 如果没开始删除，就显示删除按钮
                oldVideoDeleteButton.setVisibility(View.VISIBLE);

            } else {
                // 如果开了删除，就不显示删除按钮
                oldVideoDeleteButton.setVisibility(View.GONE);
            }

        } else {
            shareExLayout.setVisibility(View.VISIBLE);
            batchCompressLayout.setVisibility(View.GONE);

            oldPath = intent.getStringExtra("oldPath");
            // An empty string replaces null so that the size lookups and the delete below never
            // receive a null path.
            if (oldPath == null) {
                oldPath = "";
            }
            // An absent or unknown type leaves the label text unchanged.
            fromType = getIntent().getStringExtra("fromType");
            if (fromType != null) {
                if (fromType.equals("compress")) {
                    fromTypeText.setText(R.string.share_result_video_compressed);
                } else if (fromType.equals("convert")) {
                    fromTypeText.setText(R.string.share_result_video_converted);
                }
            }
            filePath = intent.getStringExtra("path");
            Logger.info(null, "视频路径--->" + filePath);
            showResultInfo();

            // sourceType is set to 1 in onCreate, so this branch builds the thumbnail from the
            // output file; a null path leaves the frame empty.
            if (1 == sourceType || 4 == sourceType) {
                if (filePath == null) {
                } else {
                    Bitmap bmp = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
                    if (bmp != null) videoFrame.setImageBitmap(bmp);
                }
            } else {
                if (mediaDatabase != null) {
                    thumbnailLoader.displayImage(mediaDatabase.getClipArray().get(0).path,
                            videoFrame, "hsview_big");
                }
            }

            // The saving panel appears only for an edit type other than 0 and an output that is
            // not larger than the original. Example: 50 MB down to 20 MB shows 30 MB saved, 50 MB
            // total and 20 MB exported. Otherwise only the duration and size line is shown.
            if (editType != 0 && FileUtil.getFileSize(oldPath) >= FileUtil.getFileSize(filePath)) {
                lessVideoSizeLayout.setVisibility(View.VISIBLE);
                exportSizeLayout.setVisibility(View.VISIBLE);
                videoTimeSizeText.setVisibility(View.GONE);
                oldVideoSizeText.setText(FileUtil.formatFileSize(FileUtil.getFileSize(oldPath) - FileUtil.getFileSize(filePath), 1073741824L));
                videoSizeText.setText(FileUtil.formatFileSize(FileUtil.getFileSize(oldPath), 1073741824L));
                videoExportSizeText.setText(FileUtil.formatFileSize(FileUtil.getFileSize(filePath), 1073741824L));
            } else {
                lessVideoSizeLayout.setVisibility(View.GONE);
                exportSizeLayout.setVisibility(View.GONE);
                videoTimeSizeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /*
     * 显示导出或分享成功的界面信息.
     */
    private void showResultInfo() {
        // Both share channels show the same success text.
        if (shareChannel == 1) {
            congratulationText.setText(getResources().getText(R.string.export_or_share_video_success));
        } else {
            congratulationText.setText(getResources().getText(R.string.export_or_share_video_success));
        }
        if (filePath != null) {

            if (true) {
                String[] pathList = FileManager.getStorageVolumePaths(this);
                if (pathList.length >= 2 && pathList[1] != null && filePath.startsWith(pathList[1])) {

                }
            }
            TextView pathText = (TextView) findViewById(R.id.tv_video_path);
            pathText.setText(getResources().getString(R.string.file_path) + filePath);

            String timeSizeStr = "";
            // An MP3 takes its duration from the "exportduration" extra. Any other file is probed,
            // and element 3 of the returned array is formatted as the time.
            if (filePath.endsWith(".mp3")) {
                int exportduration = getIntent().getIntExtra("exportduration", 0);
                timeSizeStr = SystemUtility.getTimeMinSecFormt(exportduration) + "(" + FileUtil.formatFileSize(FileUtil.getFileSize(filePath), 1073741824L) + " )";
            } else {
                int[] wh = Tools.getVideoRealWidthHeight(filePath);
                timeSizeStr = SystemUtility.getTimeMinSecFormt(wh[3]) + "(" + FileUtil.formatFileSize(FileUtil.getFileSize(filePath), 1073741824L) + " )";
            }
            videoTimeSizeText.setText(timeSizeStr);

            // 刷新视频路径
            new MediaScanner(context, new File(filePath));// 更新相册

            // Makes the main screen reload its list when it is next shown, since a new file now
            // exists.
            MainActivity.loadTypeChanged = true;
            MainActivity.loadType = "";

        }
    }

    /**
     * Created on the main thread as a field, so dialogs are shown on the UI thread. Message 0
     * carries the freed byte total as a Long.
     */
    private Handler cleanupHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    long batchTotalSize = (long) msg.obj;
                    String content = String.format(getString(R.string.clean_up_size), FileUtil.formatFileSize(batchTotalSize, 1073741824L));
                    DialogUtils.showDeleteOldVideoDialog(context, content, null, null);
                    break;

                default:
                    break;
            }
        }

    };

    private void deleteBatchFiles() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    long batchTotalSize = 0;
                    // Only entries with status 0 and a non-empty path are deleted. The freed size
                    // counts only deletes that succeed. Example: sizes 10, 20 and 30 MB with the
                    // second delete failing report 40 MB.
                    for (ImageDetailInfo info : batchList) {
                        if (info.status != 0) {
                            continue;
                        }
                        String deleteFilePath = info.path;
                        if (deleteFilePath == null || deleteFilePath.equals("")) {
                            continue;
                        }
                        if (FileUtil.deleteFile(deleteFilePath)) {
                            final File oldFile = new File(deleteFilePath);
                            new MediaScanner(context, oldFile);// 更新相册
                            batchTotalSize += info.size;
                        }
                    }
                    // The total is posted back to the UI thread because this loop runs on a worker
                    // thread and cannot show a dialog itself.
                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.obj = batchTotalSize;
                    cleanupHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Static so that the launching screen can hand over the batch without passing it through the
     * intent.
     */
    public static ArrayList<ImageDetailInfo> batchImages = null;

    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private String videoLength;
}
