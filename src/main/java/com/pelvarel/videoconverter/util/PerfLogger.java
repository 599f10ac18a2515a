package com.pelvarel.videoconverter.util;

import android.os.SystemClock;

import com.pelvarel.videoconverter.tool.Logger;

/** Logs a step of the app's start with the time since boot, to see how long steps take. */
public class PerfLogger {
    private static final String TAG = "PerfLogger";

    public static void log(String step) {
        Logger.debug(TAG, step + " " + SystemClock.elapsedRealtime() + " ms");
    }
}
