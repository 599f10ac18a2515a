package com.pelvarel.videoconverter.bean;

/**
 * The state of a running export, as the progress notification shows it.
 */
public class ExportProgress {
    /** First line, e.g. the app name. */
    public String title;
    /** Percent, 0 to 100. */
    public int progress;
    public String subText;
    public String extraText;
    /** Second line, e.g. "Compressing". */
    public String content;
    /** The screen a tap opens, relative to the app package, e.g. "activity.MyStudioActivity". */
    public String targetActivity;
}
