package org.xvideo.videoeditor.database;

/** One exported video of the EditorProject store, as listed on the "My videos" page. */
public class VideoItem {
    public String filePath;
    /** Formatted, e.g. "12.30MB". */
    public String fileSize;
    /** The file name. */
    public String videoName;
    /** The name shown, without extension or "(n)" suffix. */
    public String newName;
    /** Formatted "mm:ss". */
    public String videoDuration;
    /** When it was stored, ms since the epoch. */
    public long showTime;
    /** 1 shows newName as the title. */
    public int isShowName;
    public int ordinal;
    /** 0 for a video row; list state, not stored. */
    public int adType;
    /** 1 while selected on the page; list state, not stored. */
    public int isSelect;
}
