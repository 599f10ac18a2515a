/*
 * Runs video export jobs through native transcoding calls and shows their progress in a
 * full-screen dialog and an optional notification; static helpers cover native library loading,
 * media type checks, storage space and key-frame lookup. A worker thread runs one native export
 * and posts 1 (nonzero result) or 2 (zero result) to progressHandler, while a 500 ms daemon timer
 * polls native progress into transcodingProgress and posts 0. In batch mode callbackHandler is
 * told to start each next clip through startBatchExport; in single mode the constructor starts the
 * only job. Progress handling writes to views that showExportDialog creates, so that dialog must
 * exist before progress arrives.
 */
package com.obsavel.videoeditor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.pelvarel.videoconverter.R;
import com.pelvarel.videoconverter.VideoEditorApplication;
import com.pelvarel.videoconverter.activity.ShareActivity;
import com.pelvarel.videoconverter.ads.AdUnitIds;
import com.pelvarel.videoconverter.bean.ExportProgress;
import com.pelvarel.videoconverter.bean.StorageInfo;
import com.pelvarel.videoconverter.manager.ExportNotifier;
import com.pelvarel.videoconverter.manager.FileManager;
import com.pelvarel.videoconverter.tool.Logger;
import com.pelvarel.videoconverter.tool.ToastUtil;
import com.pelvarel.videoconverter.util.DeviceInfo;
import com.pelvarel.videoconverter.util.ExportCrashUtil;
import com.pelvarel.videoconverter.util.FileUtil;
import com.pelvarel.videoconverter.util.StorageUtil;
import com.pelvarel.videoconverter.view.WaveLoadingView;

import hl.productor.fxlib.EffectLib;
import hl.productor.fxlib.VideoProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import org.xvideo.videoeditor.database.MediaClipTrim;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SerializeEditData;
import org.xvideo.videoeditor.database.VideoEditData;

public class Tools {
    public static int defaultVideoWidth = 480;
    public static int defaultVideoHeight = 320;
    public static int defaultThumbSize = 40;
    public static int defaultExportType = 1;

    /**
     * Compared with "compress" and "convert" to pick the crash-save code and the notification
     * text. Any other value matches neither branch, so no crash data is saved before
     * nativeVideoCompress and the notification gets no content text.
     */
    private String exportType = "compress";
    /**
     * Created on the first notification update and also stored in
     * VideoEditorApplication.exportNotifier; showProgress(null, true) is how the stop paths clear
     * it.
     */
    private ExportNotifier notificationHelper = null;
    /**
     * Set true only by the dialog's background button and reset by showExportDialog; while it is
     * false no progress or finish notification is posted.
     */
    private boolean notificationShown;
    public boolean isExportReady = true;
    /**
     * 0 makes the cancel and stop paths take the output path from mediaDatabase; any other value
     * takes it from editData by editType.
     */
    private int exportSourceType = 0;
    // The caller's editor type ("compress", "compress_send", ...); not read here
    private String editorType = "";
    public static boolean debugMode = false;
    /**
     * The job handed to the native calls. Single mode sets it in the constructor; batch mode
     * replaces it on every startBatchExport call, even one refused because an export is running.
     */
    private SerializeEditData editData = null;
    // MediaDatabase store all editor status
    private MediaDatabase mediaDatabase = null;
    private Activity activity;
    /**
     * Polls native progress. stopProgressTimer sets it to null, and in single mode
     * handleExportFinish reads that null as "already closed".
     */
    private TimerTask progressTimerTask = null;
    // 定时器 用来在导出视频的过程中回调进度
    private Timer progressTimer = null;

    /**
     * Receives 0 for a progress poll, 1 for a nonzero native result and 2 for a zero result; a
     * message whose data carries an "errcode" string aborts the export instead. Batch mode builds
     * it in the constructor, single mode in startExportThread, and it runs on the looper of the
     * thread that built it.
     */
    private Handler progressHandler = null;
    /**
     * The batch caller's handler: it gets what 1 after a failed clip or what 0 after a successful
     * one, with obj set to the finished clip index, and what 3 when a stop hits the first clip.
     */
    private Handler callbackHandler;

    public boolean isExportActive=true;

    /**
     * Filled in place by nativeGetTranscodingRunningInfo on the timer thread and read on the
     * handler thread. Element 0 is the divisor and element 1 the dividend of the percent, and no
     * percent is shown until both are positive.
     */
    private int[] transcodingProgress={0,0};

    public static final String[] mediaColumns = { "_id", "_data", "datetaken", "title", "mini_thumb_magic",
            "mime_type", "date_modified", "_size", "duration" };

    public static boolean exportPaused = false;

    public static boolean rgbCacheEnabled = false;
    /**
     * Built once at class load from the external storage root.
     */
    public static final String rgb565CachePath = Environment.getExternalStorageDirectory() + "/rgb565.dat";

    // Dialog showed when waiting for compress
    public Dialog exportDialog;

    /**
     * Receives the output path, success flag, clip index and mediaDatabase from
     * handleExportFinish; with no listener set, a finish only closes the dialog.
     */
    ExportListener exportListener;

    int lastExportResult = -1;

    public int exportStatus = 0;

    /**
     * Both times come from SystemClock.uptimeMillis, so deep sleep is not counted;
     * exportElapsedSeconds is set only after a zero native result, e.g. 12,500 ms gives 12.5.
     */
    public long exportStartTime;
    public long exportEndTime;
    public double exportElapsedSeconds;

    /**
     * Output path chosen by handleExportFinish; cancelExport and stopExport use a local variable
     * of the same name instead.
     */
    String resultFilePath = null;
    String exportMessage;

    /**
     * -1 until getCpuArchVersion first resolves it, then the cached answer for every later call.
     */
    private static int cpuArchVersion = -1;

    public static boolean isTrimming = false;
    private TextView progressText = null;

    public static boolean shouldShowAds = true;

    public static int progressOffset = 0;
    public static boolean isVisible = true;

    /**
     * 0 in single mode. A positive count routes stop presses to stopExport and gives each clip an
     * equal share of 100%.
     */
    private int totalClipCount = 0;
    /**
     * Index of the clip now exporting, set by startBatchExport; the handler compares it with
     * totalClipCount - 1 to tell the last clip apart.
     */
    private int currentClipIndex = 0;
	public static final Uri videoContentUri = MediaStore.Video.Media.getContentUri("external");

    private WaveLoadingView waveProgressView;
    /**
     * True from a successful non-last clip's progress update until the next poll update;
     * stopExport reads it to keep a clip that already finished instead of deleting it.
     */
    private boolean isExportFinishing = false;

    /**
     * Set by the second stop press in batch mode; from then on the batch handler drops polls and
     * clip results, so no further clip is started.
     */
    private boolean isCancelled = false;

    /**
     * Shared by all instances: a start is refused while it is true. The worker clears it before
     * posting its result, and abortExport clears it too.
     */
    public static boolean isExporting = false;
    /**
     * Turns stopping into a double press: it is true for two seconds after the first press, and a
     * second press inside that window acts. Constructors reset it, and handleExportFinish sets it
     * true, after which a single press acts at once.
     */
    public static boolean stopRequested = false;

    /**
     * Cleared once loadFfmpegLibrary has run, whether or not a library actually loaded.
     */
    public static boolean needLoadLibrary = true;
	public static boolean isTranscoding=false;

    public static Paint paint = new Paint();

    private static Bitmap cachedBitmap = null;
    private static Bitmap spareBitmap = null;

    public static void processBitmap(Bitmap bitmap, int level) {
    }

    public static void blendBitmaps(Bitmap b1, Bitmap b2) {
    }

    /**
     * Batch mode: keeps the job context, builds a handler that maps native progress to an overall
     * percent and chains clips through callbackHandler, then starts polling at once, before any
     * clip runs. A null activity returns with nothing built, leaving progressHandler and the timer
     * unset.
     */
    public Tools(Activity act, int fromType, MediaDatabase mediaData,
                 String editorType, String exportType,Handler callbackHandler,int totalClipCount) {
        if (act == null) {
            return;
        }
        Logger.info("cxs", "正在导出");
        activity = act;
        stopRequested = false;
        isExportReady = true;
        exportSourceType = fromType;
        mediaDatabase = mediaData;
        this.editorType = editorType;
        this.exportType = exportType;
        this.callbackHandler = callbackHandler;
        this.totalClipCount = totalClipCount;
        progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                //最后一段视频导出时才判断错误信息
                if(bundle!=null&&currentClipIndex==totalClipCount-1) {
                    String errMsg = bundle.getString("errcode");
                    if (errMsg != null) {
                        ToastUtil.show(errMsg, -1, Toast.LENGTH_LONG);
                        stopProgressTimer();
                        abortExport();
                        exportDialog.dismiss();
                        activity.finish();
                        if (notificationShown && notificationHelper != null){
                            notificationHelper.showProgress(null, true);
                        }
                        return;
                    }
                }
               switch (msg.what) {

                    case 0:
                        //transcodingProgress[1]不为0的时候才刷新进度
                        if(!isCancelled && transcodingProgress[0] > 0 && transcodingProgress[1] > 0) {
                            // Each clip owns 100/totalClipCount percent. Example: 4 clips, clip 1
                            // running, native reports 50 of 200: 50*100/200/4 = 6, plus 1*100/4 =
                            // 25, gives 31%. Integer division rounds each term down.
                            int progress = transcodingProgress[1] * 100 / transcodingProgress[0] / totalClipCount
                                    + currentClipIndex * 100 / totalClipCount;
                            //刷新进度
                            updateExportProgress(progress,false,false);
                        }

                        break;
                    // Nonzero native result. For a clip before the last, the bar jumps to the end
                    // of that clip's share and callbackHandler gets what 1 to go on; on the last
                    // clip the export finishes as failed.
                    case 1:
                        if(!isCancelled) {
                            if (currentClipIndex < totalClipCount - 1) {
                                int progress = (currentClipIndex + 1)*100/totalClipCount;
                                updateExportProgress(progress, true,false);
                                //开始下一段
                                Message msgNext = new Message();
                                msgNext.what = 1;
                                msgNext.obj = currentClipIndex;
                                callbackHandler.sendMessage(msgNext);
                            } else {
                                handleExportFinish(false, currentClipIndex);
                            }
                        }

                        break;
                    // Zero native result. Example: clip 2 of 4 done gives (2+1)*100/4 = 75%, marks
                    // isExportFinishing and sends what 0 for the next clip; the last clip finishes
                    // as a success.
                    case 2:
                        if(!isCancelled) {
                            if (currentClipIndex < totalClipCount - 1) {
                                int progress = (currentClipIndex + 1) * 100 / totalClipCount;
                                updateExportProgress(progress, true,true);
                                //开始下一段
                                Message msgNext1 = new Message();
                                msgNext1.what = 0;
                                msgNext1.obj = currentClipIndex;
                                callbackHandler.sendMessage(msgNext1);
                            } else {
                                handleExportFinish(true, currentClipIndex);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        // Runs on the timer thread, so it only fills the shared array and hands all UI work to
        // progressHandler.
        progressTimerTask = new TimerTask() {
            @Override
            public void run() {
                nativeGetTranscodingRunningInfo(transcodingProgress);
                Logger.info("VIDEOEDIT", "javaget exportprogress " + transcodingProgress[0]+":"+transcodingProgress[1]);
                progressHandler.sendEmptyMessage(0);
            }
        };
        // A daemon timer, so it does not keep the process alive; the first poll runs at once, then
        // one every 500 ms until stopProgressTimer.
        progressTimer = new Timer(true);
        progressTimer.schedule(progressTimerTask, 0, 500);

    }

    /**
     * Single-export mode: totalClipCount stays 0 and the export thread starts right away. Nothing
     * starts without editData.
     */
    public Tools(Activity act, int fromType, MediaDatabase mediaData,SerializeEditData editData,
                 String editorType, String exportType) {
        Logger.debug("PPPPP","Tools init");
        if (act == null) {
            return;
        }
        Logger.info("cxs", "正在导出");
        activity = act;
        // Without a job it returns with activity set but no thread, handler or timer, so
        // progressHandler stays null.
        if (editData == null) {
            return;
        }
        stopRequested = false;
        isExportReady = true;
        exportSourceType = fromType;
        mediaDatabase = mediaData;
        this.editData=editData;
        this.editorType = editorType;
        this.exportType = exportType;
        // Starts the worker only if no other export is running.
        startExportThread();
        Logger.debug("PPPPP","Tools init 111");
    }

	/**
	 * The export calls block until done; the workers treat 0 as success and any other value as
	 * failure.
	 */
	public static native int nativeVideoCompress(SerializeEditData serializeData);
	public static native int nativeAVTrim(SerializeEditData serializeData);

    public static native int nativeMultiAVTrim(SerializeEditData serializeData);

    /**
     * Called once for each input before a job is built.
     */
    public static native void getVideoClipInfo(String inputFile);
    public static native int[] getVideoRealWidthHeight(String inputFile);
    /**
     * Fills the passed array in place; the progress math reads elements 0 and 1.
     */
    public static native void nativeGetTranscodingRunningInfo(int[] info);
    /**
     * Called by abortExport.
     */
    public static native void nativeAbortTranscoding();

    /**
     * Returns the cached value when it is set. A DeviceInfo architecture name containing V7 or V8
     * gives 7 straight away; otherwise /proc/cpuinfo decides.
     */
    public static int getCpuArchVersion() {
        if(cpuArchVersion != -1) {
            return cpuArchVersion;
        }
        String cpuInfo = DeviceInfo.getCpuArchitecture();
        if (cpuInfo != null && (cpuInfo.toUpperCase().contains("V7")||cpuInfo.toUpperCase().contains("V8"))){
            cpuArchVersion = 7;
            logLoadInfo("LOAD_LIB_GET_ARCHI_V7_1", null);
            return cpuArchVersion;
        }
        // Example traces: a "CPU architecture" value of "7" with "neon" seen on an earlier line
        // gives 7; the same without neon gives 6; no such line gives 6 from the finally block; a
        // value whose first character is not a digit fails parseInt, the finally sets 6, and then
        // the outer catch overrides it with 7.
        try
        {
            InputStream is = new FileInputStream("/proc/cpuinfo");
            InputStreamReader ir = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(ir);
            String architectureKey = "CPU architecture";
            // Only lines read before the architecture line count, because the loop stops on that
            // line.
            boolean isSupportNeon = false;
            try {
                while (true)
                {
                    String line = br.readLine();
                    if (line == null)
                        break;
                    String[] pair = line.split(":");
                    // A match at index 0 is not counted; only a match later in the line is.
                    if (line.indexOf("neon") > 0) {
                        isSupportNeon = true;
                    }
                    // Lines without exactly one colon are skipped, and so is a line whose value
                    // itself contains a colon.
                    if (pair.length != 2)
                        continue;
                    String key = pair[0].trim();
                    String val = pair[1].trim();
                    if (key.compareToIgnoreCase(architectureKey) == 0)
                    {
                        // Only the first character of the value is parsed, so a digit other than 6
                        // or 7, combined with neon, is cached as it stands.
                        cpuArchVersion =  Integer.parseInt(val.substring(0, 1));
                        if(cpuArchVersion == 6){
                            logLoadInfo("LOAD_LIB_GET_ARCHI_V6_1", null);
                        }else{
                            logLoadInfo("LOAD_LIB_GET_ARCHI_V7_2", null);
                        }
                        // If no neon has been seen so far, the result is forced down to 6.
                        if(!isSupportNeon){
                            cpuArchVersion = 6;
                            logLoadInfo("LOAD_LIB_GET_ARCHI_V6_2", null);
                        }
                        break;
                    }
                }
            } finally {
                br.close();
                ir.close();
                is.close();
                // Runs on every way out of the read loop, including an exception, so an unparsed
                // file leaves 6 unless the outer catch then sets 7.
                if(cpuArchVersion == -1) {
                    logLoadInfo("LOAD_LIB_GET_ARCHI_V6_3", null);
                    cpuArchVersion = 6;
                }
            }
        }
        catch (Exception e) {
            cpuArchVersion = 7;
            logLoadInfo("LOAD_LIB_GET_ARCHI_V7_3", null);
        }

        if(cpuArchVersion == 6){
            logLoadInfo("LOAD_LIB_GET_ARCHI_V6_4", null);
        }else{
            logLoadInfo("LOAD_LIB_GET_ARCHI_V7_4", null);
        }

        return cpuArchVersion;
    }

    private static void logLoadInfo(String event, HashMap map){
    }

    /**
     * Chooses which native library to load from the architecture name. ARM with version 6 loads
     * the downloaded v6 file from getFfmpegLibPath(1) if it exists; if the file is missing nothing
     * is loaded, and a load error falls back to the bundled "ffmpeg". Other ARM versions load the
     * bundled one directly.
     */
    public static void loadFfmpegLibrary(){
        String cpuArchi = DeviceInfo.getCpuArchitecture();
        if(cpuArchi.toUpperCase().contains("ARM")){
            logLoadInfo("LOAD_LIB_FFMPEG_ARM", null);
            if(6 == getCpuArchVersion()){
                Logger.info("Tools", "loadLibrary ffmpegv6");
                try {
                    if (FileUtil.isFileExist(FileManager.getFfmpegLibPath(1))){
                        logLoadInfo("LOAD_LIB_FFMPEG_ARMV6", null);
                        System.load(FileManager.getFfmpegLibPath(1));
                    }else {
                        logLoadInfo("LOAD_LIB_ARMV6_DOWN_FAIL", null);
                    }
                }catch (Exception | UnsatisfiedLinkError e){
                    e.printStackTrace();
                    logLoadInfo("LOAD_LIB_ARMV6_ERROR", null);
                    System.loadLibrary("ffmpeg");
                }
            }else{
                Logger.info("Tools", "loadLibrary ffmpegV7");
                logLoadInfo("LOAD_LIB_FFMPEG_ARMV7", null);
                System.loadLibrary("ffmpeg");
            }
        }else {
            Logger.info("Tools", "loadLibrary ffmpegx86");
            try {
                String ffmpegDownloadPath = FileManager.getFfmpegLibPath(2);
                logLoadInfo("LOAD_LIB_X86", null);
                if (FileUtil.isFileExist(ffmpegDownloadPath)){
                    logLoadInfo("LOAD_LIB_X86_SUCCESSFUL", null);
                    System.load(FileManager.getFfmpegLibPath(2));
                }else {
                    String loadInfo;
                    if(6 == getCpuArchVersion()  && !DeviceInfo.getCpuName().toUpperCase().contains("ARMV7") ){
                        Logger.info("Tools", "loadLibrary ffmpegv6");
                        logLoadInfo("LOAD_LIB_X86ERR_ARMV6", null);
                        loadInfo = "ffmpegv6";
                    }else{
                        Logger.info("Tools", "loadLibrary ffmpeg");
                        logLoadInfo("LOAD_LIB_X86ERR_ARMV7", null);
                        loadInfo = "ffmpeg";
                    }
                    HashMap map = new HashMap();
                    map.put("appver", DeviceInfo.getAppVersion(VideoEditorApplication.getInstance()));
                    map.put("os:", DeviceInfo.getOsVersion());
                    map.put("cpuname", DeviceInfo.getCpuName());
                    map.put("model", DeviceInfo.getModel());
                    map.put("cpuarchi", cpuArchi);
                    map.put("loadInfo", loadInfo);
                    logLoadInfo("LOAD_LIB_X86ERR_INFO_MAP", map);
                    if(loadInfo.equals("ffmpegv6")){
                        if (FileUtil.isFileExist(FileManager.getFfmpegLibPath(1))){
                            logLoadInfo("LOAD_LIB_X86ERR_ARMV6_2", null);
                            System.load(FileManager.getFfmpegLibPath(1));
                        }else{
                            logLoadInfo("LOAD_LIB_X86ERR_ARMV7_2", null);
                            System.loadLibrary("ffmpeg");
                        }
                    }else{
                        System.loadLibrary("ffmpeg");
                    }
                }

            } catch (Exception | UnsatisfiedLinkError e) {
                try {
                    if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.M) {
                        logLoadInfo("LOAD_LIB_X86ERR_ARMA6_2", null);
                        System.loadLibrary("ffmpeg");
                    } else {
                        logLoadInfo("LOAD_LIB_X86ERR_ARMV7_3", null);
                        System.loadLibrary("ffmpeg");
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }

        // Runs after every branch, so a failed load still counts as done.
        needLoadLibrary = false;
    }

    /**
     * Get file name directly
     * 
     * @param filePath
     * @return
     */
    public static String getFileName(String filePath) {
        // Takes the part after the last slash. Example: "/a/b/c.mp4" gives "c.mp4". Split drops
        // trailing empty strings, so "/a/b/" gives "b", and "/" splits to nothing and returns ""
        // after a log line.
        String fileName = "";
        String[] strArrayGetName = filePath.split("/");
        if (strArrayGetName.length > 0) {
            fileName = strArrayGetName[strArrayGetName.length - 1];
        } else {
            Logger.info("UNIPLAYER", "Path formar error???????");
        }
        return fileName;
    }

    /**
     * Returns the lower-cased extension of the file name only, so dots in folder names are
     * ignored. Example: "/x.y/Clip.MP4" gives "mp4"; "/x.y/file" and "name." give null; "" also
     * returns null because the length check skips the work.
     */
    public static String getFileExtension(String strVideoFile) {
        String strFileExt = null;
        if (strVideoFile == null) {
            return null;
        }
        if (strVideoFile.length() > 0) {
            strVideoFile = getFileName(strVideoFile).toLowerCase();
            int posPunc = strVideoFile.lastIndexOf('.');
            if (posPunc < 0 || posPunc == strVideoFile.length() - 1) {
                return null;
            }

            strFileExt = strVideoFile.substring(posPunc + 1).toLowerCase();
        }

        return strFileExt;
    }

    /**
     * Checks video first, then audio, then image, returning 0, 1 or 2, and -1 when none match.
     */
    public static int getMediaType(String strVideoFile) {
        int nType = -1;

        if (isVideoFile(strVideoFile)) {
            nType = 0;
        } else if (isAudioFile(strVideoFile)) {
            nType = 1;
        } else if (isImageFile(strVideoFile)) {
            nType = 2;
        }

        return nType;
    }

    /**
     * 判断是否是视频文件
     * 
     * @param strVideoFile
     * @return
     */
    public static boolean isVideoFile(String strVideoFile) {
        // Matches by extension only, ignoring case, against a fixed list; a null input returns
        // false. The extension comes from FileUtil, not from getFileExtension in this class.
        boolean isVideo = false;
        if (strVideoFile == null || strVideoFile == "") {
            return isVideo;
        }
        String strFileExt = FileUtil.getFileExtension(strVideoFile.toLowerCase());

        if (strFileExt.equalsIgnoreCase("3gp") || strFileExt.equalsIgnoreCase("mp4")
                || strFileExt.equalsIgnoreCase("avi") || strFileExt.equalsIgnoreCase("mov")
                || strFileExt.equalsIgnoreCase("flv") || strFileExt.equalsIgnoreCase("rmvb")
                || strFileExt.equalsIgnoreCase("mkv") || strFileExt.equalsIgnoreCase("rm")
                || strFileExt.equalsIgnoreCase("asf") || strFileExt.equalsIgnoreCase("asx")
                || strFileExt.equalsIgnoreCase("m4v") || strFileExt.equalsIgnoreCase("mpg")
                || strFileExt.equalsIgnoreCase("vob") || strFileExt.equalsIgnoreCase("wmv")
                || strFileExt.equalsIgnoreCase("mts") || strFileExt.equalsIgnoreCase("webm")
                || strFileExt.equalsIgnoreCase("ts")) {
            isVideo = true;
        }
        return isVideo;
    }

    /**
     * 判断是否是音频文件
     * 
     * @param strVideoFile
     * @return
     */
    public static boolean isAudioFile(String strVideoFile) {
        // Uses the same scheme as isVideoFile with four audio extensions; getMediaType maps these
        // to 1, and the trim builders then set trimOnlyAudioOrNot.
        boolean isAudio = false;
        if (strVideoFile == null || strVideoFile == "") {
            return isAudio;
        }
        String strFileExt = FileUtil.getFileExtension(strVideoFile.toLowerCase());

        if (strFileExt.equalsIgnoreCase("mp3") || strFileExt.equalsIgnoreCase("aac")
                || strFileExt.equalsIgnoreCase("wma") || strFileExt.equalsIgnoreCase("amr")) {
            isAudio = true;
        }
        return isAudio;
    }

    /**
     * 判断是否是图片文件
     * 
     * @param strVideoFile
     * @return
     */
    public static boolean isImageFile(String strVideoFile) {
        // Uses the same scheme with five image extensions.
        boolean isImage = false;
        if (strVideoFile == null || strVideoFile == "") {
            return isImage;
        }
        String strFileExt = FileUtil.getFileExtension(strVideoFile.toLowerCase());

        if (strFileExt.equalsIgnoreCase("jpg") || strFileExt.equalsIgnoreCase("jpeg")
                || strFileExt.equalsIgnoreCase("png") || strFileExt.equalsIgnoreCase("bmp")
                || strFileExt.equalsIgnoreCase("gif")) {
            isImage = true;
        }

        return isImage;
    }

    /**
     * Collects mount points from /proc/mounts: the second space-separated field of each line that
     * starts with /dev/block/vold/ or /dev/fuse and contains neither "secure" nor "asec".
     */
    public static String getExternalSdCardPath() {
        ArrayList<String> arrSDFIle = new ArrayList<String>();
        Scanner in = null;

        try {
            File fileProcMount = new File("/proc/mounts");
            in = new Scanner(fileProcMount);

            while (in.hasNext()) {
                String line = in.nextLine();
                if (!line.contains("secure") && !line.contains("asec")) {
                    if (line.startsWith("/dev/block/vold/")) {
                        String[] tmp = line.split(" ");
                        if (tmp != null && tmp.length > 1) {
                            arrSDFIle.add(tmp[1]);
                        }
                    } else if (line.startsWith("/dev/fuse")) {
                        String[] tmp = line.split(" ");
                        if (tmp != null && tmp.length > 1) {
                            arrSDFIle.add(tmp[1]);
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                in.close();
            }
        }
        String sdcard = Environment.getExternalStorageDirectory().getPath();
        Logger.info("VIDEOEDIT", "Environment.getExternalStorageDirectory " + sdcard);
        for (int i = 0; i < arrSDFIle.size(); i++) {
            Logger.info("VIDEOEDIT", "sdcard info_" + i + ":" + arrSDFIle.get(i));
        }
        // With two or more entries the second one is the answer; with exactly one, that one.
        // Either way the result becomes null when it equals the primary external storage path.
        // Example: entries /m/a and /m/b with primary /m/a give /m/b. No entries, including an
        // unreadable file, give null.
        if (arrSDFIle.size() > 1) {
            sdcard = arrSDFIle.get(1);
            if (Environment.getExternalStorageDirectory().getPath().equals(arrSDFIle.get(1))) {
                sdcard = null;
            }
        } else if (arrSDFIle.size() > 0) {
            if (!arrSDFIle.get(0).equals(Environment.getExternalStorageDirectory().getPath())) {
                sdcard = arrSDFIle.get(0);
            } else {
                sdcard = null;
            }
        } else {
            sdcard = null;
        }
        return sdcard;
    }
	/**
	 * Builds one entry per known location: type 1 for the "sdCard" key and type 2 for
	 * "externalSdCard", with sizes in bytes as block size times block count. Example: 4096-byte
	 * blocks with 1000 available give freeSize 4,096,000. If external storage is not mounted the
	 * list is empty; any exception gives null.
	 */
	private static ArrayList<StorageInfo> getStorageInfoList(){
        ArrayList<StorageInfo> list = new ArrayList<StorageInfo>();
        String sdcard = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                Map<String, File> externalLocations = StorageUtil.getExternalLocations();
                File sdCard = externalLocations.get("sdCard");
                File externalSdCard = externalLocations.get("externalSdCard");

                if (sdCard != null) {
                    sdcard = sdCard.getPath();
                    StatFs statFs = new StatFs(sdcard);
                    long blockSize = statFs.getBlockSize();
                    long blockCount = statFs.getBlockCount();
                    long availableBlocks = statFs.getAvailableBlocks();
                    StorageInfo info = new StorageInfo();
                    info.totalSize = blockSize * blockCount;
                    info.freeSize = blockSize * availableBlocks;
                    info.type = 1;
                    info.path = sdcard;
                    list.add(info);
                }

                if (externalSdCard != null) {
                    sdcard = externalSdCard.getPath();
                    StatFs statFs = new StatFs(sdcard);
                    long blockSize = statFs.getBlockSize();
                    long blockCount = statFs.getBlockCount();
                    long availableBlocks = statFs.getAvailableBlocks();
                    StorageInfo info = new StorageInfo();
                    info.totalSize = blockSize * blockCount;
                    info.freeSize = blockSize * availableBlocks;
                    info.type = 2;
                    info.path = sdcard;
                    list.add(info);
                }
            } catch (Exception e) {
                e.printStackTrace();
                list = null;
            }

        }
        return list;
    }

    /**
     * @param type (1:external storage 2:external sdcard)
     * @return
     */
    public static long getStorageFreeSpace(int type) {
        // Takes the first entry of the requested type; if none matches or its free size is 0, it
        // falls back to the first entry in the list. Example: asking for type 2 when only type 1
        // exists returns type 1's free bytes. A null or empty list returns 0.
        long freeSpace = 0;
        ArrayList<StorageInfo> list = getStorageInfoList();
        if (list != null && list.size() > 0) {
            Iterator<StorageInfo> itr = list.iterator();
            while (itr.hasNext()) {
                StorageInfo info = itr.next();
                if (info.type == type) {
                    freeSpace = info.freeSize;
                    break;
                }
            }
            if (freeSpace == 0 && list != null) {
                Iterator<StorageInfo> itr1 = list.iterator();
                if (itr1.hasNext()) {
                    freeSpace = itr1.next().freeSize;
                }
            }
        }
        return freeSpace;
    }

    /**
     * @param type (1:external storage 2:external sdcard)
     * @return
     */
    public static long getStorageTotalSpace(int type) {
        // There is no fallback and no break: the last matching entry wins, and 0 means no entry of
        // that type.
        long totalSpace = 0;
        ArrayList<StorageInfo> list = getStorageInfoList();
        if (list != null && list.size() > 0) {
            Iterator<StorageInfo> itr = list.iterator();
            while (itr.hasNext()) {
                StorageInfo info = itr.next();
                if (info.type == type) {
                    totalSpace = info.totalSize;
                }
            }
        }
        return totalSpace;
    }

    /**
     * @param type (1:external storage 2:external sdcard)
     * @return KB
     */
    public static long getStorageFreeKb(int type) {
        // Integer division by 1024, e.g. 4,096,000 bytes gives 4000.
        return getStorageFreeSpace(type) / 1024L;
    }

    /**
     * Tests the FLAG_DEBUGGABLE bit of the application flags; any exception leaves the result
     * false.
     */
    public static boolean isAppDebuggable(Context context) {
        boolean debuggable = false;
        try {
            ApplicationInfo appinfo = context.getApplicationInfo();
            debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return debuggable;
    }

    /**
     * @return width, height and density of the screen
     */
    public static float[] getScreenMetrics(Activity act) {
        // Returns pixel width, pixel height and density, in that order, as floats.
        float[] screenMetrics = new float[3];
        DisplayMetrics dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenMetrics[0] = dm.widthPixels;
        screenMetrics[1] = dm.heightPixels;
        screenMetrics[2] = dm.density;
        return screenMetrics;
    }

    /**
     * Prepares all parameters for video export and opens the share screen.
     * 
     * @param act
     *            called activity
     * @param exportType
     *            0.video trim<br>
     *            1.video split<br>
     *            2.video merge<br>
     *            other.video compress
     */
    public static void startVideoExport(Activity act, int exportType, ArrayList<String> inputPath, String outputPath,
                                        String outputPathSub, int startTime, int endTime, int compressWidth, int compressHeight,int exportduration,String editorType) {
        // Builds a SerializeEditData for the chosen type, then, on success, opens ShareActivity
        // with it under the "date" extra. In every outcome act is finished. inputPath must hold at
        // least one element, since element 0 is read first.
        Logger.debug("PPPPP","readyForVideoExport");
        Logger.info("PPPPP",
                "Tools.readyForVideoExport inputPath:" + inputPath.get(0) + "\noutputPath:" + outputPath + "\nstartTime:"
                        + startTime + " endTime:" + endTime + "\ncompressWidth:" + compressWidth + " compressWidth:"
                        + compressWidth);
        boolean isReadyOK = true;
        SerializeEditData serializeData = new SerializeEditData();
        for (String s : inputPath){
            getVideoClipInfo(s);
        }
        if (exportType == 0) {
            // video trim
            serializeData.editType = 0;
            serializeData.inputFileTotalNum = 1;
            serializeData.trimTotalNum = 1;
            serializeData.compressWidth = compressWidth;
            serializeData.compressHeight = compressHeight;
            if(Tools.getMediaType(outputPath)==1){
                //音频格式不用转码
                serializeData.trimOnlyAudioOrNot = 1;
            }else{
                serializeData.trimOnlyAudioOrNot = 0;
            }
            // Five-slot arrays of which only slot 0 is used. Example: start 2000, end 7000 gives
            // trimStartTime[0] 2000 and trimDuration[0] 5000, in whatever unit the caller passes.
            int[] trimStartTimeArr = { 0, 0, 0, 0, 0 };
            trimStartTimeArr[0] = startTime;
            serializeData.trimStartTime = trimStartTimeArr;
            int[] trimDurationArr = { 0, 0, 0, 0, 0 };
            trimDurationArr[0] = (endTime - startTime);
            serializeData.trimDuration = trimDurationArr;

            serializeData.inputFilePath = new ArrayList<String>();
            serializeData.inputFilePath.add((inputPath.get(0)));
            serializeData.trimFilePath = new ArrayList<String>();
            serializeData.trimFilePath.add(outputPath);

            String tempOutputDir = FileManager.getTmpDir();
            File file = new File(tempOutputDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            // Two scratch files of each kind go to the temp dir. The names are appended straight
            // onto the directory string and keep the input's extension, e.g. an .mp4 input gives
            // trimtmpfile0.mp4 and trimtmpfile1.mp4.
            String trimTmpFilePath0 = tempOutputDir + "trimtmpfile0." + FileUtil.getFileExtension(inputPath.get(0));
            String trimTmpFilePath1 = tempOutputDir + "trimtmpfile1." + FileUtil.getFileExtension(inputPath.get(0));
            serializeData.trimTmpFilePath = new ArrayList<String>();
            serializeData.trimTmpFilePath.add(trimTmpFilePath0);
            serializeData.trimTmpFilePath.add(trimTmpFilePath1);

            String trimTsFilePath0 = tempOutputDir + "trimtmpfile0.ts";
            String trimTsFilePath1 = tempOutputDir + "trimtmpfile1.ts";
            serializeData.trimTsFilePath = new ArrayList<String>();
            serializeData.trimTsFilePath.add(trimTsFilePath0);
            serializeData.trimTsFilePath.add(trimTsFilePath1);

            String trimTmpInputListFilePath0 = tempOutputDir + "trimtmpfile0.txt";
            String trimTmpInputListFilePath1 = tempOutputDir + "trimtmpfile1.txt";
            serializeData.trimTmpInputListFilePath = new ArrayList<String>();
            serializeData.trimTmpInputListFilePath.add(trimTmpInputListFilePath0);
            serializeData.trimTmpInputListFilePath.add(trimTmpInputListFilePath1);

        } else if (exportType == 1) {
            // video split
            serializeData.editType = 1;
            serializeData.inputFileTotalNum = 1;
            serializeData.splitTotalNum = 2;
            serializeData.compressWidth = compressWidth;
            serializeData.compressHeight = compressHeight;

            // Part 0 runs from 0 for startTime, and part 1 from startTime to endTime. Example:
            // start 3000, end 10000 gives starts {0, 3000} and durations {3000, 7000}. A start of
            // 0 leaves part 0 empty, and the job is rejected.
            int[] splitStartTimeArr = { 0, 0, 0, 0, 0 };
            int[] splitDurationArr = { 0, 0, 0, 0, 0 };
            splitStartTimeArr[0] = 0;
            splitStartTimeArr[1] = startTime;
            splitDurationArr[0] = startTime;
            splitDurationArr[1] = endTime - startTime;
            if (splitDurationArr[0] == 0) {
                isReadyOK = false;
            }
            serializeData.splitStartTime = splitStartTimeArr;
            serializeData.splitDuration = splitDurationArr;

            serializeData.inputFilePath = new ArrayList<String>();
            serializeData.inputFilePath.add(inputPath.get(0));
            serializeData.splitOutputFilePath = new ArrayList<String>();
            serializeData.splitOutputFilePath.add(outputPath);
            serializeData.splitOutputFilePath.add(outputPathSub);

        } else if (exportType == 2) {
            // video merge
            serializeData.editType = 2;
            // Merge counts every input, so this is the only type whose inputFileTotalNum can
            // exceed MAX_MERGE_VIDEO_NUM.
            serializeData.inputFileTotalNum = 0;
            serializeData.mergeTotalNum = 0;
            serializeData.compressWidth = compressWidth;
            serializeData.compressHeight = compressHeight;
            serializeData.inputFilePath = new ArrayList<String>();
            for (String vinfo : inputPath) {
                serializeData.inputFilePath.add(vinfo);
                serializeData.inputFileTotalNum++;
                serializeData.mergeTotalNum++;
            }

            serializeData.mergeOutputFilePath = new ArrayList<String>();
            serializeData.mergeOutputFilePath.add(outputPath);

            serializeData.mergeTmpFilePath = new ArrayList<String>();
            int tmpIndex = 0;
            for (String vinfo : inputPath) {
                // One temp .ts file per input in the workspace dir (input0.ts, input1.ts and so
                // on), matching inputFilePath by index.
                String mergeTmpFilePath0 = VideoEditorApplication.getWorkspaceDir() + "input" + tmpIndex + ".ts";
                serializeData.mergeTmpFilePath.add(mergeTmpFilePath0);
                tmpIndex++;
            }
        } else {
            // video compress
            serializeData.editType = 0;
            serializeData.inputFileTotalNum = 1;
            serializeData.trimTotalNum = 1;
            serializeData.compressWidth = compressWidth;
            serializeData.compressHeight = compressHeight;

            // Compress reuses the trim layout with trimMode 1; a start and end of both 0 count as
            // an invalid range.
            serializeData.trimMode = 1;
            if (startTime == 0 && endTime == 0) {
                isReadyOK = false;
            }

            serializeData.trimOnlyAudioOrNot = 0;
            int[] trimStartTimeArr = { 0, 0, 0, 0, 0 };
            trimStartTimeArr[0] = startTime;
            serializeData.trimStartTime = trimStartTimeArr;
            int[] trimDurationArr = { 0, 0, 0, 0, 0 };
            trimDurationArr[0] = (endTime - startTime);
            serializeData.trimDuration = trimDurationArr;

            serializeData.inputFilePath = new ArrayList<String>();
            serializeData.inputFilePath.add(inputPath.get(0));
            serializeData.trimFilePath = new ArrayList<String>();
            serializeData.trimFilePath.add(outputPath);

            String tempOutputDir = FileManager.getTmpDir();
            File file = new File(tempOutputDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            String trimTmpFilePath0 = tempOutputDir + "trimtmpfile0." + FileUtil.getFileExtension(inputPath.get(0));
            String trimTmpFilePath1 = tempOutputDir + "trimtmpfile1." + FileUtil.getFileExtension(inputPath.get(0));
            serializeData.trimTmpFilePath = new ArrayList<String>();
            serializeData.trimTmpFilePath.add(trimTmpFilePath0);
            serializeData.trimTmpFilePath.add(trimTmpFilePath1);

            String trimTsFilePath0 = tempOutputDir + "trimtmpfile0.ts";
            String trimTsFilePath1 = tempOutputDir + "trimtmpfile1.ts";
            serializeData.trimTsFilePath = new ArrayList<String>();
            serializeData.trimTsFilePath.add(trimTsFilePath0);
            serializeData.trimTsFilePath.add(trimTsFilePath1);

            String trimTmpInputListFilePath0 = tempOutputDir + "trimtmpfile0.txt";
            String trimTmpInputListFilePath1 = tempOutputDir + "trimtmpfile1.txt";
            serializeData.trimTmpInputListFilePath = new ArrayList<String>();
            serializeData.trimTmpInputListFilePath.add(trimTmpInputListFilePath0);
            serializeData.trimTmpInputListFilePath.add(trimTmpInputListFilePath1);
        }
        // The count check runs first, so too many inputs takes precedence over an invalid range;
        // each rejection shows a toast and finishes act.
        if (serializeData.inputFileTotalNum > VideoEditData.MAX_MERGE_VIDEO_NUM) {
            ToastUtil.show(act.getResources().getString(R.string.merge_toomany), -1, Toast.LENGTH_LONG);
            act.finish();
        } else if (isReadyOK == true) {
            Intent intent = new Intent();
            intent.setClass(act, ShareActivity.class);
            intent.putExtra("path", "");
            intent.putExtra("exporttype", "1");
            intent.putExtra("exportduration", exportduration);
            intent.putExtra("date",serializeData);
            intent.putExtra("trimOnlyAudio", true);
            intent.putExtra("tag",1);
            intent.putExtra("enableads", true);
            intent.putExtra("export2share", true);
            intent.putExtra("editorType",editorType);
            intent.putExtra("fromType", editorType);
            // The application's exportStatus is reset to 0 right before the share screen starts.
            VideoEditorApplication.exportStatus = 0;
            act.startActivity(intent);
            act.finish();

        } else {
            ToastUtil.show(act.getResources().getString(R.string.invalid_param), -1, Toast.LENGTH_LONG);
            act.finish();
        }
    }

    /**
     * Builds the same job layout as startVideoExport but returns it instead of launching it, and
     * adds a type 5 for several segments. On rejection it toasts, finishes act and returns null;
     * on success act is left running, so the caller has to handle null.
     */
    public static SerializeEditData buildVideoEditData(Activity act, int exportType, ArrayList<String> inputPath, String outputPath,
                                        String outputPathSub, int startTime, int endTime, int compressWidth, int compressHeight,int exportduration) {
        Logger.info("PPPPP",
                "Tools.readyForVideoExport inputPath:" + inputPath.get(0) + "\noutputPath:" + outputPath + "\nstartTime:"
                        + startTime + " endTime:" + endTime + "\ncompressWidth:" + compressWidth + " compressWidth:"
                        + compressWidth);
        boolean isReadyOK = true;
        SerializeEditData serializeData = new SerializeEditData();
        for (String s : inputPath){
            getVideoClipInfo(s);
        }
        if (exportType == 0) {
            // video trim
            serializeData.editType = 0;
            serializeData.inputFileTotalNum = 1;
            serializeData.trimTotalNum = 1;
            serializeData.compressWidth = compressWidth;
            serializeData.compressHeight = compressHeight;
            if(Tools.getMediaType(outputPath)==1){
                //音频格式不用转码
                serializeData.trimOnlyAudioOrNot = 1;
            }else{
                serializeData.trimOnlyAudioOrNot = 0;
            }
            int[] trimStartTimeArr = { 0, 0, 0, 0, 0 };
            trimStartTimeArr[0] = startTime;
            serializeData.trimStartTime = trimStartTimeArr;
            int[] trimDurationArr = { 0, 0, 0, 0, 0 };
            trimDurationArr[0] = (endTime - startTime);
            serializeData.trimDuration = trimDurationArr;

            serializeData.inputFilePath = new ArrayList<String>();
            serializeData.inputFilePath.add((inputPath.get(0)));
            serializeData.trimFilePath = new ArrayList<String>();
            serializeData.trimFilePath.add(outputPath);

            String tempOutputDir = FileManager.getTmpDir();
            File file = new File(tempOutputDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            String trimTmpFilePath0 = tempOutputDir + "trimtmpfile0." + FileUtil.getFileExtension(inputPath.get(0));
            String trimTmpFilePath1 = tempOutputDir + "trimtmpfile1." + FileUtil.getFileExtension(inputPath.get(0));
            serializeData.trimTmpFilePath = new ArrayList<String>();
            serializeData.trimTmpFilePath.add(trimTmpFilePath0);
            serializeData.trimTmpFilePath.add(trimTmpFilePath1);

            String trimTsFilePath0 = tempOutputDir + "trimtmpfile0.ts";
            String trimTsFilePath1 = tempOutputDir + "trimtmpfile1.ts";
            serializeData.trimTsFilePath = new ArrayList<String>();
            serializeData.trimTsFilePath.add(trimTsFilePath0);
            serializeData.trimTsFilePath.add(trimTsFilePath1);

            String trimTmpInputListFilePath0 = tempOutputDir + "trimtmpfile0.txt";
            String trimTmpInputListFilePath1 = tempOutputDir + "trimtmpfile1.txt";
            serializeData.trimTmpInputListFilePath = new ArrayList<String>();
            serializeData.trimTmpInputListFilePath.add(trimTmpInputListFilePath0);
            serializeData.trimTmpInputListFilePath.add(trimTmpInputListFilePath1);

        }else if (exportType == 5) {
            //多段导出
            serializeData.editType = 5;
            serializeData.inputFileTotalNum = 1;
            serializeData.compressWidth = compressWidth;
            serializeData.compressHeight = compressHeight;
            if(Tools.getMediaType(outputPath)==1){
                //音频格式不用转码
                serializeData.trimOnlyAudioOrNot = 1;
            }else{
                serializeData.trimOnlyAudioOrNot = 0;
            }

            // Type 5 takes its segments from VideoEditorApplication.trimClips, not from
            // startTime and endTime. The arrays are sized to the segment count, so an empty list
            // gives trimTotalNum 0.
            ArrayList<MediaClipTrim> trims = VideoEditorApplication.trimClips;
            int clipCount = trims.size();
            serializeData.trimTotalNum = clipCount;
            int[] trimStartTimeArr = new int[clipCount];
            int[] trimDurationArr = new int[clipCount];
            // Example: trims {1000, 2000} and {5000, 1500} give starts {1000, 5000} and durations
            // {2000, 1500}.
            for (int i = 0;i<clipCount;i++){
                MediaClipTrim trimData = trims.get(i);
                trimStartTimeArr[i] = trimData.startTime;
                trimDurationArr[i] = trimData.duration;
            }
            serializeData.trimStartTime = trimStartTimeArr;
            serializeData.trimDuration = trimDurationArr;

            serializeData.inputFilePath = new ArrayList<String>();
            serializeData.inputFilePath.add((inputPath.get(0)));
            serializeData.trimFilePath = new ArrayList<String>();
            serializeData.trimFilePath.add(outputPath);

            String tempOutputDir = FileManager.getTmpDir();
            File file = new File(tempOutputDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            // Only type 5 sets tempDir.
            serializeData.tempDir = tempOutputDir;
            String trimTmpFilePath0 = tempOutputDir + "trimtmpfile0." + FileUtil.getFileExtension(inputPath.get(0));
            String trimTmpFilePath1 = tempOutputDir + "trimtmpfile1." + FileUtil.getFileExtension(inputPath.get(0));
            serializeData.trimTmpFilePath = new ArrayList<String>();
            serializeData.trimTmpFilePath.add(trimTmpFilePath0);
            serializeData.trimTmpFilePath.add(trimTmpFilePath1);

            String trimTsFilePath0 = tempOutputDir + "trimtmpfile0.ts";
            String trimTsFilePath1 = tempOutputDir + "trimtmpfile1.ts";
            serializeData.trimTsFilePath = new ArrayList<String>();
            serializeData.trimTsFilePath.add(trimTsFilePath0);
            serializeData.trimTsFilePath.add(trimTsFilePath1);

            String trimTmpInputListFilePath0 = tempOutputDir + "trimtmpfile0.txt";
            String trimTmpInputListFilePath1 = tempOutputDir + "trimtmpfile1.txt";
            serializeData.trimTmpInputListFilePath = new ArrayList<String>();
            serializeData.trimTmpInputListFilePath.add(trimTmpInputListFilePath0);
            serializeData.trimTmpInputListFilePath.add(trimTmpInputListFilePath1);

        } else if (exportType == 1) {
            // video split
            serializeData.editType = 1;
            serializeData.inputFileTotalNum = 1;
            serializeData.splitTotalNum = 2;
            serializeData.compressWidth = compressWidth;
            serializeData.compressHeight = compressHeight;

            int[] splitStartTimeArr = { 0, 0, 0, 0, 0 };
            int[] splitDurationArr = { 0, 0, 0, 0, 0 };
            splitStartTimeArr[0] = 0;
            splitStartTimeArr[1] = startTime;
            splitDurationArr[0] = startTime;
            splitDurationArr[1] = endTime - startTime;
            if (splitDurationArr[0] == 0) {
                isReadyOK = false;
            }
            serializeData.splitStartTime = splitStartTimeArr;
            serializeData.splitDuration = splitDurationArr;

            serializeData.inputFilePath = new ArrayList<String>();
            serializeData.inputFilePath.add(inputPath.get(0));
            serializeData.splitOutputFilePath = new ArrayList<String>();
            serializeData.splitOutputFilePath.add(outputPath);
            serializeData.splitOutputFilePath.add(outputPathSub);

        } else if (exportType == 2) {
            // video merge
            serializeData.editType = 2;
            serializeData.inputFileTotalNum = 0;
            serializeData.mergeTotalNum = 0;
            serializeData.compressWidth = compressWidth;
            serializeData.compressHeight = compressHeight;
            serializeData.inputFilePath = new ArrayList<String>();
            for (String vinfo : inputPath) {
                serializeData.inputFilePath.add(vinfo);
                serializeData.inputFileTotalNum++;
                serializeData.mergeTotalNum++;
            }

            serializeData.mergeOutputFilePath = new ArrayList<String>();
            serializeData.mergeOutputFilePath.add(outputPath);

            serializeData.mergeTmpFilePath = new ArrayList<String>();
            int tmpIndex = 0;
            for (String vinfo : inputPath) {
                String mergeTmpFilePath0 = VideoEditorApplication.getWorkspaceDir() + "input" + tmpIndex + ".ts";
                serializeData.mergeTmpFilePath.add(mergeTmpFilePath0);
                tmpIndex++;
            }
        } else {
            // video compress
            serializeData.editType = 0;
            serializeData.inputFileTotalNum = 1;
            serializeData.trimTotalNum = 1;
            serializeData.compressWidth = compressWidth;
            serializeData.compressHeight = compressHeight;

            serializeData.trimMode = 1;
            if (startTime == 0 && endTime == 0) {
                isReadyOK = false;
            }

            serializeData.trimOnlyAudioOrNot = 0;
            int[] trimStartTimeArr = { 0, 0, 0, 0, 0 };
            trimStartTimeArr[0] = startTime;
            serializeData.trimStartTime = trimStartTimeArr;
            int[] trimDurationArr = { 0, 0, 0, 0, 0 };
            trimDurationArr[0] = (endTime - startTime);
            serializeData.trimDuration = trimDurationArr;

            serializeData.inputFilePath = new ArrayList<String>();
            serializeData.inputFilePath.add(inputPath.get(0));
            serializeData.trimFilePath = new ArrayList<String>();
            serializeData.trimFilePath.add(outputPath);

            String tempOutputDir = FileManager.getTmpDir();
            File file = new File(tempOutputDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            String trimTmpFilePath0 = tempOutputDir + "trimtmpfile0." + FileUtil.getFileExtension(inputPath.get(0));
            String trimTmpFilePath1 = tempOutputDir + "trimtmpfile1." + FileUtil.getFileExtension(inputPath.get(0));
            serializeData.trimTmpFilePath = new ArrayList<String>();
            serializeData.trimTmpFilePath.add(trimTmpFilePath0);
            serializeData.trimTmpFilePath.add(trimTmpFilePath1);

            String trimTsFilePath0 = tempOutputDir + "trimtmpfile0.ts";
            String trimTsFilePath1 = tempOutputDir + "trimtmpfile1.ts";
            serializeData.trimTsFilePath = new ArrayList<String>();
            serializeData.trimTsFilePath.add(trimTsFilePath0);
            serializeData.trimTsFilePath.add(trimTsFilePath1);

            String trimTmpInputListFilePath0 = tempOutputDir + "trimtmpfile0.txt";
            String trimTmpInputListFilePath1 = tempOutputDir + "trimtmpfile1.txt";
            serializeData.trimTmpInputListFilePath = new ArrayList<String>();
            serializeData.trimTmpInputListFilePath.add(trimTmpInputListFilePath0);
            serializeData.trimTmpInputListFilePath.add(trimTmpInputListFilePath1);
        }
        // Same two checks, in the same order, as startVideoExport, but the result is nulled
        // instead of a screen being opened.
        if (serializeData.inputFileTotalNum > VideoEditData.MAX_MERGE_VIDEO_NUM) {
            ToastUtil.show(act.getResources().getString(R.string.merge_toomany), -1, Toast.LENGTH_LONG);
            act.finish();
            serializeData = null;
        } else if (!isReadyOK) {
            ToastUtil.show(act.getResources().getString(R.string.invalid_param), -1, Toast.LENGTH_LONG);
            act.finish();
            serializeData = null;
        }
        return serializeData;
    }

    public static boolean canExport = true;
    /**
     * Batch step: editData and currentClipIndex are replaced before the busy check, so a refused
     * call still changes them. The worker picks nativeVideoCompress when both compress sizes are
     * nonzero, else nativeMultiAVTrim for editType 5 and nativeAVTrim otherwise, and first saves
     * the job to ExportCrashUtil with a code per branch.
     */
    public void startBatchExport(SerializeEditData data,int index) {
        this.editData = data;
        currentClipIndex = index;
        if (isExporting) {
            Logger.info("Tools", "startVideoExportBatchCompress is exporting~");
        } else {
            isExporting = true;
            // The native call blocks this new thread; its result reaches the UI only through
            // progressHandler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger.info("Tools", "startVideoExportBatchCompress begin exporting");
                    exportStartTime = SystemClock.uptimeMillis();
                    int result = -1;
                    if (editData.compressWidth != 0 && editData.compressHeight != 0) {
                        if (exportType.equals("compress")) {
                            ExportCrashUtil.getInstance().saveExportData(editData, 6);
                        } else if (exportType.equals("convert")) {
                            ExportCrashUtil.getInstance().saveExportData(editData, 8);
                        }
                        result = nativeVideoCompress(editData);
                    } else {
                        if(editData.editType == 5){
                            ExportCrashUtil.getInstance().saveExportData(editData, 5);
                            result = nativeMultiAVTrim(editData);
                        }else if(editData.editType == 0){
                            ExportCrashUtil.getInstance().saveExportData(editData, 7);
                            result = nativeAVTrim(editData);
                        }else{
                            ExportCrashUtil.getInstance().saveExportData(editData, 4);
                            result = nativeAVTrim(editData);
                        }
                    }
                    Logger.info("Tools", "startVideoExportBatchCompress end exporting");
                    // isExporting is cleared before posting, so the callbackHandler reacting to
                    // message 1 or 2 can start the next clip without being refused.
                    if (result != 0) {
                        isExporting = false;
                        progressHandler.sendEmptyMessage(1);// 处理自定义消息（1：导出失败 2：导出成功）
                    } else {
                        exportEndTime = SystemClock.uptimeMillis();
                        exportElapsedSeconds = (exportEndTime - exportStartTime) / 1000.0;// 单位为秒
                        isExporting = false;
                        // Only a zero result clears the saved crash state; a nonzero one leaves it
                        // in place.
                        ExportCrashUtil.getInstance().clearExportState();
                        progressHandler.sendEmptyMessage(2);
                    }
                }
            }).start();
        }
    }

    /**
     * Shows a batch percent in the dialog and, after the background button, in the notification.
     * Values of 100 and above show as 100%, but a clip-end call writes the raw value again
     * afterwards. The percent string is saved to ExportCrashUtil on every call.
     */
    private void updateExportProgress(int progress,boolean isClipEnd,boolean isFinished){
        // Only a successful non-last clip passes true; the next poll update passes false again.
        isExportFinishing = isFinished;
        ExportCrashUtil.getInstance().saveExportingProgress( "" + progress);
        if (progress < 100) {
            progressText.setText(progress + "%");
            waveProgressView.setProgressValue(progress);
        } else {
            progressText.setText("100%");
            waveProgressView.setProgressValue(100);
        }
        if(isClipEnd){
            progressText.setText(progress + "%");
            waveProgressView.setProgressValue(progress);
        }
        Logger.info("cxs", "正在导出=" + progress);
        // Notification updates need both the background button to have been pressed and
        // EffectLib.notificationEnabled.
        if(notificationShown&& EffectLib.notificationEnabled){
            ExportProgress exportProgress= new ExportProgress();
            exportProgress.title=activity.getResources().getString(com.kyleduo.switchbutton.R.string.app_name);
            exportProgress.progress=progress;
            exportProgress.subText="";
            exportProgress.extraText="";
            if(exportType.equals("compress")){
                exportProgress.content=activity.getString(R.string.compressing);
            }else if(exportType.equals("convert")){
                exportProgress.content=activity.getString(R.string.transcoding);
            }
            // The first notification creates the helper and publishes it to the application.
            if(notificationHelper==null){
                notificationHelper=new ExportNotifier(activity);
                VideoEditorApplication.exportNotifier=notificationHelper;
            }
            notificationHelper.showProgress(exportProgress,false);
        }
    }

    public void setExportListener(ExportListener listener){
        this.exportListener = listener;
    }
    
    /**
     * Single export: creates the progress handler and timer, then starts the native work on a new
     * thread. If another export is running, nothing starts and no timer is scheduled.
     */
    private void startExportThread() {
        Logger.debug("PPPPP","startVideoExport20");
        if (isExporting) {
            Logger.info("PPPPP", "startVideoExport20 is exporting~");
        }else{
            Logger.info("PPPPP", "startVideoExport20 real");
            isExporting = true;
            Thread worker = new Thread(new Runnable() {

                @Override
                public void run() {
                    Logger.info("PPPPP", "startVideoExport20 begin exporting");
                    exportStartTime = SystemClock.uptimeMillis();
                    int result = -1;
                    
                    // Same choice of native call and crash-save code as startBatchExport.
                    if (editData.compressWidth != 0 && editData.compressHeight != 0) {
                        if (exportType.equals("compress")) {
                            ExportCrashUtil.getInstance().saveExportData(editData, 6);
                        } else if (exportType.equals("convert")) {
                            ExportCrashUtil.getInstance().saveExportData(editData, 8);
                        }
                        result = nativeVideoCompress(editData);
                    } else {
                        if(editData.editType == 5){
                            ExportCrashUtil.getInstance().saveExportData(editData, 5); //多段按段保存
                            result = nativeMultiAVTrim(editData);
                        }else if(editData.editType == 0) {
                            Logger.info("Tools", "startVideoExport20 exporting 111");
                            ExportCrashUtil.getInstance().saveExportData(editData, 7);
                            Logger.info("Tools", "startVideoExport20 exporting 222");
                            result = nativeAVTrim(editData);
                            Logger.info("Tools", "startVideoExport20 exporting 333");
                        }else{
                            ExportCrashUtil.getInstance().saveExportData(editData, 4);
                            result = nativeAVTrim(editData);
                        }
                        
                    }
					Logger.info("Tools", "startVideoExport20 end exporting");
                    if (result != 0) {
                        isExporting = false;
                        progressHandler.sendEmptyMessage(1);// 处理自定义消息（1：导出失败 2：导出成功）
                    } else {
                        exportEndTime = SystemClock.uptimeMillis();
                        exportElapsedSeconds = (exportEndTime - exportStartTime) / 1000.0;// 单位为秒
                        isExporting = false;
                        ExportCrashUtil.getInstance().clearExportState();
                        progressHandler.sendEmptyMessage(2);
                    }
                }
            });

            // Single-mode handler: an errcode at any time aborts, and polls show the percent of
            // the one job. Message 2 finishes as a success with index 0. Message 1 only toasts,
            // stops polling and closes the dialog, without calling handleExportFinish, so
            // ExportListener is not called on failure.
            progressHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Bundle bundle = msg.getData();
                    // Unlike batch mode, an errcode is acted on for any message.
                    if(bundle!=null) {
                        String errMsg = bundle.getString("errcode");

                        if (errMsg != null) {
                            ToastUtil.show(errMsg, -1, Toast.LENGTH_LONG);
                            stopProgressTimer();
                            abortExport();
                            exportDialog.dismiss();
                            activity.finish();
                            if (notificationShown && notificationHelper != null){
                                notificationHelper.showProgress(null, true);
                            }
                            return;
                        }
                    }
                    switch (msg.what) {
                        
                        case 0:
							if(transcodingProgress[0]>0&&transcodingProgress[1]>0) {
								// Example: 150 of 300 gives 50%; a ratio above 100 shows as 100%.
								int curProgress = transcodingProgress[1]*100 / transcodingProgress[0];
								ExportCrashUtil.getInstance().saveExportingProgress(""+curProgress);
								if (curProgress <= 100) {
									progressText.setText(curProgress + "%");
									waveProgressView.setProgressValue(curProgress);
								} else {
									progressText.setText("100%");
									waveProgressView.setProgressValue(100);
								}
								Logger.info("cxs", "正在导出=" + curProgress);
								if(notificationShown&& EffectLib.notificationEnabled){
									ExportProgress exportProgress= new ExportProgress();
									exportProgress.title=activity.getResources().getString(com.kyleduo.switchbutton.R.string.app_name);
									exportProgress.progress=curProgress;
									exportProgress.subText="";
									exportProgress.extraText="";
									if(exportType.equals("compress")){
										exportProgress.content=activity.getString(R.string.compressing);
									}else if(exportType.equals("convert")){
										exportProgress.content=activity.getString(R.string.transcoding);
									}
									if(notificationHelper==null){
										notificationHelper=new ExportNotifier(activity);
										VideoEditorApplication.exportNotifier=notificationHelper;
									}
									notificationHelper.showProgress(exportProgress,false);
								}
							}

                            break;
                        case 2:
                            handleExportFinish(true, currentClipIndex);
                            break;
                        case 1:
                            if(exportType.equals("compress") ||!exportType.equals("convert")){

                            }
                            // The same toast is shown whatever exportType is set.
                            ToastUtil.show(activity.getResources().getString(R.string.merge_info), -1, Toast.LENGTH_LONG);
                            // 停止进度条的定时器
                            stopProgressTimer();
                            if (exportDialog != null) {
                                exportDialog.dismiss();
                                Logger.info("cxs", "startVideoExport case 1 ");
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            progressTimerTask = new TimerTask() {
                @Override
                public void run() {
                    nativeGetTranscodingRunningInfo(transcodingProgress);
                    Logger.info("VIDEOEDIT", "javaget exportprogress " + transcodingProgress[0]+":"+transcodingProgress[1]);
                    progressHandler.sendEmptyMessage(0);
                }
            };
            progressTimer = new Timer(true);
            progressTimer.schedule(progressTimerTask, 0, 500);
            // Started once the handler exists, so a quick result always has a handler to reach.
            worker.start();
        }
    }

    /**
     * Cancels the task and the timer and nulls the task, so a second call does nothing. It does
     * not touch the native work; abortExport does that.
     */
    public void stopProgressTimer() {
        if (progressTimerTask != null) {
            while (!progressTimerTask.cancel()) {

            }
            progressTimer.cancel();
            progressTimerTask = null;
        }
    }

    /**
     * Clears the busy flags and the saved crash state, then calls nativeAbortTranscoding; the
     * timer, dialog and output file are left to the caller.
     */
    public void abortExport(){
        isExporting=false;
        ExportCrashUtil.getInstance().clearExportState();
        isExportActive=false;
        nativeAbortTranscoding();
    }

	/**
	 * Holds the banner view; initBannerAd empties it before adding one.
	 */
	private LinearLayout adContainer;
	private AdView bannerAdView;
	/**
	 * The activity passed to showExportDialog: the banner is built on it and cancelExport finishes
	 * it, while the dialog itself is built on activity.
	 */
	private Activity hostActivity;
	/**
	 * Needs adContainer and hostActivity already set, and showExportDialog sets both first. A new
	 * AdView is built when none exists or the default unit is forced, and the one it replaces is
	 * destroyed; otherwise the call does nothing.
	 */
	private void initBannerAd(boolean isDefaultUnitId){
		// A later call with false while a banner exists does nothing, so showing the dialog again
		// keeps the first banner.
		if(bannerAdView==null||isDefaultUnitId) {
			if (bannerAdView != null) {
				bannerAdView.destroy();
			}
			bannerAdView = new AdView(hostActivity);
			if(!isDefaultUnitId) {
				Log.e("ADMOB", "Admob Banner initAdview:NEW_BANNER_HIGH_ID");
				bannerAdView.setAdUnitId(AdUnitIds.NEW_BANNER_HIGH_ID);
			} else {
				Log.e("ADMOB", "Admob Banner initAdview:BANNER_ADMOB_ID");
				bannerAdView.setAdUnitId(AdUnitIds.BANNER_ADMOB_ID);
			}
			bannerAdView.setAdSize(AdSize.BANNER);
			AdListener adListener = new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					Log.e("ADMOB", "Admob Banner onAdLoaded:");
				}
				@Override
				public void onAdClosed() {
					super.onAdClosed();

				}
				@Override
				public void onAdFailedToLoad(int errorCode) {
					Log.e("ADMOB", "Admob Banner onAdFailedToLoad:"+errorCode);
					Log.e("ADMOB", "Admob Banner ERROR_CODE_INTERNAL_ERROR is 0");
					Log.e("ADMOB", "Admob Banner ERROR_CODE_INVALID_REQUEST is 1");
					Log.e("ADMOB", "Admob Banner ERROR_CODE_NETWORK_ERROR is 2");
					Log.e("ADMOB", "Admob Banner ERROR_CODE_NO_FILL is 3");
					super.onAdFailedToLoad(errorCode);
					// Code 3 is no fill, per the log lines above. A high-unit banner is then rebuilt
					// once with the default unit, replacing the view in adContainer.
					if (errorCode == AdRequest.ERROR_CODE_NO_FILL && !isDefaultUnitId) {//当错误是无填充的时候切换广告ID
						Log.e("ADMOB", "Admob Banner onAdFailedToLoad: Bingo! Switch to default ID");
						//新的ID切换回默认的ID
						initBannerAd(true);
					}
				}
				@Override
				public void onAdOpened() {
					super.onAdOpened();
				}
				@Override
				public void onAdLeftApplication() {
					super.onAdLeftApplication();
				}
			};
			bannerAdView.setAdListener(adListener);
			// Removing the old views first keeps exactly one banner in the container after a unit
			// switch.
			adContainer.removeAllViews();
			adContainer.addView(bannerAdView);
			bannerAdView.loadAd(new AdRequest.Builder().build());
			Log.e("ADMOB", "Admob Banner addView and loadAd");
		}
	}

    /**
     * Builds and shows the full-screen progress dialog, wires cancel, background and back to the
     * stop logic, then loads the banner. It resets notificationShown, exportMessage and
     * lastExportResult, and sets the progressText and waveProgressView that every progress update
     * writes to.
     */
    public void showExportDialog(Activity act) {
        Log.e("PPPPP", "showExportDialog 111");
        notificationShown = false;
        exportMessage = "";
        lastExportResult = -1;
        LayoutInflater inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.activity_export, null);
        Log.e("PPPPP", "showExportDialog  222 inflate activity_export");
        exportDialog= new Dialog(this.activity, R.style.fullscreen_dialog_style);
        exportDialog.setContentView(view);
        WindowManager.LayoutParams lp = exportDialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; //设置宽度
        lp.height = WindowManager.LayoutParams.MATCH_PARENT; //设置高度
        exportDialog.getWindow().setAttributes(lp);
        exportDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        // Together with setCancelable(false) below, neither outside touches nor back dismiss the
        // dialog; only the stop and finish paths close it.
        exportDialog.setCanceledOnTouchOutside(false);
        Log.e("PPPPP", "showExportDialog  333:fromType:" + exportType);
        progressText = view.findViewById(R.id.ProgressBar_circular_text);
        waveProgressView = view.findViewById(R.id.ProgressBar_circular);
        hostActivity = act;
        Button cancel_btn = view.findViewById(R.id.bt_export_cancel);
        cancel_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Batch jobs go to stopExport, which also settles clip results and the clip chain;
                // single jobs go to cancelExport. Both need a second press within two seconds.
                if (totalClipCount>0){
                    stopExport();
                }else{
                    cancelExport();
                }
            }
        });
        Log.e("PPPPP", "showExportDialog  444");
        Button background_btn = view.findViewById(R.id.bt_export_background);
        background_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With notifications enabled, posts a 0% notification and sets notificationShown,
                // so later progress and the finish also go there; then it opens the home screen
                // while the export keeps running. The text here is always the compressing string.
                if(EffectLib.notificationEnabled){
                    if (exportType.equals("compress")||!exportType.equals("convert")) {
                    }
                    notificationShown=true;
                    ExportProgress exportProgress= new ExportProgress();
                    exportProgress.title=activity.getResources().getString(com.kyleduo.switchbutton.R.string.app_name);
                    exportProgress.progress=0;
                    exportProgress.subText="";
                    exportProgress.extraText="";
                    exportProgress.content=activity.getString(R.string.compressing);

                    if(notificationHelper==null){
                        notificationHelper=new ExportNotifier(activity);
                        VideoEditorApplication.exportNotifier=notificationHelper;
                    }
                    notificationHelper.showProgress(exportProgress,false);
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                activity.startActivity(intent);
                ToastUtil.show(activity.getResources().getString(R.string.switch2background), -1, Toast.LENGTH_LONG);
            }
        });
        exportDialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the first back press counts, on release; held
                // repeats are ignored.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_UP) {// 判断按下的是不是回退按钮
                    if (totalClipCount>0){
                        stopExport();
                    }else{
                        cancelExport();
                    }
                }
                // Returning false leaves the key unconsumed; since the dialog is not cancelable,
                // it stays open until a stop path closes it.
                return false;
            }
        });
        exportDialog.setCancelable(false);
        exportDialog.show();
        Log.e("PPPPP", "showExportDialog  555 New ADMOB");
        // adContainer and hostActivity must both be set before initBannerAd, which uses them.
        adContainer=view.findViewById(R.id.ly_banner);
        initBannerAd(false);

        Log.e("PPPPP", "showExportDialog  666");
    }

    /**
     * Single-mode stop. The first press only toasts and opens a two-second window; a press inside
     * it stops polling, aborts the native work, closes the dialog, finishes hostActivity, clears
     * the notification and deletes the partial output.
     */
    public void cancelExport() {
        String resultFilePath = null;
        if (stopRequested) {
            stopProgressTimer();
            abortExport();
            exportDialog.dismiss();
            hostActivity.finish();
            if (notificationShown && notificationHelper != null){
                notificationHelper.showProgress(null, true);
            }
            // Output path: from mediaDatabase when exportSourceType is 0; otherwise from editData
            // by editType — the first trim path for 0 or 5, the first split output for 1, else the
            // first merge output — each only if that list is non-empty.
            if(exportSourceType == 0) {
    			resultFilePath = mediaDatabase.getResultFilePath();
    		}
    		else if(editData != null) {
                if((editData.editType == 0 || editData.editType == 5) && editData.trimFilePath != null && editData.trimFilePath.size() > 0) {
            		resultFilePath = editData.trimFilePath.get(0);
            	}
            	else if(editData.editType == 1 && editData.splitOutputFilePath != null && editData.splitOutputFilePath.size() > 0) {
            		resultFilePath = editData.splitOutputFilePath.get(0);
            	}
            	else if(editData.mergeOutputFilePath != null && editData.mergeOutputFilePath.size() > 0) {
            		resultFilePath = editData.mergeOutputFilePath.get(0);
            	}
            }
            // The file is deleted only after the abort call; a missing file is skipped.
            if(resultFilePath != null) {
                File trimResult = new File(resultFilePath);
                if(trimResult.exists()) {
                    trimResult.delete();
                }
            }
        } else {
            ToastUtil.show(activity.getResources().getString(R.string.pressagain_stopexport), -1, Toast.LENGTH_LONG);
            // The window lives on a plain thread that sets stopRequested, sleeps two seconds and
            // clears it; a press after that opens a new window.
            new Thread() {
                @Override
                public void run() {
                    stopRequested = true;
                    try {
                        Thread.sleep(2000);
                        stopRequested = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }
    /**
     * Batch-mode stop with the same two-press window. The second press sets isCancelled, then
     * decides from the clip index and isExportFinishing whether the current output is kept or
     * deleted. It always clears the notification, stops polling, aborts and closes the dialog
     * after a one-second sleep on the calling thread.
     */
    public void stopExport(){
        String resultFilePath = null;
        if (stopRequested) {
            isCancelled = true;
            // First clip: if it had already finished, it is reported as a success; otherwise its
            // partial output is deleted and no listener is called. Either way callbackHandler then
            // gets what 3.
            if (currentClipIndex==0){
              //首段就结束
                if (isExportFinishing){
                   //已经到了最后一个阶段
                    handleExportFinish(true, currentClipIndex);
                }else{
                    //正在导出
                    if(exportSourceType == 0) {
                        resultFilePath = mediaDatabase.getResultFilePath();
                    }
                    else if(editData != null) {
                        if((editData.editType == 0 || editData.editType == 5) && editData.trimFilePath != null && editData.trimFilePath.size() > 0) {
                            resultFilePath = editData.trimFilePath.get(0);
                        }
                        else if(editData.editType == 1 && editData.splitOutputFilePath != null && editData.splitOutputFilePath.size() > 0) {
                            resultFilePath = editData.splitOutputFilePath.get(0);
                        }
                        else if(editData.mergeOutputFilePath != null && editData.mergeOutputFilePath.size() > 0) {
                            resultFilePath = editData.mergeOutputFilePath.get(0);
                        }
                    }
                    if(resultFilePath != null) {
                        File trimResult = new File(resultFilePath);
                        if(trimResult.exists()) {
                            trimResult.delete();
                        }
                    }
                }
                callbackHandler.sendEmptyMessage(3);
            }else{
                //不是第一段
                if (!isExportFinishing){
                    //删除实际导出那段文件
                    if(exportSourceType == 0) {
                        resultFilePath = mediaDatabase.getResultFilePath();
                    }
                    else if(editData != null) {
                        if((editData.editType == 0 || editData.editType == 5) && editData.trimFilePath != null && editData.trimFilePath.size() > 0) {
                            resultFilePath = editData.trimFilePath.get(0);
                        }
                        else if(editData.editType == 1 && editData.splitOutputFilePath != null && editData.splitOutputFilePath.size() > 0) {
                            resultFilePath = editData.splitOutputFilePath.get(0);
                        }
                        else if(editData.mergeOutputFilePath != null && editData.mergeOutputFilePath.size() > 0) {
                            resultFilePath = editData.mergeOutputFilePath.get(0);
                        }
                    }
                    if(resultFilePath != null) {
                        File trimResult = new File(resultFilePath);
                        if(trimResult.exists()) {
                            trimResult.delete();
                        }
                    }
                    // A later clip that is still running loses its output and is reported as
                    // failed at this index; one that had just finished is reported as a success.
                    handleExportFinish(false, currentClipIndex);
                }else{
                    handleExportFinish(true, currentClipIndex);
                }
            }

            if (notificationShown && notificationHelper != null){
                notificationHelper.showProgress(null, true);
            }
            // Reset so that a new run does not start with a finished clip marked.
            isExportFinishing = false;
            stopProgressTimer();
            abortExport();
            try {

                // The dialog closes one second after the abort, and the thread that pressed is
                // blocked for that time.
                Thread.sleep(1000);
                exportDialog.dismiss();

            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        } else {
            ToastUtil.show(activity.getResources().getString(R.string.pressagain_stopexport), -1, Toast.LENGTH_LONG);
            new Thread() {
                @Override
                public void run() {
                    stopRequested = true;
                    try {
                        Thread.sleep(2000);
                        stopRequested = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * Closes out an export: posts a 100% notification if one is shown, stops polling, picks the
     * output path by editType, sets stopRequested, closes the dialog while its activity is alive,
     * then calls ExportListener. The path is element 0 of the matching list, so that list must be
     * non-empty.
     */
    private void handleExportFinish(boolean isSuccess, int position) {
        // In single mode, polling already stopped means the export was already closed, so a repeat
        // call returns here; batch mode never returns early.
        if (totalClipCount==0&&progressTimerTask == null){
            return;
        }
        // The notification shows 100% and the success text for the exportType whether isSuccess is
        // true or false.
        if(notificationShown&&EffectLib.notificationEnabled&&notificationHelper!=null){
            ExportProgress exportProgress= new ExportProgress();
            exportProgress.title=activity.getResources().getString(com.kyleduo.switchbutton.R.string.app_name);
            exportProgress.progress=100;
            exportProgress.subText="";
            exportProgress.extraText="";
            if(exportType.equals("compress")){
                exportProgress.content=activity.getString(R.string.compress_successfully);
            }else if(exportType.equals("convert")){
                exportProgress.content=activity.getString(R.string.convert_successfully);
            }
            exportProgress.targetActivity="activity.MyStudioActivity";
            notificationHelper.showProgress(exportProgress,false);
        }
        stopProgressTimer();
        // video trim
        if(editData.editType == 0 ) {
            resultFilePath = editData.trimFilePath.get(0);
        } else if(editData.editType == 5) {
            resultFilePath = editData.trimFilePath.get(0);
        } else if(editData.editType == 1) {
            resultFilePath = editData.splitOutputFilePath.get(0);
        }
        else {
            resultFilePath = editData.mergeOutputFilePath.get(0);
        }
        // Leaves the stop window open, so one press now acts at once.
        stopRequested = true;
		try {
			// The dialog is only dismissed while its activity is alive; an exception here is
			// reported with the out-of-memory toast.
			if (activity != null && !activity.isFinishing() && !VideoEditorApplication.isActivityDestroyed(activity)) {
				if (exportDialog.isShowing()) {
					exportDialog.dismiss();
				}
			}
		} catch (Exception e) {
			ToastUtil.show(activity.getResources().getString(R.string.export_outofmemory), -1, Toast.LENGTH_LONG);
		}
		Logger.info("cxs", "dialog.dismiss handleFinish");
		if(exportListener != null) {
            exportListener.onExportFinished(resultFilePath, isSuccess,position, mediaDatabase);
        }
    }

    public static interface ExportListener {

        /**
         * position is the clip index in batch mode and 0 in single mode.
         */
        public void onExportFinished(String resultFilePath, boolean isSuccess,int position, MediaDatabase database);
    }

    public void dismissNotification(){
        if(notificationShown&& notificationHelper != null){
            notificationHelper.showProgress(null, true);
        }
    }

    /**
     * Debuggable builds only. Each size is shifted left by 10, i.e. multiplied by 1024, before
     * formatting: 2048 becomes 2,097,152. A nonzero width adds the output size lines, else a
     * nonzero originSize adds the source size, else only free and needed space are shown.
     */
    public static void showExportSpaceInfo(long usedSpace, long needSpace, int outputWidth, int outputHeight,
                                           long originSize) {
        if (isAppDebuggable(VideoEditorApplication.getInstance())) {
            usedSpace = usedSpace << 10;
            needSpace = needSpace << 10;
            originSize = originSize << 10;
            String message = "";
            if (outputWidth != 0) {
                message = "Export Video Info:" + "\noutPutWidth:" + outputWidth + "\noutPutHeight:" + outputHeight
                        + "\nfreeSize:" + FileUtil.formatFileSize(usedSpace, 1024*1024*1024) + "\nneedSize:"
                        + FileUtil.formatFileSize(needSpace, 1024*1024*1024);
            } else if (originSize != 0) {
                message = "Export Video Info:" + "\norignSize:" + FileUtil.formatFileSize(originSize, 1024*1024*1024)
                        + "\nfreeSize:" + FileUtil.formatFileSize(usedSpace, 1024*1024*1024) + "\nneedSize:"
                        + FileUtil.formatFileSize(needSpace, 1024*1024*1024);
            } else {
                message = "Export Video Info:" + "\nfreeSize:" + FileUtil.formatFileSize(usedSpace, 1024*1024*1024)
                        + "\nneedSize:" + FileUtil.formatFileSize(needSpace, 1024*1024*1024);
            }
            Toast.makeText(VideoEditorApplication.getInstance(), message, Toast.LENGTH_LONG).show();
            Logger.info("Tools", message.replaceAll("\n", " "));
        }

    }

    /**
     * Which key frame getKeyFrameTime picks: the one before, the one after, or the nearer of the
     * two.
     */
    public static enum KeyFrameMode {
        mode_pre,
        mode_next,
        mode_closer
    }

    // 获取确切的关键帧时间戳，失败时返回查找的时间
    public static int getKeyFrameTime(String path, int findTime, KeyFrameMode mode) {
        // Times of 0 or less return 0 without a lookup.
        int keyFrameTime = 0;
        if (findTime > 0) {
            Logger.info("Tools",
                    "Tools.getVideoKeyFrameTime " + "findTime:" + findTime + " mode:" + mode + " path:" + path);
            if (mode == KeyFrameMode.mode_pre) {
                keyFrameTime = VideoProvider.getRealTrimSpotPrev(path, findTime);
            } else if (mode == KeyFrameMode.mode_next) {
                keyFrameTime = VideoProvider.getRealTrimSpotFwd(path, findTime);
            } else if (mode == KeyFrameMode.mode_closer) {
                int keyFrameTimePre = VideoProvider.getRealTrimSpotPrev(path, findTime);
                int keyFrameTimeNext = VideoProvider.getRealTrimSpotFwd(path, findTime);
                Logger.info("Tools", "Tools.getVideoKeyFrameTime " + "keyFrameTimePre:" + keyFrameTimePre + " keyFrameTimeNext:"
                        + keyFrameTimeNext);
                // Ties go to the earlier frame. Example: find 5000, previous 4000, next 6500: 1000
                // <= 1500 picks 4000.
                if (findTime - keyFrameTimePre <= keyFrameTimeNext - findTime) {
                    keyFrameTime = keyFrameTimePre;
                } else {
                    keyFrameTime = keyFrameTimeNext;
                }
            }
            Logger.info("Tools", "Tools.getVideoKeyFrameTime " + "keyFrameTime:" + keyFrameTime);
            // A negative pick returns findTime unchanged. In closer mode a failed forward lookup
            // of -1 makes the right side negative, so that -1 is picked and the result falls back
            // to findTime.
            if (keyFrameTime < 0) {
                Logger.info("Tools", "Tools.getVideoKeyFrameTime " + "FIND_VIDEO_SPECIFY_TIME_KEY_FRAME_FAILED");
            } else {
                findTime = keyFrameTime;
                Logger.info("Tools", "Tools.getVideoKeyFrameTime " + "FIND_VIDEO_SPECIFY_TIME_KEY_FRAME_SUCCESSFUL");
            }
            keyFrameTime = findTime;
        }
        return keyFrameTime;
    }


}
