/*
 * Lets the user browse on-device media folders, open one as a thumbnail grid and pick up to ten
 * videos, then hands them to TrimBatchCompress for batch compression. Folder lists are queried on
 * worker threads through MediaLoader and cached in the static MainActivity.selectedItems and
 * MainActivity.loadType, so a later instance can reuse them without a new query. Grid taps go
 * through canSelectClip and toggle entries in selectedClips, while picker, camera and test-menu
 * results go through addClipToEditor. That method either launches a single-clip tool, when
 * bottom_show is "false", or adds or removes the clip in the MediaDatabase that the storyboard
 * shows. Worker threads return their results through handler, which was created on the main
 * thread, and views are changed only inside the posted runnables.
 */
package com.pelvarel.videoconverter.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pelvarel.videoconverter.R;
import com.pelvarel.videoconverter.UserPreferences;
import com.pelvarel.videoconverter.VideoEditorApplication;
import com.pelvarel.videoconverter.adapter.EditListAdapter;
import com.pelvarel.videoconverter.adapter.GridViewDetailAdapter;
import com.pelvarel.videoconverter.imagecache.DownloadConfig;
import com.pelvarel.videoconverter.imagecache.MediaLoader;
import com.pelvarel.videoconverter.imagecache.MediaScanner;
import com.pelvarel.videoconverter.manager.FileManager;
import com.pelvarel.videoconverter.tool.ActivityHelper;
import com.pelvarel.videoconverter.tool.EditorItem;
import com.pelvarel.videoconverter.tool.ImageDetailComparator;
import com.pelvarel.videoconverter.tool.ImageDetailInfo;
import com.pelvarel.videoconverter.tool.LoadingDialog;
import com.pelvarel.videoconverter.tool.Logger;
import com.pelvarel.videoconverter.tool.TipPopup;
import com.pelvarel.videoconverter.tool.ToastUtil;
import com.pelvarel.videoconverter.util.DeviceInfo;
import com.pelvarel.videoconverter.util.DialogUtils;
import com.pelvarel.videoconverter.util.FileUtil;
import com.pelvarel.videoconverter.view.StoryBoardView;
import com.obsavel.videoeditor.activity.Tools;

import hl.productor.fxlib.EffectLib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.stagex.danmaku.helper.SystemUtility;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;

/**
 * The activity is its own listener for pager pages, list and grid clicks, long clicks, the tab
 * radio group and storyboard clip changes. onItemClick and onItemLongClick tell their sources
 * apart by view id.
 */
public class EditorChooseBatchCompress extends BaseActivity implements ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, RadioGroup.OnCheckedChangeListener, StoryBoardView.ClipChangeListener
{
    private final String logTag = "EditorChooseActivityCompress";
    /**
     * Starts as "video" but is overwritten from the "load_type" intent extra in initFromIntent,
     * which can leave it null, and again from saved state in onCreate. The code compares it with
     * "video", "image" and "image/video".
     */
    private String loadType = "video";
    private String editorType;
    /**
     * Taken from the "bottom_show" extra. "false" hides the storyboard and makes addClipToEditor
     * launch a single-clip tool. "true" is one of the conditions for showing the test menu item.
     */
    private String bottomShow;
    private String outputDir;
    /**
     * Footer of the folder list that holds the manual-search entry. loadMediaList hides it while a
     * query runs and shows it again when the result is posted.
     */
    private ViewGroup tailLayout;
    /**
     * Adapter for the folder list. Its items are the same list object as
     * MainActivity.selectedItems, so sorting or editing that list changes what this adapter shows.
     */
    private EditListAdapter folderAdapter;
    private ListView folderListView;
    /**
     * One adapter instance is set on both dateGridView and sizeGridView. The sort type only
     * decides which of the two grids is visible.
     */
    private GridViewDetailAdapter clipAdapter;
    private GridView dateGridView;
    private GridView sizeGridView;
    private LinearLayout navBar = null;
    private ViewPager viewPager;
    private RadioGroup navRadioGroup;
    /**
     * Holds exactly three titles. Its length sets the pager's page count and the width of the tab
     * indicator.
     */
    private String[] tabTitles;
    /**
     * Left x position of the previously checked tab. The indicator's slide animation starts from
     * this value, and it is updated after each tab change.
     */
    private int lastNavX = 0;
    /**
     * Compared with Gravity.CENTER in setupTabs and onCheckedChanged. With this CENTER_HORIZONTAL
     * value those comparisons are false, so the left-margin reset in onCheckedChanged does not
     * run.
     */
    private int indicatorGravity = Gravity.CENTER_HORIZONTAL;
    private ImageView navIndicator;
    /**
     * True only when the "type" extra is "input". In that case the head and tail append clips are
     * not stripped, and reloadCurrentFolder marks clips that are already in the database as
     * selected.
     */
    private boolean fromInput;
    private TextView nextButton;
    private StoryBoardView storyBoardView;
    private View folderDetailView;

    private Toolbar toolbar;
    int selectionMode = 1;
    /**
     * The folder opened most recently from the list. onClipRemoved compares its id to decide
     * whether the visible grid must be refreshed.
     */
    private EditorItem currentFolder;
    private Context context;
    public static EditorChooseBatchCompress instance = null;
    private boolean momentType;

    /**
     * Read from the "contest_id" extra, defaulting to 0, and only forwarded to EditorActivity.
     */
    private int contestId;

    final HashMap<String, LinkedList<String>> pathsByFolder = new HashMap();
    /**
     * The clip list shown on the storyboard. Saved state takes precedence over the intent extra,
     * and a new empty database is created when neither exists.
     */
    private MediaDatabase mediaDatabase = null;
    /**
     * Drives onPrepareOptionsMenu: sort, refresh and test items are considered only while a
     * folder's grid is open.
     */
    private boolean folderOpened = false;

    private boolean testMenuShown = false;

    private LoadingDialog loadingDialog;
    /**
     * Index into MainActivity.selectedItems of the open folder. reloadCurrentFolder reads it on a
     * worker thread, and showFolderClips checks it against the list size before writing back.
     */
    private int currentFolderIndex;
    private int mediaType = 1;// 默认载入所有类型

    private int popupDelayTime = 0;

    /**
     * Set false in onPause and set true on every focus change, including a loss of focus. The
     * delayed long-press tip checks it before showing.
     */
    private boolean hasWindowFocus = false;
    /**
     * Makes the storyboard long-press tip a one-time attempt per activity instance, taken when the
     * database first holds two or more clips.
     */
    boolean longPressHintShown;

    /**
     * Static so that other screens can read whether selections or clip order changed here.
     * onCreate resets it, and most selection paths set it.
     */
    public static boolean needsRefresh = false;

    /**
     * True only when saved state carried a record path that FileUtil.isValidPath accepts. It makes
     * onCreate add that capture and makes initFolderList keep the cached folders' selection marks.
     */
    private boolean recordPathValid;

    private int pendingCount = 0;
    private boolean isFirstNav = true;

    private DisplayImageOptions imageOptions;
    /**
     * The long-press preview. The grids' touch listeners dismiss it on ACTION_UP, so it is visible
     * only while the finger stays down.
     */
    private Dialog previewDialog;
    /**
     * Layout params of the tab indicator. setupTabs sets their width to screen width divided by
     * the tab count, and onCheckedChanged may reset their left margin.
     */
    private ViewGroup.MarginLayoutParams indicatorParams;

    /**
     * Chosen clips keyed by path. LinkedHashMap keeps tap order, which becomes the order of the
     * list handed to TrimBatchCompress. onItemClick caps it at 10 entries.
     */
    private LinkedHashMap<String, ImageDetailInfo> selectedClips = new LinkedHashMap<>();
    /**
     * Label shows "(count/10)". The background switches to the enabled selector when at least one
     * clip is chosen.
     */
    private Button nextOptionButton;

    private RelativeLayout bannerLayout;

    /**
     * Created during construction on the main thread, so runnables posted from worker threads run
     * where views may be touched. Message 1 closes the loading dialog, opens MyStudioActivity and
     * finishes this screen. Message 2 only closes the dialog.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case 1:
                    // The isFinishing check keeps dismiss from running on a window that is being
                    // torn down. The try/catch swallows any failure from dismiss itself.
                    if (loadingDialog != null && !EditorChooseBatchCompress.this.isFinishing() && loadingDialog != null
                            && loadingDialog.isShowing())
                    {
                        try
                        {
                            loadingDialog.dismiss();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // The studio screen is started with REQUEST_CODE 1 and this activity finishes,
                    // so Back from the studio does not return here.
                    final Intent intent = new Intent(context, MyStudioActivity.class);
                    intent.putExtra("REQUEST_CODE", 1);
                    startActivity(intent);
                    EditorChooseBatchCompress.this.finish();
                    break;
                case 2:
                    // Sent by the next button's wait thread, either once the database reports its
                    // picture cache finished or after the 20-second limit.
                    if (loadingDialog != null && !EditorChooseBatchCompress.this.isFinishing() && loadingDialog != null
                            && loadingDialog.isShowing())
                    {
                        try
                        {
                            loadingDialog.dismiss();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Order matters here. initFromIntent must run before setupTabs and setupToolbar because
        // both read editorType and bottomShow. setupToolbar must run before initFolderList because
        // it looks up folderListView and bannerLayout, which initTailView and initFolderList use.
        super.onCreate(savedInstanceState);
        needsRefresh = false;
        setContentView(R.layout.editorchoose_activity_compress);
        // The native library is loaded up front because the dimension probes in openFolder,
        // reloadCurrentFolder and canSelectClip call into it.
        Tools.loadFfmpegLibrary();
        // The static reference exposes this instance to other classes until another creation
        // replaces it or it is destroyed.
        instance = this;
        context = this;
        isFirstNav = true;

        // RGB_565 uses 2 bytes per pixel instead of 4, halving preview bitmap memory. Memory and
        // disk caching let repeated long-press previews of the same file reuse the decoded image.
        imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisk(true).considerExifParams(false).resetViewBeforeLoading(false).build();

        outputDir = DeviceInfo.getOutputPath();

        recordPathValid = false;
        initFromIntent();
        String recordPath = null;
        // On recreation the saved database replaces the one initFromIntent read from the intent,
        // and the saved load type replaces the intent's value.
        if (savedInstanceState != null)
        {
            mediaDatabase = (MediaDatabase) savedInstanceState.getSerializable("serializableImgData");
            recordPath = savedInstanceState.getString("recordPath");
            loadType = savedInstanceState.getString("load_type");
            if (recordPath != null)
            {
                if (FileUtil.isValidPath(recordPath))
                {
                    recordPathValid = true;
                }
                // MainActivity.defaultUri is set only when it is still null, so a URI already
                // created for a pending capture is not overwritten.
                if (loadType != null && MainActivity.defaultUri == null)
                {// 设置MainActivity中的static
                    // defaultUri,拍摄的照片/视频路径Uri。
                    setRecordUri(recordPath);
                }
            }
        }

        setupTabs();
        setupToolbar();
        initFolderList();
        closeFolder(true);// 关闭文件夹
        popupDelayTime = getResources().getInteger(R.integer.popup_delay_time);

        // After recreation the capture recorded before the restart is added to the storyboard,
        // unless the restored database already contains it.
        if (recordPathValid)
        {
            // Locks on the application object, the same lock onActivityResult uses for its capture
            // path, so the membership check and the add happen as one step.
            synchronized (VideoEditorApplication.getInstance())
            {
                if (mediaDatabase != null)
                {

                    ArrayList<MediaClip> clipList = mediaDatabase.getClipArray();
                    // This flag ends true when recordPath is not yet among the clips, and also
                    // when the clip list is null or empty. It ends false only when a clip with that
                    // path is found. Only in the true case is the recorded file added, so the same
                    // capture is never added twice.
                    boolean isNewClip = (clipList == null || clipList.size() <= 0);
                    if (!isNewClip)
                    {
                        Iterator<MediaClip> iterator = clipList.iterator();
                        while (iterator.hasNext())
                        {
                            MediaClip clip = iterator.next();
                            if (clip.path.equals(recordPath))
                            {
                                isNewClip = false;
                                break;
                            }
                            else
                            {
                                isNewClip = true;
                            }
                        }
                    }
                    if (isNewClip)
                    {
                        needsRefresh = true;
                        addClipFromPath(recordPath);
                    }
                    else
                    {
                        // The capture is already in the database, so only the storyboard is
                        // redrawn from the restored clips.
                        storyBoardView.setData(mediaDatabase.getClipArray());
                    }
                }
            }
        }
        if (mediaDatabase != null)
        {
            // Called whenever a database exists, after any capture has been added. The state it
            // clears is what isCachePictrueFinished reports, and the next button's wait loop polls
            // that.
            mediaDatabase.clearCachePictrueFinished();
        }
    }

    /**
     * A null path leaves MainActivity.defaultUri unchanged. Otherwise the path string is parsed
     * as-is into a URI.
     */
    private void setRecordUri(String recordPath)
    {
        if (recordPath != null)
        {
            MainActivity.defaultUri = Uri.parse(recordPath);
        }
    }

    /**
     * Creates a new capture URI when none exists, so calling it has a side effect. The result is
     * "" when external storage is not mounted, when no DCIM directory is returned, or when the URI
     * has no path.
     */
    private String getRecordPath()
    {
        if (MainActivity.defaultUri == null)
        {
            MainActivity.defaultUri = createOutputUri(loadType);
            if (null == MainActivity.defaultUri)
            {
                return "";
            }
        }
        String recordPath = "";
        if (null != MainActivity.defaultUri.getPath())
        {
            recordPath = MainActivity.defaultUri.getPath();
        }
        return recordPath;
    }

    /**
     * Stores the keys onCreate reads back. Because getRecordPath may create a new capture URI,
     * saving state can also prepare a new camera file name.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        Logger.debug(logTag, "onSaveInstanceState===>");
        super.onSaveInstanceState(outState);
        outState.putString("load_type", loadType);
        outState.putString("recordPath", getRecordPath());
        outState.putSerializable("serializableImgData", mediaDatabase);
    }

    /**
     * Reads the launch extras into fields. The directory from FileManager.getDcimDirFor(3) is
     * created first because it is passed to any new MediaDatabase built here.
     */
    private void initFromIntent()
    {
        contestId = getIntent().getIntExtra("contest_id", 0);

        String path = FileManager.getDcimDirFor(3);
        String projectPath = VideoEditorApplication.getWorkspaceDir();
        File f = new File(path);
        if (!f.exists())
        {
            f.mkdirs();
        }

        applyThemeId = getIntent().getIntExtra("apply_new_theme_id", 0);
        // A database passed in by the caller is reused, with its clips. Otherwise an empty one is
        // built on the directory above and the workspace directory.
        mediaDatabase = (MediaDatabase) getIntent().getSerializableExtra("serializableImgData");
        if (mediaDatabase == null)
        {
            mediaDatabase = new MediaDatabase(path, projectPath);
        }

        String type = getIntent().getStringExtra("type");
        if ("input".equals(type))
        {
            fromInput = true;
        }
        else
        {
            // Outside "input" mode, append clips at either end are taken out of the list and kept
            // in tailClip and headClip. This runs only with more than one clip. The tail is
            // checked first, and the head only if more than one clip remains. Example: three clips
            // with append clips first and last leave one clip. Two clips that are both append
            // clips lose only the tail, and headClip stays null.
            fromInput = false;
            if (mediaDatabase != null)
            {
                ArrayList<MediaClip> clipArray = mediaDatabase.getClipArray();
                if (clipArray != null && clipArray.size() > 1)
                {
                    tailClip = clipArray.get(clipArray.size() - 1);
                    if (tailClip.isAppendClip)
                    {
                        clipArray.remove(clipArray.size() - 1);
                    }
                    else
                    {
                        tailClip = null;
                    }

                    if (clipArray.size() > 1)
                    {
                        headClip = clipArray.get(0);
                        if (headClip.isAppendClip)
                        {
                            clipArray.remove(0);
                        }
                        else
                        {
                            headClip = null;
                        }
                    }
                    else
                    {
                        headClip = null;
                    }
                }
                else
                {
                    headClip = null;
                    tailClip = null;
                }
            }

        }

        if (mediaDatabase == null)
        {
            mediaDatabase = new MediaDatabase(path, projectPath);
        }

        momentType = getIntent().getBooleanExtra("momentType", false);

        // Values other than the three strings below leave mediaType at its default of 1, both
        // types.
        loadType = getIntent().getStringExtra("load_type");
        if ("video".equals(loadType))
        {
            mediaType = 2;
        }
        else if ("image".equals(loadType))
        {
            mediaType = 0;
        }
        else if ("image/video".equals(loadType))
        {
            mediaType = 1;
        }

        bottomShow = getIntent().getStringExtra("bottom_show");
        editorType = getIntent().getStringExtra("editortype");
        // "editor_photo" forces images whatever load_type asked for.
        if ("editor_photo".equals(editorType))
        {
            mediaType = 0;
        }
    }

    /**
     * Builds three tabs: all, video and photo. The tab bar is shown only for "editor_video" and
     * "editor_all". The indicator width is the first value of Tools.getScreenMetrics divided by
     * the tab count, so 1080 gives 360.
     */
    public void setupTabs()
    {
        tabTitles = new String[3];
        tabTitles[0] = getResources().getString(R.string.clips_all);
        tabTitles[1] = getResources().getString(R.string.clips_video);
        tabTitles[2] = getResources().getString(R.string.clips_photo);

        navBar = (LinearLayout) findViewById(R.id.ll_clip_choose_nav_bar);
        if (editorType.equals("editor_video") || editorType.equals("editor_all"))
        {
            navBar.setVisibility(View.VISIBLE);
        }
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // A limit of 2 keeps all three pages alive on either side of the current page, so swiping
        // does not recreate them.
        viewPager.setOffscreenPageLimit(2);
        navIndicator = (ImageView) findViewById(R.id.clip_choose_nav_indicator);

        navRadioGroup = (RadioGroup) findViewById(R.id.clip_choose_nav_bar);
        navRadioGroup.setOnCheckedChangeListener(this);
        int tabCount = tabTitles.length;

        int indicatorWidth = (int) (Tools.getScreenMetrics(this)[0] / tabCount);

        indicatorParams = (ViewGroup.MarginLayoutParams) navIndicator.getLayoutParams();
        indicatorParams.width = indicatorWidth;

        ClipPagerAdapter pagerAdapter = new ClipPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Both branches apply the computed width and start on page 0, whatever the gravity.
        if (indicatorGravity == Gravity.CENTER)
        {
            navIndicator.setLayoutParams(indicatorParams);
            viewPager.setCurrentItem(0);
        }
        else
        {
            navIndicator.setLayoutParams(indicatorParams);
            viewPager.setCurrentItem(0);
        }
        // The page listener is registered after the first setCurrentItem, so that call cannot
        // trigger onPageSelected and the folder reload it would start.
        viewPager.setOnPageChangeListener(this);
    }

    /**
     * Wires the toolbar, the storyboard, both action buttons, both grids and the banner. The
     * toolbar must be set as the support action bar before getSupportActionBar returns it.
     */
    public void setupToolbar()
    {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.chooseclip);
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);// 显示返回键
        toolbar.setNavigationIcon(R.drawable.ic_back_white);

        storyBoardView = (StoryBoardView) findViewById(R.id.choose_storyboard_view);
        nextButton = (TextView) findViewById(R.id.btn_next_editor_choose);
        storyBoardView.setOnDeleteClipListener(this);
        // Registers this activity with the application so onClipChanged and onClipRemoved are
        // called when clips change elsewhere.
        VideoEditorApplication.getInstance().setClipChangeListener(this);
        if (mediaDatabase != null && mediaDatabase.getClipArray() != null)
        {
            storyBoardView.setData(mediaDatabase.getClipArray());
        }
        storyBoardView.getSortClipGridView().setOnItemClickListener(this);

        // With no clips it shows a toast. When the database's picture cache is not finished, it
        // shows the loading dialog and waits on a worker thread. When the cache is already
        // finished, this listener does nothing further.
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (mediaDatabase.getClipArray().size() == 0)
                {
                    ToastUtil.show(getResources().getString(R.string.addimg_ok_info), -1, Toast.LENGTH_LONG);
                }
                else
                {
                    if (mediaDatabase.isCachePictrueFinished() == false)
                    {
                        if (loadingDialog == null)
                        {
                            loadingDialog = LoadingDialog.create(EditorChooseBatchCompress.this);
                        }
                        if (EditorChooseBatchCompress.this == null)
                        {
                            return;
                        }
                        if (!isFinishing() && loadingDialog != null)
                        {
                            loadingDialog.show();
                        }
                        new Thread(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                int time = 0;
                                // Polls every 100 ms and gives up after 200 polls, about 20
                                // seconds. An interrupt returns without sending the dismiss
                                // message.
                                while (!mediaDatabase.isCachePictrueFinished())
                                {
                                    time++;
                                    try
                                    {
                                        Thread.sleep(100);
                                    }
                                    catch (InterruptedException e)
                                    {
                                        e.printStackTrace();
                                        return;
                                    }
                                    if (time == 200)
                                    {
                                        break;
                                    }
                                }
                                handler.sendEmptyMessage(2);
                            }
                        }).start();
                    }
                }
            }
        });

        folderListView = (ListView) findViewById(R.id.editor_list);
        folderListView.setOnItemClickListener(this);
        folderDetailView = findViewById(R.id.folder_detail);
        dateGridView = (GridView) findViewById(R.id.gv_by_date);
        dateGridView.setOnItemClickListener(this);
        dateGridView.setOnItemLongClickListener(this);
        // Releasing the finger closes the long-press preview. Returning false lets the grid still
        // handle its normal click and long-click detection.
        dateGridView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    if (EditorChooseBatchCompress.this != null && !EditorChooseBatchCompress.this.isFinishing()
                            && previewDialog != null && previewDialog.isShowing())
                    {
                        previewDialog.dismiss();
                    }
                }
                return false;
            }
        });

        sizeGridView = (GridView) findViewById(R.id.gv_by_size);
        sizeGridView.setOnItemClickListener(this);
        sizeGridView.setOnItemLongClickListener(this);
        sizeGridView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    if (EditorChooseBatchCompress.this != null && !EditorChooseBatchCompress.this.isFinishing()
                            && previewDialog != null && previewDialog.isShowing())
                    {
                        previewDialog.dismiss();
                    }
                }
                return false;
            }
        });

        storyBoardView.setMoveListener(moveListener);
        // In single-clip mode the storyboard is hidden and both grids take the full area, since
        // picks launch a tool instead of collecting clips.
        if ("false".equals(bottomShow))
        {
            storyBoardView.setVisibility(View.GONE);
            LinearLayout.LayoutParams fullSizeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                    .MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            dateGridView.setLayoutParams(fullSizeParams);
            sizeGridView.setLayoutParams(fullSizeParams);
        }

        nextOptionButton = (Button) findViewById(R.id.btn_next_option);
        // The counter starts at zero, and 10 matches the limit onItemClick enforces.
        String selectStr = getString(R.string.compress_btn_next_option) + "(0/10)";
        nextOptionButton.setText(selectStr);
        // Copies the chosen clips in tap order and sums their sizes, so clips of size 100 and 250
        // give total_size 350. The list goes to TrimBatchCompress through its static pendingImages
        // field, which must be set before the activity starts. This screen stays open.
        nextOptionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (selectedClips.size() > 0)
                {
                    ArrayList<ImageDetailInfo> clipList = new ArrayList<>();
                    long totalSelectedSize = 0L;
                    for (Map.Entry<String, ImageDetailInfo> entry : selectedClips.entrySet())
                    {
                        totalSelectedSize += entry.getValue().size;
                        clipList.add(entry.getValue());
                    }

                    TrimBatchCompress.pendingImages = clipList;
                    Intent intent = new Intent(context, TrimBatchCompress.class);
                    intent.putExtra("editor_type", editorType);
                    intent.putExtra("selected", 0);
                    intent.putExtra("total_size", totalSelectedSize);
                    startActivity(intent);
                }
                else
                {
                    ToastUtil.show(R.string.compress_next_no_video, -1, Toast.LENGTH_LONG);
                }
            }
        });

        bannerLayout = (RelativeLayout) findViewById(R.id.rl_banner_to_purchase);
        bannerLayout.setVisibility(View.GONE);
        bannerLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_editorchoosetab_activity, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {

        // The test item needs three things: an open folder, bottomShow equal to "true" and a
        // debuggable app. Because of the short-circuit, bottomShow is read only when a folder is
        // open.
        if (folderOpened && bottomShow.equals("true"))
        {
            if (Tools.isAppDebuggable(VideoEditorApplication.getInstance()))
            {
                MenuItem item;
                item = menu.findItem(R.id.action_test);
                item.setVisible(true);
                testMenuShown = true;
            }
            else
            {
                menu.findItem(R.id.action_test).setVisible(false);
            }
        }
        else
        {
            menu.findItem(R.id.action_test).setVisible(false);
        }

        // Sort and refresh make sense only for an open folder's grid, so they are hidden while the
        // folder list is showing.
        MenuItem sortItem = null;
        MenuItem refreshItem = null;
        if (folderOpened)
        {
            sortItem = menu.findItem(R.id.action_sort);
            sortItem.setVisible(true);
            refreshItem = menu.findItem(R.id.action_refresh);
            refreshItem.setVisible(true);
        }
        else
        {
            refreshItem = menu.findItem(R.id.action_refresh);
            refreshItem.setVisible(false);

            sortItem = menu.findItem(R.id.action_sort);
            sortItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_test:
                // Debug helper that sends every item of the open grid through addClipToEditor,
                // stopping when the counted total reaches 500. Example: with 498 clips, two more
                // items are tried. The count grows even when addClipToEditor rejects an item, so
                // fewer clips may actually be added.
                if (mediaDatabase != null && !isLaunching)
                {
                    if (clipAdapter != null && folderDetailView != null && folderDetailView.getVisibility() == View
                            .VISIBLE)
                    {
                        List<ImageDetailInfo> items = clipAdapter.getItems();
                        if (items != null && items.size() > 0)
                        {
                            needsRefresh = true;
                            int currentCount = mediaDatabase.getClipArray().size();
                            for (ImageDetailInfo clipInfo : items)
                            {
                                if (currentCount >= 500)
                                {
                                    break;
                                }
                                addClipToEditor(clipInfo);
                                currentCount++;
                            }
                        }
                    }
                }
                break;
            // The chosen sort is saved first because reloadCurrentFolder and showFolderClips read
            // it back from UserPreferences.
            case R.id.action_sort_sub_by_date:
                UserPreferences.setEditorChooseSortType(context, 0);
                reloadCurrentFolder();
                break;
            case R.id.action_sort_sub_by_size:
                UserPreferences.setEditorChooseSortType(context, 1);
                reloadCurrentFolder();
                break;
            case R.id.action_refresh:
                reloadCurrentFolder();
                break;
            default:
                break;
        }

        // Every item, including Home, also goes through the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null unless external storage is mounted and a DCIM directory exists. The file is
     * DCIM/Camera/IMG_yyyyMMdd_HHmmss.jpg for "image" and VID_yyyyMMdd_HHmmss.mp4 for anything
     * else. A file already there with that name is deleted. mkdir creates only the Camera level,
     * not missing parents.
     */
    public Uri createOutputUri(String loadType)
    {
        Uri saveUri = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            File storageDir = FileManager.getDcimDir();
            if (storageDir != null)
            {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                File cameraFile = null;
                if ("image".equals(loadType))
                {
                    cameraFile = new File(storageDir.getPath() + File.separator + "Camera" + File.separator + "IMG_" +
                            timeStamp + ".jpg");
                }
                else
                {
                    cameraFile = new File(storageDir.getPath() + File.separator + "Camera" + File.separator + "VID_" +
                            timeStamp + ".mp4");
                }
                try
                {
                    if (!cameraFile.getParentFile().exists())
                    {
                        cameraFile.getParentFile().mkdir();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                if (cameraFile.exists())
                {
                    cameraFile.delete();
                }
                saveUri = Uri.fromFile(cameraFile);
            }
        }
        return saveUri;
    }

    /**
     * Opens the system content picker, and onActivityResult handles its result under request code
     * 1001. In single-clip mode only video MIME types are offered. "editor_photo" replaces the
     * type with images after the other choices.
     */
    private void openFilePicker()
    {
        Intent intent = new Intent();
        if (bottomShow.equals("false"))
        {
            intent.setType("video/*;");
            String[] mimetypes =
                    {"video/*"};
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        }
        else
        {
            intent.setType("video/*;image/*");
        }
        if (editorType.equals("editor_photo"))
        {
            intent.setType("image/*");
        }
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 1001);
    }

    /**
     * Sort type 0 orders folders by clip count, largest first. Any other value orders them by
     * name. Example: counts 5 and 12 give 12 - 5 = 7, so the 5-clip folder goes after. A null
     * item, null clips or null name on the right returns -1. A null on the left only returns 1.
     */
    private void sortFolders(final int sortType, List<EditorItem> folders)
    {
        Collections.sort(folders, new Comparator()
        {

            @Override
            public int compare(Object lhs, Object rhs)
            {
                return compareItems((EditorItem) lhs, (EditorItem) rhs);
            }

            public int compareItems(EditorItem lhs, EditorItem rhs)
            {
                int ret = 1;
                if (sortType == 0)
                {
                    if (rhs == null || rhs.clips == null)
                    {
                        ret = -1;
                    }
                    else if (lhs != null && lhs.clips != null)
                    {
                        ret = rhs.clips.size() - lhs.clips.size();
                    }
                }
                else
                {
                    if (rhs == null || rhs.name == null)
                    {
                        ret = -1;
                    }
                    else if (lhs != null && lhs.name != null)
                    {
                        ret = lhs.name.compareTo(rhs.name);
                    }
                }
                return ret;
            }
        });
    }

    /**
     * Reuses the cached folder list when it was built for the same load type and is not empty.
     * Otherwise it starts a new query. initTailView runs first so the footer is added before the
     * adapter is set.
     */
    public void initFolderList()
    {
        initTailView();

        folderAdapter = new EditListAdapter(context);
        folderAdapter.setShowSize(true);
        folderListView.setAdapter(folderAdapter);

        if ((MainActivity.loadType != null && MainActivity.loadType.equals(loadType)) && MainActivity
                .selectedItems != null && MainActivity.selectedItems.size() > 0)
        {
            folderListView.setVisibility(View.VISIBLE);
            bannerLayout.setVisibility(View.GONE);
            // reset the selection state of the cached folders
            new Thread()
            {
                @Override
                public void run()
                {
                    if (!recordPathValid)
                    {
                        // Walks backwards so that removing an entry does not shift the indexes
                        // still to be visited. Entries of type -1 with sourceFlag 1 are dropped.
                        // Every other folder's clips lose their selection marks.
                        for (int i = MainActivity.selectedItems.size() - 1; i >= 0; i--)
                        {
                            EditorItem item = MainActivity.selectedItems.get(i);
                            if (item.type == -1)
                            {
                                if (item.sourceFlag == 1)
                                {
                                    MainActivity.selectedItems.remove(item);
                                }
                            }
                            else
                            {
                                for (ImageDetailInfo info : item.clips)
                                {
                                    if (info.selectedCount > 0)
                                    {
                                        info.selectedCount = 0;
                                    }
                                }
                            }
                        }
                    }

                    // The adapter must be updated on the main thread, so the worker posts it
                    // through handler.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            folderAdapter.setItems(MainActivity.selectedItems);
                        }
                    });
                }
            }.start();
        }
        else
        {
            loadMediaList(loadType, mediaType);
        }
    }

    /**
     * The footer's manual-search entry opens the file picker. Its spacer is a quarter of the
     * screen height, so 2400 px gives 600 px, which keeps the last folders scrollable above the
     * bottom controls.
     */
    private void initTailView()
    {
        tailLayout = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.choose_tail_layout,
                null);
        tailLayout.findViewById(R.id.ln_choose_manual_search).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                openFilePicker();
            }
        });
        View spaceView = tailLayout.findViewById(R.id.ln_choose_space);
        int height = getResources().getDisplayMetrics().heightPixels / 4;
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        spaceView.setLayoutParams(params);
        // The footer is added before initFolderList calls setAdapter, which older list view
        // versions require.
        folderListView.addFooterView(tailLayout);
    }

    /**
     * Shows the loading dialog and hides the footer, then queries in the background. The loadType
     * parameter is stored only into MainActivity.loadType, not into this activity's field. Both
     * success and failure close the dialog on the main thread.
     */
    private void loadMediaList(final String loadType, int mediaType)
    {
        if (loadingDialog == null)
        {
            loadingDialog = LoadingDialog.create(this);
        }
        if (tailLayout != null)
        {
            tailLayout.setVisibility(View.GONE);
        }
        if ((EditorChooseBatchCompress.this != null) && !isFinishing() && (loadingDialog != null))
        {
            loadingDialog.show();
        }
        // mediaType is 0 for images, 1 for both, 2 for video.
        queryFolders(mediaType, new DownloadConfig.ResultListener()
        {
            @Override
            public void onResult(final Object data)
            {
                // The list object itself becomes the shared cache, so folderAdapter and
                // MainActivity.selectedItems refer to the same list.
                final List<EditorItem> items = (List<EditorItem>) data;
                MainActivity.loadType = loadType;
                MainActivity.selectedItems = items;

                // The listener runs on the query thread. handler was created on the main thread,
                // so view updates are posted through it.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (tailLayout != null)
                        {
                            tailLayout.setVisibility(View.VISIBLE);
                        }
                        folderAdapter.setItems(MainActivity.selectedItems);
                        hideLoadingDialog();
                    }
                });
            }

            @Override
            public void onMessage(String msg)
            {
                Logger.error(logTag, " loadExtractClipDate 查询出错！");
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        hideLoadingDialog();
                    }
                });
            }

        });
    }

    /**
     * Lists media and sorts it on a new thread, using the folder sort type from ActivityHelper. A
     * null list or any exception is reported through onMessage("ERROR"), so the listener is called
     * exactly once per query.
     */
    public void queryFolders(final int mediaType, final DownloadConfig.ResultListener listener)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    long starttime = System.currentTimeMillis();
                    List<EditorItem> folders = MediaLoader.listMedia(context, mediaType);
                    Logger.debug(logTag, "query start time==" + (System.currentTimeMillis() - starttime));
                    starttime = System.currentTimeMillis();
                    sortFolders(ActivityHelper.getSortType(EditorChooseBatchCompress.this), folders);
                    Logger.debug(logTag, "sort first ==" + (System.currentTimeMillis() - starttime));

                    if (folders != null)
                    {
                        listener.onResult(folders);
                    }
                    else
                    {
                        listener.onMessage("ERROR");
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    listener.onMessage("ERROR");
                }

            }
        }).start();
    }

    /**
     * Besides closing the dialog, it shows the folder list again if something had hidden it, and
     * hides the banner with it.
     */
    private void hideLoadingDialog()
    {
        // 做一次非空判断，防止dialog还没有加载出来，就跳转到其他页面
        if (loadingDialog != null && !EditorChooseBatchCompress.this.isFinishing() && loadingDialog != null && loadingDialog.isShowing())
        {
            try
            {
                loadingDialog.dismiss();
                if (folderListView != null && folderListView.getVisibility() == View.GONE)
                {
                    folderListView.setVisibility(View.VISIBLE);
                    bannerLayout.setVisibility(View.GONE);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Re-queries only the open folder, with media type 2, and rebuilds its clip list on a worker
     * thread. The result is accepted only if it has at least the cached count minus 20 clips. With
     * 50 cached clips, 30 are accepted but 29 give null, and the grid keeps its old contents.
     */
    private void reloadCurrentFolder()
    {
        if (loadingDialog == null)
        {
            loadingDialog = LoadingDialog.create(this);
        }
        loadingDialog.show();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                List<ImageDetailInfo> clips = null;
                long starttime = System.currentTimeMillis();
                try
                {
                    EditorItem folder = MainActivity.selectedItems.get(currentFolderIndex);
                    String name = folder.name;
                    String path = folder.path;
                    int cachedCount = 0;
                    if (folder.clips != null)
                    {
                        cachedCount = folder.clips.size();
                    }
                    List<EditorItem> folders = MediaLoader.listMedia(context, 2, name, path);
                    if (folders != null && folders.size() > 0 && folders.get(0).clips != null && folders.get(0).clips
                            .size() >= (cachedCount - 20))
                    {
                        clips = folders.get(0).clips;
                        Collections.sort(clips, new ImageDetailComparator());
                        if (fromInput && mediaDatabase != null && mediaDatabase.getClipArray() != null &&
                                mediaDatabase.getClipArray().size() > 0)
                        {

                            for (MediaClip mediaClip : mediaDatabase.getClipArray())
                            {
                                // A clip's folder is its path up to the last separator, so
                                // /a/b/c.mp4 gives /a/b, compared with the reloaded folder's path.
                                String clipFolder = mediaClip.path.substring(0, mediaClip.path.lastIndexOf(File.separator));
                                if (path.equals(clipFolder))
                                {
                                    for (ImageDetailInfo info : clips)
                                    {
                                        // Only unmarked items are set to 1, so an existing higher
                                        // count is left as it is.
                                        if (info.path.equals(mediaClip.path) && info.selectedCount == 0)
                                        {
                                            info.selectedCount = 1;
                                        }
                                    }
                                }
                            }
                        }
                        for (ImageDetailInfo info : clips)
                        {
                            // The fresh items replace the chosen ones, so the choice is marked
                            // again.
                            if (selectedClips.containsKey(info.path))
                            {
                                info.selectedCount = 1;
                            }
                            if (info.width == null && info.path != null)
                            {
                                // The probe runs twice per clip, once for each dimension. Its
                                // values are stored as strings so that a later pass can skip clips
                                // whose width is already set.
                                info.width = Tools.getVideoRealWidthHeight(info.path)[0] + "";
                                info.height = Tools.getVideoRealWidthHeight(info.path)[1] + "";
                            }
                        }
                    }
                    else
                    {
                        clips = null;
                    }
                    Logger.debug(logTag, "query start time==" + (System.currentTimeMillis() - starttime));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // Always called, also with null after an exception or a rejected result, so the
                // loading dialog is closed in every case.
                showFolderClips(clips);
            }
        }).start();
    }

    /**
     * Runs on the main thread through handler. A non-empty list replaces the cached folder's clips
     * if the index is still in range, then picks the grid for the current sort type and reloads
     * the adapter. An empty or null list only logs.
     */
    private void showFolderClips(final List<ImageDetailInfo> clips)
    {

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (loadingDialog != null && loadingDialog.isShowing())
                {
                    loadingDialog.dismiss();
                }
                if (null != clips && clips.size() > 0)
                {
                    if (MainActivity.selectedItems != null && currentFolderIndex < MainActivity
                            .selectedItems.size())
                    {
                        MainActivity.selectedItems.get(currentFolderIndex).clips = clips;
                    }

                    if (clipAdapter != null)
                    {
                        int sortType = UserPreferences.getEditorChooseSortType(context);
                        if (sortType == 0)
                        {
                            sizeGridView.setVisibility(View.GONE);
                            dateGridView.setVisibility(View.VISIBLE);
                        }
                        else if (sortType == 1)
                        {
                            sizeGridView.setVisibility(View.VISIBLE);
                            dateGridView.setVisibility(View.GONE);
                        }
                        clipAdapter.setItems(clips, sortType);
                    }
                }
                else
                {
                    Logger.debug(logTag, "查询出错！");
                }
            }
        });
    }

    /**
     * Swaps the folder list for the detail grids and builds a fresh adapter for the folder with
     * the saved sort type. Dimension probing runs in the background afterwards. folderOpened is
     * set before invalidateOptionsMenu so the menu shows sort and refresh.
     */
    public void openFolder(final EditorItem folder)
    {
        toolbar.setTitle(folder.name);

        folderListView.setVisibility(View.GONE);
        // The purchase banner is shown only when UserPreferences.shouldShowAd returns false.
        if (!UserPreferences.shouldShowAd(context))
        {
            bannerLayout.setVisibility(View.VISIBLE);
        }
        folderDetailView.setVisibility(View.VISIBLE);
        int sortType = UserPreferences.getEditorChooseSortType(context);
        clipAdapter = new GridViewDetailAdapter(context, folder, editorType, sortType);
        // Both grids get the same adapter in either case. Only visibility depends on the sort
        // type, and a type other than 0 or 1 leaves both unchanged.
        if (sortType == 0)
        {
            dateGridView.setVisibility(View.VISIBLE);
            sizeGridView.setVisibility(View.GONE);
            dateGridView.setAdapter(clipAdapter);
            sizeGridView.setAdapter(clipAdapter);
        }
        else if (sortType == 1)
        {
            dateGridView.setVisibility(View.GONE);
            sizeGridView.setVisibility(View.VISIBLE);
            dateGridView.setAdapter(clipAdapter);
            sizeGridView.setAdapter(clipAdapter);
        }

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Width and height are probed off the main thread, then the grid is refreshed
                // through handler. Probing runs only for clips whose width is still null.
                for (ImageDetailInfo info : folder.clips)
                {
                    if (info.width == null && info.path != null)
                    {
                        info.width = Tools.getVideoRealWidthHeight(info.path)[0] + "";
                        info.height = Tools.getVideoRealWidthHeight(info.path)[1] + "";
                    }
                }
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        clipAdapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();

        thumbnailSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        thumbnailSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

        folderOpened = true;
        invalidateOptionsMenu();
    }

    private int thumbnailSize;
    private int thumbnailSpacing;
    private boolean isProcessing = false;
    private boolean isSaving = false;
    private int applyThemeId = 0;
    /**
     * Set just before a tool activity is started. onItemClick, onItemLongClick and the test menu
     * check it, so taps while this screen is finishing do nothing.
     */
    private boolean isLaunching = false;

    /**
     * Append clips stripped from the ends of the incoming clip list in initFromIntent, kept here
     * instead of being shown on the storyboard.
     */
    private MediaClip tailClip;
    private MediaClip headClip;

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        hasWindowFocus = false;
    }

    /**
     * The first branch handles request 2001, or any result that carries a data URI. Code 1001 is
     * the file picker, 1002 and 1003 are captures that return a URI, and 1004 hides the banner.
     * The second branch covers captures that returned no URI and falls back to the file prepared
     * by getRecordPath.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (2001 == requestCode || (data != null && data.getData() !=
                null))
        {
            if (requestCode == 1001)
            {// 选择图片/视频
                ImageDetailInfo clipInfo = new ImageDetailInfo();
                Uri uri = data.getData();
                String path = null;
                path = FileUtil.getPathFromUri(context, uri);
                // A path without a separator is ignored, because the file name is cut after the
                // last one: /sdcard/DCIM/a.mp4 gives a.mp4.
                if (!TextUtils.isEmpty(path) && path.indexOf(File.separator) >= 0)
                {
                    clipInfo.path = path;
                    clipInfo.fileName = path.substring(path.lastIndexOf(File.separator) + 1, path.length());
                    addClipToEditor(clipInfo);
                    needsRefresh = true;
                }
            }
            else if (requestCode == 1002 || requestCode == 1003)
            {
                Uri uri = data.getData();
                String path = FileUtil.getPathFromUri(context, uri);
                setRecordUri(path);
                if (requestCode == 1003)
                {// 拍摄照片
                    // For a photo capture, the "data" bitmap from the extras is written as JPEG at
                    // quality 100 to the resolved path before the clip is added. Without extras
                    // nothing is added.
                    if (data.getExtras() != null)
                    {
                        final Bundle extras = data.getExtras();
                        Bitmap b = (Bitmap) extras.get("data");
                        FileOutputStream outputStream = null;
                        try
                        {
                            outputStream = new FileOutputStream(path);
                            b.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                            outputStream.flush();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        finally
                        {
                            if (outputStream != null)
                            {
                                try
                                {
                                    outputStream.close();
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }

                    } else
                    {
                        return;
                    }
                }
                if (FileUtil.isValidPath(path))
                {
                    addClipFromPath(path);
                    needsRefresh = true;
                }
            }
            else if (requestCode == 1004)
            {
                if (UserPreferences.shouldShowAd(context))
                {
                    bannerLayout.setVisibility(View.GONE);
                }
            }

            return;
        }
        else if (requestCode == 1002 || requestCode == 1003)
        {
            // The camera wrote to the URI created earlier, so its path is checked and added unless
            // the database already holds it.
            String recordPath = getRecordPath();
            if (FileUtil.isValidPath(recordPath))
            {
                synchronized (VideoEditorApplication.getInstance())
                {
                    if (mediaDatabase != null)
                    {
                        ArrayList<MediaClip> clipList = mediaDatabase.getClipArray();
                        boolean isNewClip = (clipList == null || clipList.size() <= 0);

                        if (!isNewClip)
                        {
                            Iterator<MediaClip> iterator = clipList.iterator();
                            while (iterator.hasNext())
                            {
                                MediaClip clip = iterator.next();
                                if (clip.path.equals(recordPath))
                                {
                                    isNewClip = false;
                                    break;
                                }
                                else
                                {
                                    isNewClip = true;
                                }
                            }
                        }

                        if (isNewClip)
                        {
                            needsRefresh = true;
                            addClipFromPath(recordPath);
                        }
                        else
                        {
                            storyBoardView.setData(mediaDatabase.getClipArray());
                        }
                    }
                }
            }
        }


    }

    private void addClipFromPath(String path)
    {
        if (path.startsWith("content"))
        {
            Uri selectedVideo = Uri.parse(path);
            String[] filePathColumn =
                    {MediaStore.Video.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedVideo, filePathColumn, null, null, null);
            if (cursor.getCount() == 0 || cursor.getColumnCount() == 0)
            {
                cursor.close();
                return;
            }
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            cursor.moveToFirst();
            String realPath = cursor.getString(column_index);
            cursor.close();

            Logger.debug("VIDEOEDIT", "record video path: " + path);
            Logger.debug("VIDEOEDIT", "real video path: " + realPath);
            path = realPath;
        }

        // A MediaScanner is constructed for the file before the clip is added, and the instance is
        // not kept.
        new MediaScanner(this, new File(path));
        ImageDetailInfo clipInfo = new ImageDetailInfo();
        clipInfo.path = path;
        clipInfo.fileName = path.substring(path.lastIndexOf(File.separator) + 1, path.length());
        addClipToEditor(clipInfo);
    }

    /**
     * The toolbar's action bar takes the MENU key before onKeyDown would see it, so the key is
     * handed to onKeyDown first.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            onKeyDown(event.getKeyCode(), event);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back is passed to the superclass. MENU opens the folder sort dialog only while the folder
     * list is showing, not a folder's grid. MENU still returns false so normal menu handling
     * continues.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean isConsume = false;

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            isConsume = super.onKeyDown(keyCode, event);
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            if (folderDetailView.getVisibility() == View.VISIBLE)
            {
                isConsume = false;
            }
            else
            {
                showSortDialog();
                isConsume = false;
            }
        }
        else
        {
            isConsume = false;
        }

        return isConsume;
    }

    /**
     * Back first returns from an open folder to the folder list, and only finishes the activity
     * when no folder is open. folderOpened is cleared before closeFolder so the menu it
     * invalidates hides the folder items.
     */
    @Override
    public void onBackPressed()
    {
        if (folderDetailView.getVisibility() == View.VISIBLE)
        {
            folderOpened = false;
            closeFolder(false);
        }
        else
        {
            finish();
        }
    }

    /**
     * Saves the picked folder sort type, 0 for clip count and 1 for name, then re-sorts the cached
     * list in place and hands it to the adapter. The dialog preselects the currently stored type.
     */
    private void showSortDialog()
    {
        RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {

                switch (checkedId)
                {
                    case R.id.rb_0:
                        ActivityHelper.setSortType(EditorChooseBatchCompress.this, 0);
                        break;


                    case R.id.rb_1:
                        ActivityHelper.setSortType(EditorChooseBatchCompress.this, 1);
                        break;


                    default:
                        break;

                }

                int type = ActivityHelper.getSortType(EditorChooseBatchCompress.this);
                switch (type)
                {
                    case 0:
                    case 1:
                        sortFolders(type, MainActivity.selectedItems);
                        folderAdapter.setItems(MainActivity.selectedItems);
                        break;
                    default:
                        break;
                }
            }
        };
        String[] options = new String[]
                {getString(R.string.choose_menu_text_0), getString(R.string.choose_menu_text_1)};
        int selectedIndex = ActivityHelper.getSortType(this);

        DialogUtils.showSingleOptionDialog(this, getString(R.string.sort_method), options, selectedIndex, listener);
    }


    /**
     * With animate false the folder list and the banner state are restored at once. onCreate
     * passes true, which leaves the list's current visibility alone. In every case the grids are
     * hidden, the title is reset and the menu is rebuilt.
     */
    private void closeFolder(boolean animate)
    {
        toolbar.setTitle(R.string.chooseclip);
        if (!animate)
        {
            folderListView.setVisibility(View.VISIBLE);
            bannerLayout.setVisibility(View.GONE);
        }
        invalidateOptionsMenu();
        folderDetailView.setVisibility(View.GONE);

        if (editorType.equals("editor_video") || editorType.equals("editor_all"))
        {
            navBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The static instance is cleared only if it still points here, so a newer activity's reference
     * is not erased.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (folderAdapter != null)
        {
            folderAdapter.clearCache();
        }
        if (clipAdapter != null)
        {
            clipAdapter.clearCache();
        }
        if (instance == this)
        {
            instance = null;
        }
    }

    /**
     * Any focus change, including losing focus, marks the window as focused. onPause is what sets
     * it back to false.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        hasWindowFocus = true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        switch (adapterView.getId())
        {
            case R.id.editor_list:
                // The footer sits at position size(), so this check keeps taps on it from indexing
                // past the folder list.
                if (position < MainActivity.selectedItems.size())
                {
                    currentFolder = MainActivity.selectedItems.get(position);
                    openFolder(currentFolder);
                    // The index is stored after openFolder returns. Nothing in openFolder reads
                    // it, and later reloads use it.
                    currentFolderIndex = position;
                }
                break;
            case R.id.gv_by_date:
            case R.id.gv_by_size:
                if (position >= 0 && mediaDatabase != null)
                {
                    if (isLaunching)
                    {
                        return;
                    }
                    needsRefresh = true;

                    // A tap toggles the clip. Adding a new path when 10 are already chosen shows a
                    // toast and stops, but one of the 10 can still be deselected. Example: with 10
                    // chosen, tapping a chosen clip leaves 9 and the label reads (9/10).
                    ImageDetailInfo selectedItem = clipAdapter.getItemAt(position);
                    if (canSelectClip(selectedItem))
                    {
                        if (selectedClips.size() >= 10 && (!selectedClips.containsKey(selectedItem.path)))
                        {
                            ToastUtil.show(R.string.compress_add_video_long, -1, Toast.LENGTH_LONG);
                            return;
                        }

                        // The grid mark is a plain 0/1 toggle, while the map decides add or remove
                        // by path. Both change together only for items that pass canSelectClip.
                        if (selectedItem.selectedCount == 1)
                        {
                            selectedItem.selectedCount = 0;
                        }
                        else
                        {
                            selectedItem.selectedCount = 1;
                        }
                        clipAdapter.notifyDataSetChanged();
                        if (selectedClips.containsKey(selectedItem.path))
                        {
                            selectedClips.remove(selectedItem.path);
                        }
                        else
                        {
                            selectedClips.put(selectedItem.path, selectedItem);
                        }

                        int size = selectedClips.size();
                        if (size > 0)
                        {
                            nextOptionButton.setBackgroundResource(R.drawable.bg_bt_next_selector);
                        }
                        else
                        {
                            nextOptionButton.setBackgroundResource(R.drawable.bg_bt_next_unable_selector);
                        }
                        String selectStr = getString(R.string.compress_btn_next_option) + "(" + size + "/10)";
                        nextOptionButton.setText(selectStr);
                    }
                }
                break;
        }
    }

    /**
     * Probes the clip and shows a toast for each rejection. Short and long sides are compared with
     * 2184 and 3848, so orientation does not matter. 3840x2160 passes, 4096x2160 fails on the long
     * side. A short side above EffectLib.maxFreeResolution opens the purchase dialog instead when
     * shouldShowAd returns false. A short side of 240 or less is rejected, so 320x240 fails. An
     * empty path returns false without a message.
     */
    private boolean canSelectClip(ImageDetailInfo clipInfo)
    {
        String filePath = clipInfo.path;
        if (!TextUtils.isEmpty(filePath))
        {

            if (FileUtil.isFileUnavailable(context, filePath, false))
            {
                return false;
            }

            if (!DeviceInfo.isSupportedVideo(clipInfo.path))
            {
                ToastUtil.show(R.string.tips_compress_unrecognized, -1, Toast.LENGTH_LONG);
                return false;
            }

            Tools.loadFfmpegLibrary();
            int[] info = Tools.getVideoRealWidthHeight(clipInfo.path);

            // The probe must report a non-zero value at index 0 and 1. Either zero is treated as
            // an unrecognized file; index 4 only says whether there is audio.
            if (info[0] == 0 || info[1] == 0)
            {
                ToastUtil.show(R.string.tips_compress_unrecognized, -1, Toast.LENGTH_LONG);
                return false;
            }

            if (!SystemUtility.isSupportVideoEnFormat(clipInfo.path, info))
            {

                ToastUtil.show(R.string.tips_compress_unrecognized, -1, Toast.LENGTH_LONG);
                return false;
            }

            int width = Math.min(info[0], info[1]);
            int height = Math.max(info[0], info[1]);

            if (width > 2184 || height > 3848)
            {
                ToastUtil.show(R.string.toast_resolution_to_big, -1, Toast.LENGTH_LONG);
                return false;
            }

            if (!UserPreferences.shouldShowAd(context) && width > EffectLib.maxFreeResolution)
            {
                String title = getString(R.string.gp_dialog_1080p_title);
                String message = getString(R.string.gp_dialog_1080p_des);
                DialogUtils.showGpPurchaseDialog(context, title, false, message, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                    }
                }, null, null);
                return false;
            }

            // This is the same short side as width above, recomputed from the raw probe values.
            int shortSide = 0;
            if (info[0] > info[1])
            {
                shortSide = info[1];
            }
            else
            {
                shortSide = info[0];
            }

            if (shortSide <= 240)
            {
                ToastUtil.show(R.string.outer_mp4_convert_less_than_240p_tip);
                return false;
            }

            return true;
        }
        return false;
    }
    /** item 长按监听事件 */

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        switch (adapterView.getId())
        {
            case R.id.gv_by_date:
            case R.id.gv_by_size:
                if (position >= 0 && mediaDatabase != null)
                {
                    if (isLaunching)
                        return false;
                    needsRefresh = true;
                    ImageDetailInfo info = clipAdapter.getItemAt(position);
                    if (info == null)
                        return false;

                    // Whether the preview plays video or shows an image depends only on the file
                    // name.
                    boolean isVideo = SystemUtility.isSupVideoFormatPont(info.fileName);
                    previewDialog = new Dialog(context, R.style.fullscreen_dialog_style);
                    previewDialog.setContentView(R.layout.dialog_editor_choose_preview);
                    WindowManager.LayoutParams param = previewDialog.getWindow().getAttributes();
                    param.width = WindowManager.LayoutParams.FILL_PARENT;
                    param.height = WindowManager.LayoutParams.FILL_PARENT;
                    previewDialog.getWindow().setAttributes(param);
                    previewDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
                    final VideoView videoView = (VideoView) previewDialog.findViewById(R.id.videoView);
                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                    {

                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer)
                        {
                            if (EditorChooseBatchCompress.this != null && !EditorChooseBatchCompress.this.isFinishing()
                                    && previewDialog != null && previewDialog.isShowing())
                            {
                                previewDialog.dismiss();
                            }
                        }
                    });
                    final ImageView picView = (ImageView) previewDialog.findViewById(R.id.iv_pic);
                    if (isVideo)
                    {
                        videoView.setVisibility(View.VISIBLE);
                        picView.setVisibility(View.GONE);
                        videoView.setVideoPath(info.path);
                        videoView.start();
                    }
                    else
                    {
                        videoView.setVisibility(View.GONE);
                        picView.setVisibility(View.VISIBLE);
                        if (imageOptions != null)
                        {
                            VideoEditorApplication.getInstance().displayImage(info.path, picView,
                                    imageOptions);
                        }

                    }
                    previewDialog.show();
                    // Stopping playback on dismiss covers both the finger-up dismiss and the
                    // end-of-playback dismiss.
                    previewDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            if (videoView.isPlaying())
                            {
                                videoView.stopPlayback();
                            }
                        }
                    });
                }
                else
                {
                    return false;
                }
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * In single-clip mode, videos are validated like canSelectClip but without the 240 check, and
     * editorType picks the target. "trim", "multi_trim", "mp3" and "compress" launch a tool with
     * the path and finish. Any other type adds the clip to the database and opens EditorActivity.
     * Non-video files skip the probe, so videoInfo stays null for them. Outside single-clip mode
     * the clip is toggled on the storyboard.
     */
    private void addClipToEditor(ImageDetailInfo clipInfo)
    {
        if (bottomShow.equals("false"))
        {
            boolean isVideo = SystemUtility.isSupVideoFormatPont(clipInfo.fileName);

            int[] videoInfo = null;
            if (isVideo)
            {
                if (!DeviceInfo.isSupportedVideo(clipInfo.path))
                {
                    ToastUtil.show(R.string.tips_compress_unrecognized, -1, Toast.LENGTH_LONG);
                    return;
                }
                Tools.loadFfmpegLibrary();
                videoInfo = Tools.getVideoRealWidthHeight(clipInfo.path);

                if (videoInfo[0] == 0 || videoInfo[1] == 0)
                {
                    ToastUtil.show(R.string.tips_compress_unrecognized, -1, Toast.LENGTH_LONG);
                    return;
                }

                if (!SystemUtility.isSupportVideoEnFormat(clipInfo.path, videoInfo))
                {

                    ToastUtil.show(R.string.tips_compress_unrecognized, -1, Toast.LENGTH_LONG);
                    return;
                }

                int width = Math.min(videoInfo[0], videoInfo[1]);
                int height = Math.max(videoInfo[0], videoInfo[1]);

                if (width > 2184 || height > 3848)
                {
                    ToastUtil.show(R.string.toast_resolution_to_big, -1, Toast.LENGTH_LONG);
                    return;
                }

                if (!UserPreferences.shouldShowAd(context) && width > EffectLib.maxFreeResolution)
                {
                    String title = getString(R.string.gp_dialog_1080p_title);
                    String message = getString(R.string.gp_dialog_1080p_des);
                    DialogUtils.showGpPurchaseDialog(context, title, false, message, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                        }
                    }, null, null);
                    return;
                }
            }

            Intent intent = null;
            if (editorType.equals("trim"))
            {
                if (!isVideo)
                {
                    ToastUtil.show(R.string.tips_compress_unrecognized, -1, Toast.LENGTH_LONG);
                }
                else
                {
                    isLaunching = true;
                    intent = new Intent(this, TrimActivity.class);
                    ArrayList<String> filelist = new ArrayList<String>();
                    filelist.add(clipInfo.path);
                    intent.putExtra("editor_type", editorType);
                    intent.putExtra("selected", 0);
                    intent.putExtra("playlist", filelist);
                    intent.putExtra("name", clipInfo.fileName);
                    intent.putExtra("path", clipInfo.path);
                    startActivity(intent);
                    finish();
                }
            }
            else if (editorType.equals("multi_trim"))
            {
                if (!isVideo)
                {
                    ToastUtil.show(R.string.tips_compress_unrecognized, -1, Toast.LENGTH_LONG);
                }
                else
                {
                    isLaunching = true;
                    intent = new Intent(this, MultiTrimActivity.class);
                    ArrayList<String> filelist = new ArrayList<String>();
                    filelist.add(clipInfo.path);
                    intent.putExtra("editor_type", editorType);
                    intent.putExtra("selected", 0);
                    intent.putExtra("playlist", filelist);
                    intent.putExtra("name", clipInfo.fileName);
                    intent.putExtra("path", clipInfo.path);
                    startActivity(intent);
                    finish();
                }
            }
            else if (editorType.equals("mp3"))
            {
                if (!isVideo)
                {
                    ToastUtil.show(R.string.tips_compress_unrecognized, -1, Toast.LENGTH_LONG);
                }
                else
                {
                    // The probe result is reused when validation already ran. Index 4 equal to 0
                    // means no audio.
                    if (videoInfo == null)
                    {
                        Tools.loadFfmpegLibrary();
                        videoInfo = Tools.getVideoRealWidthHeight(clipInfo.path);
                    }
                    if (videoInfo[4] == 0)
                    {
                        ToastUtil.show(R.string.mp4_noaudio_notsupport, -1, Toast.LENGTH_LONG);
                    }
                    else if ((videoInfo.length == 5) || (videoInfo[5] == 86017) || (videoInfo[5] ==
                            86018))
                    {
                        isLaunching = true;
                        intent = new Intent(this, TrimActivity.class);
                        ArrayList<String> filelist = new ArrayList<String>();
                        filelist.add(clipInfo.path);
                        intent.putExtra("editor_type", editorType);
                        intent.putExtra("selected", 0);
                        intent.putExtra("playlist", filelist);
                        intent.putExtra("name", clipInfo.fileName);
                        intent.putExtra("path", clipInfo.path);
                        intent.putExtra("trimaudio", 1);
                        startActivity(intent);
                        finish();
                    }
                    else
                    {
                        ToastUtil.show(R.string.video_to_mp3_noaudio_tips, -1, Toast.LENGTH_LONG);
                    }
                }
            }
            else if (editorType.equals("compress"))
            {
                if (!isVideo)
                {
                    ToastUtil.show(R.string.tips_compress_unrecognized, -1, Toast.LENGTH_LONG);
                }
                else
                {
                    // videoInfo is set on this path, because isVideo caused the probe above.
                    int shortSide = 0;
                    if (videoInfo[0] > videoInfo[1])
                    {
                        shortSide = videoInfo[1];
                    }
                    else
                    {
                        shortSide = videoInfo[0];
                    }

                    if (shortSide <= 240)
                    {
                        ToastUtil.show(R.string.outer_mp4_convert_less_than_240p_tip);
                    }
                    else
                    {
                        isLaunching = true;
                        intent = new Intent(this, TrimActivity.class);
                        ArrayList<String> filelist = new ArrayList<String>();
                        filelist.add(clipInfo.path);
                        intent.putExtra("video_size", videoInfo);
                        intent.putExtra("editor_type", editorType);
                        intent.putExtra("selected", 0);
                        intent.putExtra("playlist", filelist);
                        intent.putExtra("name", clipInfo.fileName);
                        intent.putExtra("path", clipInfo.path);
                        startActivity(intent);
                        finish();
                    }

                }
            }
            else
            {
                // addClip results 1 to 4 each show their own toast, and any other value counts as
                // success. On success the whole database is passed to EditorActivity as a
                // single-clip project.
                int ret = mediaDatabase.addClip(clipInfo.path);
                if (ret == 1)
                {
                    ToastUtil.show(R.string.too_big_video, -1, Toast.LENGTH_LONG);
                }
                else if (ret == 2)
                {
                    ToastUtil.show(R.string.tips_compress_unrecognized, -1, Toast.LENGTH_LONG);
                }
                else if (ret == 3)
                {
                    ToastUtil.show(R.string.mp4_noaudio_notsupport, -1, Toast.LENGTH_LONG);
                }
                else if (ret == 4)
                {
                    ToastUtil.show(R.string.exceed_cliplimit, -1, Toast.LENGTH_LONG);
                }
                else
                {
                    intent = new Intent(this, EditorActivity.class);
                    Bundle b = new Bundle();
                    b.putString("load_type", loadType);
                    b.putString("editor_type", editorType);
                    b.putInt("contest_id", contestId);
                    b.putInt("apply_new_theme_id", applyThemeId);
                    b.putSerializable("serializableImgData", mediaDatabase);
                    intent.putExtras(b);
                    intent.putExtra("selected", 0);
                    intent.putExtra("isone_clip", "true");
                    startActivity(intent);
                    finish();
                }
            }
        }
        else
        {
            toggleClip(clipInfo);
        }

    }

    /**
     * An unselected clip is added to the database with the current loadType. Results 1 to 6 stop
     * with a message or the limit callback, and any other result marks the clip and redraws the
     * storyboard. A selected clip is removed by path. Either way the grid is refreshed.
     */
    private void toggleClip(ImageDetailInfo clipInfo)
    {
        if (clipInfo != null)
        {
            if (clipInfo.selectedCount == 0)
            {// 添加照片

                int ret = mediaDatabase.addClip(clipInfo.path, loadType);
                switch (ret)
                {

                    case 1:
                        ToastUtil.show(R.string.too_big_video, -1, Toast.LENGTH_LONG);
                        return;
                    case 2:
                        ToastUtil.show(R.string.tips_compress_unrecognized, -1, Toast.LENGTH_LONG);
                        return;
                    case 3:
                        ToastUtil.show(R.string.tips_compress_unrecognized, -1, Toast.LENGTH_LONG);
                        return;
                    case 4:
                        ToastUtil.show(R.string.exceed_cliplimit, -1, Toast.LENGTH_LONG);
                        return;
                    case 5:
                        if ("image".equals(loadType))
                        {// 当前为纯图片类型
                            ToastUtil.show(R.string.add_video_format, -1, Toast.LENGTH_LONG);
                        }
                        else if ("video".equals(loadType))
                        {// 当前为纯视频类型
                            ToastUtil.show(R.string.add_video_format, -1, Toast.LENGTH_LONG);
                        }
                        return;
                    case 6:
                        onClipLimitReached();
                        return;
                }
                clipInfo.selectedCount++;
                // Only a positive duration is replaced, taken from the last clip in the database,
                // which is the one just added.
                if (clipInfo.duration > 0)
                {
                    clipInfo.duration = mediaDatabase.getClipArray().get(mediaDatabase.getClipArray().size() - 1)
                            .duration;
                }

                storyBoardView.setData(mediaDatabase.getClipArray());

                // Once two clips exist the tip is tried once. It is posted with the popup delay
                // and shown only if the screen is still focused and not finishing.
                if (!longPressHintShown && mediaDatabase.getClipArray().size() >= 2)
                {
                    longPressHintShown = true;

                    if (ActivityHelper.shouldShowLongPressTip(this))
                    {
                        storyBoardView.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (!isFinishing() && hasWindowFocus)
                                {
                                    TipPopup.show(EditorChooseBatchCompress.this, storyBoardView, R.string
                                            .long_touch_to_move_position, 0, 0, 0);
                                }
                            }
                        }, getResources().getInteger(R.integer.popup_delay_time));
                    }
                }
            }
            else
            {
                // 删除照片
                clipInfo.selectedCount = 0;
                mediaDatabase.deleteClip(clipInfo.path);

                storyBoardView.setData(mediaDatabase.getClipArray());
            }
            if (clipAdapter != null)
            {
                clipAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * After the storyboard reorders clips the database's indexes are recomputed and the change is
     * flagged for other screens.
     */
    private StoryBoardView.ClipMoveListener moveListener = new StoryBoardView.ClipMoveListener()
    {
        @Override
        public void onClipMoved(int oldLocation, int newLocation)
        {
            if (mediaDatabase != null)
            {
                mediaDatabase.updateIndex();
                needsRefresh = true;
            }
        }
    };

    @Override
    public void onClipChanged(MediaClip clip)
    {
        if (storyBoardView != null && storyBoardView.getSortClipAdapter() != null)
        {
            storyBoardView.getSortClipAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Only the storyboard adapter is refreshed when rotation is -999, otherwise indexes are
     * updated. The removed clip's mark is then lowered in the folder that holds it, found by exact
     * folder path or else by folder name. Example: /sdcard/DCIM/Camera/a.mp4 gives
     * /sdcard/DCIM/Camera, which also ends with a folder named Camera. The grid is refreshed only
     * if that folder is the open one.
     */
    @Override
    public void onClipRemoved(MediaClip clip)
    {
        needsRefresh = true;
        // needsRefresh is set before the early return, so the flag is raised even when no grid
        // exists yet.
        if (clipAdapter == null || clip == null || clip.path == null)
        {
            return;
        }

        if (clip.rotation == -999 && storyBoardView != null && storyBoardView.getSortClipAdapter() != null)
        {
            storyBoardView.getSortClipAdapter().notifyDataSetChanged();
        }
        else if (mediaDatabase != null)
        {
            mediaDatabase.updateIndex();
        }

        // folder whose path equals the clip's folder, else the last one whose name ends it
        EditorItem exactFolder = null;
        EditorItem nameMatchFolder = null;
        boolean updated = false;
        String path = clip.path.substring(0, clip.path.lastIndexOf(File.separator));
        for (EditorItem folder : folderAdapter.getItems())
        {
            // Folders of type -1 are skipped, the same kind initFolderList removes from the cache.
            if (folder.type == -1)
            {
                continue;
            }
            try
            {
                if (folder.path.equals(path))
                {
                    exactFolder = folder;
                    break;
                }
                else if (path.endsWith(folder.name))
                {
                    nameMatchFolder = folder;
                    continue;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if (exactFolder != null)
        {
            Iterator<ImageDetailInfo> iterator = exactFolder.clips.iterator();
            while (iterator.hasNext())
            {
                ImageDetailInfo info = iterator.next();
                if (info != null && info.path != null && clip != null && info.path.equals(clip.path))
                {
                    // The count is lowered but not below zero, so a clip removed twice cannot go
                    // negative.
                    if (info.selectedCount > 0)
                    {
                        info.selectedCount--;
                    }
                    updated = true;
                    break;
                }
            }
            if (updated && exactFolder.id != null && currentFolder != null && exactFolder.id
                    .equals(currentFolder.id))
            {
                clipAdapter.notifyDataSetChanged();
            }
        }

        // The name match is used only when no exact-path folder held the clip.
        if (!updated && nameMatchFolder != null)
        {
            for (ImageDetailInfo info : nameMatchFolder.clips)
            {
                if (info != null && info.path != null && clip != null && info.path.equals(clip.path))
                {
                    if (info.selectedCount > 0)
                    {
                        info.selectedCount--;
                    }
                    updated = true;
                    break;
                }
            }
            if (updated && nameMatchFolder != null && nameMatchFolder.id != null && currentFolder != null && nameMatchFolder.id
                    .equals(currentFolder.id))
            {
                clipAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    public void onClipLimitReached()
    {

    }

    /**
     * Each tab sets mediaType and reloads the folder list with the matching load-type string. The
     * pager then moves to that page, and the indicator slides from lastNavX to the tab's left
     * edge. Example: with 360-wide tabs, going from tab 0 to tab 2 slides from 0 to 720. fillAfter
     * keeps the indicator at the end position.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId)
    {
        int indexResult = 0;
        switch (checkedId)
        {
            case R.id.clip_choose_nav_all:
                indexResult = 0;
                mediaType = 1;
                loadMediaList("image/video", mediaType);
                break;
            case R.id.clip_choose_nav_video:
                indexResult = 1;
                mediaType = 2;
                loadMediaList("video", mediaType);

                break;
            case R.id.clip_choose_nav_image:
                indexResult = 2;
                mediaType = 0;
                loadMediaList("image", mediaType);

                break;
            default:
                indexResult = 0;
                break;
        }

        invalidateOptionsMenu();
        viewPager.setCurrentItem(indexResult, true);
        TranslateAnimation slideAnimation =
                new TranslateAnimation(lastNavX, navRadioGroup.getChildAt(indexResult).getLeft(), 0, 0);
        slideAnimation.setInterpolator(new LinearInterpolator());
        slideAnimation.setDuration(getResources().getInteger(R.integer.slider_anim_duration));
        slideAnimation.setFillAfter(true);
        if (isFirstNav && indicatorGravity == Gravity.CENTER)
        {
            indicatorParams.leftMargin = 0;
            navIndicator.setLayoutParams(indicatorParams);
        }
        isFirstNav = false;
        navIndicator.startAnimation(slideAnimation);
        // Saved so the next animation starts where this one ended.
        lastNavX = navRadioGroup.getChildAt(indexResult).getLeft();
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    /**
     * Keeps the tab checked in step with swipes. Checking an already-checked button does not fire
     * onCheckedChanged, and setCurrentItem on the current page does not fire this method again, so
     * the two listeners do not loop.
     */
    @Override
    public void onPageSelected(int position)
    {
        switch (position)
        {
            case 0:// 显示全部
                navRadioGroup.check(R.id.clip_choose_nav_all);
                break;
            case 1:// 显示视频
                navRadioGroup.check(R.id.clip_choose_nav_video);
                break;
            case 2:// 显示照片
                navRadioGroup.check(R.id.clip_choose_nav_image);
                break;
            default:
                break;
        }
    }

    /**
     * Each of the three positions returns a new empty Fragment. The visible content comes from the
     * folder list and grids this activity manages, and the pager only supplies swiping between the
     * tabs.
     */
    class ClipPagerAdapter extends FragmentPagerAdapter
    {
        public ClipPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            Logger.debug(logTag, "TabPagerAdapter getItem loc:" + position);
            Fragment fragment = new Fragment();

            switch (position)
            {
                case 0:
                case 1:
                case 2:
                    break;
                default:
                    fragment = null;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount()
        {
            // Ties the page count to the three tab titles built in setupTabs.
            return tabTitles.length;
        }

        @Override
        public int getItemPosition(Object object)
        {
            return super.getItemPosition(object);
        }
    }
}
