// Stand-in for the player library's SystemUtility (org.stagex.danmaku.helper): its time
// formatting for labels and edit fields, and its checks of video formats.
package org.stagex.danmaku.helper;

import java.util.Locale;

/** Times are in ms; labels use ASCII digits, as callers split and parse them. */
public class SystemUtility {
    private static final String[] VIDEO_EXTENSIONS = {"3gp", "mp4", "avi", "mov", "flv", "rmvb", "mkv", "rm",
            "asf", "asx", "m4v", "mpg", "vob", "wmv", "mts", "webm", "ts"};

    /** "mm:ss" rounded to the nearest second, minutes not wrapped at the hour: 61500 gives "01:02". */
    public static String getTimeMinSecFormt(int ms) {
        int seconds = (ms + 500) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** "mm:ss" with the milliseconds dropped: 61500 gives "01:01". */
    public static String getTimeMinSecNoMilliFormt(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** fmt filled with minutes, seconds and tenths: (61500, "%02d:%02d:%01d") gives "01:01:5". */
    public static String getTimeMinSecMsFormt(int ms, String fmt) {
        int seconds = ms / 1000;
        return String.format(Locale.US, fmt, seconds / 60, seconds % 60, (ms % 1000) / 100);
    }

    /** Whether a file name (or a ".ext") has a video extension the player and the engine take. */
    public static boolean isSupVideoFormatPont(String name) {
        if (name == null || name.lastIndexOf('.') < 0) {
            return false;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1);
        for (String video : VIDEO_EXTENSIONS) {
            if (video.equalsIgnoreCase(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the probe of Tools.getVideoRealWidthHeight ([0] width, [1] height, [3] duration in
     * ms) describes a video the engine can re-encode: a frame size and a running time.
     */
    public static boolean isSupportVideoEnFormat(String path, int[] probe) {
        return probe[0] > 0 && probe[1] > 0 && probe[3] > 0;
    }
}
