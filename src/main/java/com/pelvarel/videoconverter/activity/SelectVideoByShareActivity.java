/*
 * Lists video files for sharing, newest first. loadVideos scans the folder from
 * FileManager.getDcimDirFor(1), and, when the SD card is writable, the folder for 2, creating it
 * if it does not exist. Each non-empty mp4, 3gp or m4v file becomes one HashMap with its path,
 * name, formatted size and modification time. The FileFilter in scanVideoFiles fills the list as a
 * side effect and recurses into subfolders. The list is sorted by ModifiedTimeComparator and shown
 * through a MyStudioAdapter in ClientShare mode, or the empty view is shown when nothing was
 * found.
 */
package com.pelvarel.videoconverter.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvarel.videoconverter.R;
import com.pelvarel.videoconverter.VideoEditorApplication;
import com.pelvarel.videoconverter.adapter.MyStudioAdapter;
import com.pelvarel.videoconverter.manager.FileManager;
import com.pelvarel.videoconverter.util.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SelectVideoByShareActivity extends BaseActivity {

	private Activity activity;
	MyStudioAdapter adapter;
	private ListView listView;
	private TextView emptyView;

	private ImageView headerIcon = null;

	/**
	 * Collects one map per video from both scanned folders; it is the list sorted and given to the
	 * adapter.
	 */
	private List<HashMap<String, String>> videoList = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> cachedList = new ArrayList<HashMap<String, String>>();

	private HashMap<String, Bitmap> thumbnailCache = new HashMap<String, Bitmap>();

	private boolean initialized;
	private Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		initialized = false;
		setContentView(R.layout.share_export_activity);
		// Must follow initViews, since loadVideos uses listView and emptyView.
		initViews();
		this.loadVideos();
	}

	private Handler handler = null;
	
	public void initViews() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(activity.getResources().getText(R.string.tv_My_video_selectvideo_text));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_back_white);
        
        listView = (ListView) findViewById(R.id.export_listview);
        emptyView = (TextView) findViewById(R.id.tv_no_video_selectVideo);
	}

	@Override
    public void onBackPressed() {
		finish();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int i = item.getItemId();
        if (i == android.R.id.home) {
            onBackPressed();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

	public void loadVideos() {
		this.scanVideoFiles(videoList, new File(
                FileManager.getDcimDirFor(1)));
		try {
			if (VideoEditorApplication.sdCardWritable) {
				String dir = FileManager.getDcimDirFor(2);
				if (FileUtil.isFileExist(dir)) {
                    // This local list shadows the field of the same name; its results are appended
                    // only when it is non-empty.
                    List<HashMap<String, String>> tempList = new ArrayList<>();
                    this.scanVideoFiles(tempList, new File(dir));
                    if (tempList != null && tempList.size() > 0) {
                        videoList.addAll(tempList);
                    }
                } else {
                    // A missing second folder is created but not scanned in this call.
                    FileUtil.createDir(dir);
                }
			}
		} catch (Exception e) {
			// the second folder is optional
		}
		if (videoList != null && videoList.size() > 0) {
			// Sorts in place, newest modification time first.
			Comparator comp = new ModifiedTimeComparator();
			Collections.sort(videoList, comp);
			// The adapter is built only on the first non-empty load; later calls reuse it.
			if (adapter == null) {
				adapter = new MyStudioAdapter(this.activity, videoList,
						MyStudioAdapter.ViewMode.ClientShare, false);
			}
			listView.setAdapter(adapter);
		} else {
			// An empty scan only makes the empty view visible; this method never hides it again.
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The array returned by listFiles is ignored and the filter does the work. Only names with a
	 * '.' are checked as videos, so "clip.MP4" matches ignoring case. Only directories whose names
	 * contain no '.' are descended into. Zero-length video files are skipped.
	 */
	private void scanVideoFiles(final List<HashMap<String, String>> videos, File videoDir) {
		videoDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				String fileName = file.getName();
				if (fileName.indexOf('.') != -1) {
					String ext = FileUtil.getFileExtension(fileName);
					if (ext.equalsIgnoreCase("mp4")
							|| ext.equalsIgnoreCase("3gp")
							|| ext.equalsIgnoreCase("m4v")) {
						if (file.length() != 0) {
							final HashMap<String, String> map = new HashMap<String, String>();
							map.put("icon", file.getAbsolutePath());
							map.put("name", file.getName());
							map.put("path", file.getAbsolutePath());
							map.put("size",
									formatFileSize(file.length()));
							map.put("lastmodified",
									String.valueOf(file.lastModified()));
							videos.add(map);
						}
						return true;
					}
				} else if (file.isDirectory()) {
					scanVideoFiles(videos, file);
				}
				return false;
			}
		});
	}
	
	/**
	 * Divides by 1024, 1024² or 1024³ according to size and formats with two decimals; e.g. 1536
	 * gives "1.50K", and 5242880 gives "5.00M".
	 */
	public String formatFileSize(long fileSize) {
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = "";
		if (fileSize < 1024) {
			fileSizeString = df.format((double) fileSize) + "B";
		} else if (fileSize < 1048576) {
			fileSizeString = df.format((double) fileSize / 1024) + "K";
		} else if (fileSize < 1073741824) {
			fileSizeString = df.format((double) fileSize / 1048576) + "M";
		} else {
			fileSizeString = df.format((double) fileSize / 1073741824) + "G";
		}
		return fileSizeString;
	}

	/**
	 * Parses "lastmodified" as Long and compares t2 to t1, so later times sort first; e.g. 2000
	 * against 1000 gives a negative result and the 2000 item comes first.
	 */
	public class ModifiedTimeComparator implements Comparator<Object> {
		public int compare(Object item1, Object item2) {
			HashMap<String, String> map1 = (HashMap<String, String>) item1;
			HashMap<String, String> map2 = (HashMap<String, String>) item2;
			String time1 = map1.get("lastmodified");
			String time2 = map2.get("lastmodified");
			Long t1 = Long.valueOf(time1);
			Long t2 = Long.valueOf(time2);
			int comp = t2.compareTo(t1);
			// Equal times fall back to comparing the strings, which String.valueOf produces
			// identically for equal values, so the result is 0.
			if (comp == 0) {
				return map1.get("lastmodified").compareTo(
						map2.get("lastmodified"));
			} else
				return comp;
		}
	}
}
