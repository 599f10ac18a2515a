package com.pelvarel.videoconverter.tool;

import java.util.Comparator;

/**
 * Newest first, so clips of one day stay together under their date header.
 */
public class ImageDetailComparator implements Comparator<ImageDetailInfo> {
    @Override
    public int compare(ImageDetailInfo lhs, ImageDetailInfo rhs) {
        return Long.compare(rhs.timeModified, lhs.timeModified);
    }
}
