/*
 * Runs the screen that follows an edit. It either starts an export or shows a file that was
 * already exported, and reads its job from intent extras. onCreate loads the extras and then calls
 * initViews and initData. initData either starts beginExport or shows the existing output.
 * onCreate, the auto-export runnable and the save button can also call exportVideo(1, null), which
 * goes through exportTrimOrCompressVideo to beginTrimOrCompressExport. Both export paths post a
 * runnable that builds a Tools exporter, shows its dialog and sets a finish listener. That
 * listener stores the output path, marks exportState as 1 and then opens a follow-up screen or a
 * share target. exportPath, exportState and tools are shared across these steps, and onDestroy
 * uses tools to abort an export still running.
 */
package com.pelvarel.videoconverter.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvarel.videoconverter.R;
import com.pelvarel.videoconverter.VideoEditorApplication;
import com.pelvarel.videoconverter.event.EventCenter;
import com.pelvarel.videoconverter.event.EventListener;
import com.pelvarel.videoconverter.event.EventMessage;
import com.pelvarel.videoconverter.imagecache.MediaScanner;
import com.pelvarel.videoconverter.cache.ThumbnailLoader;
import com.pelvarel.videoconverter.tool.ActivityHelper;
import com.pelvarel.videoconverter.tool.Logger;
import com.pelvarel.videoconverter.tool.ProgressWheel;
import com.pelvarel.videoconverter.tool.ToastUtil;
import com.pelvarel.videoconverter.util.DeviceInfo;
import com.pelvarel.videoconverter.util.DialogUtils;
import com.pelvarel.videoconverter.util.FileUtil;
import com.obsavel.videoeditor.activity.Tools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.stagex.danmaku.helper.SystemUtility;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SerializeEditData;

/**
 * The static instance field points at the latest created screen so other classes can reach it, and
 * onDestroy clears it only while it still points here.
 */
public class ShareActivity extends BaseActivity {

	private ScrollView scrollView;

	private ImageView playPreviewButton;
	private LinearLayout exportLayout;
	private RelativeLayout uploadYoutubeLayout;
	private RelativeLayout videoPlayLayout;

	private TextView videoTimeSizeText;

	private LinearLayout adLayoutTop;
	private LinearLayout adLayoutMiddle;
	private LinearLayout adLayoutBottom;
	private LinearLayout adLayoutExtra;
	private Handler exportHandler = new Handler();
	private ProgressWheel progressWheel;
	private Context context;

	private ImageView musicPlayButton;
	private LinearLayout bannerAdLayout;
	private RelativeLayout saveToStudioLayout;
	private RelativeLayout saveToStudioButton;
	private String videoLength;
	private String extension;
	private String language;
	private String videoName = "";
	private int ordinal = 0;
	private MediaDatabase mediaDatabase;
	private Toolbar toolbar;

	/**
	 * Starts at 0, but onCreate replaces it with the "tag" extra, which defaults to 1. The values
	 * 1 and 4 mean a finished output is shown, and both export listeners set it to 1 once a file
	 * is written.
	 */
	int exportState = 0;
	/**
	 * Stays -1 unless an "exporttype" extra is given. With -1 both export methods only hide the
	 * share row. 0 runs beginExport. 1 runs beginExport when trimOnlyAudio is set and otherwise
	 * the trim/compress path from onCreate. 2, 3 and 4 only show an existing output.
	 */
	private int exportType = -1;
	/**
	 * onCreate replaces null with an empty string, so Tools always receives a non-null editor
	 * type.
	 */
	private String editorType = "";
	private DisplayMetrics displayMetrics;
	private WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
	private MediaScannerConnection mediaScanner = null;
	private File fileField = null;
	private String pathField = null;
	private PackageManager packageManager;

	/**
	 * Set to true by exportVideo for every channel except 15.
	 */
	private boolean shouldExport = false;

	private int pendingAdRequests = 0;

	private View rootView;
	private LayoutInflater layoutInflater;
	public static ShareActivity instance;
	/**
	 * Only logged by adHandler.
	 */
	public static boolean enableAds = false;

	private float exportTotalTime = 0;

	private int shareChannel = 0;

	/**
	 * Built by a field initializer on the thread that creates the activity, so it runs on the main
	 * looper. It serves two purposes: message 0 cancels and clears the static adDialog, and
	 * onCreate uses it to post the delayed auto-export runnable.
	 */
	private Handler adHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 0:
				Logger.debug("ADS", "ShareActivity enableAds:" + enableAds);
				if (adDialog != null && adDialog.isShowing()) {
					adDialog.cancel();
					adDialog = null;

				}
				break;
			}
		}
	};

	/**
	 * Looks up the MediaStore id of a file by matching the DATA column with LIKE against the path.
	 * Because the path is passed as the pattern, any % or _ in it act as wildcards. The first
	 * matching row's _ID is appended to the external video table Uri, so id 42 gives the table Uri
	 * followed by "/42". It returns null when no row matches.
	 */
	public static String getVideoUriFromPath(Context context, String videoPath) {
		ContentResolver resolver = context.getContentResolver();
		String videoUriStr = null;
		try {
			Uri videoTable = MediaStore.Video.Media.getContentUri("external");
			String[] columns = new String[] { MediaStore.Video.Media._ID };
			Cursor cursor = resolver.query(videoTable, columns,
					MediaStore.Video.Media.DATA + " LIKE ?",
					new String[] { videoPath }, null);

			/* 将游标移至开头 */
			cursor.moveToFirst();
			// The column index is read before the row count is checked. This works because
			// getColumnIndex depends only on the projection, not on whether the cursor has rows.
			int columnIndex = cursor.getColumnIndex(columns[0]);

			Logger.info("cxs", "columnIndex=" + columnIndex);
			// An empty result closes the cursor and returns null before getLong, which would fail
			// on a cursor that has no current row.
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			long id = cursor.getLong(columnIndex);
			cursor.close();

			// An id of -1 is treated like no match and also yields null.
			if (id != -1) {
				videoUriStr = videoTable.toString() + "/" + id;

			} else {
				videoUriStr = null;
			}

			Logger.debug("cxs", "videoUriStr=" + videoUriStr);

		} catch (Exception e) {
			// Any exception during the lookup shows the share error toast and falls through to
			// return null, so callers only have to check for null.
			ToastUtil.show(context.getResources().getString(
					R.string.share_info_error), -1, 1);

		}

		return videoUriStr;
	}

	/**
	 * Starts as the "path" extra read in initData. Either export listener replaces it with the
	 * file it produced, and the play button, the media scan and every share branch read it from
	 * here.
	 */
	String exportPath;
	private LinearLayout extraPanelLayout;
	private LinearLayout videoRootLayout;
	private RelativeLayout videoLayout;
	private ImageView videoFrame;
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	String resolution;
	/**
	 * newVideoDuration and oldVideoDuration come from the "new_video_duration" and
	 * "old_video_duration" extras in initData, defaulting to 0.
	 */
	int newVideoDuration;
	int oldVideoDuration;
	boolean isDraft = false;
	String fromType;
	/**
	 * Static, so whichever screen instance runs adHandler's message 0 cancels the same dialog.
	 */
	static Dialog adDialog = null;
	Dialog dialog = null;
	private ThumbnailLoader thumbnailLoader;
	private View listFooterView;
	private TextView listFooterMoreText;

	private boolean showAutoSwitch = false;
	private boolean exportStarted = false;
	Messenger messenger = null;
	String instagramUrl = VideoEditorApplication.storeUrl
			+ "apps/details?id=com.instagram.android";
	String youtubeUrl = VideoEditorApplication.storeUrl
			+ "apps/details?id=com.google.android.youtube";
	String facebookUrl = VideoEditorApplication.storeUrl
			+ "apps/details?id=com.facebook.katana";
	String whatsappUrl = VideoEditorApplication.storeUrl
			+ "apps/details?id=com.whatsapp";
	String lineUrl = VideoEditorApplication.storeUrl
			+ "apps/details?id=jp.naver.line.android";
	String weixinUrl = "http://weixin.qq.com/";
	String youkuUrl = "http://mobile.youku.com/index/wireless";
	String weiboUrl = "http://m.weibo.com/web/cellphone.php?topnav=1&wvr=4#android";
	String meituUrl = "http://u.meitu.com/eu2e6rh";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.verbose("PPPPP", "ShareActivity.onCreate() is called~  savedInstanceState:"
						+ savedInstanceState);
		super.onCreate(savedInstanceState);
		layoutInflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		// The footer view is inflated without a parent just to reach its text view and progress
		// wheel.
		listFooterView = layoutInflater.inflate(R.layout.listview_footer, null);
		listFooterMoreText = (TextView) listFooterView
				.findViewById(R.id.listview_foot_more);
		progressWheel = (ProgressWheel) listFooterView
				.findViewById(R.id.progress_wheel);

		displayMetrics = new DisplayMetrics();
		displayMetrics = this.getResources().getDisplayMetrics();

		rootView = layoutInflater.inflate(R.layout.share_activity, null);
		setContentView(rootView);
		// May be null when the caller sent no "serializableImgData" extra. The duration fallback
		// below and the thumbnail code in initData both check for null before using it.
		mediaDatabase = (MediaDatabase) this.getIntent().getSerializableExtra(
				"serializableImgData");
		Intent intent = getIntent();
		// Without a "tag" extra the screen assumes a finished output (state 1). That choice
		// decides in initViews whether the share row or the save button is shown.
		exportState = intent.getIntExtra("tag", 1);
		videoLength = intent.getStringExtra("videoLength");
		convertTrim = intent.getBooleanExtra("isConvertTrim", false);
		exportTotalTime = intent.getFloatExtra("exportVideoTotalTime", 0);
		// The duration extra wins when present. Otherwise the clips' total duration is divided by
		// 1000, so a total of 12500 becomes 12.5.
		if (exportTotalTime == 0 && mediaDatabase != null) {
			exportTotalTime = mediaDatabase.getClipsTotalDuration() / 1000f;
		}
		shareChannel = intent.getIntExtra("shareChannel", 0);

		thumbnailLoader = ThumbnailLoader.getInstance(ShareActivity.this);

		// The library is loaded here, ahead of initViews and initData, so it is ready before any
		// Tools exporter is built by the posted export runnables.
		Tools.loadFfmpegLibrary();
		context = ShareActivity.this;
		// instance is set before the busy check below. A screen that finishes at once still stays
		// reachable through it until onDestroy clears it.
		instance = this;
		packageManager = context.getPackageManager();
		// A non-zero exportStatus ends this screen before any view is bound. initData sets
		// exportStatus to 1 whenever it starts beginExport, so a second screen opened after that
		// finishes immediately.
		if (VideoEditorApplication.exportStatus != 0) {
			finish();
			return;

		}

		// language must be set before initData, which calls equals on it when choosing ad layouts.
		// The rate-us dialog reads it as well.
		language = DeviceInfo.getLanguageTag(context);

		String exporttype = getIntent().getStringExtra("exporttype");
		if (exporttype != null) {
			// The extra is a string, and Integer.valueOf throws NumberFormatException when it is
			// not numeric.
			exportType = Integer.valueOf(exporttype);
		}
		editorType = getIntent().getStringExtra("editorType");
		if (editorType == null) {
			editorType = "";
		}
        Logger.info("PPPPP", "editorType:" + editorType);

		// suppressAutoSwitch works once: it is read, copied into showAutoSwitch and reset, so the
		// next screen falls back to showing it.
		if (VideoEditorApplication.suppressAutoSwitch) {
            showAutoSwitch = false;
			VideoEditorApplication.suppressAutoSwitch = false;

		} else {
            showAutoSwitch = true;
		}
		// Reset before initData so that only an export started during this onCreate counts. Both
		// the delayed runnable and the direct call below check this flag.
		exportStarted = false;

		// initViews must run first, because initData and showOutputVideo use the videoFrame, the
		// ad layouts and the text views bound there.
		initViews();
		initData();
		// Registered under id 10. onDestroy removes it under the same id so the event center stops
		// holding this screen.
		EventCenter.getInstance().register(10, messageListener);
		if (!VideoEditorApplication.localeTag.equals("zh-CN")) {
		}

		VideoEditorApplication.initShareUrls();
		// The runnable runs 200 ms later on adHandler and skips the export when exportStarted has
		// been set by then.
		if (VideoEditorApplication.autoExport) {
			adHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (!exportStarted) {
						exportVideo(1, null);
					}
				}
			}, 200);
		}
		Log.e("PPPPP", "ONCREATE AUTO SWITCH TO EXPORTING");
		VideoEditorApplication.getInstance();
		// This starts the trim/compress export straight away unless the application reports busy,
		// initData already began an export, or the type only shows an existing output (2, 3, 4).
		// The autoExport branch above calls exportVideo(1, null) after 200 ms only when no export
		// was started by then.
		if (!VideoEditorApplication.isRapidRepeat()) {
			// exportStarted is set after the call so the delayed auto-export runnable, if posted,
			// will not start a second export. The save button in initViews uses the same
			// isRapidRepeat guard.
			if (!exportStarted && exportType == 1) {
				exportVideo(1, null);
				exportStarted = true;
			}

		}

	}

	// 监听器
	private EventListener messageListener = new EventListener() {
		@Override
		public void onMessage(EventMessage message) {
			Logger.info("myIMsgListener", "ok");
		}
	};

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		Logger.verbose("ShareActivity", "ShareActivity.onNewIntent() is called~  intent:" + intent);
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls inside the posted export runnables and
		// exportTrimOrCompressVideo read the new extras. Fields that onCreate already copied out
		// are not reloaded.
		setIntent(intent);
	}
    @Override
	protected void onRestart() {
		Logger.debug("ShareActivity", "ShareActivity.onRestart() is called~");
		super.onRestart();
	}

	boolean resumedFlag = false;


	@Override
	public void onResume() {
        Logger.debug("ShareActivity", "ShareActivity.onResume() is called~");
		super.onResume();
		// Clears the static flag that onBackPressed sets, and hides the upload row on every
		// resume.
		backPressed = false;
		MainActivity.refresh();
		uploadYoutubeLayout.setVisibility(View.GONE);
		if (resumedFlag) {

			resumedFlag = false;

		}

	}

	private boolean ignoredFlag = false;
	boolean decodingSetting = false;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Logger.debug("ShareActivity", "ShareActivity.onWindowFocusChanged() is called~ hasFocus:" + hasFocus);
		super.onWindowFocusChanged(hasFocus);

	}
	public static boolean paused = false;

	@Override
	public void onPause() {
		Logger.verbose("ShareActivity", "ShareActivity.onPause() is called~");
		super.onPause();

	}

	@Override
	protected void onStop() {
		Logger.verbose("ShareActivity", "ShareActivity.onStop() is called~");
		super.onStop();
	}

	@Override
	protected void onDestroy() {

		Logger.debug("ShareActivity", "ShareActivity.onDestroy() is called~");

		// tools is non-null only after a posted export runnable has run. Tearing it down stops the
		// notification and the progress timer, aborts the export and dismisses its dialog so the
		// dialog is not left on a destroyed window.
		if (tools != null) {
			tools.dismissNotification();
			tools.stopProgressTimer();
			tools.abortExport();
			if (tools.exportDialog != null && tools.exportDialog.isShowing()) {
				tools.exportDialog.dismiss();
			}
		}
		super.onDestroy();
		EventCenter.getInstance().unregister(10, messageListener);
		// Compared first so that a newer screen, which has already replaced instance, is not
		// cleared by an older one being destroyed.
		if (instance == this) {
			instance = null;
		}
	}

	public static boolean backPressed = false;

	Dialog noticeDialog = null;

	int countG = 0;



	/**
	 * Called from initData when an existing output is shown with export2share set. It rescans the
	 * file, flags the main list for reload and may ask for a rating. Because new File throws
	 * NullPointerException on a null path, the caller wraps it in try.
	 */
	private void finishExportAndPrompt() {
		new MediaScanner(context, new File(exportPath));
		MainActivity.loadTypeChanged = true;
		showMarketRatingDialog();
    }



	private void showMarketRatingDialog() {
		// ActivityHelper decides whether the rate dialog may show at all. When it says no, nothing
		// is displayed.
		boolean canShowMarketDialog = ActivityHelper.shouldShowRateDialog(this);
		if (!canShowMarketDialog) {
			return;
		}
		DialogUtils.showRateUsDialog(this, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Setting the rate state to -1 happens before the store is opened, so a failure to
				// launch still records the choice.
				ActivityHelper.setRateState(ShareActivity.this, -1);
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				if (language.equals("zh-CN")) {
					intent.setData(Uri
							.parse("market://details?id="
									+ VideoEditorApplication.getInstance().getApplicationContext()
											.getPackageName()));
				} else {
					if (VideoEditorApplication.hasPlayStore()) {
						intent.setClassName("com.android.vending",
								"com.android.vending.AssetBrowserActivity");
						intent.setData(Uri.parse(VideoEditorApplication.detailsUrl));

					} else {
						intent.setData(Uri
								.parse("market://details?id="
										+ VideoEditorApplication.getInstance().getApplicationContext()
												.getPackageName()));
					}

				}
				// When nothing resolves, only the data is swapped to detailsUrl. Any class name
				// set above stays on the intent.
				if (intent.resolveActivity(getPackageManager()) == null) {
					intent.setData(Uri.parse(VideoEditorApplication.detailsUrl));
				}
				startActivity(intent);

			}

		});

	}

	Tools tools;
	/**
	 * Set to true by the trim/compress listener once the output is added to the library.
	 */
	private boolean exportDone = false;
	private String outputPath = "";
	private Boolean convertTrim;

	/**
	 * Builds the Tools exporter for trim/compress data and handles the result by share channel. It
	 * only runs when exportType is not -1; otherwise the share row is hidden. The work is posted
	 * to exportHandler, which was created on the main thread, so it runs after the current callback
	 * such as onCreate returns.
	 */
	private void beginTrimOrCompressExport(final int shareChannel,
			final SerializeEditData data, final ResolveInfo info,
			final int editTypeNew, final String oldPath) {
		Log.e("PPPPP", "beginTrimOrCompressExport");
		// Looked up before the check because it is only needed to hide the share row when
		// exportType is -1.
		LinearLayout ln_share_ex = (LinearLayout) findViewById(R.id.ln_share_ex);

		if (exportType != -1) {
			Log.e("PPPPP", "beginTrimOrCompressExport 111");
			exportHandler.post(new Runnable() {

				@Override
				public void run() {
					Log.e("PPPPP", "beginTrimOrCompressExport 222 running");

					tools = new Tools(ShareActivity.this, exportType, null,
							data, editorType, fromType);
					// When Tools is not ready, a toast is shown and finish is requested. finish
					// does not stop this runnable, so the listener below is still registered on
					// that exporter.
					if (tools.isExportReady) {
						Log.e("PPPPP", "beginTrimOrCompressExport 333 showExportDialog");
						tools.showExportDialog(ShareActivity.this);
					} else {
						if (fromType.equals("compress")) {

						} else if (fromType.equals("convert")) {

						}
						ToastUtil.show(context.getResources().getString(
								R.string.export_output_faild), -1, 1);
						finish();
					}
					tools.setExportListener(new Tools.ExportListener() {

						@Override
						public void onExportFinished(String destFile,
								boolean result, int editorType, MediaDatabase date) {
							if ((newVideoDuration > 1000 && newVideoDuration <= 60000)
									|| (newVideoDuration > 60000 && newVideoDuration <= 60000 * 5)
									|| (newVideoDuration > 60000 * 5 && newVideoDuration <= 60000 * 10)
									|| (newVideoDuration > 60000 * 10 && newVideoDuration <= 60000 * 20)
									|| (newVideoDuration > 60000 * 20 && newVideoDuration <= 60000 * 30)
									|| newVideoDuration <= 60000 * 30) {

							} else {

							}
							if (extension != null
									&& !extension.equals("AVI")
									&& !extension.equals("MKV")
									&& !extension.equals("FLV")
									&& !extension.equals("WMV")
									&& !extension.equals("RMVB")
									&& !extension.equals("MPG")
									&& !extension.equals("MOV")
									&& !extension.equals("3GP")
									&& !extension.equals("MTS")
									&& !extension.equals("ASF")
									&& !extension.equals("ASX")
									&& !extension.equals("M4V")
									&& !extension.equals("RM")
									&& !extension.equals("VOB")
									&& !extension.equals("TS")
									&& extension.equals("WEBM")) {
							} else {
							}
							if (newVideoDuration > oldVideoDuration) {

							} else {

							}
							if (fromType.equals("compress")) {

							} else if (fromType.equals("convert")) {

							}
							if (resolution.equalsIgnoreCase("240P")) {
								if (fromType.equals("compress")) {
								} else if (fromType.equals("convert")) {
								}
							} else if (resolution.equalsIgnoreCase("320P")) {
								if (fromType.equals("compress")) {
								} else if (fromType.equals("convert")) {
								}
							} else if (resolution.equalsIgnoreCase("360P")) {

								if (fromType.equals("compress")) {
								} else if (fromType.equals("convert")) {
								}
							} else if (resolution.equalsIgnoreCase("480P")) {

								if (fromType.equals("compress")) {
								} else if (fromType.equals("convert")) {
								}
							} else if (resolution.equalsIgnoreCase("640P")) {

								if (fromType.equals("compress")) {
								} else if (fromType.equals("convert")) {
								}
							} else if (resolution.equalsIgnoreCase("720P")) {

								if (fromType.equals("compress")) {
								} else if (fromType.equals("convert")) {
								}
							} else if (resolution.equalsIgnoreCase("960P")) {
								if (fromType.equals("compress")) {
								} else if (fromType.equals("convert")) {
								}
							} else if (resolution.equalsIgnoreCase("1080P")) {
								if (fromType.equals("compress")) {
								} else if (fromType.equals("convert")) {
								}
							}
							if (convertTrim) {
							}
							// From this point on every branch reads the new output path, not the
							// "path" extra.
							exportPath = destFile;

							// The second argument is true only when the "name" extra is non-empty.
							// TextUtils.isEmpty treats null as empty.
							VideoEditorApplication.getInstance().addVideoToLibrary(
									exportPath,
									!TextUtils
											.isEmpty(videoName), ordinal, 0,
									null, null);

							// Marks the output as finished so showOutputVideo and later checks
							// treat it as a completed file.
							exportState = 1;
							new MediaScanner(context, new File(exportPath));
							MainActivity.exportSuccessFlag = true;
							exportDone = true;
							// Channel 1 is what onCreate and the save button pass, so this is the
							// usual route. It finishes the trim, convert, studio and batch screens
							// still held in their static instances, then opens a fresh studio
							// screen with the path and data and closes this one.
							if (shareChannel == 1) {
								// to mystudio
								Log.e("PPPPP", "EXPORT COMPLETE");
								MyStudioActivity.restartPending = true;
								if (TrimActivity.instance != null) {
									TrimActivity.instance.finish();
								}
								if (ConvertActivity.instance != null) {
									ConvertActivity.instance.finish();
								}
								if (MyStudioActivity.instance != null) {
									MyStudioActivity.instance.finish();
								}
								if (TrimBatchCompress.instance != null
										&& !TrimBatchCompress.instance
												.isFinishing()) {
									TrimBatchCompress.instance.finish();
								}
								Intent intent = new Intent();
								intent.setClass(context,
										MyStudioActivity.class);
								intent.putExtra("shareChannel", shareChannel);
								intent.putExtra("export2share", true);
								intent.putExtra("path", exportPath);
								intent.putExtra("exportok", true);
								intent.putExtra("date", date);
								context.startActivity(intent);
								((Activity) context).finish();
							} else if (shareChannel == 15) {
								// only export
							} else if (shareChannel == 2) {
								// wechat
								if (exportPath != null) {
									Intent intent = new Intent();
									ComponentName comp = new ComponentName(
											"com.tencent.mm",
											"com.tencent.mm.ui.tools.ShareImgUI");
									intent.setComponent(comp);
									intent.setAction(Intent.ACTION_SEND);
									intent.setType("video/*");
									File file = new File(exportPath);
									if (file != null && file.exists()
											&& file.isFile()) {
										intent.setType("video/*");
										intent.putExtra(Intent.EXTRA_STREAM,
												Uri.fromFile(file));
										startActivity(intent);
									}
								}
							} else if (shareChannel == 16) {
							} else if (shareChannel == 3) {
								// Channels 3, 4, 5, 6, 7 and 11 read info.activityInfo, so they
								// need a non-null ResolveInfo. The calls from onCreate and the
								// save button pass null and use channel 1 only.
								if (exportPath != null) {
									ComponentName comp = new ComponentName(
											info.activityInfo.applicationInfo.packageName,
											info.activityInfo.name);
									Intent intent = new Intent(
											android.content.Intent.ACTION_SEND);
									intent.setType("video/*");
									intent.setComponent(comp);
									File file = new File(exportPath);
									if (file != null && file.exists()
											&& file.isFile()) {
										intent.setType("video/*");
										intent.putExtra(Intent.EXTRA_STREAM,
												Uri.fromFile(file));
										startActivity(intent);
									}
								}
							} else if (shareChannel == 5) {
								// Unlike channels 3 and 4, this branch does not check that the
								// file exists before sending it. It also adds a fixed title,
								// subject and hashtag text.
								if (exportPath != null) {
									Uri uri = Uri.fromFile(new File(exportPath));
									ComponentName comp = new ComponentName(
											info.activityInfo.applicationInfo.packageName,
											info.activityInfo.name);
									Intent open = new Intent(
											Intent.ACTION_SEND);
									open.setType("video/*");
									open.setComponent(comp);
									open.putExtra(Intent.EXTRA_TITLE, "Title");
									open.putExtra(Intent.EXTRA_SUBJECT,
											"Subject");
									open.putExtra(
											Intent.EXTRA_TEXT,
													"#Video Converter made by @exampleapp");
									open.putExtra(Intent.EXTRA_STREAM, uri);
									startActivity(open);
								}
							} else if (shareChannel == 4) {
								if (exportPath != null) {
									Intent intent = new Intent();
									ComponentName comp = new ComponentName(
											info.activityInfo.applicationInfo.packageName,
											info.activityInfo.name);
									intent.setComponent(comp);

									intent.setAction(Intent.ACTION_SEND);
									intent.setType("video/*");
									File file = new File(exportPath);
									if (file != null && file.exists()
											&& file.isFile()) {
										intent.setType("video/*");
										intent.putExtra(Intent.EXTRA_STREAM,
												Uri.fromFile(file));
										startActivity(intent);
									}
								}
							} else if (shareChannel == 6) {
								// Inserts a MediaStore row for the output, with DATE_ADDED in
								// seconds (milliseconds divided by 1000), an mp4 MIME type and the
								// path. The chosen app then gets a content Uri instead of a file
								// Uri.
								ContentValues content = new ContentValues(4);
								content.put(
										MediaStore.Video.VideoColumns.DATE_ADDED,
										System.currentTimeMillis() / 1000);
								content.put(MediaStore.Video.Media.MIME_TYPE,
										"video/mp4");
								Logger.debug("cxs", "share path = "
										+ exportPath);
								content.put(MediaStore.Video.Media.DATA, exportPath);
								ContentResolver resolver = context
										.getContentResolver();
								Uri uri = resolver
										.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
												content);
								// When insert returns null, the existing row is looked up by path.
								// If that also fails, a toast is shown and the listener returns
								// without sharing.
								if (uri == null) {

									String videoUriStr = getVideoUriFromPath(
											context, exportPath);
									if (videoUriStr == null) {
										ToastUtil
												.show(context
														.getResources()
														.getString(
																R.string.share_info_error),
														-1, 1);
										return;
									} else {

										uri = Uri.parse(videoUriStr);
									}

								}
								ComponentName comp = new ComponentName(
										info.activityInfo.applicationInfo.packageName,
										info.activityInfo.name);
								Intent open = new Intent(
										Intent.ACTION_SEND);
								open.setType("video/*");
								open.setComponent(comp);
								open.putExtra(Intent.EXTRA_TITLE, "Title");
								open.putExtra(Intent.EXTRA_SUBJECT,
										"Created by Video Converter:https://app.example/share");
								open.putExtra(
										Intent.EXTRA_TEXT,
												"#Video Converter made by @exampleapp");
								open.putExtra(Intent.EXTRA_STREAM, uri);
								startActivity(open);

							} else if (shareChannel == 8) {
								// line
								Uri uri = Uri.fromFile(new File(exportPath));
								ComponentName comp = new ComponentName(
										"jp.naver.line.android",
										"jp.naver.line.android.activity.selectchat.SelectChatActivity");
								Intent open = new Intent(
										Intent.ACTION_SEND);
								open.setType("video/*");
								open.setComponent(comp);
								open.putExtra(Intent.EXTRA_TITLE, "Title");
								open.putExtra(Intent.EXTRA_SUBJECT,
										"Subject");
								open.putExtra(
										Intent.EXTRA_TEXT,
												"#Video Converter made by @exampleapp");
								open.putExtra(Intent.EXTRA_STREAM, uri);
								startActivity(open);

							} else if (shareChannel == 9) {
								// whatsapp
								Uri uri = Uri.fromFile(new File(exportPath));
								ComponentName comp = new ComponentName(
										"com.whatsapp",
										"com.whatsapp.ContactPicker");
								Intent open = new Intent(
										Intent.ACTION_SEND);
								open.setType("video/*");
								open.setComponent(comp);
								open.putExtra(Intent.EXTRA_TITLE, "Title");
								open.putExtra(Intent.EXTRA_SUBJECT,
										"Subject");
								open.putExtra(
										Intent.EXTRA_TEXT,
												"#Video Converter made by @exampleapp");
								open.putExtra(Intent.EXTRA_STREAM, uri);
								startActivity(open);

							} else if (shareChannel == 10) {
								// sms
								File file = new File(exportPath);
								// Uses an smsto: data Uri with "subject" set to the file name and
								// "body" set to a localized message.
								Intent open = new Intent(
										Intent.ACTION_SEND, Uri
												.parse("smsto:"));
								open.putExtra("subject", file.getName());
								open.setType("video/*");
								open.putExtra(
										"body",
										context.getResources()
												.getString(
														R.string.send_to_friend_sms));
								open.putExtra(Intent.EXTRA_STREAM,
										Uri.fromFile(file));
								startActivity(open);
							} else if (shareChannel == 11) {
								// Only the hashtag text and the file stream are added, with no
								// title or subject.
								Uri uri = Uri.fromFile(new File(exportPath));
								ComponentName comp = new ComponentName(
										info.activityInfo.applicationInfo.packageName,
										info.activityInfo.name);
								Intent open = new Intent(
										Intent.ACTION_SEND);
								open.setType("video/*");
								open.setComponent(comp);
								open.putExtra(
										Intent.EXTRA_TEXT,
												"#Video Converter made by @exampleapp");
								open.putExtra(Intent.EXTRA_STREAM, uri);
								startActivity(open);
							} else if (shareChannel == 14) {
								placeholder();

							} else if (shareChannel == 13) {
								// No component is set, so the platform resolves which app receives
								// the ACTION_SEND with the video stream.
								File file = new File(exportPath);
								Intent open = new Intent(
										Intent.ACTION_SEND);
								open.putExtra("subject", file.getName());
								open.setType("video/*");
								open.putExtra(
										"body",
										context.getResources()
												.getString(
														R.string.send_to_friend_sms));
								open.putExtra(Intent.EXTRA_STREAM,
										Uri.fromFile(file));
								startActivity(open);

							} else if (shareChannel == 7) { // defaultShare
								Uri uri = Uri.fromFile(new File(exportPath));

								// Any package other than the one compared here gets a plain
								// file-Uri share to the chosen component. That package instead
								// goes through the same MediaStore content-Uri steps as channel 6.
								if (!info.activityInfo.packageName
										.equals("com.google.android.youtube")) {
									Logger.info(
											"shareDefault",
											"packageName"
													+ info.activityInfo.packageName
													+ "name"
													+ ""
													+ info.activityInfo.name);

									Intent intent = new Intent(
											Intent.ACTION_SEND);
									intent.setType("video/*");
									intent.putExtra(Intent.EXTRA_STREAM,
											uri);
									intent.putExtra(
											Intent.EXTRA_TEXT,
													"#Video Converter made by @exampleapp");
									// This branch builds the component from
									// activityInfo.packageName, while the other branches use
									// applicationInfo.packageName.
									intent.setComponent(new ComponentName(
											info.activityInfo.packageName,
											info.activityInfo.name));
									startActivity(intent);
								} else {
									// youtube
									ContentValues content = new ContentValues(
											4);
									content.put(
											MediaStore.Video.VideoColumns.DATE_ADDED,
											System.currentTimeMillis() / 1000);
									content.put(MediaStore.Video.Media.MIME_TYPE,
											"video/mp4");
									Logger.debug("cxs", "share path = "
											+ exportPath);
									content.put(MediaStore.Video.Media.DATA, exportPath);
									ContentResolver resolver = context
											.getContentResolver();
									uri = resolver
											.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
													content);
									if (uri == null) {

										String videoUriStr = getVideoUriFromPath(
												context, exportPath);
										if (videoUriStr == null) {
											ToastUtil
													.show(context
															.getResources()
															.getString(
																	R.string.share_info_error),
															-1, 1);
											return;
										} else {

											uri = Uri.parse(videoUriStr);
										}

									}
									ComponentName comp = new ComponentName(
											info.activityInfo.applicationInfo.packageName,
											info.activityInfo.name);
									Intent open = new Intent(
											Intent.ACTION_SEND);
									open.setType("video/*");
									open.setComponent(comp);
									open.putExtra(Intent.EXTRA_TITLE, "Title");
									open.putExtra(Intent.EXTRA_SUBJECT,
											"Subject");
									open.putExtra(
											Intent.EXTRA_TEXT,
													"#Video Converter made by @exampleapp");
									open.putExtra(Intent.EXTRA_STREAM, uri);
									startActivity(open);
								}
							}

						}

					});
				}

			});

		} else {
			ln_share_ex.setVisibility(View.GONE);
		}

	}

	private void placeholder() {

	}

	/**
	 * Handles exportType 0, and exportType 1 when trimOnlyAudio is set. Its export data comes from
	 * the intent's "date" extra instead of the trim bundle. Because initData calls it during
	 * onCreate, the posted runnable runs only after onCreate returns and the views are bound.
	 */
	protected void beginExport() {
		Logger.info("PPPPP", "beginExport");
		LinearLayout ln_share_ex = (LinearLayout) findViewById(R.id.ln_share_ex);
		if (exportType != -1) {
			exportHandler.post(new Runnable() {

				@Override
				public void run() {
					Logger.info("PPPPP", "beginExport runnning");
					SerializeEditData data = (SerializeEditData) getIntent()
							.getSerializableExtra("date");

					tools = new Tools(ShareActivity.this, exportType, null,
							data, editorType, fromType);
					Logger.info("PPPPP", "beginExport runnning 111");
					// Same not-ready handling as the trim/compress path: a toast is shown and
					// finish is requested, and the listener is still set afterwards.
					if (tools.isExportReady) {
						Logger.info("PPPPP", "beginExport runnning 222");
						tools.showExportDialog(ShareActivity.this);
						Logger.info("PPPPP", "beginExport runnning 333");
					} else {
						ToastUtil.show(context.getResources().getString(
								R.string.export_output_faild), -1, 1);
						finish();
					}
					tools.setExportListener(new Tools.ExportListener() {

						@Override
						public void onExportFinished(String destFile,
								boolean result, int editorType, MediaDatabase date) {
							Log.d("PPPPP", "export complete");
							// A null bitmap leaves the previous frame in place.
							Bitmap bmp = ThumbnailUtils.createVideoThumbnail(destFile, MediaStore.Images.Thumbnails.MINI_KIND);
							if (bmp != null) {
								videoFrame.setImageBitmap(bmp);
							}

							exportPath = destFile;
							exportState = 1;
							// exportState is set to 1 on the line before, which showOutputVideo
							// requires, or it shows nothing.
							showOutputVideo();
							new MediaScanner(ShareActivity.this.context, new File(exportPath));
							MainActivity.loadTypeChanged = true;
							MainActivity.exportSuccessFlag = true;
							// Draft data is left unmarked. Only non-draft data is flagged complete
							// before being passed to the next screen.
							if (date != null && !date.isDraft) {
								date.isComplete = true;
							}
							Log.d("PPPPP", "export complete: jump to MyNewMp3Activity.class");
							Intent intent = new Intent();
							intent.setClass(ShareActivity.this.context,
									MyNewMp3Activity.class);
							intent.putExtra("shareChannel", shareChannel);
							intent.putExtra("export2share", true);
							intent.putExtra("path", exportPath);
							intent.putExtra("exportok", true);
							intent.putExtra("date", date);
							ShareActivity.this.context.startActivity(intent);
							((Activity) ShareActivity.this.context).finish();
						}

					});
				}

			});

		} else {
			ln_share_ex.setVisibility(View.GONE);
		}
	}

	public void initViews() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(getResources().getText(R.string.share));
		setSupportActionBar(toolbar);
		// getSupportActionBar is only non-null after setSupportActionBar has attached the toolbar
		// on the line above.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationIcon(R.drawable.ic_back_white);

		videoTimeSizeText = (TextView) findViewById(R.id.tv_video_time_size);

		exportLayout = (LinearLayout) findViewById(R.id.ln_share_ex);

		saveToStudioLayout = (RelativeLayout) findViewById(R.id.ll_btn_save_to_my_studio);
		saveToStudioButton = (RelativeLayout) findViewById(R.id.btn_save_to_my_studio);
		saveToStudioButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e("PPPPP", "btn_save_to_my_studio ONCLICK");

				VideoEditorApplication.getInstance();
				// The isRapidRepeat guard stops repeated taps from starting several exports. The
				// click does not check exportStarted.
				if (!VideoEditorApplication.isRapidRepeat()) {
					exportVideo(1, null);
				}
			}
		});
		uploadYoutubeLayout = (RelativeLayout) findViewById(R.id.rl_upload_youtube);
		scrollView = (ScrollView) findViewById(R.id.scroll_view_video_path);
		playPreviewButton = (ImageView) findViewById(R.id.bt_share_pre);
		musicPlayButton = (ImageView) rootView
				.findViewById(R.id.bt_share_music_play);

		videoPlayLayout = (RelativeLayout) rootView
				.findViewById(R.id.share_video_play_img);
		videoPlayLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				String mimeType = "";
				// Tools.getMediaType returning 0 opens the output as video. Any other value opens
				// it as audio.
				if (Tools.getMediaType(exportPath) == 0) {// 判断文件是否是音频
					mimeType = "video/*";
				} else {
					mimeType = "audio/*";
				}
				intent.setDataAndType(Uri.parse("file://" + exportPath), mimeType);
				context.startActivity(intent);

			}
		});

		// Decided once, from the exportState that onCreate read from the "tag" extra. A finished
		// export later sets exportState to 1 but does not re-run this visibility switch.
		if (exportState == 1 || exportState == 4) {
			// 导出成功
			saveToStudioLayout.setVisibility(View.GONE);
			exportLayout.setVisibility(View.VISIBLE);

		} else {
			exportLayout.setVisibility(View.GONE);

			saveToStudioLayout.setVisibility(View.VISIBLE);
			toolbar.setTitle(getResources().getText(R.string.editor_save_export));
		}

		bannerAdLayout = (LinearLayout) rootView
				.findViewById(R.id.ll_banner_app_ad_share);
		adLayoutTop = (LinearLayout) findViewById(R.id.ll_ad_top);
		adLayoutMiddle = (LinearLayout) findViewById(R.id.ll_ad_middle);
		adLayoutBottom = (LinearLayout) findViewById(R.id.ll_ad_bottom);
		adLayoutExtra = (LinearLayout) findViewById(R.id.ll_ad_extra);
		extraPanelLayout = (LinearLayout) findViewById(R.id.ll_extra_panel);

		videoRootLayout = (LinearLayout) findViewById(R.id.share_video_root_lay);

		videoLayout = (RelativeLayout) findViewById(R.id.share_video_lay);
		videoFrame = (ImageView) findViewById(R.id.share_video_frame);
		// Takes five sevenths of the first screen metric, multiplying before the integer division.
		// For example, 1080 gives 5400 / 7 = 771.
		int size = ((int) Tools.getScreenMetrics(this)[0]) * 5 / 7;
		LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(
				size, LinearLayout.LayoutParams.WRAP_CONTENT);
		previewParams.gravity = Gravity.CENTER;
		previewParams.topMargin = getResources().getDimensionPixelSize(
				R.dimen.share_act_margintop);
		LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(
				size, size);
		frameParams.gravity = Gravity.CENTER;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow goes through onBackPressed, so it returns to the main screen the
		// same way the back key does.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else {
		}
		return super.onOptionsItemSelected(item);
	}

	ResolveInfo resolveInfo = null;

	private void exportTrimOrCompressVideo(final int shareChannel,
			final ResolveInfo info) {
		Log.e("PPPPP", "exportTrimOrCompressVideo");
		// The "trim_bundle" extra must be present, since the getInt calls below dereference it.
		// Missing int keys read as 0.
		Bundle args = getIntent().getBundleExtra("trim_bundle");
		int editType = args.getInt("editType", 0);
		ArrayList<String> inputPathList = args
				.getStringArrayList("inputPathList");
		// This local outputPath shadows the field of the same name. Only the bundle value is
		// passed to the exporter.
		String outputPath = args.getString("outputPath");

		String tempTrimVideoPath = args.getString("outputPath2");
		int startTime = args.getInt("startTime");
		int endTime = args.getInt("endTime");
		int compressWidth = args.getInt("compressWidth");
		int compressHeight = args.getInt("compressHeight");
		Log.e("PPPPP", "exportTrimOrCompressVideo compressWidth:"
				+ compressWidth);
		Log.e("PPPPP", "exportTrimOrCompressVideo compressHeight:"
				+ compressHeight);
		int editTypeNew = args.getInt("editTypeNew");
		String oldPath = args.getString("oldPath");
		// All trim and compress parameters are packed into one SerializeEditData. The Runnable
		// that beginTrimOrCompressExport posts then builds Tools from it.
		SerializeEditData data = Tools.buildVideoEditData(ShareActivity.this,
				editType, inputPathList, outputPath, tempTrimVideoPath,
				startTime, endTime, compressWidth, compressHeight, 0);
		beginTrimOrCompressExport(shareChannel, data, info, editTypeNew,
				oldPath);
	}

	private void initData() {
		Logger.info("PPPPP", "initData");
		newVideoDuration = getIntent().getIntExtra("new_video_duration", 0);
		oldVideoDuration = getIntent().getIntExtra("old_video_duration", 0);
		fromType = getIntent().getStringExtra("fromType");
		extension = getIntent().getStringExtra("extension");
		resolution = getIntent().getStringExtra("resolution");
		exportPath = getIntent().getStringExtra("path");
		videoName = getIntent().getStringExtra("name");
		ordinal = getIntent().getIntExtra("ordinal", 0);
		Logger.debug(null, "视频路径--->" + exportPath);

		isDraft = getIntent().getBooleanExtra("isDraft", false);
		// 获取是否是音频文件
		Boolean trimOnlyAudio = getIntent().getBooleanExtra("trimOnlyAudio",false);
        Logger.info("PPPPP","exporttype:"+exportType+",trimOnlyAudio:"+trimOnlyAudio);
		// Only these cases start beginExport here. exportStatus is set to 1 so a screen opened
		// during the export finishes at once in onCreate.
		if (exportType == 0 || (exportType == 1 && trimOnlyAudio)) {
			exportStarted = true;
			beginExport();
			VideoEditorApplication.exportStatus = 1;

		} else if (exportType == 3
				|| exportType == 2 || exportType == 4) {
			// For types that show an existing file, export2share also rescans it and may prompt
			// for a rating.
			boolean export2share = getIntent().getBooleanExtra("export2share",
				false);
			showOutputVideo();
			if (export2share) {
				try {
					finishExportAndPrompt();
				} catch (Exception e) {
					e.printStackTrace();

				}
			}

		}
		// For the zh-CN locale only the bottom and extra ad rows are shown. The extra panel is
		// made invisible unless the application enables it.
		if (language.equals("zh-CN")) {
			adLayoutTop.setVisibility(View.GONE);
			adLayoutMiddle.setVisibility(View.GONE);
			adLayoutBottom.setVisibility(View.VISIBLE);
			adLayoutExtra.setVisibility(View.VISIBLE);
			if (!VideoEditorApplication.isExtraPanelEnabled()) {

				extraPanelLayout.setVisibility(View.INVISIBLE);

			}

		}
		// A finished output gets a thumbnail from its own file. Otherwise the first clip of
		// mediaDatabase is shown, which requires at least one clip.
		if (exportState == 1 || exportState == 4) {
			Bitmap bmp = ThumbnailUtils.createVideoThumbnail(exportPath, MediaStore.Images.Thumbnails.MINI_KIND);
			if (bmp != null) {
				videoFrame.setImageBitmap(bmp);
			}
		} else {
			if (mediaDatabase != null) {
				thumbnailLoader.displayImage(mediaDatabase.getClipArray().get(0).path,
						videoFrame, "hsview_big");
			}
		}

	}

	private void showOutputVideo() {

		Logger.debug(null, "ShareActivity outputVide path:" + exportPath);
		// Does nothing unless the output is finished (state 1 or 4) and a path is known.
		if ((exportState == 1 || exportState == 4) && exportPath != null) {
			TextView videoPathText = (TextView) findViewById(R.id.tv_video_path);

			videoPathText.setText(getResources().getString(R.string.file_path)
					+ exportPath);

			videoTimeSizeText.setVisibility(View.VISIBLE);

			String text = "";
			// An .mp3 path switches to the music button and takes its duration from the
			// "exportduration" extra. Any other path is probed with Tools.getVideoRealWidthHeight,
			// whose fourth entry is used as the duration.
			if (exportPath.endsWith(".mp3")) {

				playPreviewButton
						.setBackgroundResource(R.drawable.bg_music_play_red);
				videoFrame.setBackgroundResource(R.drawable.bg_music_mp3);
				musicPlayButton.setVisibility(View.VISIBLE);
				playPreviewButton.setVisibility(View.GONE);
				int totalDuration = getIntent().getIntExtra("exportduration", 0);
				String duration = SystemUtility.getTimeMinSecFormt(totalDuration);
				String filesize = FileUtil.formatFileSize(
						FileUtil.getFileSize(exportPath), 1024 * 1024 * 1024);
				// The label reads as duration followed by the formatted size in brackets, with a
				// space before the closing bracket.
				text = duration + "(" + filesize + " )";
			} else {
				playPreviewButton
						.setBackgroundResource(R.drawable.my_studio_play_icon);
				musicPlayButton.setVisibility(View.GONE);
				playPreviewButton.setVisibility(View.VISIBLE);
				int[] wh = Tools.getVideoRealWidthHeight(exportPath);
				String duration = SystemUtility.getTimeMinSecFormt(wh[3]);
				String filesize = FileUtil.formatFileSize(
						FileUtil.getFileSize(exportPath), 1024 * 1024 * 1024);
				text = duration + "(" + filesize + " )";
			}
			videoTimeSizeText.setText(text);

			// Rescanning makes the file visible to media queries. The main screen is flagged to
			// reload with its load type cleared.
			new MediaScanner(context, new File(exportPath));
			MainActivity.loadTypeChanged = true;
			MainActivity.loadType = "";
		}
	}


	private void exportVideo(final int shareChannel, final ResolveInfo info) {
		// Every channel except 15 sets shouldExport. Channel 0 stops here, and any other channel
		// continues into the trim/compress path.
		if (shareChannel != 15) {
			shouldExport = true;
		}
		Log.e("PPPPP", "exportVideo 000");

		if (shareChannel != 0) {
			exportTrimOrCompressVideo(shareChannel, info);
			Log.e("PPPPP", "exportVideo 111");

		}
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called. The application's finishToMain handles navigation,
		// and the static flag stays true until the next onResume clears it.
		VideoEditorApplication.finishToMain(this);
		backPressed = true;
	}

}
