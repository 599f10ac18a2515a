package com.pelvarel.videoconverter.tool;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One media file as the lists and the batch export see it.
 */
public class ImageDetailInfo implements Parcelable {
    /** One slot per resolution option of the batch screen. */
    private static final int OPTION_SLOTS = 8;

    public int id;
    public String path;
    /** The file name with its extension. */
    public String fileName;
    /** The display name (the chooser stores it with extension, the MP3 list without). */
    public String name;
    /** Bytes. */
    public long size;
    /** Milliseconds; above 0 for a video or audio file. */
    public long duration;
    /** How often the clip is picked; 0 = not selected. */
    public int selectedCount;
    public String width;
    public String height;
    public int rotation;
    /** Day of the last change, "yyyy-MM-dd": the grid header. */
    public String date;
    /** Last change in ms. */
    public long timeModified;
    /** Last change in s, as the media store gives it. */
    public long dateModified;
    public String dateText;
    /** Sticky grid header id; 0 = not assigned yet. */
    public int headerId;
    public String outputPath;
    public long outputSize;
    /** 0 = exported, 1 = failed. */
    public int status;
    public int[] widths = new int[OPTION_SLOTS];
    public int[] heights = new int[OPTION_SLOTS];

    public ImageDetailInfo() {
    }

    protected ImageDetailInfo(Parcel in) {
        id = in.readInt();
        path = in.readString();
        fileName = in.readString();
        name = in.readString();
        size = in.readLong();
        duration = in.readLong();
        selectedCount = in.readInt();
        width = in.readString();
        height = in.readString();
        rotation = in.readInt();
        date = in.readString();
        timeModified = in.readLong();
        dateModified = in.readLong();
        dateText = in.readString();
        headerId = in.readInt();
        outputPath = in.readString();
        outputSize = in.readLong();
        status = in.readInt();
        widths = in.createIntArray();
        heights = in.createIntArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(path);
        dest.writeString(fileName);
        dest.writeString(name);
        dest.writeLong(size);
        dest.writeLong(duration);
        dest.writeInt(selectedCount);
        dest.writeString(width);
        dest.writeString(height);
        dest.writeInt(rotation);
        dest.writeString(date);
        dest.writeLong(timeModified);
        dest.writeLong(dateModified);
        dest.writeString(dateText);
        dest.writeInt(headerId);
        dest.writeString(outputPath);
        dest.writeLong(outputSize);
        dest.writeInt(status);
        dest.writeIntArray(widths);
        dest.writeIntArray(heights);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ImageDetailInfo> CREATOR = new Creator<ImageDetailInfo>() {
        @Override
        public ImageDetailInfo createFromParcel(Parcel in) {
            return new ImageDetailInfo(in);
        }

        @Override
        public ImageDetailInfo[] newArray(int size) {
            return new ImageDetailInfo[size];
        }
    };
}
