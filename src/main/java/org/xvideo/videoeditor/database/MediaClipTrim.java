package org.xvideo.videoeditor.database;

import android.graphics.Bitmap;

import java.io.Serializable;

/** One range of a multi-trim: times in ms, and a frame to show for it. */
public class MediaClipTrim implements Serializable {
    private static final long serialVersionUID = 1L;

    public int startTime;
    public int duration;
    public transient Bitmap bitmap;
}
