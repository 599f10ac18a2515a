package com.pelvarel.videoconverter.tool;

/**
 * One output resolution offered by the batch compress screen, with its estimated result.
 */
public class CompressResolution {
    /** The label, e.g. "480P". */
    public String name;
    /** Estimated bytes of all outputs. */
    public long size;
    public String sizeText;
    /** Change against the original size, e.g. "-75%". */
    public String ratio;
    public int width;
    public int height;
}
