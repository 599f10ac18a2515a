package com.pelvarel.videoconverter.util;

import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.pelvarel.videoconverter.VideoEditorApplication;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** The storage volumes the app can write to. */
public class StorageUtil {

    /**
     * "sdCard": the primary external storage; "externalSdCard": the first secondary volume (a
     * removable SD card), present only when the device has one mounted.
     */
    public static Map<String, File> getExternalLocations() {
        Map<String, File> locations = new HashMap<String, File>();
        locations.put("sdCard", Environment.getExternalStorageDirectory());
        File[] appDirs = ContextCompat.getExternalFilesDirs(VideoEditorApplication.appContext, null);
        for (int i = 1; i < appDirs.length; i++) {
            // A volume's app dir is <volume root>/Android/data/<package>/files.
            if (appDirs[i] != null) {
                String path = appDirs[i].getAbsolutePath();
                locations.put("externalSdCard", new File(path.substring(0, path.indexOf("/Android/data/"))));
                break;
            }
        }
        return locations;
    }
}
