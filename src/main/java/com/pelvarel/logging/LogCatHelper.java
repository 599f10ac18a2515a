package com.pelvarel.logging;

import com.pelvarel.context.AppContext;

import java.io.File;

/** Where the app keeps its logs and crash records. */
public class LogCatHelper {

    /** The log directory in the app's private files, created if missing, with a trailing separator. */
    public static String getLogDir() {
        File dir = new File(AppContext.getContext().getFilesDir(), "log");
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }
}
