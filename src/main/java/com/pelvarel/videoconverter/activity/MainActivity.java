package com.pelvarel.videoconverter.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.pelvarel.videoconverter.R;
import com.pelvarel.videoconverter.VideoEditorApplication;
import com.pelvarel.videoconverter.manager.BadgeReceiver;
import com.pelvarel.videoconverter.tool.EditorItem;

import java.util.List;

/**
 * Home screen: one entry per feature. It also holds the flags other screens set after an export or
 * a delete, and the chooser's folder cache.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    /** Set by SplashActivity just before it opens this screen. */
    public static boolean launchedFromSplash = false;
    /** Set by the trim and My Studio screens when they resume. */
    public static boolean resumed = false;
    /** The studio's files changed (a video was deleted or batch-exported). */
    public static boolean needRefresh = false;
    /** The studio path remembered last; cleared when a studio video is deleted. */
    public static String lastStudioPath = "";
    public static boolean exportSuccessFlag = false;
    public static boolean loadTypeChanged = false;
    /** The chooser's folder cache and the load type it was built for. */
    public static String loadType;
    public static List<EditorItem> selectedItems;
    /** Where the chooser's camera capture is written. */
    public static Uri defaultUri;

    /**
     * After an export or a delete the chooser's cache no longer matches the files, so its key is
     * cleared and the chooser reloads its folders next time.
     */
    public static void refresh() {
        if (needRefresh || loadTypeChanged || exportSuccessFlag) {
            loadType = "";
            needRefresh = false;
            loadTypeChanged = false;
            exportSuccessFlag = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        VideoEditorApplication.activityMap.put("MainActivity", this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);
        ViewGroup entries = (ViewGroup) findViewById(R.id.ll_home_entries);
        for (int i = 0; i < entries.getChildCount(); i++) {
            entries.getChildAt(i).setOnClickListener(this);
        }
        // Only on a fresh start, not when the screen is recreated.
        if (savedInstanceState == null) {
            ((VideoEditorApplication) getApplication()).startBackgroundInit();
            new BadgeReceiver().handleBroadcast(this, getIntent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * Convert and the two lists open their own screens. The other entries open the video chooser
     * with the editor type held in the button's tag (compress, trim, mp3 or multi_trim).
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_home_convert) {
            startActivity(new Intent(this, ConvertChooseActivity.class));
        } else if (id == R.id.bt_home_my_videos) {
            startActivity(new Intent(this, MyStudioActivity.class));
        } else if (id == R.id.bt_home_my_mp3) {
            startActivity(new Intent(this, MyNewMp3Activity.class));
        } else {
            Intent intent = new Intent(this, EditorChooseBatchCompress.class);
            intent.putExtra("load_type", "video");
            intent.putExtra("editortype", (String) v.getTag());
            intent.putExtra("bottom_show", "false");
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        VideoEditorApplication.activityMap.remove("MainActivity");
        super.onDestroy();
    }
}
