package com.pelvarel.videoconverter.cache;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obsavel.videoeditor.activity.Tools;
import com.pelvarel.videoconverter.VideoEditorApplication;

import java.io.File;

/**
 * Shows thumbnails of local videos and images in ImageViews through the app's image loader
 * (VideoEditorApplication.displayImage), which decodes off the main thread to the view's size.
 * A folder shows its newest video or image. The size key names the caller's place (list tile,
 * preview, studio row); the view's own size decides the decode size.
 */
public class ThumbnailLoader {
    private static ThumbnailLoader instance;

    public static synchronized ThumbnailLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ThumbnailLoader();
        }
        return instance;
    }

    public void displayImage(String path, ImageView view, String sizeKey) {
        displayThumbnail(path, view, sizeKey, true);
    }

    /** keepInMemory false decodes the picture without keeping it in the memory cache. */
    public void displayThumbnail(String path, ImageView view, String sizeKey, boolean keepInMemory) {
        File file = new File(path);
        if (file.isDirectory()) {
            file = newestMedia(file);
            if (file == null) {
                view.setImageDrawable(null);
                return;
            }
        }
        VideoEditorApplication.getInstance().displayImage(file.getAbsolutePath(), view,
                new DisplayImageOptions.Builder().cacheInMemory(keepInMemory).considerExifParams(true).build());
    }

    /** The image loader exists once something was shown, or after the app's first-run set-up. */
    public void clearCache() {
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
        }
    }

    private static File newestMedia(File dir) {
        File newest = null;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                int type = Tools.getMediaType(f.getName());
                if (f.isFile() && (type == 0 || type == 2)
                        && (newest == null || f.lastModified() > newest.lastModified())) {
                    newest = f;
                }
            }
        }
        return newest;
    }
}
