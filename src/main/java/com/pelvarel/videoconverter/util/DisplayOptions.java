package com.pelvarel.videoconverter.util;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

/** Set-up of the image loader and its display options. */
public class DisplayOptions {

    /**
     * Starts the image loader with its disk cache in cacheDir, a path relative to external storage
     * (the app's cache dir when external storage cannot be written).
     */
    public static void initImageLoader(Context context, String cacheDir) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .diskCache(new UnlimitedDiskCache(StorageUtils.getOwnCacheDirectory(context, cacheDir)))
                .build();
        ImageLoader.getInstance().init(config);
    }

    /** Options that show placeholderRes while loading, for a missing URI and on failure. */
    public static DisplayImageOptions createOptions(int placeholderRes, boolean cacheInMemory, boolean cacheOnDisk,
                                                    boolean considerExifParams) {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(placeholderRes)
                .showImageForEmptyUri(placeholderRes)
                .showImageOnFail(placeholderRes)
                .cacheInMemory(cacheInMemory)
                .cacheOnDisk(cacheOnDisk)
                .considerExifParams(considerExifParams)
                .build();
    }
}
