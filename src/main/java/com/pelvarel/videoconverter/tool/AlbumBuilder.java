/*
 * Makes a single pass over a media store cursor. Each row either finds or creates an EditorItem
 * under its key, becomes an ImageDetailInfo appended to that item's clips, and adds its bytes to
 * the item's total. The formatter and the map are local to the call.
 */
package com.pelvarel.videoconverter.tool;

import android.database.Cursor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Groups media store rows into folders (albums), keeping the cursor's order.
 */
public class AlbumBuilder {

    /**
     * Reads every row of the cursor (the caller closes it). bucketMode 0 groups by folder name,
     * any other mode by folder; data is "image", "video" or "".
     */
    public static List<EditorItem> buildAlbums(int bucketMode, Cursor cursor, String data) {
        // Insertion order makes folders appear in the order their first row was read.
        Map<String, EditorItem> albums = new LinkedHashMap<String, EditorItem>();
        // SimpleDateFormat is not thread-safe, so each call gets its own instance. Locale.US keeps
        // the digits ASCII on every device locale.
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        boolean isImage = "image".equals(data);
        // Each of these throws IllegalArgumentException if the projection lacks the column, so the
        // cursor must carry all of them, plus duration for non-image data.
        int idColumn = cursor.getColumnIndexOrThrow("_id");
        int dataColumn = cursor.getColumnIndexOrThrow("_data");
        int sizeColumn = cursor.getColumnIndexOrThrow("_size");
        int modifiedColumn = cursor.getColumnIndexOrThrow("date_modified");
        int bucketNameColumn = cursor.getColumnIndexOrThrow("bucket_display_name");
        int bucketIdColumn = cursor.getColumnIndexOrThrow("bucket_id");
        int durationColumn = isImage ? -1 : cursor.getColumnIndexOrThrow("duration");
        while (cursor.moveToNext()) {
            String path = cursor.getString(dataColumn);
            // Everything before the last separator: "/sdcard/DCIM/a.mp4" gives "/sdcard/DCIM". The
            // path must contain a separator.
            String dir = path.substring(0, path.lastIndexOf(File.separator));
            String bucketName = cursor.getString(bucketNameColumn);
            // In mode 0, two directories sharing a display name merge into one album, whose id,
            // name and path come from its first row.
            String key = bucketMode == 0 ? bucketName : dir;
            EditorItem album = albums.get(key);
            if (album == null) {
                album = new EditorItem();
                album.id = cursor.getInt(bucketIdColumn);
                album.name = bucketName;
                album.path = dir;
                // Both "video" and "" data give type 2.
                album.type = isImage ? 0 : 2;
                albums.put(key, album);
            }
            ImageDetailInfo info = new ImageDetailInfo();
            info.id = cursor.getInt(idColumn);
            info.path = path;
            info.fileName = path.substring(path.lastIndexOf(File.separator) + 1);
            info.name = info.fileName;
            info.size = cursor.getLong(sizeColumn);
            info.duration = isImage ? 0 : cursor.getLong(durationColumn);
            // date_modified is in seconds, so 90 becomes 90000 ms.
            info.timeModified = cursor.getLong(modifiedColumn) * 1000L;
            // The day is formatted in the device's default time zone.
            info.date = dayFormat.format(new Date(info.timeModified));
            album.clips.add(info);
            album.size += info.size;
        }
        return new ArrayList<EditorItem>(albums.values());
    }
}
