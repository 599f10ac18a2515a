/*
 * Lets the user pick one target resolution for a batch of videos taken from the static
 * pendingImages list, then compresses them one after another. On creation each video is probed for
 * its size. The smallest short side across the batch decides which resolution options are offered.
 * For every option, an estimated output size and a change ratio against the intent's total_size
 * are computed, and per-video target dimensions are stored in each image's widths and heights
 * arrays. Pressing compress checks free storage, fixes the option index and starts video 0 through
 * runExport, which creates the shared Tools exporter; later videos are chained from messageHandler
 * on success or failure messages, and the export listener hands the batch results to
 * ShareResultActivity and closes this screen.
 */
package com.pelvarel.videoconverter.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.pelvarel.videoconverter.R;
import com.pelvarel.videoconverter.VideoEditorApplication;
import com.pelvarel.videoconverter.adapter.ResolutionListAdapter;
import com.pelvarel.videoconverter.imagecache.MediaScanner;
import com.pelvarel.videoconverter.manager.FileManager;
import com.pelvarel.videoconverter.tool.CompressResolution;
import com.pelvarel.videoconverter.tool.ImageDetailInfo;
import com.pelvarel.videoconverter.tool.ToastUtil;
import com.pelvarel.videoconverter.util.DialogUtils;
import com.pelvarel.videoconverter.util.FileUtil;
import com.pelvarel.videoconverter.util.NameValidator;
import com.obsavel.videoeditor.activity.Tools;

import java.io.File;
import java.util.ArrayList;

import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SerializeEditData;

import hl.productor.fxlib.EffectLib;

public class TrimBatchCompress extends BaseActivity implements AdapterView.OnItemClickListener {
    private final String tag = "TrimBatchCompress";

    /**
     * Static handoff list: prepareVideos reads it into images and onDestroy sets it back to null;
     * when it is null no options are built, selectedResolution stays null and the compress button
     * does nothing.
     */
    public static ArrayList<ImageDetailInfo> pendingImages = null;
    private ArrayList<ImageDetailInfo> images = new ArrayList<ImageDetailInfo>();
    /**
     * Read from the total_size intent extra with default 0; it is the divisor for every option's
     * ratio and is passed on to ShareResultActivity.
     */
    private long totalSize = 0;

    private TextView descriptionView;
    private ListView resolutionList;
    private Button compressButton;
    private Toolbar toolbar;
    private Context context;

    /**
     * Smallest short side over all videos in the batch; it picks the option list, so no option is
     * larger than the smallest video.
     */
    private int minSide = 0;
    private int currentSide = 0;
    /**
     * One probed size array per image, in the same order as images; computeOutputSize may rewrite
     * an entry in place.
     */
    private ArrayList<int[]> videoSizes = new ArrayList<int[]>();
    private ArrayList<String> resolutionOptions;
    private ArrayList<CompressResolution> resolutions = new ArrayList<CompressResolution>();
    /**
     * Set when more than three options exist, which makes 480P the default instead of the first
     * (largest) option.
     */
    private boolean manyResolutions = false;
    private CompressResolution selectedResolution;

    private ResolutionListAdapter resolutionAdapter;

    private String selectedName = "";
    /**
     * Position of the chosen option in resolutionOptions, which is also the slot read from each
     * image's widths and heights arrays.
     */
    private int selectedIndex = 0;
    private int exportType = 1;
    public static TrimBatchCompress instance;
    private Tools exporter;
    private String editorType = "compress";
    private File outputDir;

    /**
     * Batch length fixed in startCompress; compared with positions to decide whether another video
     * follows.
     */
    private int videoCount;
    private int successCount = 0;
    private int failCount = 0;

    private boolean deleteOriginal = false;
    private SwitchButton deleteOriginalSwitch;
    /**
     * Sum of output file sizes, added from size messages and from the last video in the export
     * listener.
     */
    private long exportedSize;

    private ProgressDialog progressDialog;

    /**
     * Dismisses progressDialog when it is set, on any message sent to this handler.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded first so it is in place before prepareVideos calls into Tools.
        Tools.loadFfmpegLibrary();
        setContentView(R.layout.trim_batch_compress);
        instance = this;

        context = this;
        // initViews must run first, because prepareVideos sets the adapter on resolutionList and
        // the text on descriptionView found there.
        initViews();
        prepareVideos();
    }

    private boolean hasFocused = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocused) {
            hasFocused = true;
        }
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.compress_select_resolution);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_back_white);


        descriptionView = (TextView) findViewById(R.id.tv_video_compress_des);
        resolutionList = (ListView) findViewById(R.id.lv_resolution_list);
        resolutionList.setOnItemClickListener(this);
        compressButton = (Button) findViewById(R.id.btn_compress_now);
        // The button stays disabled for one second after setup; messageHandler is usable here
        // because field initializers run during construction, before onCreate, even though it is
        // declared further down.
        compressButton.setEnabled(false);
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                compressButton.setEnabled(true);
            }
        }, 1000);
        compressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the application reports an export in progress.
                if (VideoEditorApplication.getInstance().isExporting() == true) {
                    return;
                }
                if (selectedResolution != null) {
                    if (selectedResolution.name.equalsIgnoreCase("1080P")) {
                    }
                }
                startCompress();
            }
        });

        deleteOriginalSwitch = (SwitchButton) findViewById(R.id.bt_delete_original_switch);
        deleteOriginalSwitch.setChecked(false); //默认不删除
        deleteOriginal = false;
        deleteOriginalSwitch
                .setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        deleteOriginal = isChecked;
                        // Only switching the option off shows the tips dialog; switching it on
                        // just records the choice.
                        if (!isChecked) {
                            String message = getString(R.string.compress_no_delele_original_video);
                            DialogUtils.showTipsDialogWithKeyListener(context, "", message,
                                    false, true, null,
                                    null, null, true);
                        }
                    }
                });
    }

    private void prepareVideos() {
        // Outputs go into the DCIM folder FileManager returns for this argument, created when
        // missing.
        outputDir = new File(FileManager.getDcimDirFor(3));
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        // images aliases the static list; a null list skips all setup below.
        images = pendingImages;

        Intent intent = getIntent();

        totalSize = intent.getLongExtra("total_size", 0);
        if (images != null) {
            for (int index = 0; index < images.size(); index++) {
                ImageDetailInfo image = images.get(index);
                int[] sz = Tools.getVideoRealWidthHeight(image.path);
                // The short side is the smaller of width and height, for example 1080 for
                // 1920x1080 and also for 1080x1920.
                if (sz[0] > sz[1]) {
                    currentSide = sz[1];
                } else {
                    currentSide = sz[0];
                }
                // The first video seeds minSide, later ones only lower it; for videos with short
                // sides 1080 and 720, minSide ends at 720.
                if (minSide == 0) {
                    minSide = currentSide;
                }
                videoSizes.add(sz);
                if (minSide > currentSide) {
                    minSide = currentSide;
                }
                // Element 3 of the probed array is stored as rotation; computeOutputSize reads the
                // same element as its size factor.
                image.rotation = sz[3];
                // Each output is named against outputDir now; startCompress renames all of them if
                // the storage directory changed meanwhile.
                image.outputPath = outputPathFor(image);
            }

            resolutionOptions = buildResolutionOptions(minSide);

            // An empty list means minSide is 240 or less, and the screen closes at once.
            if (resolutionOptions.size() == 0) {
                //视频的分辨率过低，不能再压缩了。
                finish();
            } else {
                if (resolutionOptions.size() > 3) {
                    manyResolutions = true;
                }
                // For each option, the estimates of all videos are summed; the option index also
                // selects which widths/heights slot each video fills.
                for (int index = 0; index < resolutionOptions.size(); index++) {
                    String resName = resolutionOptions.get(index);
                    CompressResolution newCompressResolution = new CompressResolution();
                    long resTotal = 0;
                    for (int i = 0; i < images.size(); i++) {
                        ImageDetailInfo image = images.get(i);
                        resTotal += computeOutputSize(resName, videoSizes.get(i), image.duration, image, newCompressResolution, index);
                    }
                    newCompressResolution.name = resName;
                    newCompressResolution.size = resTotal;
                    newCompressResolution.sizeText = ""
                            + FileUtil.formatFileSize(resTotal, 1048576L);
                    // Integer percentage of the original total, so with a total of 100 MB an
                    // estimate of 30 MB gives 30 and the label "-70%", while 120 MB gives "20%"
                    // with no plus sign; a totalSize of 0 makes this division throw
                    // ArithmeticException.
                    long percent = resTotal * 100 / totalSize;
                    if (percent > 100) {
                        newCompressResolution.ratio = "" + (percent - 100) + "%";
                    } else {
                        newCompressResolution.ratio = "-" + (100 - percent) + "%";
                    }

                    resolutions.add(newCompressResolution);
                }

                String defaultSelected;
                if (manyResolutions) {
                    defaultSelected = getString(R.string.compress_p480);
                } else {
                    defaultSelected = resolutionOptions.get(0);
                }
                // Matched by display name; if nothing matches, selectedResolution stays null and
                // compress does nothing.
                for (CompressResolution resolution : resolutions) {
                    if (resolution.name.equals(defaultSelected)) {
                        selectedResolution = resolution;
                        break;
                    }
                }

                resolutionAdapter = new ResolutionListAdapter(context, resolutions, defaultSelected);
                resolutionList.setAdapter(resolutionAdapter);
                String des = String.format(getString(R.string.compress_video_description), images.size(), FileUtil.formatFileSize(totalSize, 1048576L));
                descriptionView.setText(des);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar shows no menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back, including the toolbar home arrow, goes through finishToMain instead of the default
        // finish.
        VideoEditorApplication.finishToMain(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the handoff list, and clears instance only when it still points here, so a newer
        // instance is not unset.
        pendingImages = null;
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The list position indexes resolutions directly because the adapter was built from that
        // list; the adapter is only refreshed when the selection actually changes.
        selectedResolution = resolutions.get(position);
        String current = selectedResolution.name;
        String selected = resolutionAdapter.getSelectedResolution();
        if (!selected.equals(current)) {
            resolutionAdapter.setSelectedResolution(current);
            resolutionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns options in descending order, all at or below the given short side; for example 720
     * gives 640P down to 240P (five options), 1080 falls in the 1088 band and starts at 960P
     * (seven options), and anything above 1088 starts at 1080P; 240 or less gives an empty list.
     */
    private ArrayList<String> buildResolutionOptions(int side) {
        ArrayList<String> resolutionOptions = new ArrayList<String>();
        if (side <= 240) {
            return resolutionOptions;
        }
        if (side <= 320) {
            resolutionOptions.add(getString(R.string.compress_p240));
        } else if (side <= 360) {
            resolutionOptions.add(getString(R.string.compress_p320));
            resolutionOptions.add(getString(R.string.compress_p240));
        } else if (side <= 480) {
            resolutionOptions.add(getString(R.string.compress_p360));
            resolutionOptions.add(getString(R.string.compress_p320));
            resolutionOptions.add(getString(R.string.compress_p240));
        } else if (side <= 640) {
            resolutionOptions.add(getString(R.string.compress_p480));
            resolutionOptions.add(getString(R.string.compress_p360));
            resolutionOptions.add(getString(R.string.compress_p320));
            resolutionOptions.add(getString(R.string.compress_p240));
        } else if (side <= 720) {
            resolutionOptions.add(getString(R.string.compress_p640));
            resolutionOptions.add(getString(R.string.compress_p480));
            resolutionOptions.add(getString(R.string.compress_p360));
            resolutionOptions.add(getString(R.string.compress_p320));
            resolutionOptions.add(getString(R.string.compress_p240));
        } else if (side <= 960) {
            resolutionOptions.add(getString(R.string.compress_p720));
            resolutionOptions.add(getString(R.string.compress_p640));
            resolutionOptions.add(getString(R.string.compress_p480));
            resolutionOptions.add(getString(R.string.compress_p360));
            resolutionOptions.add(getString(R.string.compress_p320));
            resolutionOptions.add(getString(R.string.compress_p240));
        } else if (side <= 1088) {
            resolutionOptions.add(getString(R.string.compress_p960));
            resolutionOptions.add(getString(R.string.compress_p720));
            resolutionOptions.add(getString(R.string.compress_p640));
            resolutionOptions.add(getString(R.string.compress_p480));
            resolutionOptions.add(getString(R.string.compress_p360));
            resolutionOptions.add(getString(R.string.compress_p320));
            resolutionOptions.add(getString(R.string.compress_p240));
        } else {
            resolutionOptions.add(getString(R.string.compress_p1080));
            resolutionOptions.add(getString(R.string.compress_p960));
            resolutionOptions.add(getString(R.string.compress_p720));
            resolutionOptions.add(getString(R.string.compress_p640));
            resolutionOptions.add(getString(R.string.compress_p480));
            resolutionOptions.add(getString(R.string.compress_p360));
            resolutionOptions.add(getString(R.string.compress_p320));
            resolutionOptions.add(getString(R.string.compress_p240));
        }
        return resolutionOptions;
    }

    /**
     * Computes the target width and height for one video at the given option, writes them into the
     * option's record and the image's slot, and returns the estimated size.
     */
    private long computeOutputSize(String caption, int[] resolution,
                                   long duration, ImageDetailInfo image, CompressResolution newresolution, int optionIndex) {
        long rawsize = 0;
        int width = 0;
        int height = 0;
        // Each branch fixes the short side to the target and scales the long side, then rounds it
        // down to a multiple of 8; for 1920x1080 at 480P the width is round(853.33) = 853, reduced
        // to 848, and a portrait or square video takes the else branch with width fixed instead.
        if (caption.equalsIgnoreCase("240P")) {
            if (resolution[0] > resolution[1]) {
                height = 240;
                width = Math.round((float) resolution[0] * height / resolution[1]);
                width -= width % 8;
            } else {
                width = 240;
                height = Math.round((float) resolution[1] * width / resolution[0]);
                height -= height % 8;
            }
        } else if (caption.equalsIgnoreCase("320P")) {
            if (resolution[0] > resolution[1]) {
                height = 320;
                width = Math.round((float) resolution[0] * height / resolution[1]);
                width -= width % 8;
            } else {
                width = 320;
                height = Math.round((float) resolution[1] * width / resolution[0]);
                height -= height % 8;
            }
        } else if (caption.equalsIgnoreCase("360P")) {
            if (resolution[0] > resolution[1]) {
                height = 360;
                width = Math.round((float) resolution[0] * height / resolution[1]);
                width -= width % 8;
            } else {
                width = 360;
                height = Math.round((float) resolution[1] * width / resolution[0]);
                height -= height % 8;
            }
        } else if (caption.equalsIgnoreCase("480P")) {
            if (resolution[0] > resolution[1]) {
                height = 480;
                width = Math.round((float) resolution[0] * height / resolution[1]);
                width -= width % 8;
            } else {
                width = 480;
                height = Math.round((float) resolution[1] * width / resolution[0]);
                height -= height % 8;
            }
        } else if (caption.equalsIgnoreCase("640P")) {
            if (resolution[0] > resolution[1]) {
                height = 640;
                width = Math.round((float) resolution[0] * height / resolution[1]);
                width -= width % 8;
            } else {
                width = 640;
                height = Math.round((float) resolution[1] * width / resolution[0]);
                height -= height % 8;
            }
        } else if (caption.equalsIgnoreCase("720P")) {
            if (resolution[0] > resolution[1]) {
                height = 720;
                width = Math.round((float) resolution[0] * height / resolution[1]);
                width -= width % 8;
            } else {
                width = 720;
                height = Math.round((float) resolution[1] * width / resolution[0]);
                height -= height % 8;
            }
        } else if (caption.equalsIgnoreCase("960P")) {
            if (resolution[0] > resolution[1]) {

                // 1920x1088 按 1080 处理
                if (resolution[0] * resolution[1] == 1920 * 1088) {
                    // The check compares areas, so it matches 1920x1088 and 1088x1920; the array
                    // is shared with videoSizes, so lower options computed afterwards also see
                    // 1080. With it, width is round(1706.67) = 1707, reduced to 1704, instead of
                    // 1688.
                    resolution[1] = 1080;
                }

                height = 960;
                width = Math.round((float) resolution[0] * height / resolution[1]);
                width -= width % 8;
            } else {
                // 1920x1088 按 1080 处理
                if (resolution[0] * resolution[1] == 1920 * 1088) {
                    resolution[0] = 1080;
                }
                width = 960;
                height = Math.round((float) resolution[1] * width / resolution[0]);
                height -= height % 8;
            }
        } else if (caption.equalsIgnoreCase("1080P")) {
            if (resolution[0] > resolution[1]) {
                height = 1080;
                width = Math.round((float) resolution[0] * height / resolution[1]);
                width -= width % 8;
            } else {
                width = 1080;
                height = Math.round((float) resolution[1] * width / resolution[0]);
                height -= height % 8;
            }
        }

        // A caption matching no branch leaves width and height at 0, so the estimate is 0; for
        // 848x480 and a factor of 10, mode 0 gives 4070 and any other mode gives that times 7/32,
        // about 890.
        float sizeFactor = resolution[3];
        if (EffectLib.bitrateMode == 0) {
            rawsize = (long) (sizeFactor * (width * height) / 1000.0f);
        } else {
            rawsize = (long) (sizeFactor * (width * height) / 1000.0f * 7.0f / 32.0f);
        }
        // Overwritten by each video in turn, so the option keeps the last video's dimensions,
        // which message 3 and the space check later read.
        newresolution.width = width;
        newresolution.height = height;
        // Requires each image's arrays to have at least as many slots as there are options.
        image.widths[optionIndex] = width;
        image.heights[optionIndex] = height;
        return rawsize;
    }

    /**********************************Export part********************************************/
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // what 0 and 1 report success or failure, with obj holding the video position as an
            // Integer; what 2 carries the size as a Long in obj and the position in arg1; what 3
            // re-enables the compress button after a delay.
            switch (msg.what) {
                case 0:
                    successCount++;
                    int pos = (int) msg.obj;
                    ImageDetailInfo image = images.get(pos);
                    // Status 0 marks success and 1 marks failure, as also used in the export
                    // listener.
                    image.status = 0;

                    // 压缩成功，插入到压缩列表
                    String path = image.outputPath;
                    String oriPath = null;
                    if (deleteOriginal) {
                        oriPath = image.path;
                    }
                    // The original path is passed only when deletion was chosen; the position and
                    // this handler go along with the output path.
                    VideoEditorApplication.getInstance().addVideoToLibrary(path, false, 0, pos, messageHandler, oriPath);

                    // Chaining happens here: the next video starts only when this one is not the
                    // last, so a batch runs strictly one at a time.
                    if (pos < videoCount - 1) {
                        compressVideoAt(pos + 1);
                    }
                    break;
                case 1:
                    failCount++;
                    int pos2 = (int) msg.obj;
                    ImageDetailInfo image2 = images.get(pos2);
                    image2.status = 1;

                    if (pos2 < videoCount - 1) {
                        compressVideoAt(pos2 + 1);
                    }
                    break;
                case 2:
                    // obj must be a Long, since the cast unboxes it.
                    long size = (long) msg.obj;
                    exportedSize += size;
                    int id = msg.arg1;
                    images.get(id).outputSize = size;
                    break;
                case 3:
                    // 按分辨率延迟恢复按钮
                    if (selectedResolution.width <= 720 && selectedResolution.height <= 720) {
                        messageHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                compressButton.setEnabled(true);
                            }
                        }, 2000);
                    } else {
                        compressButton.setEnabled(false);
                        messageHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                compressButton.setEnabled(true);
                            }
                        }, 3000);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void startCompress() {
        if (selectedResolution != null) {
            // check space available
            long outputSize = selectedResolution.size / 1024 + 51200;
            // Location 2 is used when the application stores on the SD card, otherwise 1.
            int location = VideoEditorApplication.isStoredOnSdCard() ? 2 : 1;
            long availableSize = Tools.getStorageFreeKb(location);
            Tools.showExportSpaceInfo(availableSize, outputSize, selectedResolution.width, selectedResolution.height, 0);
            if (outputSize > availableSize) {
                // Without a writable SD card there is no other location to offer, so only the
                // low-space toast is shown.
                if (!VideoEditorApplication.sdCardWritable) {
                    ToastUtil.show(R.string.compress_tips_exporting_low_memory, -1, 1);
                    return;
                }
                int tipStringId;
                int dialogMode;

                // Checks the free space of the other location to decide whether offering a switch
                // makes sense.
                if (location == 1) {
                    availableSize = Tools.getStorageFreeKb(2);
                    tipStringId = R.string.export_not_enough_space_change_config_tip_sd_udisk;
                    dialogMode = 1;
                } else {
                    availableSize = Tools.getStorageFreeKb(1);
                    tipStringId = R.string.export_not_enough_space_change_config_tip_udisk_sd;
                    dialogMode = 0;
                }
                // After the switch dialog the compression waits for the user's next tap.
                if (outputSize < availableSize) {
                    StorageConfigDialog.show(TrimBatchCompress.this, tipStringId,
                            dialogMode);
                    return;
                } else {
                    ToastUtil.show(R.string.compress_tips_exporting_low_memory, -1, 1);
                    return;
                }
            }
            // The outputs were named on the storage chosen when the screen opened; after a
            // switch they are named again on the other one.
            File chosenDir = new File(FileManager.getDcimDirFor(3));
            // File.equals compares the abstract paths, so a change of storage since the screen
            // opened is detected here.
            if (!outputDir.equals(chosenDir)) {
                outputDir = chosenDir;
                outputDir.mkdirs();
                for (ImageDetailInfo image : images) {
                    image.outputPath = outputPathFor(image);
                }
            }
            selectedName = selectedResolution.name;
            // Finds the chosen name's position; with options 640P, 480P, 360P… and 480P chosen,
            // selectedIndex is 1.
            for (int index = 0; index < resolutionOptions.size(); index++) {
                String resname = resolutionOptions.get(index);
                if (selectedName.equals(resname)) {
                    selectedIndex = index;
                    break;
                }
            }
            // videoCount is fixed from the list here; an empty list makes compressVideoAt(0) throw
            // IndexOutOfBoundsException.
            videoCount = images.size();
            compressVideoAt(0);
            //每次选择压缩后，清除填充模式
            VideoEditorApplication.fillMode = 0;
        }
    }

    /**
     * A base name accepted by NameValidator yields a trim-style name derived from it, otherwise a
     * generated output name; both end in .mp4.
     */
    private String outputPathFor(ImageDetailInfo image) {
        if (NameValidator.isValid(FileUtil.getBaseName(image.name))) {
            return outputDir + "/" + FileManager.getTrimFileName(context, ".mp4", image.name, 0);
        } else {
            return outputDir + "/" + FileManager.getOutputFileName(context, ".mp4", "");
        }
    }

    /**
     * Reads the dimensions prepared for the chosen option, and passes the image's rotation value
     * in exportVideo's endTime position, with startTime 0.
     */
    private void compressVideoAt(int pos) {
        ImageDetailInfo videoInfo = images.get(pos);
        ArrayList<String> path = new ArrayList<String>();
        path.add(videoInfo.path);
        exportVideo(0, 1, 0, videoInfo.rotation, videoInfo.outputPath,
                path, videoInfo.widths[selectedIndex], videoInfo.heights[selectedIndex], pos);
    }

    private void exportVideo(int type, int editType, int startTime, int endTime,
                             String outputPath, ArrayList<String> path, int width, int height, int pos) {
        // Builds the edit data for a single source path with the given output path and target
        // size.
        SerializeEditData data = Tools.buildVideoEditData(TrimBatchCompress.this, type, path, outputPath, "", startTime, endTime, width, height, 0);

        // Positions after 0 reuse the exporter that runExport created for video 0, so video 0 must
        // always be started first.
        if (pos > 0) {
            exporter.startBatchExport(data, pos);
        } else {
            runExport(data, editType);
        }
    }

    private void runExport(final SerializeEditData data, final int editType) {

        // Posted to messageHandler, so the exporter is created and started on that handler's
        // thread after the current work finishes.
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                // The batch length is passed so the exporter is set up for all videos, not just
                // the first.
                exporter = new Tools(TrimBatchCompress.this, exportType, null, editorType, "compress", messageHandler, videoCount);

                // start actual export work
                exporter.startBatchExport(data, 0);
                // When the exporter is not ready, a failure toast is shown and the screen closes
                // instead of showing the export dialog.
                if (exporter.isExportReady) {
                    exporter.showExportDialog(TrimBatchCompress.this);
                } else {
                    ToastUtil.show(context.getResources().getString(R.string.export_output_faild), -1, 1);
                    finish();
                }

                // The listener is attached after the first export has started.
                exporter.setExportListener(new Tools.ExportListener() {
                    @Override
                    public void onExportFinished(String path, boolean isSucc, int idx, MediaDatabase database) {
                        if (images.size() > 5) {
                        }
                        // 最后一个视频导出完成时更新其状态
                        if (idx == videoCount - 1) {
                            // images.size() - 1 equals videoCount - 1 here, because videoCount was
                            // taken from images.size().
                            ImageDetailInfo lastInfo = images.get(images.size() - 1);
                            if (isSucc) {
                                long size = FileUtil.getFileSize(path);
                                exportedSize += size;
                                lastInfo.outputSize = size;
                                lastInfo.status = 0;
                                // 压缩成功，插入到压缩列表
                                String oriPath = null;
                                if (deleteOriginal) {
                                    oriPath = lastInfo.path;
                                }
                                VideoEditorApplication.getInstance().addVideoToLibrary(path, false, 0, 0, null,
                                        oriPath);
                                // Creating the scanner registers the new file with the media
                                // store.
                                new MediaScanner(context, new File(path));
                                successCount++;
                            } else {
                                lastInfo.status = 1;
                                failCount++;
                            }
                        }

                        // 调起分享
                        MainActivity.needRefresh = true;
                        // This runs whatever idx is, after the last-video update above.
                        Intent intent = new Intent();
                        intent.setClass(context, ShareResultActivity.class);
                        intent.putExtra("export2share", true);
                        intent.putExtra("trimOrCompress", true);
                        intent.putExtra("exporttype", exportType);
                        intent.putExtra("editorType", editorType);
                        intent.putExtra("editTypeNew", editType);
                        intent.putExtra("date", database);
                        intent.putExtra("isBatchCompress", true);
                        intent.putExtra("total_size", totalSize);
                        intent.putExtra("compress_export_total_size", exportedSize);
                        // The result list is handed over through a static field rather than the
                        // intent.
                        ShareResultActivity.batchImages = images;
                        intent.putExtra("success_count", successCount);
                        // failCount is recomputed as videoCount minus successCount, replacing the
                        // counted value; five videos with four successes give 1.
                        failCount = videoCount - successCount;
                        intent.putExtra("fail_count", failCount);
                        intent.putExtra("base_path", outputDir.getPath());
                        intent.putExtra("isDeleteOriginal", deleteOriginal);
                        context.startActivity(intent);
                        // The earlier chooser screen is closed if it still exists, then this
                        // activity finishes.
                        if (EditorChooseBatchCompress.instance != null && !EditorChooseBatchCompress.instance.isFinishing()) {
                            EditorChooseBatchCompress.instance.finish();
                        }
                        ((Activity) context).finish();
                    }
                });
            }
        });

    }

}
