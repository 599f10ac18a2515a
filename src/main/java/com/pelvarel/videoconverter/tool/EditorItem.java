package com.pelvarel.videoconverter.tool;

import java.util.ArrayList;
import java.util.List;

/**
 * One folder (album) of the chooser's folder list, or a special row (type -1).
 */
public class EditorItem {
    /** The media store's bucket id; -1 marks a special row. */
    public Integer id = 0;
    public String name;
    /** The folder's directory, without a trailing separator; a special row shows it as text. */
    public String path;
    public List<ImageDetailInfo> clips = new ArrayList<ImageDetailInfo>();
    /** 0 images, 1 images and videos, 2 videos, -1 special row. */
    public int type;
    /** 1 = a special row that is dropped when the cached list is reused. */
    public int sourceFlag;
    /** The icon of a special row. */
    public int iconResId;
    /** Bytes of all clips. */
    public long size;
}
