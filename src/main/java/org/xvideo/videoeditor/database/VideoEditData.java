package org.xvideo.videoeditor.database;

/** Limits of one export job. */
public class VideoEditData {
    /** Most input videos one export takes (as many as a batch compress selects). */
    public static final int MAX_MERGE_VIDEO_NUM = 10;
}
