/*
 * Lists video files found on device storage and routes the one the user chooses to a trimming or
 * conversion screen. onCreate loads the ffmpeg library, starts a background scan of the first one
 * or two storage volumes, and straight away opens the system content picker over the list. The
 * scan result comes back to the UI thread through handler message 0, which keeps it in videoList
 * and hands it to the adapter; the filter and sort menu actions then replace the adapter's items
 * with filtered or reordered copies. Both a tapped list entry and a picked file go to
 * showMp4ConvertDialog (mp4 files that DeviceInfo accepts) or to startCompressActivity, which
 * check dimensions and resolution before launching the next activity.
 */
package com.pelvarel.videoconverter.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelvarel.videoconverter.R;
import com.pelvarel.videoconverter.UserPreferences;
import com.pelvarel.videoconverter.VideoEditorApplication;
import com.pelvarel.videoconverter.adapter.ClipInfo;
import com.pelvarel.videoconverter.adapter.ConvertDetailAdapter;
import com.pelvarel.videoconverter.manager.FileManager;
import com.pelvarel.videoconverter.tool.ToastUtil;
import com.pelvarel.videoconverter.util.DeviceInfo;
import com.pelvarel.videoconverter.util.DialogUtils;
import com.pelvarel.videoconverter.util.FileUtil;
import com.obsavel.videoeditor.activity.Tools;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import hl.productor.fxlib.EffectLib;
import org.stagex.danmaku.helper.SystemUtility;
import org.xvideo.videoeditor.database.MediaDatabase;

public class ConvertChooseActivity extends BaseActivity {
    private final String TAG = ConvertChooseActivity.class.getSimpleName();

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at the instance being
     * destroyed, so an older instance's teardown cannot null out a newer one.
     */
    public static Activity currentActivity2 = null;
    private Context context;
    private Toolbar toolbar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    /**
     * Replaced as a whole by each scan result; the adapter may hold a filtered or sorted copy of
     * it rather than this list itself.
     */
    private ArrayList<ClipInfo> videoList = new ArrayList();
    private MediaDatabase mediaDatabase = null;
    private ConvertDetailAdapter videoAdapter;
    private RelativeLayout noDataLayout;
    private RelativeLayout purchaseBannerLayout;
    private String mediaType = "video";
    private String sdcardPath;
    private String extSdcardPath;
    private RelativeLayout emptyView;
    private String[] storagePaths;
    private boolean windowFocused = false;
    /**
     * Kept in a field so the dialog's own confirm handler can dismiss it before opening the
     * purchase dialog.
     */
    private Dialog dialog;
    /**
     * Message 0 arrives after a scan finishes, carrying the scanned list. Both branches re-enable
     * the list and the filter and sort items and stop the refresh spinner; only the no-data view
     * differs.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // The object is the list the scan thread built in loadVideos; the activity now
                    // refers to that list directly.
                    videoList = (ArrayList<ClipInfo>) msg.obj;
                    if (videoList != null && !videoList.isEmpty()) {
                        noDataLayout.setVisibility(View.GONE);
                        // Banner visibility follows UserPreferences.shouldShowAd: true hides the
                        // banner, false shows it.
                        if (UserPreferences.shouldShowAd(context)) {
                            purchaseBannerLayout.setVisibility(View.GONE);
                        } else {
                            purchaseBannerLayout.setVisibility(View.VISIBLE);
                        }    //若不是授权用户显示购买条
                        // The adapter is created on the first non-empty result and bound to the
                        // list; later results only swap its items.
                        if (videoAdapter == null) {
                            videoAdapter = new ConvertDetailAdapter(ConvertChooseActivity.this, videoList);
                            listView.setAdapter(videoAdapter);
                        } else {
                            videoAdapter.setItems(videoList);
                            videoAdapter.notifyDataSetChanged();
                        }
                        if (listView != null) {
                            listView.setEnabled(true);
                        }
                        // Menu item views are looked up by id each time because they exist only
                        // after the options menu has been inflated; before that findViewById
                        // returns null and the step is skipped.
                        if (findViewById(R.id.action_filter) != null) {
                            findViewById(R.id.action_filter).setEnabled(true);
                        }
                        if (findViewById(R.id.action_sort) != null) {
                            findViewById(R.id.action_sort).setEnabled(true);
                        }
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    else {
                        // A null or empty result shows the no-data layout; an adapter from an
                        // earlier scan receives the empty result as its items.
                        noDataLayout.setVisibility(View.VISIBLE);
                        if (videoAdapter != null) {
                            videoAdapter.setItems(videoList);
                        }

                        if (listView != null) {
                            listView.setEnabled(true);
                        }
                        if (findViewById(R.id.action_filter) != null) {
                            findViewById(R.id.action_filter).setEnabled(true);
                        }
                        if (findViewById(R.id.action_sort) != null) {
                            findViewById(R.id.action_sort).setEnabled(true);
                        }
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("PPPPP", "ConvertChooseActivity onCreate()");
        setContentView(R.layout.activity_list);
        Tools.loadFfmpegLibrary();
        context = ConvertChooseActivity.this;
        currentActivity2 = ConvertChooseActivity.this;

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // The spinner starts on because loadVideos is called below; only the handler's message 0
        // turns it off.
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A zero delay queues the rescan on the main thread to run after the refresh
                // callback returns, rather than inside it.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The list is disabled while rescanning, so clicks cannot reach entries
                        // that are being replaced.
                        if (listView != null) {
                            listView.setEnabled(false);
                        }
                        loadVideos();
                    }
                }, 0);
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.theme_color);
        swipeRefreshLayout.setDistanceToTriggerSync(200);
        swipeRefreshLayout.setProgressBackgroundColor(R.color.white);
        swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        //设置空监听，拦截对该view的点击
        purchaseBannerLayout = (RelativeLayout) this.findViewById(R.id.rl_banner_to_purchase);
        // Hidden until the first scan result decides its visibility.
        purchaseBannerLayout.setVisibility(View.GONE);
        purchaseBannerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        initViews();
        loadVideos();
        updateToolbar(true);
        pickVideoFile();
    }
    /**
     * Sorts in place by size descending, then duration descending, then name ascending. A pair
     * where either clip has size 0, or where sizes tie and either duration is 0, compares as
     * equal. Lists with fewer than two items are left untouched.
     */
    private void sortVideoList(ArrayList<ClipInfo> mVideoList) {

        if (mVideoList == null || mVideoList.size() < 2) {
            return;
        }
        Collections.sort(mVideoList, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareClips((ClipInfo) lhs, (ClipInfo) rhs);
            }

            // Example: sizes 300 and 500 give 1, so the 500-byte clip sorts ahead; equal sizes
            // fall through to the duration comparison, then to the names.
            public int compareClips(ClipInfo clip1, ClipInfo clip2) {
                int ret = 0;
                if (clip1 == null || clip2 == null) {
                    return 0;
                }

                if (clip1.getSize() == 0 || clip2.getSize() == 0) {
                    return 0;
                }

                if (clip2.getSize() > clip1.getSize()) {
                    ret = 1;
                }
                else if (clip2.getSize() < clip1.getSize()) {
                    ret = -1;
                } else {
                    ret = 0;
                }

                if (ret != 0) {
                    return ret;
                }

                if (clip1.getDuration() == 0 || clip2.getDuration() == 0) {
                    return 0;
                }

                if (clip2.getDuration() > clip1.getDuration()) {
                    ret = 1;
                }
                else if (clip2.getDuration() < clip1.getDuration()) {
                    ret = -1;
                } else {
                    ret = 0;
                }

                if (ret != 0) {
                    return ret;
                }

                // Names are compared only when both are non-empty; otherwise the pair stays equal
                // and keeps its relative order, since Collections.sort is stable.
                if (clip1.getName() != null && !"".equals(clip1.getName())
                        && clip2.getName() != null && !"".equals(clip2.getName())) {
                    ret = clip1.getName().compareTo(clip2.getName());
                }

                return ret;
            }
        });
    }

    /**
     * 初始化 各种View
     */
    public void initViews() {
        // Sets the toolbar as the action bar with a back icon and installs the click handler that
        // sends a chosen clip to the dialog or the converter.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.choose_a_clip);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_back_white);
        noDataLayout = (RelativeLayout) findViewById(R.id.rl_nodata_covert_choose);
        listView = (ListView) findViewById(R.id.mListView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Taps while a rescan is in progress are ignored, since the list contents are
                // about to be replaced.
                if ((swipeRefreshLayout.isRefreshing()) || (position < 0)) {
                    return;
                }
                if (videoList.get(position) == null) {
                    return;
                }
                // The clip is read from the adapter, whose items may be a filtered or sorted copy,
                // so the position matches what the user sees.
                ClipInfo clipInfo = (ClipInfo) videoAdapter.getItem(position);
                String path = clipInfo.getPath();

                // The path has to be non-empty, pass FileUtil's availability check, contain a
                // separator and be a video per Tools; any failure ends the tap silently except the
                // last, which shows a toast.
                if ((TextUtils.isEmpty(path)) || (FileUtil.isFileUnavailable(context, path, false))) {
                    return;
                }
                if (path.indexOf(File.separator) < 0) {
                    return;
                }
                if (!Tools.isVideoFile(path))
                {
                    ToastUtil.show(R.string.convert_wrong_type_tip);
                    return;
                }
                // mp4 files whose size DeviceInfo accepts go to the confirmation dialog, which
                // leads to trimming; everything else takes the compress path.
                if (path.toLowerCase().endsWith(".mp4") && DeviceInfo.isVideoSizeSupported(clipInfo.getPath())) {  //视频裁剪
                    showMp4ConvertDialog(clipInfo);
                } else { //视频转换、压缩
                    String formatStr = FileUtil.getFileExtension(path.toLowerCase());
                    // The compress screen opens when shouldShowAd is true, when the convert
                    // feature is unlocked, or when the extension is outside the listed set; e.g.
                    // with both flags false, "clip.avi" opens the converter while "clip.flv" does
                    // nothing.
                    if (UserPreferences.shouldShowAd(context)
                            || UserPreferences.isConvertVideoAdUnlocked(context)
                            || !(formatStr.equalsIgnoreCase("ts")
                            || formatStr.equalsIgnoreCase("webm")
                            || formatStr.equalsIgnoreCase("mts")
                            || formatStr.equalsIgnoreCase("vob")
                            || formatStr.equalsIgnoreCase("flv")
                            || formatStr.equalsIgnoreCase("rmvb")
                            || formatStr.equalsIgnoreCase("asf")
                            || formatStr.equalsIgnoreCase("asx")
                            || formatStr.equalsIgnoreCase("rm"))) {
                        startCompressActivity(clipInfo);
                    }
                }

            }
        });
        // Refers to the same layout as noDataLayout, since both use the same id.
        emptyView = (RelativeLayout) findViewById(R.id.rl_nodata_covert_choose);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_convert_choose_activity, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every handled case still falls through to the superclass call, which supplies the return
        // value.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home: {
                onBackPressed();
                break;
            }
            case R.id.action_by_size: {
                sortBy("by_size");
                break;
            }
            case R.id.action_by_duration: {
                sortBy("by_duration");
                break;
            }
            case R.id.action_filter: {
                showFilterMenu();
                break;
            }
            case R.id.action_convert_search: {
                // Opens the system picker again; its result arrives in onActivityResult with
                // request code 1001.
                pickVideoFile();
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * 搜索类型
     */
    private ArrayList<String> filterItems = new ArrayList<String>();

    /**
     * 搜索类型menu
     */
    public void showFilterMenu() {
        // Without an adapter no scan has produced items yet, so there is nothing to filter.
        if (videoAdapter == null) {
            return;
        }
        final ArrayList<ClipInfo> clips = videoList;
        // The R.string.all label is added once and stays first; filterItems is a field, so
        // extensions seen in earlier scans remain in the menu after a rescan.
        if (!filterItems.contains(getResources().getString(R.string.all))) {
            filterItems.add(getResources().getString(R.string.all));
        }
        for (ClipInfo clip : clips) {
            if (clip != null) {
                // The extension set during scanning, lowercased here for the menu label.
                String extension = clip.getExtension().toLowerCase();
                if (!filterItems.contains(extension)) {
                    filterItems.add(extension);
                }
            }
        }
        // The popup is anchored to the menuTop view and rebuilt from filterItems on every call.
        PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.menuTop));

        Menu menu = popupMenu.getMenu();

        for (int i = 0, count = filterItems.size(); i < count; i++) {
            // Item ids start at 1 and the click handler subtracts 1 to index filterItems; e.g.
            // with [all label, "avi", "mkv"] the ids are 1, 2, 3 and tapping id 3 filters by
            // "mkv".
            menu.add(Menu.NONE, i + 1, i, filterItems.get(i));
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int position = item.getItemId();
                // clips is the videoList captured when the menu was built, so filtering always
                // starts from the full scan result, never from a previous filter.
                filterByType(clips, ConvertChooseActivity.this.filterItems.get(position - 1));
                return true;
            }
        });
        popupMenu.show();
    }

    //查询
    private void filterByType(ArrayList<ClipInfo> clips, String type) {
        // The all label restores the full scan list, which loadVideos has already sorted; any
        // other type yields a filtered copy in the default order.
        if (videoAdapter == null) {
            return;
        }
        if (getResources().getString(R.string.all).equals(type)) {
            videoAdapter.setItems(clips);
            videoAdapter.notifyDataSetChanged();
        } else {
            ArrayList<ClipInfo> copyItems = new ArrayList<ClipInfo>();
            copyItems.addAll(clips);
            // Removing an item shifts the rest left, so i is decremented to recheck the same
            // index; e.g. in ["avi", "mkv", "avi"] filtered by "avi", the "mkv" at index 1 is
            // removed and index 1 is checked again.
            for (int i = 0; i < copyItems.size(); i++) {
                ClipInfo clipInfo = copyItems.get(i);
                // A null entry ends the method early and leaves the adapter showing its current
                // items.
                if (clipInfo == null) {
                    return;
                }
                // equalsIgnoreCase lets the lowercased menu label match an extension stored in
                // another case, such as "AVI".
                if (clipInfo.getExtension().equalsIgnoreCase(type)) {
                    continue;   //跳过循环
                } else {
                    copyItems.remove(clipInfo);
                    i--;
                }
            }
            sortVideoList(copyItems);
            videoAdapter.setItems(copyItems);
            videoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Together these two fields make repeated presses of one sort key alternate direction;
     * changing the key resets it.
     */
    private String lastSortKey = "";
    private boolean sortAscending = true;

    /**
     * Trace from the initial state: the first by_size puts the smallest first, a second by_size
     * puts the largest first, and switching to by_duration resets the flag, so its first press
     * puts the longest first.
     */
    public void sortBy(String sortKey) {
        if (videoAdapter == null) {
            return;
        }
        // A copy of the adapter's current items is sorted, so an active filter is kept and the
        // list the adapter holds is not reordered in place.
        ArrayList<ClipInfo> arrayList = videoAdapter.getItems();
        ArrayList<ClipInfo> sortedItems = new ArrayList<ClipInfo>();
        sortedItems.addAll(arrayList);
        if (arrayList == null) {
            return;
        }
        if (!lastSortKey.equals(sortKey)) {
            sortAscending = true;
        }
        Collections.sort(sortedItems, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareClips((ClipInfo) lhs, (ClipInfo) rhs);
            }

            public int compareClips(ClipInfo clip1, ClipInfo clip2) {
                int ret = 0;
                if (clip1 == null | clip2 == null) {
                    return 0;
                }

                // "by_size" orders by size, then by duration: ascending while sortAscending is
                // true, descending otherwise.
                if ("by_size".equals(sortKey) && sortAscending) {
                    if (clip1.getSize() > clip2.getSize()) {
                        ret = 1;
                    }
                    else if (clip1.getSize() < clip2.getSize()) {
                        ret = -1;
                    } else {
                        ret = 0;
                    }
                    if (ret == 0) {
                        if (clip1.duration > clip2.duration) {
                            ret = 1;
                        }
                        else if (clip1.duration < clip2.duration) {
                            ret = -1;
                        }
                    }
                }
                else if ("by_size".equals(sortKey) && !sortAscending) {
                    if (clip2.getSize() > clip1.getSize()) {
                        ret = 1;
                    }
                    else if (clip2.getSize() < clip1.getSize()) {
                        ret = -1;
                    } else {
                        ret = 0;
                    }
                    if (ret == 0) {
                        if (clip2.duration > clip1.duration) {
                            ret = 1;
                        }
                        else if (clip2.duration < clip1.duration) {
                            ret = -1;
                        }
                    }
                }
                else if ("by_duration".equals(sortKey) && !sortAscending) {
                    if (clip1.duration > clip2.duration) {
                        ret = 1;
                    }
                    else if (clip1.duration < clip2.duration) {
                        ret = -1;
                    } else {
                        ret = 0;
                    }
                    if (ret == 0) {
                        if (clip1.getSize() > clip2.getSize()) {
                            ret = 1;
                        }
                        else if (clip1.getSize() < clip2.getSize()) {
                            ret = -1;
                        }
                    }
                } else {
                    if (clip2.duration > clip1.duration) {
                        ret = 1;
                    }
                    else if (clip2.duration < clip1.duration) {
                        ret = -1;
                    } else {
                        ret = 0;
                    }
                    if (ret == 0) {
                        if (clip2.getSize() > clip1.getSize()) {
                            ret = 1;
                        }
                        else if (clip2.getSize() < clip1.getSize()) {
                            ret = -1;
                        }
                    }
                }
                // Full ties are broken by name: reversed order while sortAscending is true, e.g.
                // "b.avi" before "a.avi", and natural order otherwise.
                if (ret == 0) {
                    if (sortAscending) {
                        if (clip1.getName() != null && !"".equals(clip1.getName())
                                && clip2.getName() != null && !"".equals(clip2.getName())) {
                            ret = clip2.getName().compareTo(clip1.getName());
                        }
                    } else {
                        if (clip1.getName() != null && !"".equals(clip1.getName())
                                && clip2.getName() != null && !"".equals(clip2.getName())) {
                            ret = clip1.getName().compareTo(clip2.getName());
                        }
                    }
                }

                return ret;
            }
        });

        // The flag is flipped only after sorting, so the next press with the same key takes the
        // opposite branch.
        lastSortKey = sortKey;
        sortAscending = !sortAscending;
        videoAdapter.setItems(sortedItems);
        videoAdapter.notifyDataSetChanged();
    }


    //选择本地视频
    private void pickVideoFile() {
        // ACTION_GET_CONTENT with request code 1001; onActivityResult handles only that code as a
        // picked file.
        Intent intent = new Intent();
        intent.setType("video/*;");
        intent.putExtra(Intent.EXTRA_MIME_TYPES,
                new String[]{"video/*"});
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 1001); //选择本地视频
    }



    /**
     * 扫描文件
     */
    public void loadVideos() {
        // When external storage is not mounted nothing is scanned and no message reaches the
        // handler.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // The first volume path is always scanned; a second is scanned only if FileManager
            // returns one.
            storagePaths = FileManager.getStorageVolumePaths(this);
            sdcardPath = storagePaths[0];
            // Scanning runs off the main thread into a list of its own. Results reach the UI only
            // through message 0, which the handler processes on the main thread.
            new Thread(new Runnable() {
                public void run() {
                    ArrayList<ClipInfo> found = new ArrayList<ClipInfo>();
                    scanDirectory(found, new File(sdcardPath));

                    if (storagePaths.length >= 2) {
                        // extSdcardPath is a field, so a path found by an earlier scan stays set
                        // if a later call returns a single volume.
                        extSdcardPath = storagePaths[1];
                    }
                    if ((extSdcardPath != null) && (!"".equals(extSdcardPath))) {
                        scanDirectory(found, new File(extSdcardPath));
                    }
                    // Sorting before sending means the first display already shows the default
                    // size-then-duration order.
                    sortVideoList(found);
                    handler.obtainMessage(0, found).sendToTarget();
                }
            }).start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("PPPPP", "ConvertChooseActivity onResume()");
    }

    @Override
    public void onPause() {
        super.onPause();
        windowFocused = false;
        Log.e("PPPPP", "ConvertChooseActivity onPause()");
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.e("PPPPP", "ConvertChooseActivity onActivityResult()");
        super.onActivityResult(requestCode, resultCode, intent);
        if ((intent != null) && (requestCode == 1001)) {  //选择本地视频
            Log.e("PPPPP", "ConvertChooseActivity onActivityResult()：Select_File_Video");
            ClipInfo clipInfo = new ClipInfo();
            // The content Uri is turned into a file path by FileUtil; an empty result or one
            // without a separator is ignored.
            String path = FileUtil.getPathFromUri(context, intent.getData());
            if ((TextUtils.isEmpty(path)) || (path.indexOf(File.separator) < 0)) {
                return;
            }
            if (Tools.isVideoFile(path)) {

                String lowerPath = path.toLowerCase(); //小写
                clipInfo.setPath(path);
                // The name is the text after the last separator, e.g. "/movies/clip.mkv" gives
                // "clip.mkv".
                clipInfo.setName(path.substring(path.lastIndexOf(File.separator) + 1, path.length()));
                // Same routing as a list tap, but a picked non-mp4 skips the extension and unlock
                // gate and always reaches startCompressActivity.
                if (lowerPath.endsWith(".mp4") && DeviceInfo.isVideoSizeSupported(clipInfo.getPath())) {
                    showMp4ConvertDialog(clipInfo);
                } else {
                    startCompressActivity(clipInfo);

                }
            } else {
                ToastUtil.show(R.string.convert_wrong_type_tip);
            }
        } else if (requestCode == 1004) {
            if (UserPreferences.shouldShowAd(context)) {
                purchaseBannerLayout.setVisibility(View.GONE);
            }
        } else {
            Log.e("PPPPP", "ConvertChooseActivity onActivityResult()：else");
            finish();
        }
    }

    /**
     * 关闭当前界面
     */
    @Override
    public void onBackPressed() {
        Log.e("PPPPP", "ConvertChooseActivity onBackPressed");
        finish();
    }

    /**
     * 刷新窗口
     */
    private void updateToolbar(boolean refresh) {
        // Invalidating the options menu makes the system call onCreateOptionsMenu again; the
        // refresh argument is not read.
        toolbar.setTitle(R.string.choose_a_clip);
        invalidateOptionsMenu();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentActivity2 == this) {
            currentActivity2 = null;
        }
        Log.e("PPPPP", "ConvertChooseActivity onDestroy");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFocused = true;
    }

    private void startCompressActivity(ClipInfo clipInfo) {
        // The library is loaded before probing, since dimensions come from
        // Tools.getVideoRealWidthHeight.
        Tools.loadFfmpegLibrary();
        int[] videoSize = Tools.getVideoRealWidthHeight(clipInfo.getPath());
        // Index 0 is width and index 1 is height. The file is rejected if either is zero.
        if (videoSize[0] == 0 || videoSize[1] == 0) {
            ToastUtil.show(R.string.convert_wrong_type_tip);
            return;
        }
        // Without 4K support, a clip whose shorter side exceeds EffectLib.maxFreeResolution is
        // refused.
        if (!VideoEditorApplication.isProOrLicensed()&& Math.min(videoSize[0], videoSize[1]) > EffectLib.maxFreeResolution) {
            ToastUtil.show(R.string.convert_4k_not_support_tip, -1, Toast.LENGTH_LONG);
            return;
        }

        // The converter gets the dimensions, editor type "compress", name and path, and this
        // screen finishes, so going back from the converter does not return here.
        Intent intent = new Intent(context, ConvertActivity.class);
        intent.putExtra("video_size", videoSize);
        intent.putExtra("editor_type", "compress");
        intent.putExtra("name", clipInfo.getName());
        intent.putExtra("path", clipInfo.getPath());
        startActivity(intent);
        finish();
    }


    /*
    * mp4 转换提示框
    * */
    private void showMp4ConvertDialog(final ClipInfo clipInfo) {
        // The confirm handler below runs every check again at the moment the user confirms, not
        // when the dialog opens.
        String message = getString(R.string.format_mp4_tip);
        dialog = DialogUtils.showTipsDialogWithKeyListener(context, "", message, false, false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // An mp4 that DeviceInfo rejects stops here with a toast and the dialog
                        // stays open.
                        if (!DeviceInfo.isVideoSizeSupported(clipInfo.getPath())) {
                            ToastUtil.show(R.string.too_big_video, -1, Toast.LENGTH_LONG);
                            return;
                        }
                        Tools.loadFfmpegLibrary();
                        int[] videoSize = Tools.getVideoRealWidthHeight(clipInfo.getPath());
                        // SystemUtility decides from the path and dimensions whether the clip can
                        // be encoded; otherwise a toast is shown.
                        if (!SystemUtility.isSupportVideoEnFormat(clipInfo.getPath(), videoSize)) {
                            ToastUtil.show(getResources().getString(R.string.unregnizeformat), -1, Toast.LENGTH_LONG);
                            return;
                        }
                        // Before the purchase dialog opens, this dialog is dismissed, but only if
                        // it is still showing and the activity is not finishing.
                        if (!VideoEditorApplication.isProOrLicensed()&& Math.min(videoSize[0], videoSize[1]) > EffectLib.maxFreeResolution) { //0-width  1-heigth
                            if ((dialog != null) && dialog.isShowing() && context != null && !((Activity) context).isFinishing()) {
                                dialog.dismiss();
                            }
                            show4kPurchaseDialog();
                            return;
                        }
                        // The shorter side decides: at 240 or below the clip is refused, e.g.
                        // 320x240 gives 240 and only a toast, while 640x360 gives 360 and opens
                        // trimming.
                        int min = videoSize[0] > videoSize[1] ? videoSize[1] : videoSize[0];
                        if (min <= 240) {
                            ToastUtil.show(R.string.outer_mp4_convert_less_than_240p_tip);
                        } else {
                            // TrimActivity gets a one-entry playlist with index 0 selected plus
                            // the same extras as the compress path; unlike startCompressActivity,
                            // this screen is not finished.
                            Intent intent = new Intent(context,
                                    TrimActivity.class);
                            ArrayList<String> list = new ArrayList<>();
                            list.add(clipInfo.getPath());
                            intent.putExtra("video_size", videoSize);
                            intent.putExtra("editor_type", "compress");
                            intent.putExtra("selected", 0);
                            intent.putExtra("playlist", list);
                            intent.putExtra("name", clipInfo.getName());
                            intent.putExtra("path", clipInfo.getPath());
                            startActivity(intent);
                        }
                    }
                }, null, null, true);
    }

    /*
    * 4k视频不支持提示框
    * */
    public void show4kPurchaseDialog() {
        // The OK button, relabelled with the purchase string, calls
        // VideoEditorApplication.openPlayStore; the cancel button only gets its text colour
        // changed.
        String purchase = getString(R.string.setting_purchase);
        String title = getString(R.string.choose_4k_buypro_title);
        String content = getString(R.string.choose_4k_buypro_content);

        final Dialog dialog = DialogUtils.showTipsDialogWithCancel(context, title, content, true, false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VideoEditorApplication.openPlayStore(context, "utm_source%3D4kbanner%26utm_medium%3Dbanner");
                    }
                }, null);
        // The buttons are found by the ids bt_dialog_ok and bt_dialog_cancel inside the layout
        // DialogUtils inflates, and are changed after the dialog is created.
        Button buttonOk = (Button) dialog.findViewById(R.id.bt_dialog_ok);
        buttonOk.setText(purchase);
        Button buttonCancel = (Button) dialog.findViewById(R.id.bt_dialog_cancel);
        buttonCancel.setTextColor(getResources().getColor(R.color.bt_dialog_cancel_color));

    }


    /**
     * Walks a directory tree, using listFiles only for its filter callback: the returned array is
     * discarded and matching clips are added to clips. Files whose extension is in the list below
     * are added. A name without a dot is recursed into if it is a directory, so a directory
     * whose name contains a dot is never scanned. .mp4 is not in the list, so mp4 files reach this
     * screen only through the picker.
     */
    private void scanDirectory(final List<ClipInfo> clips, File filePath) {
        filePath.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName();
                // Names with no dot are treated as possible directories; anything with a dot is
                // tested only as a video file.
                int i = name.lastIndexOf('.');
                if (i != -1) {

                    // The suffix keeps its dot and is compared case-insensitively, e.g.
                    // "movie.MKV" gives ".MKV", which matches ".mkv".
                    name = name.substring(i);
                    if (name.equalsIgnoreCase(".3gp")
                            || name.equalsIgnoreCase(".asf")
                            || name.equalsIgnoreCase(".asx")
                            || name.equalsIgnoreCase(".avi")
                            || name.equalsIgnoreCase(".flv")
                            || name.equalsIgnoreCase(".m4v")
                            || name.equalsIgnoreCase(".mkv")
                            || name.equalsIgnoreCase(".mov")
                            || name.equalsIgnoreCase(".mpg")
                            || name.equalsIgnoreCase(".rm")
                            || name.equalsIgnoreCase(".rmvb")
                            || name.equalsIgnoreCase(".vob")
                            || name.equalsIgnoreCase(".wmv")
                            || name.equalsIgnoreCase(".mts")
                            || name.equalsIgnoreCase(".ts")
                            || name.equalsIgnoreCase(".webm")
                            ) {
                        ClipInfo clipInfo = new ClipInfo();
                        clipInfo.setName(pathname.getName());
                        clipInfo.setPath(pathname.getAbsolutePath());
                        // The size is read before anything else about the clip, so empty files are
                        // skipped before the dimension probe.
                        long size = FileUtil.getFileSize(pathname.getAbsolutePath());
                        // An empty file is accepted by the filter but never added to the list.
                        if (size <= 0) {
                            return true;
                        }
                        clipInfo.setSize(size);
                        // The extension without its dot is stored through setExtension, and the filter
                        // menu and filterByType match on that field. A name ending in a dot gets
                        // an empty extension, e.g. "clip." gives "".
                        String extension = "";
                        int j = pathname.getName().lastIndexOf('.');
                        if (j != -1 && j + 1 != pathname.getName().length()) {
                            extension = pathname.getName().substring(j + 1);
                        }
                        clipInfo.setExtension(extension);
                        // Element 3 of the array Tools returns is used as the duration.
                        double duration = Tools.getVideoRealWidthHeight(pathname
                                .getAbsolutePath())[3];
                        //check upper and lower bounds
                        if (duration < 0 || duration > 1.2006E8) {
                            duration = -1;
                        }
                        clipInfo.setDuration((long) duration);
                        // List.contains uses ClipInfo.equals, so a clip equal to one already
                        // collected is not added twice.
                        if (!clips.contains(clipInfo)) {
                            clips.add(clipInfo);
                        }
                        return true;
                    }
                } else if (pathname.isDirectory()) {
                    // Recursion happens inside the parent's listFiles callback, so subdirectories
                    // are scanned depth-first while the parent is being listed.
                    scanDirectory(clips, pathname);
                }
                return false;
            }

        });
    }
}
