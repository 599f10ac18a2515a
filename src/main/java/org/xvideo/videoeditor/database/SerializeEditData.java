package org.xvideo.videoeditor.database;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One export job for the native engine (Tools.nativeVideoCompress / nativeAVTrim /
 * nativeMultiAVTrim), which reads these fields by name. Times are in ms.
 */
public class SerializeEditData implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 0 trim, 1 split, 2 merge, 5 multi-trim. */
    public int editType;
    public int inputFileTotalNum;
    public int trimTotalNum;
    public int splitTotalNum;
    public int mergeTotalNum;
    /** Output frame size; both non-zero means compress. */
    public int compressWidth;
    public int compressHeight;
    /** 1 writes the audio only. */
    public int trimOnlyAudioOrNot;
    /** 0 keeps the range, 1 removes it. */
    public int trimMode;

    public int[] trimStartTime;
    /** A duration of 0 or less runs to the end of the file. */
    public int[] trimDuration;
    public int[] splitStartTime;
    public int[] splitDuration;

    public ArrayList<String> inputFilePath;
    public ArrayList<String> trimFilePath;
    public ArrayList<String> trimTmpFilePath;
    public ArrayList<String> trimTsFilePath;
    public ArrayList<String> trimTmpInputListFilePath;
    public ArrayList<String> splitOutputFilePath;
    public ArrayList<String> mergeOutputFilePath;
    public ArrayList<String> mergeTmpFilePath;

    public String tempDir;
}
