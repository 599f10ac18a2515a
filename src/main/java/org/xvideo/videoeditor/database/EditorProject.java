package org.xvideo.videoeditor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvarel.videoconverter.event.EventCenter;
import com.pelvarel.videoconverter.userdb.UserDatabase;

import java.util.ArrayList;

/**
 * The store of exported videos ("My videos"), kept in UserDatabase's myvideo table. A file path is
 * stored once: adding it again replaces the older row.
 */
public class EditorProject {
    /**
     * Sent after a video was added. Exports add theirs on a background thread, possibly after the
     * page showing the store has loaded; that page reloads on it.
     */
    public static final int EVENT_VIDEO_ADDED = 30;
    private final UserDatabase userDatabase;

    public EditorProject(Context context) {
        userDatabase = new UserDatabase(context);
    }

    public void addVideoItem(VideoItem item) {
        ContentValues values = new ContentValues();
        values.put("filePath", item.filePath);
        values.put("fileSize", item.fileSize);
        values.put("videoName", item.videoName);
        values.put("newName", item.newName);
        values.put("videoDuration", item.videoDuration);
        values.put("showTime", item.showTime);
        values.put("isShowName", item.isShowName);
        values.put("ordinal", item.ordinal);
        userDatabase.getDatabase().insertWithOnConflict(UserDatabase.TABLE_MY_VIDEO, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        EventCenter.getInstance().send(EVENT_VIDEO_ADDED, null);
    }

    /** Removes the video's row; the file itself is left alone. */
    public void deleteVideo(VideoItem item) {
        userDatabase.getDatabase().delete(UserDatabase.TABLE_MY_VIDEO, "filePath = ?", new String[]{item.filePath});
    }

    /** Every stored video, newest first. */
    public ArrayList<VideoItem> getVideoList() {
        ArrayList<VideoItem> list = new ArrayList<VideoItem>();
        try (Cursor cursor = userDatabase.getDatabase().query(UserDatabase.TABLE_MY_VIDEO, null, null, null, null,
                null, "showTime DESC, _id DESC")) {
            while (cursor.moveToNext()) {
                VideoItem item = new VideoItem();
                item.filePath = cursor.getString(cursor.getColumnIndexOrThrow("filePath"));
                item.fileSize = cursor.getString(cursor.getColumnIndexOrThrow("fileSize"));
                item.videoName = cursor.getString(cursor.getColumnIndexOrThrow("videoName"));
                item.newName = cursor.getString(cursor.getColumnIndexOrThrow("newName"));
                item.videoDuration = cursor.getString(cursor.getColumnIndexOrThrow("videoDuration"));
                item.showTime = cursor.getLong(cursor.getColumnIndexOrThrow("showTime"));
                item.isShowName = cursor.getInt(cursor.getColumnIndexOrThrow("isShowName"));
                item.ordinal = cursor.getInt(cursor.getColumnIndexOrThrow("ordinal"));
                list.add(item);
            }
        }
        return list;
    }
}
