/*
 * Sets up process-wide state for the app: static fields hold screen size, version, storage paths
 * and feature flags that activities and helpers read without a reference to this object. onCreate
 * stores the context, measures the screen, loads version info and, when storage write permission
 * is granted, runs first-run setup. startBackgroundInit runs a worker thread that resolves storage
 * paths and tunes the EffectLib encoder and output limits to the device. It then posts handler
 * message 0, which opens or upgrades the user database on another thread. The remaining static
 * helpers answer package, channel, Play Store and activity-state questions, and addVideoToLibrary
 * records finished exports in the project database.
 */
package com.pelvarel.videoconverter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelvarel.context.AppContext;
import com.pelvarel.videoconverter.activity.MainActivity;
import com.pelvarel.videoconverter.imagecache.MediaScanner;
import com.pelvarel.videoconverter.manager.ExportNotifier;
import com.pelvarel.videoconverter.manager.FileManager;
import com.pelvarel.videoconverter.tool.ActivityHelper;
import com.pelvarel.videoconverter.tool.Logger;
import com.pelvarel.videoconverter.tool.ToastUtil;
import com.pelvarel.videoconverter.userdb.UserDatabase;
import com.pelvarel.videoconverter.util.AppInitializer;
import com.pelvarel.videoconverter.util.DateUtil;
import com.pelvarel.videoconverter.util.DeviceInfo;
import com.pelvarel.videoconverter.util.DisplayOptions;
import com.pelvarel.videoconverter.util.FileUtil;
import com.pelvarel.videoconverter.util.PerfLogger;
import com.pelvarel.videoconverter.util.PermissionUtil;
import com.pelvarel.videoconverter.util.ZipUtil;
import com.pelvarel.videoconverter.view.StoryBoardView;
import com.obsavel.videoeditor.activity.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import hl.productor.fxlib.EffectLib;
import org.stagex.danmaku.helper.SystemUtility;
import org.xvideo.videoeditor.database.EditorProject;
import org.xvideo.videoeditor.database.VideoItem;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaClipTrim;

/**
 * Most state is static so it can be read before or without an instance; several static helpers use
 * appContext and instance, so they rely on onCreate having run first.
 */
@SuppressWarnings({"deprecation", "Convert2Diamond"})
public class VideoEditorApplication
        extends MultiDexApplication {
    // Set in onCreate; getInstance constructs a plain object only if this is still null.
    public static VideoEditorApplication instance = null;
    // Set first in onCreate. setStoredOnSdCard, isStoredOnSdCard, isMarketChannel and hasPlayStore
    // read it, and hasPlayStore answers false while it is null.
    public static Context appContext;
    // Filled by getScreenSize, which swaps values so width is the shorter side; 0 means the
    // display has not been measured yet.
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static float screenDensity = 0.0F;
    public static int statusBarHeight = 0;
    // Defaults until initVersionInfo reads the package info; ensureVersionInfo reloads them only
    // when the code is 0 or less or the name is null or empty.
    public static int versionCode = 1496;
    public static String versionName = "7.0.0";
    public static boolean isTrialMode = false;
    public static boolean isDemoMode = false;
    public static boolean showSplash = true;
    public static boolean debugEnabled = false;
    public static boolean enableLogging = true;
    public static boolean enableTracking = false;
    // initShareUrls appends ".com/store/" to this to build storeUrl.
    public static String playStoreHost = "https://play.google";
    // These URLs stay null until initShareUrls runs.
    public static String storeUrl;
    public static String detailsUrl;
    public static String labsShareUrl;
    public static String proShareUrl;
    public static String videoShowShareUrl;
    // Replaced by the device language tag in initVersionInfo.
    public static String defaultLocale = "en-US";
    // Default package name; initVersionInfo and isPackageName overwrite it with the running
    // package's name.
    public static String packageName = "com.obsavel.videocompress";
    public static boolean isPro = false;
    // Set on the background thread in startBackgroundInit from whether the preload music folder
    // exists.
    public static boolean preloadMusicExists = false;
    public static boolean isInitialized = false;
    public static Boolean cachedFlag = Boolean.valueOf(false);
    // Starts with capacity for 100 entries.
    public static HashMap<String, Integer> nameToCountMap = new HashMap(100);
    // Filled by initCpuAndScreen; indexes 0 and 1 are read as a width and height and index 2 as a
    // flag.
    public static int[] cameraMaxSize = null;
    public static ExportNotifier exportNotifier = null;
    public static ArrayList<MediaClipTrim> trimClips = null;
    // Keyed by activity name; finishToMain looks for the "MainActivity" key.
    public static Map<String, Context> activityMap = new HashMap();

    public static int modeDefault = 1;
    // Overwritten with the device language tag in initVersionInfo.
    public static String localeTag = "zh-CN";
    public static String rtlLanguage = "ar";
    public static boolean useCustomFont = false;
    public static boolean showWatermarkBanner = false;
    public static boolean enableAnalytics = false;
    public static boolean enableCrashReport = false;
    public static boolean enableUpdateCheck = false;
    public static boolean enableAdBanner = false;
    public static String removeWatermarkKey = "REMOVE_WATER";
    public static boolean enableHwEncode = true;
    public static String channelId = "1834";
    public static Intent pendingIntent = null;
    // Non-zero while a ShareActivity owns an export; a new ShareActivity then closes at once.
    public static int exportStatus = 0;
    // Non-zero makes ShareResultActivity close at once.
    public static int exitCode = 0;
    // One-shot flag that ShareActivity consumes in onCreate.
    public static boolean suppressAutoSwitch = false;
    // When set, ShareActivity starts the export on its own after a short delay if none has started.
    public static boolean autoExport = false;
    // Fill mode of the next export; cleared after each compress choice.
    public static int fillMode = 0;
    // Null until hasPlayStore has scanned the installed packages once with a context; after that
    // it holds the answer.
    private static Boolean installedPlayStoreCache = null;
    // These four paths are written by detectSdCard during background init.
    private static String workspaceDir;
    private static String sdCardAppDir;
    private static String dcimOutputDir;
    private static String imageCacheDir;
    // Guards initShareUrls so the URLs are built once.
    private static boolean versionsSet = false;
    private static boolean isLaunched = false;
    // Time of the last accepted click for isRapidRepeat.
    private static long lastClickTime = 0L;
    private final String logTag = VideoEditorApplication.class.getSimpleName();
    // Created on first use by getProjectDb.
    private EditorProject projectDb = null;
    // Set by displayImage or initFirstRun; once set, displayImage skips initializing the loader
    // again.
    private ImageLoader imageLoader = null;
    public boolean isCreated = false;
    Map<Integer, Integer> idMap = null;

    // True only while the second storage path exists and the probe file in detectSdCard did not
    // throw.
    public static boolean sdCardWritable;
    // Makes startBackgroundInit run once per instance.
    private boolean initScheduled = false;
    // Makes initVersionInfo run once per instance.
    private boolean versionInitialized = false;

    // Message 0 runs finishInit on a new thread. Message 1 copies a raw resource whose id, target
    // path and zip flag come in the bundle keys rawId, rawFilePath and isZip. Any other value
    // returns without work.
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    return;
                case 0:
                    new Thread(new Runnable() {
                        public void run() {
                            VideoEditorApplication.this.finishInit();
                        }
                    }).start();
                    return;
                // Case 1 falls out of the switch to the copy code below.
                case 1:
            }
            // The bundle is read here so the worker thread works on this message's data.
            final Bundle localBundle = msg.getData();
            new Thread(new Runnable() {
                public void run() {
                    int rawId = localBundle.getInt("rawId");
                    String rawFilePath = localBundle.getString("rawFilePath");
                    boolean isZip = localBundle.getBoolean("isZip", false);
                    File localFile = new File(rawFilePath);
                    // Copy the raw resource out unless it is already there; zip files are always refreshed and unpacked
                    if ((isZip) || (!localFile.exists())) {
                        try {
                            // An existing archive is removed first so the copy writes a fresh one.
                            if ((isZip) && (localFile.exists())) {
                                try {
                                    FileUtil.deleteFile(localFile);
                                } catch (Exception localException1) {
                                    localException1.printStackTrace();
                                }
                            }
                            FileUtil.copyRawToFile(VideoEditorApplication.appContext, rawFilePath, rawId);
                            if (isZip) {
                                // The archive is unpacked into its own folder and then deleted, so
                                // only the extracted files stay.
                                ZipUtil.unzip(rawFilePath, localFile.getParent(), true);
                                FileUtil.deleteFile(localFile);
                            }
                        } catch (Exception localException2) {
                            localException2.printStackTrace();
                            // On any failure the archive is deleted so no partial copy stays
                            // behind.
                            if (isZip) {
                                FileUtil.deleteFile(localFile);
                            }
                        }
                    }
                }
            }).start();
        }

    };


    private StoryBoardView.ClipChangeListener clipChangeListener = null;

    // The context and instance are set before Logger and the other helpers run because they read
    // appContext. Storage setup waits for the write permission, since initFirstRun checks files on
    // external storage.
    public void onCreate() {
        super.onCreate();
        // Clears any intent left in this static from an earlier use.
        pendingIntent = null;
        appContext = this;
        instance = this;
        Logger.init(appContext);
        AppContext.setContext(appContext);

        // Measures and caches screen width, height, density and status bar height.
        getScreenSize(this, true);
        new AsyncTask<Object,Object,Integer>(){
            @Override
            protected Integer doInBackground(Object... arg0) {
                return null;
            }

        };
        Logger.debug(logTag, "Application start");
        initVersionInfo();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder localBuilder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(localBuilder.build());
            localBuilder.detectFileUriExposure();
        }
        // Without the write permission no first-run setup happens here.
        if (PermissionUtil.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            initFirstRun();

        }

    }

    @SuppressWarnings("WeakerAccess")
    public void initVersionInfo() {
        if (this.versionInitialized) {
            return;

        }
        this.versionInitialized = true;
        PerfLogger.log(this.logTag + " onCreate before:");
        defaultLocale = DeviceInfo.getLanguageTag(appContext);
        try {
            PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            String name = packageInfo.packageName;
            packageName = name;
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
            // packageName already holds name here, so the check falls back to the default when the
            // package reports no name.
            if ((name == null) || (packageName.length() == 0)) {
                packageName = "com.obsavel.videocompress";
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        }
        localeTag = DeviceInfo.getLanguageTag(appContext);
        Logger.debug("language", localeTag);
        // Logs only the language part of the tag, for example "en" from "en-US".
        Logger.debug("language", localeTag.substring(0, 2));
    }

    @SuppressWarnings("WeakerAccess")
    public void startBackgroundInit() {
        if (this.initScheduled) {
            return;
        }
        this.initScheduled = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    // A failure here leaves preloadMusicExists unchanged and the rest of init
                    // continues.
                    preloadMusicExists = new File(FileManager.getPreloadMusicDir()).exists();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                AppInitializer.getInstance().init(appContext);
                initStoragePaths();
                handler.sendEmptyMessageDelayed(0, 10L);
                initCpuAndScreen();
                Logger.debug("", "screenWidth = " + screenWidth + "screenHeight = " + screenHeight);
                // The probe runs only when both output dimensions are still at least 720 after
                // initCpuAndScreen clamped them. For example, 1280x720 gives a minimum of 720 and
                // probes, while 960x540 skips it.
                if (Math.min(EffectLib.maxOutputWidth, EffectLib.maxOutputHeight) >= 720) {
                    initScreenSizeLimits();
                }
                // Hardware switching cannot stay enabled on a device without support.
                if (!EffectLib.hwSwitchSupported) {
                    EffectLib.hwSwitchEnabled = false;
                }
                if (EffectLib.hwSwitchEnabled) {
                    // The stored switch is read with a default of 0 when supported and 1 when not,
                    // then rewritten to match support: 1 when unsupported, 0 when supported.
                    int i = EffectLib.hwSwitchSupported ? 0 : 1;
                    i = ActivityHelper.getEncodeSwitch(appContext, i);
                    if ((i == 0) && (!EffectLib.hwSwitchSupported)) {
                        ActivityHelper.setEncodeSwitch(appContext, 1);
                    } else if ((i == 1) && (EffectLib.hwSwitchSupported)) {
                        ActivityHelper.setEncodeSwitch(appContext, 0);
                    }
                }
            }
        }).start();
    }


    @SuppressWarnings("WeakerAccess")
    public void finishInit() {
        ensureVersionInfo();
        PerfLogger.log(logTag + " onCreate after:");
        initUserDb();
    }

    // With no database file, it copies the bundled one and saves version 1, or creates empty
    // tables if the copy fails. Either way it counts as version 1. With an existing file, the
    // saved version is read, and tables are upgraded when it is below latestVersion. Any exception
    // is shown as a toast.
    void initUserDb() {
        try {
            final String databaseName = "VideoShowUserDB.db";
            File userPreferencesDb = new File(FileManager.getDatabaseDir() + databaseName);
            // With this value of 1, upgradeTables runs only when the saved version is below 1, for
            // example 0.
            final int latestVersion = 1;
            int currentVersion;
            if (!userPreferencesDb.exists()) {
                if (!FileUtil.copyFile(FileManager.getUserDbFile(appContext).getAbsolutePath(), FileManager.getDatabaseDir() + databaseName)) {
                    UserDatabase userDatabase = new UserDatabase(appContext);
                    userDatabase.createTables(userDatabase.getDatabase());
                } else {
                    FileUtil.saveVersion(UserDatabase.DATABASE_NAME, 1);
                }
                currentVersion = 1;
            } else {
                currentVersion = FileUtil.readVersion(UserDatabase.DATABASE_NAME);
            }
            if (currentVersion < latestVersion) {
                UserDatabase userDatabase = new UserDatabase(appContext);
                userDatabase.upgradeTables(userDatabase.getDatabase(), currentVersion, latestVersion);
            }
        } catch (Exception localException) {
            ToastUtil.show(localException.getMessage(),1);
            localException.printStackTrace();
        }
    }


    public void displayImage(String path, ImageView imageView, DisplayImageOptions options) {
        if (this.imageLoader == null) {
            this.imageLoader = ImageLoader.getInstance();
            DisplayOptions.initImageLoader(getApplicationContext(), FileManager.getCacheDir());
        }
        this.imageLoader.displayImage("file://" + path, imageView, options);
    }

    // 获取Application
    public static VideoEditorApplication getInstance() {
        // Before onCreate has run, this returns a newly constructed object with no context
        // attached.
        if (instance == null)
            instance = new VideoEditorApplication();
        return instance;
    }


    public static boolean isLicensed() {

        return true;
    }


    // isLicensed returns true, so this returns true whatever isPro and the EffectLib flag hold.
    public static boolean isProOrLicensed() {
        return (isPro) || (EffectLib.proUnlocked) || (isLicensed());
    }

    // Compares without regard to case. On a mismatch it reloads the running package's name and
    // compares again before answering false, so a stale cached name does not decide the result.
    // Both lookups overwrite packageName.
    public static boolean isPackageName(String name) {
        boolean result = true;
        if (packageName == null) {
            packageName = DeviceInfo.getAppPackageName(getInstance());
        }
        if (!packageName.equalsIgnoreCase(name)) {
            packageName = DeviceInfo.getAppPackageName(getInstance());
            if (!packageName.equalsIgnoreCase(name)) {
                result = false;
            }
        }
        return result;
    }

    public static boolean isChineseLocale() {
        // Only an exact "zh-CN" matches, so "zh-TW" or "zh" returns false.
        return DeviceInfo.getSystemLanguageTag().equals("zh-CN");

    }


    public static boolean isLiteApp() {
        return isPackageName("com.obsavel.videoeditorlite");
    }


    public static boolean isProFreeApp() {
        return isPackageName("com.obsavel.videoeditorprofree");
    }

    public static boolean isCompressApp() {
        // Compares against the same name that is the default of packageName.
        return isPackageName("com.obsavel.videocompress");
    }

    void initStoragePaths() {
        isLicensed();
        detectSdCard();
    }

    // The primary path is empty unless external storage is mounted. A second path is taken only
    // when it is non-null, differs from the primary path ignoring case, and is not the legacy
    // emulated path. In that case the app folder is created on it and a timestamp-named probe file
    // is created and deleted to test writing.
    void detectSdCard()
    {
        String primaryPath = "";
        if (Environment.getExternalStorageState().equals("mounted"))
        {
            primaryPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            Logger.debug("cxs", "Sd1 path:" + primaryPath);
        }
        String secondPath = FileManager.getStoragePath();
        if ((secondPath != null) && (!primaryPath.equalsIgnoreCase(secondPath)) && (!secondPath.startsWith("/storage/emulated/legacy"))) {
            Logger.debug("cxs", "Sd2 path:" + secondPath);
            sdCardAppDir = secondPath + File.separator + FileManager.appName;
            FileUtil.createDir(sdCardAppDir);
            // Set before the probe; an exception during the probe resets it to false.
            sdCardWritable = true;
            // Write and delete a probe file to check that the second card is writable
            try {
                String probePath = sdCardAppDir + DateUtil.getCurrentTime() + ".test";
                File localFile = new File(probePath);
                localFile.createNewFile();
                localFile.delete();
            } catch (Exception localException) {
                sdCardWritable = false;
                localException.printStackTrace();
            }
        }
        // These paths are read from FileManager whether or not a second card was found.
        dcimOutputDir = FileManager.getDcimOutputDir();
        workspaceDir = FileManager.getWorkspaceDir();
        imageCacheDir = FileManager.getImageCacheDir();
        if ((!sdCardWritable) && (isStoredOnSdCard())) {
            setStoredOnSdCard(false);
        }
    }

    public static void setStoredOnSdCard(boolean onSdCard) {
        // Stored as 1 for on-card and 0 for internal storage.
        ActivityHelper.setStoreOnSdCard(appContext, onSdCard ? 1 : 0);
    }


    public static boolean isStoredOnSdCard() {
        // When the card is not writable, the stored choice is ignored and false is returned.
        // Otherwise it returns the stored value, with 0 (internal) as the default.
        if (sdCardWritable) {
            return ActivityHelper.getStoreOnSdCard(appContext, 0) != 0;
        }
        return false;
    }

    public static String getWorkspaceDir() {
        return workspaceDir;
    }

    public static boolean isMarketChannel() {
        // A missing meta-data entry yields the default "GOOGLEPLAY", which returns false. Any
        // channel other than the three listed returns true, compared without regard to case.
        String channel = FileUtil.getMetaData(appContext, "UMENG_CHANNEL", "GOOGLEPLAY");
        return (!channel.equalsIgnoreCase("GOOGLEPLAY")) && (!channel.equalsIgnoreCase("VIDEOSHOWLABS")) && (!channel.equalsIgnoreCase("VIDEOSHOWLITE"));
    }

    public static SharedPreferences getDefaultPrefs() {
        // Uses instance, so it needs onCreate to have run.
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    public EditorProject getProjectDb() {
        // Created once and reused by later calls, including the insert in addVideoToLibrary.
        if (this.projectDb == null) {
            this.projectDb = new EditorProject(getApplicationContext());
        }
        return this.projectDb;
    }


    public static boolean hasPlayStore() {
        // The installed package list is scanned once for the store's package and the result is
        // cached. With no context, it returns false without caching, so a later call can still
        // scan.
        boolean b = false;
        if (installedPlayStoreCache != null) {
            b = installedPlayStoreCache;
        } else if (appContext == null) {
            b = false;
        } else {
            List<PackageInfo> pcgInfList = appContext.getPackageManager().getInstalledPackages(0);
            installedPlayStoreCache = Boolean.valueOf(false);
            for (PackageInfo pcgInf : pcgInfList) {
                if (pcgInf.packageName.equalsIgnoreCase("com.android.vending")) {
                    installedPlayStoreCache = Boolean.valueOf(true);
                    b = installedPlayStoreCache;
                    break;
                }
            }
        }
        return b;
    }

    /**
     * 判断当前的Activity是否已经被销毁。如果是被销毁则返回true，否则返回false。
     */
    @SuppressLint("NewApi")
    public static boolean isActivityDestroyed(Activity activity) {
        boolean isFinal = true;
        if (activity != null) {
            try {
                isFinal = activity.isDestroyed();
            } catch (NoSuchMethodError e) {
                e.printStackTrace();
                isFinal = activity.isFinishing();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isFinal;
    }


    @SuppressWarnings("WeakerAccess")
    public static void openPlayStore(Context context, String referrer) {
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            if (hasPlayStore()) {
                intent.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
            }
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.obsavel.videoeditorpro&referrer=" + referrer));
            context.startActivity(intent);
            return;
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }


    // MainActivity is started only when activityMap has no entry for it, so returning to an
    // existing main screen does not create a second one. The caller is finished in both cases.
    public static void finishToMain(Activity activity) {
        if (!activityMap.containsKey("MainActivity")) {
            Intent intent = new Intent();
            intent.setClass(activity, MainActivity.class);
            activity.startActivity(intent);
        }
        activity.finish();
    }

    public void setClipChangeListener(StoryBoardView.ClipChangeListener listener) {
        this.clipChangeListener = listener;
    }

    @SuppressWarnings("WeakerAccess")
    public void notifyClipChanged(final int result, final MediaClip clip) {
        // Listener calls and the toast run on the handler's thread. A result of 0 means failure,
        // and the clip's rotation is set to -999 before onClipRemoved. The toast is shown even when
        // no listener is set.
        this.handler.post(new Runnable() {
            public void run() {
                if (result == 0) {
                    if (clipChangeListener != null) {
                        clip.rotation = -999;
                        clipChangeListener.onClipRemoved(clip);
                    }
                    ToastUtil.show(getResources().getString(R.string.unregnizeformat), -1, 1);
                    return;
                }
                if (clipChangeListener != null) {
                    clipChangeListener.onClipChanged(clip);
                }
            }
        });
    }

    /**
     * Uses the stored "flag,width" export capability if present; otherwise probes 720p AVC and
     * MPEG-4 test clips and stores the result.
     */
    public void initScreenSizeLimits() {
        try {
            // parsedFlag stays -1 and parsedWidth 0 unless the stored text parses.
            int parsedFlag = -1;
            int h264Flag = 1;
            int savedFlag;
            int savedWidth;
            String capability = ActivityHelper.getExportCapability(appContext);
            // For stored "1,1280", H.264 encoding is enabled and the maximum output width becomes
            // 1280, and the method returns without probing. A stored "-1,0" changes nothing but
            // still returns. A parse error falls through to probing and keeps whatever values
            // parsed before the error.
            if ((capability != null) && (capability.indexOf(",") > -1)) {
                int parsedWidth = 0;
                try {
                    String[] parts = capability.split(",");
                    parsedFlag = Integer.valueOf(parts[0]).intValue();
                    if (parsedFlag >= 0) {
                        EffectLib.h264EncodeEnabled = parsedFlag == 1;
                    }
                    parsedWidth = Integer.valueOf(parts[1]).intValue();
                    if (parsedWidth > 0) {
                        EffectLib.maxOutputWidth = parsedWidth;
                    }
                    return;
                } catch (Exception localException1) {
                    localException1.printStackTrace();
                }
                // If the flag parsed but the width did not, the flag is kept and the width is 0.
                savedFlag = parsedFlag;
                savedWidth = parsedWidth;
            } else {
                savedFlag = -1;
                savedWidth = 0;
            }
            String testDir = FileManager.getTmpDir();
            String avcTestPath = testDir + "export_720p_avc_test.mp4";
            FileUtil.copyRawToFile(appContext, avcTestPath, R.raw.export_720p_avc_test);
            int width;
            // If the AVC clip cannot be decoded, H.264 is turned off and an MPEG-4 clip is tried.
            // If that also fails, output is clamped to 720x720 and 720 is stored as the width; if
            // it succeeds, the width saved earlier is kept.
            if (!DeviceInfo.isVideoDecodable(avcTestPath)) {
                Logger.debug("VideoEditorApplication", "this device can not surport 720P AVC HighProfile export");
                EffectLib.h264EncodeEnabled = false;
                String mpeg4TestPath = testDir + "export_720p_mpeg4_test.mp4";
                FileUtil.copyRawToFile(appContext, mpeg4TestPath, R.raw.export_720p_mpeg4_test);
                if (!DeviceInfo.isVideoDecodable(mpeg4TestPath)) {
                    Logger.debug("VideoEditorApplication", "this device can not surport 720P export");
                    EffectLib.maxOutputWidth = 720;
                    EffectLib.maxOutputHeight = 720;
                    width = EffectLib.maxOutputWidth;
                } else {
                    width = savedWidth;
                }
                // h264EncodeEnabled was just set false in this branch, so the stored flag becomes
                // 0.
                if (!EffectLib.h264EncodeEnabled) {
                    h264Flag = 0;
                }
            } else {
                // When the AVC clip decodes, the earlier stored values are written back. On a
                // first probe these are -1 and 0, so "-1,0" is stored, and the next start returns
                // early without changing EffectLib.
                h264Flag = savedFlag;
                width = savedWidth;
            }
            // Saved as "flag,width", the form read at the top of this method.
            ActivityHelper.setExportCapability(appContext, h264Flag + "," + width);
            return;
        } catch (Exception localException2) {
            localException2.printStackTrace();
        }
    }

    // Sets EffectLib encoder, display, output and capture limits from the CPU ABI, core count,
    // screen size and camera limits. Output is clamped first to the screen and then to the camera.
    // startBackgroundInit calls it before deciding whether to probe export capability.
    public void initCpuAndScreen() {
        String cpuArch = DeviceInfo.getCpuArchitecture();
        Logger.debug(logTag, "cpu Architecture is " + cpuArch);
        DeviceInfo.loadCpuInfo();
        // Only the two ARM ABIs enable H.264 encoding with encoder type 1; every other ABI gets
        // type 0.
        if ((!cpuArch.equals("armeabi-v7a")) && (!cpuArch.equals("arm64-v8a"))) {
            EffectLib.h264EncodeEnabled = false;
            EffectLib.encoderType = 0;

        } else {
            Logger.debug(logTag, "H264 encoding is enabled");
            EffectLib.h264EncodeEnabled = true;
            EffectLib.encoderType = 1;

        }
        int shortSide = Math.min(DeviceInfo.getScreenWidth(appContext), DeviceInfo.getScreenHeight(appContext));
        Logger.debug(logTag, "screenWidth = " + shortSide);
        // A short side of 1440, as on a 1440x2560 screen, is not above 1446 and keeps the default
        // display limit.
        if (shortSide > 1446) {
            EffectLib.maxDisplayWidth = shortSide;
            EffectLib.maxDisplayHeight = shortSide;
        }

        cameraMaxSize = DeviceInfo.getCameraMaxSize();
        Logger.debug(logTag, "cameraMaxSize[0] = " + cameraMaxSize[0]);
        Logger.debug(logTag, "cameraMaxSize[1] = " + cameraMaxSize[1]);
        // Compares areas and then sets height to the shorter side and width to the longer. For
        // example, 1920x1080 output on a 1280x720 screen becomes 1280x720.
        if (EffectLib.maxOutputWidth * EffectLib.maxOutputHeight > DeviceInfo.getScreenWidth(appContext) * DeviceInfo.getScreenHeight(appContext)) {
            EffectLib.maxOutputHeight = Math.min(DeviceInfo.getScreenWidth(appContext), DeviceInfo.getScreenHeight(appContext));
            EffectLib.maxOutputWidth = Math.max(DeviceInfo.getScreenWidth(appContext), DeviceInfo.getScreenHeight(appContext));
            Logger.debug(logTag, "Max output size restricted to " + DeviceInfo.getScreenWidth(appContext) + " x " + DeviceInfo.getScreenHeight(appContext));
        }
        // The same area check is repeated against the camera limit, so the output never exceeds
        // either limit.
        if (EffectLib.maxOutputWidth * EffectLib.maxOutputHeight > cameraMaxSize[0] * cameraMaxSize[1]) {
            EffectLib.maxOutputHeight = Math.min(cameraMaxSize[0], cameraMaxSize[1]);
            EffectLib.maxOutputWidth = Math.max(cameraMaxSize[0], cameraMaxSize[1]);
        }
        // Hardware encode and export are turned off when the camera area is below 640x600 (384000
        // pixels), or when a screen of at most that area has the same area as the camera. A
        // 640x480 camera (307200) falls into the first case.
        if (((DeviceInfo.getScreenWidth(appContext) * DeviceInfo.getScreenHeight(appContext) <= 640 * 600) && (DeviceInfo.getScreenWidth(appContext) * DeviceInfo.getScreenHeight(appContext) == cameraMaxSize[0] * cameraMaxSize[1])) || (cameraMaxSize[0] * cameraMaxSize[1] < 640 * 600)) {
            Logger.debug(logTag, "special machine , we need disable video_hw_encode_enable  ");
            EffectLib.videoHwEncodeEnabled = false;
            EffectLib.hwExportEnabled = false;
        }
        // Devices with four or more cores turn scaled render targets off; fewer cores turn them
        // on.
        if (DeviceInfo.getCpuCoreCount() >= 4) {
            Logger.debug(logTag, "4-core   render_target_scale_mode_enabled can be false");
            EffectLib.renderTargetScaleModeEnabled = false;
        } else {
            EffectLib.renderTargetScaleModeEnabled = true;
        }
        // With camera flag 1, the capture size is clamped to the camera on screens of up to
        // 1920x1080 in area, and camera capture is enabled. Otherwise the clamp applies only up to
        // 1280x720, and the capture flag is left as it was.
        if (cameraMaxSize[2] == 1) {
            if ((screenWidth * screenHeight <= 1920 * 1080) && (EffectLib.captureMinSize * EffectLib.captureMaxSize > cameraMaxSize[0] * cameraMaxSize[1])) {
                EffectLib.captureMinSize = Math.min(cameraMaxSize[0], cameraMaxSize[1]);
                EffectLib.captureMaxSize = Math.max(cameraMaxSize[0], cameraMaxSize[1]);
            }
            EffectLib.cameraCaptureEnabled = true;
        } else {
            if ((screenWidth * screenHeight <= 1280 * 720) && (EffectLib.captureMinSize * EffectLib.captureMaxSize > cameraMaxSize[0] * cameraMaxSize[1])) {
                EffectLib.captureMinSize = Math.min(cameraMaxSize[0], cameraMaxSize[1]);
                EffectLib.captureMaxSize = Math.max(cameraMaxSize[0], cameraMaxSize[1]);

            }
        }
        EffectLib.renderMode = 1;
    }


    // Both sides are measured together, so a cached width also means the height is cached, unless
    // a side was 0. Values are stored portrait-style with the width as the shorter side. For
    // example, 1920x1080 becomes width 1080 and height 1920. The status bar height is read from
    // the platform dimension when it exists.
    public static int getScreenSize(Context context, boolean wantWidth) {

        if (wantWidth) {
            if (screenWidth > 0) {
                return screenWidth;

            }
        } else {
            if (screenHeight > 0) {
                return screenHeight;
            }
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        screenDensity = dm.density;
        Logger.debug("cxs", "width" + dm.widthPixels); // 宽
        Logger.debug("cxs", "height" + dm.heightPixels); // 高
        if (screenWidth > screenHeight) {
            int i = screenHeight;
            screenHeight = screenWidth;
            screenWidth = i;
        }
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // An identifier of 0 means the dimension is missing, and statusBarHeight keeps its earlier
        // value.
        if (id > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(id);

        }

        if (wantWidth) {
            return screenWidth;
        }
        return screenHeight;
    }

    // Builds the store URLs once. The share URLs use detailsUrl as a prefix before it is extended
    // with the package name, so the order of these lines matters.
    public static void initShareUrls() {
        if (versionsSet) {
            return;
        }
        versionsSet = true;
        storeUrl = playStoreHost + ".com/store/";
        detailsUrl = storeUrl + "apps/details?id=";
        videoShowShareUrl = detailsUrl + "com.obsavel.videoeditor&referrer=utm_source%3Dvideoshow%2520setting%26utm_medium%3Dbanner%26utm_term%3Dvideoshow%2520pro%26utm_content%3Dvideoshow%2520pro%2520for%2520setting%26utm_campaign%3Dvideoshow%2520pro%2520for%2520setting";
        proShareUrl = detailsUrl + "com.obsavel.videoeditorpro";
        labsShareUrl = detailsUrl + "com.obsavel.videoeditor&referrer=utm_source%3Dvideoshowlabs%26utm_medium%3Dbanner%26utm_term%3Dlabs%26utm_content%3Dvideoshow%2520for%2520labs%26utm_campaign%3Dvideoshow%2520for%2520labs";
        if ((packageName != null) && (packageName.length() > 0)) {
            // Only after the share URLs are built does detailsUrl get the running package name, or
            // the default when that is empty.
            detailsUrl += packageName;
        } else {
            detailsUrl += "com.obsavel.videocompress";
        }
    }

    public static boolean isServiceRunning(Context context, String className) {
        // Matches the full class name against every running service the ActivityManager returns.
        for (ActivityManager.RunningServiceInfo serviceInfo : ((ActivityManager) context.getSystemService("activity")).getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(serviceInfo.service.getClassName()))
                return true;

        }
        return false;
    }

    // Synchronized so concurrent callers see one lastClickTime. A call within 2000 ms of the last
    // accepted one returns true and leaves the time unchanged. With clicks at 0, 1500 and 2100 ms,
    // the second is rejected and the third is accepted, because 2100 - 0 >= 2000.
    public static synchronized boolean isRapidRepeat() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < 2000L) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    // Runs on a new thread. resultHandler, when given, receives what 2 with the file size as a Long
    // in obj and position in arg1, before the database insert.
    public void addVideoToLibrary(final String videoPath, final boolean showName, final int ordinal, final int position, final Handler resultHandler, final String originalPath) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Asks the media scanner to index the new file before its details are read.
                    new MediaScanner(appContext, new File(videoPath));
                    // Element 3 of the probed video info is formatted as the minutes-and-seconds
                    // duration text.
                    String duration = SystemUtility.getTimeMinSecFormt(Tools.getVideoRealWidthHeight(videoPath)[3]);
                    long fileSize = FileUtil.getFileSize(videoPath);
                    if (resultHandler != null) {
                        Message localMessage = new Message();
                        localMessage.what = 2;
                        localMessage.obj = Long.valueOf(fileSize);
                        localMessage.arg1 = position;
                        resultHandler.sendMessage(localMessage);
                    }
                    String sizeText = FileUtil.formatFileSize(fileSize, 1073741824L);
                    VideoItem localVideoItem = new VideoItem();
                    localVideoItem.filePath = videoPath;
                    localVideoItem.fileSize = sizeText;
                    // Takes the file name after the last '/', or the whole path when there is
                    // none.
                    localVideoItem.videoName = videoPath.substring(1 + videoPath.lastIndexOf("/"));
                    localVideoItem.showTime = System.currentTimeMillis();
                    localVideoItem.videoDuration = duration;
                    localVideoItem.isShowName = showName ? 1 : 0;
                    // Ordinal 0 uses the base name. Otherwise the text before the last "(" is
                    // used, so "clip(2).mp4" gives "clip". A name with no "(" throws here, and the
                    // catch below skips the insert.
                    if (ordinal == 0) {
                        localVideoItem.newName = FileUtil.getBaseName(localVideoItem.videoName);
                    } else {
                        localVideoItem.newName = localVideoItem.videoName.substring(0, localVideoItem.videoName.lastIndexOf("("));
                    }
                    localVideoItem.ordinal = ordinal;
                    // The database insert happens after the handler message, so the size can reach
                    // the UI before the item is stored.
                    VideoEditorApplication.this.getProjectDb().addVideoItem(localVideoItem);
                    // The second file (the original, when the user asked to delete it) is deleted
                    // and rescanned only when its path is non-empty and the file exists.
                    if ((originalPath != null) && (!originalPath.equals("")) &&
                            (FileUtil.isFileExist(originalPath))) {
                        FileUtil.deleteFile(originalPath);
                        new MediaScanner(appContext, new File(originalPath));
                    }
                } catch (Exception localException) {
                    localException.printStackTrace();
                }
            }
        }).start();
    }


    public void ensureVersionInfo() {
        // Runs the lookup only when the version code or name is missing, so values already read by
        // initVersionInfo are kept.
        if ((versionCode <= 0) || (versionName == null) || (versionName.equals(""))) {
            try {
                PackageInfo localPackageInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
                versionCode = localPackageInfo.versionCode;
                versionName = localPackageInfo.versionName;
            } catch (PackageManager.NameNotFoundException localNameNotFoundException) {
                localNameNotFoundException.printStackTrace();
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void initFirstRun() {
        // A first run with no app folder left on the storage from an earlier install marks a new user.
        if (UserPreferences.isFirstRun(this) && !FileUtil.isFileExist(FfmpegConfig.ffmpegLibPath))
            UserPreferences.setNewUser(appContext, Boolean.valueOf(true));

        // Users not marked new get fallback mode 1 in EffectLib.
        if (!UserPreferences.isNewUser(appContext)) {
            EffectLib.fallbackMode = 1;
        }
        // Initializing the loader here means later displayImage calls skip their own setup.
        this.imageLoader = ImageLoader.getInstance();
        DisplayOptions.initImageLoader(getApplicationContext(), FileManager.getCacheDir());
    }

    // Whether ShareActivity shows its extra panel.
    public static boolean isExtraPanelEnabled() {
        return true;
    }

    public boolean isExporting() {
        // Reports the export flag held in Tools.
        return Tools.isExporting;
    }

    // Exits the app: finishes every open activity.
    public static void exitApp(Activity activity) {
        // The activity argument is not used; every activity tracked by ActivityStack is finished.
        ActivityStack.getInstance().finishAllActivity();
    }

    // Loads the version values that the config server query carries.
    public void initServerConfig() {
        // Fills in the version code and name when they are still missing.
        ensureVersionInfo();
    }

    public static int modeOne = 1;
    public static int modeTwo = 2;

    // Starts equal to modeTwo.
    public static int appMode = 2;

}
