package com.pelvarel.videoconverter.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Size;

import com.pelvarel.videoconverter.VideoEditorApplication;
import com.pelvarel.videoconverter.manager.FileManager;
import com.obsavel.videoeditor.activity.Tools;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Locale;

/** What the app needs to know about the device: language, CPU, screen, camera, codecs, storage. */
public class DeviceInfo {
    /** Largest video file the engine takes (4 GiB, the limit of 32-bit MP4 offsets and FAT32). */
    private static final long MAX_VIDEO_FILE_SIZE = 4L * 1024 * 1024 * 1024 - 1;
    private static final String PREFS = "device_info";

    private static String cpuName = null;
    private static int videoSequence = 0;

    /** The app's language as "xx-YY" (e.g. "zh-CN"), or "xx" when the locale has no country. */
    public static String getLanguageTag(Context context) {
        return toTag(context.getResources().getConfiguration().locale);
    }

    /** The system's language in the same form. */
    public static String getSystemLanguageTag() {
        return toTag(Resources.getSystem().getConfiguration().locale);
    }

    private static String toTag(Locale locale) {
        String country = locale.getCountry();
        return country.length() == 0 ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    /** The app's versionName, "" when it cannot be read. */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /** The preferred ABI, e.g. "arm64-v8a", "armeabi-v7a" or "x86_64". */
    public static String getCpuArchitecture() {
        return Build.VERSION.SDK_INT >= 21 ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
    }

    /** Reads the processor name from /proc/cpuinfo ("Hardware" on ARM, "model name" on x86). */
    public static void loadCpuInfo() {
        String name = null;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null && name == null) {
                String[] pair = line.split(":", 2);
                String key = pair[0].trim();
                if (pair.length == 2 && (key.equals("Hardware") || key.equals("model name") || key.equals("Processor"))) {
                    name = pair[1].trim();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cpuName = name != null ? name : Build.HARDWARE;
    }

    public static String getCpuName() {
        if (cpuName == null) {
            loadCpuInfo();
        }
        return cpuName;
    }

    public static int getCpuCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * {long side, short side, 1} of the largest video size a camera records; without a camera,
     * {long side, short side, 0} of the screen, which then bounds the output instead.
     */
    public static int[] getCameraMaxSize() {
        int[] size = {0, 0, 0};
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                CameraManager manager = (CameraManager) VideoEditorApplication.appContext.getSystemService(Context.CAMERA_SERVICE);
                for (String id : manager.getCameraIdList()) {
                    StreamConfigurationMap map = manager.getCameraCharacteristics(id)
                            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    for (Size s : map.getOutputSizes(MediaRecorder.class)) {
                        if (s.getWidth() * s.getHeight() > size[0] * size[1]) {
                            size[0] = Math.max(s.getWidth(), s.getHeight());
                            size[1] = Math.min(s.getWidth(), s.getHeight());
                            size[2] = 1;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (size[2] == 0) {
            DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
            size[0] = Math.max(dm.widthPixels, dm.heightPixels);
            size[1] = Math.min(dm.widthPixels, dm.heightPixels);
        }
        return size;
    }

    /**
     * True when a decoder on this device takes the video track of the file (codec, profile, size).
     * Before Android 5 there is no such query, and the decoder is taken to be there.
     */
    public static boolean isVideoDecodable(String path) {
        if (Build.VERSION.SDK_INT < 21) {
            return true;
        }
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    return new MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(format) != null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            extractor.release();
        }
        return false;
    }

    /** The file is no larger than the engine takes (a missing file has size 0 and passes here). */
    public static boolean isVideoSizeSupported(String path) {
        return FileUtil.getFileSize(path) <= MAX_VIDEO_FILE_SIZE;
    }

    /** A video type the engine reads (by extension), within the size it takes. */
    public static boolean isSupportedVideo(String path) {
        return Tools.isVideoFile(path) && isVideoSizeSupported(path);
    }

    /** Where exports are written. */
    public static String getOutputPath() {
        return FileManager.getDcimDirFor(3);
    }

    /** The storage root the app writes to (primary storage or the SD card, as chosen). */
    public static String getStorageDir(Context context) {
        return FileManager.getPreferredStorageRoot();
    }

    /** The system's auto-rotate setting ("1" on, "0" off), which the players follow. */
    public static String getSettingValue(Context context) {
        return Settings.System.getString(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
    }

    /** Reads the stored running number of generated video names. */
    public static void load(Context context) {
        videoSequence = prefs(context).getInt("video_sequence", 0);
    }

    /** The next running number for a generated video name; it is stored at once. */
    public static int getVideoSequence(Context context) {
        videoSequence++;
        prefs(context).edit().putInt("video_sequence", videoSequence).apply();
        return videoSequence;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
