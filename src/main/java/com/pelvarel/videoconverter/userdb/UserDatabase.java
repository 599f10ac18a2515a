package com.pelvarel.videoconverter.userdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelvarel.videoconverter.manager.FileManager;

/**
 * The user database, DATABASE_NAME in FileManager's database dir. Its schema version is the
 * SQLite user_version (FileUtil.readVersion / saveVersion). Version 1 holds one table, the store
 * of exported videos:
 * <pre>
 * myvideo(_id INTEGER PRIMARY KEY AUTOINCREMENT, filePath TEXT NOT NULL UNIQUE, fileSize TEXT,
 *         videoName TEXT, newName TEXT, videoDuration TEXT, showTime INTEGER, isShowName INTEGER,
 *         ordinal INTEGER)
 * </pre>
 */
public class UserDatabase {
    public static final String DATABASE_NAME = "VideoShowUserDB.db";
    public static final int DATABASE_VERSION = 1;
    public static final String TABLE_MY_VIDEO = "myvideo";

    private SQLiteDatabase database = null;

    /** The database is in shared storage, so no context is needed to find it. */
    public UserDatabase(Context context) {
    }

    /** Opens the database (creating the file if needed) on first use. */
    public synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            database = SQLiteDatabase.openOrCreateDatabase(FileManager.getDatabaseDir() + DATABASE_NAME, null);
        }
        return database;
    }

    /** Creates the current schema and records its version. */
    public void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MY_VIDEO + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, filePath TEXT NOT NULL UNIQUE, fileSize TEXT,"
                + " videoName TEXT, newName TEXT, videoDuration TEXT, showTime INTEGER, isShowName INTEGER,"
                + " ordinal INTEGER)");
        db.setVersion(DATABASE_VERSION);
    }

    /** Brings a database of version from up to version to; version 0 has no tables yet. */
    public void upgradeTables(SQLiteDatabase db, int from, int to) {
        if (from < 1) {
            createTables(db);
        }
        db.setVersion(to);
    }
}
