package com.pelvarel.videoconverter.model;

/**
 * What is stored (as JSON) while an export runs, so a crash in it can be reported next time.
 */
public class ExportCrashData {
    /** 4 split/merge, 5 multi-trim, 6 compress, 7 trim, cut or MP3, 8 convert. */
    public int exportType;
    /** Seconds of media being exported. */
    public int mediaTotalTime;
}
