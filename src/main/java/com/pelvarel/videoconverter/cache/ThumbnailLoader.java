package com.pelvarel.videoconverter.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.widget.ImageView;

import com.obsavel.videoeditor.activity.Tools;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows thumbnails of local videos and images in ImageViews. Decoding runs off the main thread;
 * recent results stay in a small memory cache. A folder shows its newest video or image.
 * The size key picks the decode size: "hsview" list and grid tiles, "hsview_big" the preview,
 * any other key ("my_studio_videos", "video") the studio rows.
 */
public class ThumbnailLoader {
    private static ThumbnailLoader instance;

    private final Context context;
    private final LruCache<String, Bitmap> memoryCache;
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // The last request of each view, so a recycled view never gets an older row's picture.
    private final Map<ImageView, String> requests =
            Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    public static synchronized ThumbnailLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ThumbnailLoader(context.getApplicationContext());
        }
        return instance;
    }

    private ThumbnailLoader(Context context) {
        this.context = context;
        memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public void displayImage(String path, ImageView view, String sizeKey) {
        displayThumbnail(path, view, sizeKey, true);
    }

    /** keepInMemory false decodes the picture without keeping it in the memory cache. */
    public void displayThumbnail(final String path, final ImageView view, final String sizeKey,
                                 final boolean keepInMemory) {
        final String key = path + "#" + sizeKey;
        requests.put(view, key);
        Bitmap cached = memoryCache.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageDrawable(null);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(path, targetSize(sizeKey));
                if (bitmap != null && keepInMemory) {
                    memoryCache.put(key, bitmap);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && key.equals(requests.get(view))) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    public void clearCache() {
        memoryCache.evictAll();
    }

    private int targetSize(String sizeKey) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if ("hsview_big".equals(sizeKey)) {
            return Math.min(dm.widthPixels, dm.heightPixels);
        }
        return (int) (("hsview".equals(sizeKey) ? 100 : 160) * dm.density);
    }

    private Bitmap decode(String path, int size) {
        try {
            File file = new File(path);
            if (file.isDirectory()) {
                file = newestMedia(file);
                if (file == null) {
                    return null;
                }
            }
            String filePath = file.getAbsolutePath();
            switch (Tools.getMediaType(filePath)) {
                case 0:
                    return ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
                case 2:
                    return decodeImage(filePath, size);
                default:
                    return null;
            }
        } catch (RuntimeException e) {
            // An unreadable or vanished file leaves the view empty.
            e.printStackTrace();
            return null;
        }
    }

    /** Decodes at the largest power-of-two reduction that keeps both sides at least size. */
    private static Bitmap decodeImage(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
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
