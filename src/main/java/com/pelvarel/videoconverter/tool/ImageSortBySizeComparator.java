package com.pelvarel.videoconverter.tool;

import java.util.Comparator;

/**
 * The clip grid's sort type 1, which the menu offers as "by size": largest first.
 */
public class ImageSortBySizeComparator implements Comparator<ImageDetailInfo> {
    @Override
    public int compare(ImageDetailInfo lhs, ImageDetailInfo rhs) {
        return Long.compare(rhs.size, lhs.size);
    }
}
