package com.pelvarel.videoconverter.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvarel.videoconverter.VideoEditorApplication;
import com.pelvarel.videoconverter.manager.FileManager;

/**
 * Remembers, across runs, which local file holds the download of an image url.
 */
public class ImagePathCache {
    /** Where downloaded images are kept; ends with a separator. */
    public static String rootDir = FileManager.getImageCacheDir();

    private static SharedPreferences prefs() {
        return VideoEditorApplication.appContext.getSharedPreferences("image_path_cache", Context.MODE_PRIVATE);
    }

    /** The local file of url, or null when it was never downloaded. */
    public static String getLocalPath(String url) {
        return prefs().getString(url, null);
    }

    public static void savePath(String url, String path) {
        prefs().edit().putString(url, path).commit();
    }

    public static void removePath(String url) {
        prefs().edit().remove(url).commit();
    }
}
