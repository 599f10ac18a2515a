/*
 * Lets the user choose a time range and an output resolution for one video passed in by intent,
 * estimates the output size, checks free storage, and then hands the job to ShareActivity.
 * initViews reads the path, name and video_size array from the intent, works out the short side
 * and fills the screen. The duration and resolution rows open dialogs that write back into
 * trimStart, trimEnd and resolutionText. exportVideo reads those fields, turns the chosen label
 * into output dimensions rounded down to a multiple of 8, and calls launchShare to pack everything
 * into extras. Throughout, a trimEnd of 0 means "to the end of the clip", and several methods turn
 * it back into mLength before using it.
 */
package com.pelvarel.videoconverter.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.pelvarel.videoconverter.R;
import com.pelvarel.videoconverter.UserPreferences;
import com.pelvarel.videoconverter.VideoEditorApplication;
import com.pelvarel.videoconverter.manager.FileManager;
import com.pelvarel.videoconverter.tool.FadeDialog;
import com.pelvarel.videoconverter.tool.Logger;
import com.pelvarel.videoconverter.tool.ToastUtil;
import com.pelvarel.videoconverter.util.DialogUtils;
import com.pelvarel.videoconverter.util.FileUtil;
import com.pelvarel.videoconverter.util.NameValidator;
import com.pelvarel.videoconverter.view.RobotoMediumButton;
import com.obsavel.videoeditor.activity.Tools;

import java.io.File;
import java.util.ArrayList;

import hl.productor.fxlib.EffectLib;

import org.stagex.danmaku.helper.SystemUtility;

/**
 * onClick and onTouch from the two listener interfaces do nothing and consume nothing; the rows
 * get their own anonymous listeners in initViews.
 */
public class ConvertActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener
{
	
	private final String tag = "ConvertActivity";
	
	private Context context;
	/**
	 * Set in onCreate; holds the most recently created instance until it is destroyed.
	 */
	public static ConvertActivity instance;
	private Toolbar toolbar;
	
	private TextView videoNameText,resolutionText, formatText,sizeText,durationText;
	
	private RelativeLayout durationLayout,resolutionLayout;
	private ImageView resolutionArrow;
	
	/**
	 * Holds only inputPath, added once in initViews; launchShare sends the whole list and its
	 * first entry as oldPath.
	 */
	private ArrayList<String> inputPathList = new ArrayList<String>();
	/**
	 * Index 0 is the width and index 1 the height; they are compared to find the short side. Index
	 * 3 is the clip duration, in the same unit as trimStart, trimEnd and mLength. Index 2 is not
	 * read here.
	 */
	private int[] videoSize;
	/**
	 * Replaced in initViews by the editor_type extra, which is forwarded unchanged to
	 * ShareActivity.
	 */
	private String editorType = "compress";
	
	private ProgressDialog progressDialog;
	private TextView trimStartText;
	private TextView trimEndText;
	/**
	 * -1 marks "not yet set", so initViews loads the full clip range; any other value, such as one
	 * restored from a saved state, keeps the current trim range.
	 */
	private int mLength = -1;
	private int trimStart;
	/**
	 * 0 stands for "until the end"; exportVideo, onResume and showDurationPicker turn it back into
	 * mLength before comparing or showing it.
	 */
	private int trimEnd;
	private String inputPath;
	private String inputName;
	File outputDir;
	private String outputPath = null;
	/**
	 * The smaller of width and height; it picks the starting resolution label.
	 */
	private int shortSide = 0;
	private ArrayList<String> resolutionList;
	private String[] resolutionOptions;
	private ResolutionAdapter optionAdapter;
	/**
	 * Row in the resolution dialog that gets the pressed radio icon; -1 leaves every row unmarked.
	 */
	private int selectedOptionIndex;
	/**
	 * Upper-cased text after the last dot of inputPath, or empty when there is none; sent to
	 * ShareActivity as the extension extra.
	 */
	private String extension = "";
	/**
	 * Turns true once the chosen range differs from the full clip and stays true for this
	 * instance; it is sent as isConvertTrim.
	 */
	private boolean isTrimmed = false;
	
	private LinearLayout bannerAdContainer; // 广告的容器
	private AdView adView; // 广告
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.e("PPPPP", "ConvertActivity onCreate()");
		Tools.loadFfmpegLibrary();
		setContentView(R.layout.activity_convert);
		
		context = this;
		instance = this;

		// Restores only when a non-zero short side and the size array were saved. The restored
		// mLength is no longer -1, so initViews keeps the saved trim range instead of resetting
		// it.
		if (savedInstanceState != null && savedInstanceState.getInt("video_orignWidth") != 0 && savedInstanceState.getIntArray("videoSize") != null)
		{
			shortSide = savedInstanceState.getInt("video_orignWidth");
			trimEnd = savedInstanceState.getInt("trim_end");
			trimStart = savedInstanceState.getInt("trim_start");
			mLength = savedInstanceState.getInt("mLength");
			videoSize = savedInstanceState.getIntArray("videoSize");
			isTrimmed = savedInstanceState.getBoolean("isTrimmed");
		}
		
		
		initViews();

		// The banner container stays visible only when the preferences say ads should be shown.
		if(!UserPreferences.shouldShowAd(context)){
			bannerAdContainer.setVisibility(View.GONE);
		}
		videoNameText.setVisibility(View.VISIBLE);
	}
	
	private boolean hasChecked = false;
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
		if(!hasChecked){
			hasChecked = true;
			//如果不显示广告
			if (!UserPreferences.shouldShowAd(currentActivity) && !VideoEditorApplication.isPro) {
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		
		// These keys must match those read in onCreate. The key video_orignWidth actually stores
		// shortSide.
		outState.putInt("video_orignWidth", shortSide);
		outState.putInt("trim_end", trimEnd);
		outState.putInt("trim_start", trimStart);
		outState.putInt("mLength", mLength);
		outState.putIntArray("videoSize", videoSize);
		outState.putBoolean("isTrimmed", isTrimmed);
		
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		
	}
	
	

	/**
	 * Builds the intent for ShareActivity: durations and display values as extras, and the export
	 * parameters in a trim_bundle. An endTime of 0 means the whole clip to its end.
	 */
	protected void launchShare(int editType, int editTypeNew, int compressWidth, int compressHeight, int startTime, int endTime)
	{
		// Finishes an older ShareActivity that is still open before another one is started.
		if(ShareActivity.instance != null && !ShareActivity.instance.finished){
			ShareActivity.instance.finish();
		}
		Intent intent = new Intent();
		intent.setClass(context,ShareActivity.class);
		intent.putExtra("old_video_duration", videoSize[3]);
		// New duration: with startTime 2000, endTime 0 and mLength 10000 it is 10000 - 2000 =
		// 8000; with endTime 6000 it is 4000.
		if (endTime == 0) {
			intent.putExtra("new_video_duration", mLength - startTime);
		}else{
			intent.putExtra("new_video_duration", endTime - startTime);
		}
		intent.putExtra("fromType", "convert");
		intent.putExtra("resolution", resolutionText.getText().toString().trim());
		
		intent.putExtra("editor_type", editorType);
		intent.putExtra("exporttype", "1");
		intent.putExtra("exportduration", 0);
		intent.putExtra("tag", 2);
		intent.putExtra("isConvertTrim", isTrimmed);	
		
		intent.putExtra("enableads", true);
		intent.putExtra("export2share", true);
		
		Bundle b = new Bundle();
		
		b.putInt("editType", editType);
		b.putStringArrayList("inputPathList", inputPathList);
		b.putString("outputPath", outputPath);
		b.putString("outputPath2", "");
		b.putInt("startTime", startTime);
		b.putInt("endTime", endTime);
		b.putInt("compressWidth", compressWidth);
		b.putInt("compressHeight", compressHeight);
		b.putInt("editTypeNew", editTypeNew);
		b.putString("oldPath", inputPathList.get(0));
		
		intent.putExtra("trim_bundle", b);
		intent.putExtra("extension", extension);
		// The export status is reset to 0 before ShareActivity starts.
		VideoEditorApplication.exportStatus = 0;
		context.startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is
		// present.
		getMenuInflater().inflate(R.menu.menu_convert_activity, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			this.onBackPressed();
			return true;
		}
		
		else if(id == R.id.action_video_export)
		{
			// Exports with whatever label resolutionText shows: a preset such as 720P, or the W*H
			// text set for clips with a short side under 240.
			String resolutionCompress = resolutionText.getText().toString().trim();
			exportVideo(resolutionCompress);
			return true;
		}
		else if(id == R.id.action_video_preview)
		{
			// Preview opens the source file in an external viewer. A deleted file only shows a
			// toast.
			if (!new File(inputPath).exists()) {
				ToastUtil.show(R.string.the_video_has_been_deleted);
				return true;
			}
			// Only the file name is URI-encoded, so spaces or other reserved characters in it
			// survive Uri.parse while the directory slashes stay as they are.
			String fileName = FileUtil.getFileName(inputPath);
			fileName = Uri.encode(fileName);
			String uriPath = FileUtil.getParentPath(inputPath) + "/" + fileName;
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + uriPath), "video/*");
			context.startActivity(intent);
		}
		// After starting the viewer, the preview branch falls through and returns the superclass
		// result.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Inits views
	 */
	public void initViews()
	{
		// The intent must carry the path; the name and video_size extras are optional here, and a
		// missing size array is measured from the file instead.
		inputName = getIntent().getStringExtra("name");
		inputPath = getIntent().getStringExtra("path");
		editorType = getIntent().getStringExtra("editor_type");
		
		videoSize = getIntent().getIntArrayExtra("video_size");
		if(videoSize == null) 
		{
			// Falls back to measuring the file when the caller sent no size array. In both
			// branches shortSide becomes the smaller of width and height, so 1920x1080 and
			// 1080x1920 both give 1080.
			videoSize = Tools.getVideoRealWidthHeight(inputPath);
			if(videoSize[0] > videoSize[1])
			{
				shortSide = videoSize[1];
			}else{
				shortSide = videoSize[0];
			}
		}else{
			if(videoSize[0] > videoSize[1])
			{
				shortSide = videoSize[1];
			}else{
				shortSide = videoSize[0];
			}
				
		}
		inputPathList.add(inputPath);
		
		// The output directory is created if needed now, and again right before export in
		// exportVideo.
		outputDir = new File(FileManager.getDcimDirFor(3));
		if(!outputDir.exists())
		{
			outputDir.mkdirs();
		}
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.convert);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationIcon(R.drawable.ic_back_white);
		
		videoNameText = (TextView) findViewById(R.id.tv_video_name);
		
		
		resolutionText = (TextView) findViewById(R.id.tv_resolution_convert);
		
		formatText = (TextView) findViewById(R.id.tv_video_convert_format);
		
		// The duration text comes from index 3 of the size array, not from the trim range.
		String videoDuration = SystemUtility.getTimeMinSecFormt(videoSize[3]);
		String videoSizeString = FileUtil.formatFileSize(FileUtil.getFileSize(inputPath), 1048576L);
		
		trimStartText = (TextView) findViewById(R.id.tx_trim_1);
		trimEndText = (TextView) findViewById(R.id.tx_trim_2);
		
		// The whole clip is selected at first; a range restored in onCreate is kept.
		if (mLength == -1) {
			trimStart = 0;
			trimEnd = videoSize[3];
			mLength = videoSize[3];
		}
		String sTime = SystemUtility.getTimeMinSecFormt(trimStart);
		trimStartText.setText(sTime);
		// A trimEnd of 0 is shown as the full duration, not as zero.
		trimEndText.setText(trimEnd == 0 ? videoDuration : SystemUtility.getTimeMinSecFormt(trimEnd));
		
		// Takes the extension only when the path has a dot that is not its last character. For
		// example, /x/clip.mp4 gives MP4, while a path ending in "." leaves the extension empty.
		int extensionPos = inputPath.lastIndexOf('.');
		if(extensionPos != -1 && (extensionPos + 1) != inputPath.length()){
			extension = inputPath.substring(extensionPos + 1).toUpperCase();
		}
		formatText.setText(context.getString(R.string.file_path) +inputPath);
		sizeText = (TextView) findViewById(R.id.tv_video_convert_size);
		sizeText.setText(String.format(context.getString(R.string.video_convert_size), videoSizeString));
		
		durationText = (TextView) findViewById(R.id.tv_video_convert_duration);
		durationText.setText(String.format(context.getString(R.string.video_convert_duration), videoDuration));
		
		durationLayout = (RelativeLayout) findViewById(R.id.rl_duration_selection);
		durationLayout.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				showDurationPicker();
			}
		});
		
		resolutionLayout = (RelativeLayout) findViewById(R.id.rl_resolution_selection);
		resolutionLayout.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				showResolutionDialog();
			}
		});
		
		resolutionArrow = (ImageView) findViewById(R.id.iv_resolution_selection);
		
		// The starting label follows the short side. Below 240 the label is replaced by the real
		// long*short size and the picker is disabled.
		applyResolution(resolutionForShortSide(shortSide));
		
		// 广告的容器
		bannerAdContainer = (LinearLayout) findViewById(R.id.ll_banner_ad_container);
		// 广告
		adView = (AdView) findViewById(R.id.adView);
		// The ad view stays hidden whatever onCreate decides about the banner container.
		adView.setVisibility(View.GONE);
	}

	/**
	 * LESS240P is never shown as text. The row shows the real size long side first, for example
	 * 320*180, and the resolution row and arrow are disabled so no preset can be picked.
	 */
	private void applyResolution(String resolution)
	{
		if(resolution.equals("LESS240P"))
		{
			int tempShort = 0;
			int tempLong = 0;
			if(videoSize[0] > videoSize[1])
			{
				tempShort = videoSize[1];
				tempLong = videoSize[0];
			}else{
				tempShort = videoSize[0];
				tempLong = videoSize[1];
			}
			resolutionText.setText(tempLong + "*" + tempShort);
			resolutionLayout.setEnabled(false);
			resolutionArrow.setEnabled(false);
		}else{
			resolutionText.setText(resolution);
		}
	}

	/**
	 * Maps the short side to the largest preset not above it. For example, 1080 or more gives
	 * 1080P, 1000 gives 960P, 720 gives 720P and 200 gives LESS240P. The 960P range here goes up
	 * to 1087.
	 */
	private String resolutionForShortSide(int shortSide)
	{
		String result;
		if(shortSide < 240)
		{
			result = "LESS240P";
		}else if(shortSide < 320)
		{
			result = "240P";
		}else if(shortSide < 360)
		{
			result = "320P";
		}else if(shortSide < 480)
		{
			result = "360P";
		}else if(shortSide < 640)
		{
			result = "480P";
		}else if(shortSide < 720)
		{
			result = "640P";
		}else if(shortSide < 960)
		{
			result = "720P";
		}else if(shortSide < 1088)
		{
			result = "960P";
		}else{
			result = "1080P";
		}
		return result;
	}

	/**
	 * Lists every preset from 240 up to the short side's band, so 720 gives six entries ending at
	 * 720. A short side under 240 gives an empty list. Here the 1080 entry starts at exactly 1080.
	 */
	private ArrayList<String> buildResolutionList(int shortSide)
	{
		ArrayList<String> allList = new ArrayList<String>();
		if(shortSide >= 240 && shortSide < 320)
		{
			allList.add(getString(R.string.compress_p240));
		}else if(shortSide >= 320 && shortSide < 360)
		{
			allList.add(getString(R.string.compress_p240));
			allList.add(getString(R.string.compress_p320));
		}else if(shortSide >= 360 && shortSide < 480)
		{
			allList.add(getString(R.string.compress_p240));
			allList.add(getString(R.string.compress_p320));
			allList.add(getString(R.string.compress_p360));
		}else if(shortSide >= 480 && shortSide < 640)
		{
			allList.add(getString(R.string.compress_p240));
			allList.add(getString(R.string.compress_p320));
			allList.add(getString(R.string.compress_p360));
			allList.add(getString(R.string.compress_p480));
		}else if(shortSide >= 640 && shortSide < 720)
		{
			allList.add(getString(R.string.compress_p240));
			allList.add(getString(R.string.compress_p320));
			allList.add(getString(R.string.compress_p360));
			allList.add(getString(R.string.compress_p480));
			allList.add(getString(R.string.compress_p640));
		}else if(shortSide >= 720 && shortSide < 960)
		{
			allList.add(getString(R.string.compress_p240));
			allList.add(getString(R.string.compress_p320));
			allList.add(getString(R.string.compress_p360));
			allList.add(getString(R.string.compress_p480));
			allList.add(getString(R.string.compress_p640));
			allList.add(getString(R.string.compress_p720));
		}else if(shortSide >= 960 && shortSide < 1080)
		{
			allList.add(getString(R.string.compress_p240));
			allList.add(getString(R.string.compress_p320));
			allList.add(getString(R.string.compress_p360));
			allList.add(getString(R.string.compress_p480));
			allList.add(getString(R.string.compress_p640));
			allList.add(getString(R.string.compress_p720));
			allList.add(getString(R.string.compress_p960));
		}else if(shortSide >= 1080)
		{
			allList.add(getString(R.string.compress_p240));
			allList.add(getString(R.string.compress_p320));
			allList.add(getString(R.string.compress_p360));
			allList.add(getString(R.string.compress_p480));
			allList.add(getString(R.string.compress_p640));
			allList.add(getString(R.string.compress_p720));
			allList.add(getString(R.string.compress_p960));
			allList.add(getString(R.string.compress_p1080));
		}
		
		return allList;
	}

	/**
	 * Validates the range, turns the label into output width and height, estimates the size in KB
	 * and compares it with free storage. It either shows a message or starts ShareActivity through
	 * launchShare.
	 */
	private void exportVideo(String resolutionCompress)
	{
		//"LESS240P","240P", "320P","360P", "480P", "640P", "720P", "960P", "1080P"
		int compressWidth = 0;
		int compressHeight = 0;
		
		// A trimEnd of 0 means the whole clip, so it becomes mLength before the span check. It may
		// be set back to 0 below.
		if (trimEnd == 0)
		{
			trimEnd = mLength;
		}
		// A span of 100 or less is rejected with a toast and nothing is exported.
		if(trimEnd - trimStart <=100 )
		{
			ToastUtil.show(context.getResources().getString(R.string.invalid_param), -1, Toast.LENGTH_LONG);
		}
		else
		{
		// Each preset fixes the short side and scales the long side by the aspect ratio, then
		// rounds it down to a multiple of 8. For example, 1920x1080 at 720P gives
		// round(1920*720/1080) = 1280, kept as 1280. 854x480 at 360P gives round(640.5) = 641,
		// rounded down to 640. A label matching no preset leaves both values at 0.
		if(resolutionCompress.equalsIgnoreCase("240P"))
		{
			if(videoSize[0] > videoSize[1])
			{
				compressHeight = 240;
				compressWidth = Math.round((float) videoSize[0] * compressHeight / videoSize[1]);
				compressWidth = compressWidth - compressWidth%8;
			}else{
				compressWidth = 240;
				compressHeight = Math.round((float) videoSize[1] * compressWidth / videoSize[0]);
				compressHeight = compressHeight - compressHeight%8;
			}
		}else if(resolutionCompress.equalsIgnoreCase("320P"))
		{
			if(videoSize[0] > videoSize[1])
			{
				compressHeight = 320;
				compressWidth = Math.round((float) videoSize[0] * compressHeight / videoSize[1]);
				compressWidth = compressWidth - compressWidth%8;
			}else{
				compressWidth = 320;
				compressHeight = Math.round((float) videoSize[1] * compressWidth / videoSize[0]);
				compressHeight = compressHeight - compressHeight%8;
			}
		}else if(resolutionCompress.equalsIgnoreCase("360P"))
		{
			if(videoSize[0] > videoSize[1])
			{
				compressHeight = 360;
				compressWidth = Math.round((float) videoSize[0] * compressHeight / videoSize[1]);
				compressWidth = compressWidth - compressWidth%8;
			}else{
				compressWidth = 360;
				compressHeight = Math.round((float) videoSize[1] * compressWidth / videoSize[0]);
				compressHeight = compressHeight - compressHeight%8;
			}
		}else if(resolutionCompress.equalsIgnoreCase("480P"))
		{
			if(videoSize[0] > videoSize[1])
			{
				compressHeight = 480;
				compressWidth = Math.round((float) videoSize[0] * compressHeight / videoSize[1]);
				compressWidth = compressWidth - compressWidth%8;
			}else{
				compressWidth = 480;
				compressHeight = Math.round((float) videoSize[1] * compressWidth / videoSize[0]);
				compressHeight = compressHeight - compressHeight%8;
			}
		}else if(resolutionCompress.equalsIgnoreCase("640P"))
		{
			if(videoSize[0] > videoSize[1])
			{
				compressHeight = 640;
				compressWidth = Math.round((float) videoSize[0] * compressHeight / videoSize[1]);
				compressWidth = compressWidth - compressWidth%8;
			}else{
				compressWidth = 640;
				compressHeight = Math.round((float) videoSize[1] * compressWidth / videoSize[0]);
				compressHeight = compressHeight - compressHeight%8;
			}
		}else if(resolutionCompress.equalsIgnoreCase("720P"))
		{
			if(videoSize[0] > videoSize[1])
			{
				compressHeight = 720;
				compressWidth = Math.round((float) videoSize[0] * compressHeight / videoSize[1]);
				compressWidth = compressWidth - compressWidth%8;
			}else{
				compressWidth = 720;
				compressHeight = Math.round((float) videoSize[1] * compressWidth / videoSize[0]);
				compressHeight = compressHeight - compressHeight%8;
			}
		}else if(resolutionCompress.equalsIgnoreCase("960P"))
		{
			if(videoSize[0] > videoSize[1])
			{
				// When width times height equals exactly 2088960, the short side is set to 1080 in
				// the shared size array itself before scaling. That change stays for the rest of
				// this instance.
				if(videoSize[0]*videoSize[1] == 2088960){
					videoSize[1] = 1080;
				}
				compressHeight = 960;
				compressWidth = Math.round((float) videoSize[0] * compressHeight / videoSize[1]);
				compressWidth = compressWidth - compressWidth%8;
			}else{
				if(videoSize[0]*videoSize[1] == 2088960){
					videoSize[0] = 1080;
				}
				compressWidth = 960;
				compressHeight = Math.round((float) videoSize[1] * compressWidth / videoSize[0]);
				compressHeight = compressHeight - compressHeight%8;
			}
		}else if(resolutionCompress.equalsIgnoreCase("1080P"))
		{
			if(videoSize[0] > videoSize[1])
			{
				compressHeight = 1080;
				compressWidth = Math.round((float) videoSize[0] * compressHeight / videoSize[1]);
				compressWidth = compressWidth - compressWidth % 8;
			}else{
				compressWidth = 1080;
				compressHeight = Math.round((float) videoSize[1] * compressWidth / videoSize[0]);
				compressHeight = compressHeight - compressHeight%8;
			}
		}
		
		// estimated output size, converted to KB below
		long fileSize = 0;
		// Estimate: width*height*(span/1000), halved when the encode mode is 1. For example,
		// 1280x720 over a span of 10000 gives 9216000, then 9000 after the division by 1024 below,
		// or 4500 in mode 1.
		if(EffectLib.encodeMode == 1){
			fileSize = (long)(compressWidth*compressHeight*((float)(trimEnd - trimStart)/1000f)/2f);
		}else{
			fileSize = (long)(compressWidth*compressHeight*((float)(trimEnd - trimStart)/1000f));
		}
		
		fileSize = fileSize/1024;
		int storageNum = 1;
		// Storage 1 is used by default and storage 2 when the app stores on the SD card. The same
		// numbers are later used to ask about the other storage.
		if(VideoEditorApplication.isStoredOnSdCard()){
			storageNum = 2;
		}
		long freeSize = Tools.getStorageFreeKb(storageNum);
		Tools.showExportSpaceInfo(freeSize, fileSize, compressWidth, compressHeight, 0L);
		// Not enough room: with only one writable storage the user just gets a toast. Otherwise
		// the other storage is checked, and if it has room a dialog offers to switch the storage
		// setting.
		if(fileSize > freeSize){
			
			if (!VideoEditorApplication.sdCardWritable) {
				ToastUtil.show(
						"Only one sd card~" + getResources().getString(R.string.noenough_space_ex)
								+ "," + getResources().getString(R.string.noenough_space_ex_need)
								+ " " + fileSize + " KB, "
								+ getResources().getString(R.string.noenough_space_ex_cur) + " "
								+ freeSize + " KB ",
						-1, 6000);
				return;
			}
			long otherFreeSize;
			int targetStorage = 0;
			int resourceStringId;
			// The target passed to the dialog is 1 when the current storage is 1, and 0 when it is
			// 2, each paired with its own tip string.
			if(storageNum == 1){
				otherFreeSize = Tools.getStorageFreeKb(2);
				resourceStringId = R.string.export_not_enough_space_change_config_tip_sd_udisk;
				targetStorage = 1;
			}else{
				otherFreeSize = Tools.getStorageFreeKb(1);
				resourceStringId = R.string.export_not_enough_space_change_config_tip_udisk_sd;
				targetStorage = 0;
			}
			// The other storage must have strictly more free KB than the estimate, or only a toast
			// is shown.
			if (fileSize >= otherFreeSize) {
				ToastUtil.show(
						"Have two sd card~" + getResources().getString(R.string.noenough_space_ex)
								+ "," + getResources().getString(R.string.noenough_space_ex_need)
								+ " " + fileSize + " KB, "
								+ getResources().getString(R.string.noenough_space_ex_cur) + " "
								+ otherFreeSize + " KB ",
						-1, 6000);
				return;
			}
			// The export waits for the user's next tap, after the dialog's answer.
			StorageConfigDialog.show(this , resourceStringId , targetStorage);
			return;
		}
		// The directory is made again here in case it was removed after initViews ran.
		outputDir = new File(FileManager.getDcimDirFor(3));
		if(!outputDir.exists())
		{
			outputDir.mkdirs();
		}
		// A base name that passes the validator gives a file name derived from the input name.
		// Otherwise a generic output name is used. Both end in .mp4.
		if (NameValidator.isValid(FileUtil.getBaseName(inputName))) 
		{
			outputPath = outputDir + "/" + FileManager.getTrimFileName(context, ".mp4", inputName, 0);
		} else 
		{
			outputPath = outputDir + "/" + FileManager.getOutputFileName(context, ".mp4", "");
		}
		Logger.debug("FileManager", "1069outFilePath = " + outputPath);
		if(trimStart == 0 && trimEnd == 0)
		{
			trimEnd = 0;
		}
		// The full range is sent as trimEnd 0, so launchShare computes the new duration as mLength
		// minus trimStart.
		if (trimStart == 0 && trimEnd == mLength)
		{
			trimEnd = 0;
		}
		// The first two arguments are always 0 and 1 here; they become editType and editTypeNew in
		// the bundle.
		launchShare(0, 1, compressWidth, compressHeight, trimStart, trimEnd);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.e("PPPPP", "ConvertActivity onPause()");
	}

	/**
	 * 当 恢复是调用
	 */
	@Override
	public void onResume()
	{

		super.onResume();
		Log.e("PPPPP", "ConvertActivity onResume()");
		// exportVideo may have left trimEnd at 0 when it sent the full range, so it is set back to
		// mLength when the screen returns.
		if (trimEnd == 0)
		{
			trimEnd = mLength;
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		Log.e("PPPPP", "ConvertActivity onRestart()");
	}

	@Override
	public void onClick(View v)
	{

	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.e("PPPPP", "ConvertActivity onActivityResult()");
		// Only request code 1 with RESULT_OK and data is handled, and then only logged.
		if (Activity.RESULT_OK == resultCode && 1 == requestCode && data != null)
		{
			Bundle bundle = data.getExtras();
			if (null != bundle)
			{
				Logger.debug("cxs", "musicPath=" + bundle.getString("path") + "---startTimeString=" + bundle.getString("starttime") + "---endTimeString=" + bundle.getString("endtime"));
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	/**
	 * Any message dismisses progressDialog if it exists.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			super.handleMessage(message);
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
		}
	};

	@Override
	public void onBackPressed()
	{
		finish();
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		bannerAdContainer.removeAllViews();
		adView.removeAllViews();
		// The static reference is cleared only if it still points to this instance, so a newer
		// instance created first keeps its reference.
		if (instance == this) {
			instance = null;
		}
		Log.e("PPPPP", "ConvertActivity onDestroy()");
	}
	
	/**
	 * Opens the duration dialog with the whole length as its range and the current start and end.
	 * The listener below applies the chosen values.
	 */
	private void showDurationPicker(){
		View.OnClickListener applyListener = new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				// The dialog's button carries the chosen range as an int array tag: index 0 is the
				// start and index 1 the end.
				int[] configsInts = (int[]) view.getTag();
				if(configsInts[0] != trimStart)
				{
					trimStart = configsInts[0];
					// The new start is moved to the nearest key frame, so the shown start can
					// differ from the one picked. The end is used exactly as picked.
					trimStart = Tools.getKeyFrameTime(inputPath, trimStart,
                            Tools.KeyFrameMode.mode_closer);
					trimStartText.setText(SystemUtility.getTimeMinSecFormt(trimStart));
				}
				if(configsInts[1] != trimEnd)
				{
					trimEnd = configsInts[1];						
					 trimEndText.setText(SystemUtility.getTimeMinSecFormt(trimEnd)); 
				}
				// Any range other than 0..mLength marks the clip as trimmed. Picking the full
				// range again does not clear the flag.
				if(trimStart != 0 || trimEnd != mLength){
					isTrimmed = true;
				}
			}
		};
		
		// The dialog needs a real end, so a trimEnd of 0 becomes the full length first.
		if(trimEnd == 0){
			trimEnd = mLength;
		}
		DialogUtils.showConvertDurationDialog(context, applyListener, null,mLength, 0, trimStart, trimEnd);
	
	}
	
	/**
	 * Builds the option list from the short side and preselects the row whose text matches the
	 * current label. When no row matches, for example with a W*H label, the index is -1 and no
	 * radio is marked.
	 */
	private void showResolutionDialog(){
		int minSide = 0;
		if(videoSize[0] > videoSize[1])
		{
			minSide = videoSize[1];
		}else{
			minSide = videoSize[0];
		}
		resolutionList = new ArrayList<String>();
		resolutionList.addAll(buildResolutionList(minSide));
		
		int resCount = resolutionList.size();
		selectedOptionIndex = resolutionList.indexOf(resolutionText.getText().toString().trim());
		resolutionOptions = buildResolutionList(minSide).toArray(new String[resCount]);
		showResolutionOptions(resolutionOptions);
	}
	
	/**
	 * Shows a single-choice dialog. Tapping a row records its index, refreshes the radio icons,
	 * applies that label and closes the dialog. Cancel just closes it.
	 */
	private void showResolutionOptions(final String[] options) 
    {
    	// Inflated from BaseActivity.currentActivity, and the dialog is also created on it, not on
    	// this activity's own context.
    	View dialogContentView = LayoutInflater.from(BaseActivity.currentActivity).inflate(R.layout.dialog_single_option_adapter, null);
		final Dialog tmpDialog = new FadeDialog(currentActivity, R.style.fade_dialog_style);
		TextView dialogTitle = (TextView) dialogContentView.findViewById(R.id.dialog_title);
		RobotoMediumButton dialogCancel = (RobotoMediumButton) dialogContentView.findViewById(R.id.bt_dialog_cancel);
		
		ListView listview = (ListView) dialogContentView.findViewById(R.id.mListView);
		listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		optionAdapter = new ResolutionAdapter();
		listview.setAdapter(optionAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() 
      	{
      		@Override
      		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
      		{ 
      			selectedOptionIndex = position;
    			optionAdapter.notifyDataSetChanged();
    			applyResolution(options[position]);
    			tmpDialog.dismiss();
      		}
      	});
		 
		dialogCancel.setOnClickListener(new View.OnClickListener() 
		  {
             @Override
             public void onClick(View v) 
             {
            	 tmpDialog.dismiss();
             }
          });
		
		 dialogTitle.setText(context.getResources().getString(R.string.video_setting_ratio));
		
		 tmpDialog.setContentView(dialogContentView);
		 tmpDialog.show();
	}
	
	/**
	 * Backs the resolution dialog from the resolutionOptions array, which showResolutionDialog
	 * must fill before the dialog opens. Rows are reused through a ViewHolder kept in each view's
	 * tag.
	 */
	private class ResolutionAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return resolutionOptions.length;
		}

		@Override
		public Object getItem(int arg0)
		{
			return resolutionOptions[arg0];
		}

		@Override
		public long getItemId(int arg0)
		{
			return arg0;
		}

		@Override
		public View getView(final int index, View convertView, ViewGroup arg2)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(BaseActivity.currentActivity).inflate(R.layout.spiner_item_layout, null);
				holder.titleText = (TextView) convertView.findViewById(R.id.tv_name);
				holder.bestIcon = (ImageView) convertView.findViewById(R.id.iv_best_resolution_icon);
				holder.radioIcon = (ImageView) convertView.findViewById(R.id.rb_0);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			// The last row, the largest preset in the list, gets the extra compress_tips_original
			// icon; every other row hides it.
			if (index == resolutionOptions.length - 1)
			{
				holder.bestIcon.setImageResource(R.drawable.compress_tips_original);
				holder.bestIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.bestIcon.setVisibility(View.GONE);
			}
			
				holder.titleText.setText(getItem(index).toString());
				// The radio icon is not focusable, so taps reach the list's item click listener.
				if (selectedOptionIndex == index)
				{
					holder.radioIcon.setImageResource(R.drawable.radiobutton_pressed);
				}
				else
				{
					holder.radioIcon.setImageResource(R.drawable.radiobutton_normal);
				}
				holder.radioIcon.setFocusable(false);
				holder.radioIcon.setVisibility(View.VISIBLE);
			
			return convertView;
		}
	}
	private class ViewHolder
	{
		private TextView titleText;
	    private ImageView radioIcon;
	    private ImageView bestIcon;
	}
}
