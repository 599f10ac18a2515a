/*
 * Records the progress of a video export in the "export_sp" shared preferences and in a JSON data
 * file, so a later launch can tell whether an export was cut short. saveExportData sums the clip
 * durations into an ExportCrashData, then startExportRecord sets the state to "exporting", stores
 * the log directory and data file path, writes the file and resets progress to "0".
 * saveExportingProgress updates progress during the export, clearExportState sets the state back
 * to "idle", and getExportStatus and readCrashData read the stored values back. One Gson instance
 * serves both writing and reading.
 */
package com.pelvarel.videoconverter.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvarel.logging.LogCatHelper;
import com.pelvarel.videoconverter.VideoEditorApplication;
import com.pelvarel.videoconverter.io.StreamUtil;
import com.pelvarel.videoconverter.model.ExportCrashData;
import com.pelvarel.videoconverter.tool.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.HashMap;

import hl.productor.fxlib.EffectLib;
import org.xvideo.videoeditor.database.SerializeEditData;

public class ExportCrashUtil {
    private static ExportCrashUtil instance = null;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static ExportCrashUtil getInstance() {
        if (instance == null) {
            instance = new ExportCrashUtil();
        }
        return instance;
    }

    private String logTag = "ExportCrashUtil";
    Gson gson = new Gson();

    /**
     * trimDuration must hold at least as many entries as the clip count, or the loop throws
     * ArrayIndexOutOfBoundsException. Split and merge carry no trimDuration; their total stays 0.
     */
    public void saveExportData(SerializeEditData editData, int exportType) {
        Logger.info("PPPPP", "saveExportData");
        ExportCrashData crashData = new ExportCrashData();
        crashData.exportType = exportType;
        int clipCount = editData.inputFilePath.size();
        // For export type 5 the clip count comes from the trim start times rather than the input
        // paths; one input cut into three segments gives a count of 3.
        if (exportType == 5) {
            clipCount = editData.trimStartTime.length;
        }
        for (int i = 0; editData.trimDuration != null && i < clipCount; i++) {
            // Each duration is divided by 1000 before it is added, so entries of 3000 and 5000
            // give a total of 8.
            crashData.mediaTotalTime += editData.trimDuration[i] / 1000;
        }
        startExportRecord(crashData);
    }

    private void startExportRecord(ExportCrashData crashData) {
        Logger.debug("PPPPP", "saveExportData 000");
        SharedPreferences sharedPreferences = VideoEditorApplication.getInstance().getSharedPreferences("export_sp", Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = sharedPreferences.edit();
        // The state is stored before the data file is written, so a crash during the write still
        // leaves "exporting" recorded; apply saves to disk asynchronously.
        spEditor.putString("export_state", "exporting");
        String logDir = LogCatHelper.getLogDir();
        spEditor.putString("debug_log_path", logDir);
        // The file name is joined without a separator, so the file lands inside the log directory
        // only if getLogDir returns a path ending in one.
        String crashDataPath = logDir + "exportCrashData.bin";
        spEditor.putString("crash_data_path", crashDataPath);
        spEditor.apply();
        writeCrashData(crashData, crashDataPath);
        // Resets progress so a value left from an earlier export is not reported for this one.
        saveExportingProgress("0");

        Logger.debug("PPPPP", "saveExportData 111");
    }

    private boolean writeCrashData(ExportCrashData crashData, String crashDataPath) {
        Logger.info("PPPPP", "setExportCrashDataFile");
        boolean isSuccess = false;
        if (crashData != null) {
            FileOutputStream fileout = null;
            try {

                long start = System.currentTimeMillis();
                // Passing false overwrites any data file left by a previous export.
                fileout = new FileOutputStream(crashDataPath, false);
                // The JSON bytes are wrapped in an object stream, so the file begins with that
                // stream's header and block markers, and readCrashData must read it through an
                // ObjectInputStream for the same reason.
                ObjectOutputStream oos = new ObjectOutputStream(fileout);
                String json = gson.toJson(crashData);
                byte[] bytes = json.getBytes("UTF-8");
                oos.write(bytes);
                fileout.flush();
                oos.close();
                fileout.close();
                isSuccess = true;
                long timeGap = System.currentTimeMillis() - start;

                Logger.info(logTag, "setExportCrashDataFile timeGap:" + timeGap + " crashDataPath:" + crashDataPath);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try { if (fileout != null) fileout.close(); } catch (Exception ignored) { } // closed on a failure too
            }
        }
        // Returns false when crashData is null or any step of the write throws.
        return isSuccess;
    }

    /**
     * Returns null when the path is null, the file does not exist, or reading or parsing fails.
     */
    public ExportCrashData readCrashData(String crashDataPath) {
        if (crashDataPath == null) {
            return null;
        }
        boolean existFile = FileUtil.isFileExist(crashDataPath);
        if (!existFile) {
            return null;
        }
        ExportCrashData crashData = null;
        FileInputStream fileInputStream = null;
        try {
            long start = System.currentTimeMillis();
            fileInputStream = new FileInputStream(crashDataPath);
            ObjectInputStream ois = new ObjectInputStream(fileInputStream);
            String json = StreamUtil.readString(ois);

            Type type = new TypeToken<ExportCrashData>() {
            }.getType();
            crashData = gson.fromJson(json, type);
            ois.close();
            fileInputStream.close();
            long timeGap = System.currentTimeMillis() - start;
            Logger.info(logTag, "getExportCrashDataFile timeGap:" + timeGap + " crashDataPath:" + crashDataPath);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { if (fileInputStream != null) fileInputStream.close(); } catch (Exception ignored) { } // closed on a failure too
        }
        return crashData;
    }


    public void clearExportState() {
        SharedPreferences sharedPreferences = VideoEditorApplication.getInstance().getSharedPreferences("export_sp", Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = sharedPreferences.edit();
        spEditor.putString("export_state", "idle");
        // Uses commit, which writes synchronously, so the idle state is on disk by the time this
        // method returns.
        spEditor.commit();
    }

    /**
     * Every value is a string: the two boolean flags become "true" or "false", the state defaults
     * to "idle", progress defaults to "0", and the paths default to null. The two
     * current_exporting_clip keys are read here but are not written by this class.
     */
    public HashMap<String, String> getExportStatus() {
        HashMap<String, String> hashMap = new HashMap<>();
        SharedPreferences sharedPreferences = VideoEditorApplication.getInstance().getSharedPreferences("export_sp", Context.MODE_PRIVATE);
        hashMap.put("export_state", sharedPreferences.getString("export_state", "idle"));
        hashMap.put("debug_log_path", sharedPreferences.getString("debug_log_path", null));
        hashMap.put("crash_data_path", sharedPreferences.getString("crash_data_path", null));

        hashMap.put("current_exporting_clip_path", sharedPreferences.getString("current_exporting_clip_path", null));
        hashMap.put("current_exporting_clip_type", sharedPreferences.getString("current_exporting_clip_type", null));
        hashMap.put("exporting_progress", sharedPreferences.getString("exporting_progress", "0"));
        hashMap.put("exporting_running_on_background", "" + sharedPreferences.getBoolean("exporting_running_on_background", false));
        hashMap.put("exporting_with_hwencoding", "" + sharedPreferences.getBoolean("exporting_with_hwencoding", false));

        return hashMap;
    }

    public void saveExportingProgress(String exportingProgress) {
        Logger.info(logTag, "saveExportingProgress progress:" + exportingProgress);
        SharedPreferences sharedPreferences = VideoEditorApplication.getInstance().getSharedPreferences("export_sp", Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = sharedPreferences.edit();
        spEditor.putString("exporting_progress", exportingProgress);
        // The background and hardware-encoding flags are stored again with every progress update,
        // so the file keeps the values from the last update before any crash.
        spEditor.putBoolean("exporting_running_on_background", AppUtil.isAppInBackground(VideoEditorApplication.getInstance()));
        spEditor.putBoolean("exporting_with_hwencoding", EffectLib.hwEncodeEnabled);
        spEditor.apply();

    }

}
