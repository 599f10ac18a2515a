package com.pelvarel.videoconverter.tool;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.util.Arrays;

/**
 * The app's log: debug, verbose and log lines are written only by debuggable builds; info and
 * error lines always. A null tag is logged under the app's tag.
 */
public class Logger {
    private static final String DEFAULT_TAG = "VideoConverter";
    private static boolean debugEnabled = true;

    /** Reads once whether this build is debuggable. */
    public static void init(Context context) {
        debugEnabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void debug(String tag, String msg) {
        if (debugEnabled) {
            Log.d(tagOf(tag), String.valueOf(msg));
        }
    }

    public static void verbose(String tag, String msg) {
        if (debugEnabled) {
            Log.v(tagOf(tag), String.valueOf(msg));
        }
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tagOf(tag), String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tagOf(tag), String.valueOf(msg));
    }

    public static String arrayToString(String[] array) {
        return Arrays.toString(array);
    }

    public static String arrayToString(int[] array) {
        return Arrays.toString(array);
    }

    private static String tagOf(String tag) {
        return tag == null || tag.length() == 0 ? DEFAULT_TAG : tag;
    }
}
