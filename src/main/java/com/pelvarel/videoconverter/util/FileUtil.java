package com.pelvarel.videoconverter.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.pelvarel.videoconverter.R;
import com.pelvarel.videoconverter.manager.FileManager;
import com.pelvarel.videoconverter.tool.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

/**
 * File helpers: names and paths, sizes, copies and deletes, content URIs, and the stored version
 * of the app's databases.
 */
public class FileUtil {
    private static final long KB = 1024L;
    private static final long MB = 1024L * KB;
    private static final long GB = 1024L * MB;

    /**
     * Bytes as text in the largest unit that fits, but no larger than maxUnit (1 MiB or 1 GiB):
     * (1536000, 1 GiB) gives "1.46MB", (3 GiB, 1 MiB) gives "3072.00MB".
     */
    public static String formatFileSize(long bytes, long maxUnit) {
        DecimalFormat format = new DecimalFormat("0.00");
        long size = Math.abs(bytes);
        if (size >= GB && maxUnit >= GB) {
            return format.format((double) bytes / GB) + "GB";
        } else if (size >= MB && maxUnit >= MB) {
            return format.format((double) bytes / MB) + "MB";
        } else if (size >= KB) {
            return format.format((double) bytes / KB) + "KB";
        }
        return bytes + "B";
    }

    /** The last path segment: "/a/b/clip.mp4" gives "clip.mp4". */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The file name without directory and extension: "/a/b/clip.v2.mp4" gives "clip.v2". */
    public static String getBaseName(String path) {
        if (path == null) {
            return null;
        }
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The extension of the last path segment as written, without the dot; "" when it has none. */
    public static String getFileExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** The parent directory without a trailing separator, or null for a bare name. */
    public static String getParentPath(String path) {
        return new File(path).getParent();
    }

    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    /** A non-empty path of an existing file or directory. */
    public static boolean isValidPath(String path) {
        return isFileExist(path);
    }

    /**
     * True when the file cannot be used: missing, unreadable, a directory or empty. Unless quiet,
     * the user is told the video is unavailable.
     */
    public static boolean isFileUnavailable(Context context, String path, boolean quiet) {
        File file = new File(path);
        boolean unavailable = !file.isFile() || !file.canRead() || file.length() == 0;
        if (unavailable && !quiet) {
            ToastUtil.show(context.getString(R.string.unvailable_video), -1, Toast.LENGTH_LONG);
        }
        return unavailable;
    }

    /** Hidden files (name starting with '.') and nameless rows are left out of media lists. */
    public static boolean isExcludedFile(String fileName) {
        return fileName == null || fileName.startsWith(".");
    }

    public static long getFileSize(String path) {
        return path == null ? 0 : new File(path).length();
    }

    /** True when the directory exists or was made. */
    public static boolean createDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean deleteFile(String path) {
        return deleteFile(new File(path));
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }

    /** Deletes the directory with everything under it. */
    public static void deleteDir(String path) {
        deleteTree(new File(path));
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    public static boolean renameFile(String from, String to) {
        return new File(from).renameTo(new File(to));
    }

    /** Copies src over dst; false when src is missing or the copy fails. */
    public static boolean copyFile(String src, String dst) {
        if (!new File(src).isFile()) {
            return false;
        }
        try {
            copy(new FileInputStream(src), dst);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Writes the raw resource rawResId to destPath, replacing any file there. */
    public static void copyRawToFile(Context context, String destPath, int rawResId) throws IOException {
        copy(context.getResources().openRawResource(rawResId), destPath);
    }

    private static void copy(InputStream in, String dst) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * Resolves a content:// URI to its file through the provider's "_data" column, and a file://
     * URI to its path. Null when it cannot be resolved.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** The file behind an ACTION_VIEW data URI; it resolves as a shared stream does. */
    public static String getPathFromViewUri(Context context, Uri uri) {
        return getPathFromUri(context, uri);
    }

    /** A <meta-data> value of the manifest's <application>, or def when it is absent. */
    public static String getMetaData(Context context, String key, String def) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null && metaData.get(key) != null) {
                return String.valueOf(metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return def;
    }

    /** The root of the primary external storage. */
    public static String getRootDir() {
        return FileManager.getExternalStorageDir();
    }

    /** Stores the schema version of the database dbName (in FileManager's database dir). */
    public static void saveVersion(String dbName, int version) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(FileManager.getDatabaseDir() + dbName, null,
                SQLiteDatabase.OPEN_READWRITE);
        db.setVersion(version);
        db.close();
    }

    /** The stored schema version of the database dbName; 0 when none was stored. */
    public static int readVersion(String dbName) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(FileManager.getDatabaseDir() + dbName, null,
                SQLiteDatabase.OPEN_READONLY);
        int version = db.getVersion();
        db.close();
        return version;
    }
}
