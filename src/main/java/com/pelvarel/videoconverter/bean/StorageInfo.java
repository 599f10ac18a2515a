package com.pelvarel.videoconverter.bean;

/**
 * Size and free space of one storage volume.
 */
public class StorageInfo {
    /** Bytes. */
    public long totalSize;
    /** Bytes. */
    public long freeSize;
    /** 1 = internal storage ("sdCard"), 2 = removable card ("externalSdCard"). */
    public int type;
    public String path;
}
