package org.xvideo.videoeditor.database;

import java.io.Serializable;

/** One clip of a MediaDatabase. */
public class MediaClip implements Serializable {
    private static final long serialVersionUID = 1L;

    public String path;
    /** Position in the clip list, kept by MediaDatabase.updateIndex. */
    public int index;
    /** In ms; 0 for a picture. */
    public int duration;
    /** -999 marks a clip that failed to load. */
    public int rotation;
    /** A clip added around the user's clips (an opening or closing clip), not one the user chose. */
    public boolean isAppendClip;
}
