// Stand-in for Android's media store provider (authority "media", the MediaStore tables
// images/video/audio of the "external" volume), for hosts without one, such as Robolectric.
// It indexes the files under Environment.getExternalStorageDirectory() at every query.
// Register it with Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY).
package com.pelvarel.videoconverter.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import com.obsavel.videoeditor.activity.Tools;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers queries on content://media/external/{images,video,audio}/media[/id] from an in-memory
 * SQLite table filled with the matching files on external storage, so the caller's selection,
 * arguments and sort order are evaluated as the platform would. Like the platform's scanner it
 * skips hidden files and folders holding a ".nomedia" file. A path keeps its id for the
 * provider's lifetime. Durations come from the export engine's probe. Nothing is written:
 * insert, update and delete change nothing.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        String[] types = {
                "video/mp4 mp4 m4v", "video/3gpp 3gp", "video/x-msvideo avi", "video/quicktime mov",
                "video/x-flv flv", "video/vnd.rn-realvideo rmvb rm", "video/x-matroska mkv",
                "video/x-ms-asf asf asx", "video/mpeg mpg vob", "video/x-ms-wmv wmv",
                "video/mp2t ts mts", "video/webm webm",
                "audio/mpeg mp3", "audio/aac aac", "audio/mp4 m4a", "audio/x-wav wav", "audio/ogg ogg",
                "audio/flac flac", "audio/amr amr",
                "image/jpeg jpg jpeg", "image/png png", "image/bmp bmp", "image/gif gif", "image/webp webp"};
        for (String line : types) {
            String[] parts = line.split(" ");
            for (int i = 1; i < parts.length; i++) {
                MIME_TYPES.put(parts[i], parts[0]);
            }
        }
    }

    private final Map<String, Long> ids = new HashMap<String, Long>();
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : new String[]{"images", "video", "audio"}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                    + " title TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER,"
                    + " duration INTEGER, bucket_id INTEGER, bucket_display_name TEXT)");
        }
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        // external/<table>/media or external/<table>/media/<id>
        List<String> segments = uri.getPathSegments();
        String table = segments.get(1);
        db.delete(table, null, null);
        index(Environment.getExternalStorageDirectory(), table);
        if (segments.size() > 3) {
            selection = (selection == null ? "" : "(" + selection + ") AND ") + "_id = ?";
            String[] args = selectionArgs == null ? new String[0] : selectionArgs;
            selectionArgs = Arrays.copyOf(args, args.length + 1);
            selectionArgs[args.length] = segments.get(3);
        }
        Cursor rows = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        // The rows are copied out, because the next query refills the table.
        MatrixCursor result = new MatrixCursor(rows.getColumnNames(), rows.getCount());
        while (rows.moveToNext()) {
            Object[] row = new Object[rows.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                int type = rows.getType(i);
                row[i] = type == Cursor.FIELD_TYPE_INTEGER ? (Object) rows.getLong(i)
                        : type == Cursor.FIELD_TYPE_NULL ? null : rows.getString(i);
            }
            result.addRow(row);
        }
        rows.close();
        return result;
    }

    private void index(File dir, String table) {
        File[] files = dir.listFiles();
        if (files == null || new File(dir, ".nomedia").exists()) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                index(file, table);
                continue;
            }
            String name = file.getName();
            String mime = MIME_TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
            if (mime == null || !mime.startsWith(table.equals("images") ? "image/" : table + "/")) {
                continue;
            }
            String path = file.getAbsolutePath();
            Long id = ids.get(path);
            if (id == null) {
                id = (long) ids.size() + 1;
                ids.put(path, id);
            }
            String parent = file.getParent();
            ContentValues values = new ContentValues();
            values.put("_id", id);
            values.put("_data", path);
            values.put("_display_name", name);
            values.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            values.put("mime_type", mime);
            values.put("_size", file.length());
            values.put("date_added", file.lastModified() / 1000);
            values.put("date_modified", file.lastModified() / 1000);
            values.put("duration", table.equals("images") ? 0 : duration(file));
            values.put("bucket_id", parent.toLowerCase(Locale.ROOT).hashCode());
            values.put("bucket_display_name", dir.getName());
            db.insert(table, null, values);
        }
    }

    /** Milliseconds, from the export engine's probe (which caches it); 0 when it cannot read the file. */
    private static long duration(File file) {
        Tools.loadFfmpegLibrary();
        return Tools.getVideoRealWidthHeight(file.getAbsolutePath())[3];
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows follow the files on storage; callers then look the file up by its path.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
