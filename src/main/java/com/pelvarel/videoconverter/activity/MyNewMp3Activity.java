/*
 * Lists audio files from MediaStore whose folder path contains FileManager.dcimAppDir, newest
 * modified first. When opened with "exportok" true, it shows a success toast with the export path
 * for about five seconds and shows a spinner. It then waits two seconds on a worker thread and
 * lets the handler dismiss the spinner and load the list; otherwise the list loads at once.
 * queryAudioFiles fills mediaList, passes it to Mp3ListAdapter and switches between the list and
 * the empty layout, and the adapter can also force the empty layout through showEmptyState.
 */
package com.pelvarel.videoconverter.activity;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvarel.videoconverter.R;
import com.pelvarel.videoconverter.VideoEditorApplication;
import com.pelvarel.videoconverter.adapter.Mp3ListAdapter;
import com.pelvarel.videoconverter.manager.FileManager;
import com.pelvarel.videoconverter.tool.ImageDetailInfo;
import com.pelvarel.videoconverter.util.DateUtil;
import com.pelvarel.videoconverter.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyNewMp3Activity extends BaseActivity
        implements Mp3ListAdapter.EmptyStateListener {

    private Toolbar toolbar;
    private ListView listView;
    private LinearLayout emptyLayout;
    private Mp3ListAdapter adapter;
    private List<ImageDetailInfo> mediaList = new ArrayList<>();
    /**
     * Created on the main thread, so handleMessage runs there. The reload happens only if the
     * spinner is still showing; if the user cancelled it, or onDestroy dismissed it, the delayed
     * message does nothing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                Log.e("PPPPP", "handleMessage updating");
                reloadList();
            }
        }
    };
    /**
     * The handler checks it. Each export launch replaces it.
     */
    public ProgressDialog progressDialog;

    /**
     * The first task shows the toast at once and then every 3000 ms, and the second cancels both
     * toast and timer after durationInMillis. With 5000, the toast is shown at 0 and 3000 ms and
     * cancelled at 5000 ms.
     */
    private void showTimedToast(final Toast toast, int durationInMillis) {

        final Timer timer = new Timer();
        timer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        toast.show();
                    }
                },
                0,
                3000);

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                toast.cancel();
                timer.cancel();
            }
        }, durationInMillis);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("PPPPP", "MyNewMp3Activity onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_new_mp3);


        initViews();

        boolean exportok = getIntent().getBooleanExtra("exportok", false);
        String exportpath = getIntent().getStringExtra("path");
        Log.e("PPPPP", "exportok:" + exportok);
        if (exportok) {
            // A missing "path" extra is appended as the text "null".
            Toast toast = Toast.makeText(this, currentActivity.getResources().getString(R.string.export_success_new) + exportpath, Toast.LENGTH_LONG);
            showTimedToast(toast, 5000);

            // Created non-cancelable, then setCancelable(true) lets Back dismiss it, which also
            // skips the reload.
            progressDialog = ProgressDialog.show(this, "", "", true, false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            new Thread() {
                @Override
                public void run() {

                    try {
                        // The two-second wait runs off the main thread. An interrupt only prints
                        // the trace, and the message is still sent.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.sendEmptyMessage(0);
                }
            }.start();

        } else {
            reloadList();
        }

    }


    /**
     * Must run after setContentView, since every view here is looked up in that layout.
     */
    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getText(R.string.home_mp3_title));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_back_white);


        listView = (ListView) findViewById(R.id.draftbox_listview);
        emptyLayout = (LinearLayout) findViewById(R.id.layout_my_studio_null);


        // The activity is passed as both the context and the EmptyStateListener.
        adapter = new Mp3ListAdapter(this, this);
        listView.setAdapter(adapter);


    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow goes to onBackPressed, a plain finish(), while the hardware
            // Back key goes through onKeyDown first.
            onBackPressed();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    private void reloadList() {
        queryAudioFiles();
    }


    private void queryAudioFiles() {
        // Matched below as a substring of each file's folder, so any folder whose path contains
        // this segment counts.
        final String outAudioDir = File.separator + FileManager.dcimAppDir;
        // A null projection returns all columns, and rows come newest DATE_MODIFIED first.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media.DATE_MODIFIED + " desc");


        try {
            // A null cursor makes this throw. The catch absorbs it, and the finally block still
            // updates the adapter and the empty view.
            if (cursor.moveToFirst()) {
                do {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    // Folder part of the path: "/storage/emulated/0/Music/a.mp3" gives
                    // "/storage/emulated/0/Music".
                    String dir = path.substring(0, path.lastIndexOf("/"));

                    if (dir != null && dir.contains(outAudioDir)) {
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                        String filename = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                        // MediaStore stores DATE_MODIFIED in seconds since the epoch, and
                        // DateUtil.formatDate receives that raw value.
                        long dateTaken = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED));
                        long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));

                        ImageDetailInfo detail = new ImageDetailInfo();
                        detail.id = id;
                        detail.path = path;
                        detail.dateModified = dateTaken;
                        detail.duration = duration;
                        detail.name = filename != null ? FileUtil.getBaseName(filename) : "";
                        detail.dateText = DateUtil.formatDate(dateTaken);


                        // Entries with zero or negative duration are dropped after being built.
                        if (detail.duration <= 0)
                            continue;


                        if (FileUtil.isExcludedFile(filename)) {
                            continue;
                        }

                        mediaList.add(detail);

                    }
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            adapter.setData(mediaList);

            // An empty result shows the empty layout in place of the list.
            if (mediaList == null || mediaList.size() == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }

    }


    /**
     * Back calls finishToMain and is still passed on to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            VideoEditorApplication.finishToMain(this);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here avoids leaking the dialog window. A later message then finds the dialog
        // not showing and skips the reload.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void showEmptyState() {
        emptyLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }
}
