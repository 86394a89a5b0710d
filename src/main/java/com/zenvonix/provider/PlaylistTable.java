/*
 * Keeps recent search keywords in the search_keyword table, one row per keyword with the time it
 * was last searched. Reads sort by that time, newest first, so insert and update set the order
 * only through search_time.
 */
package com.zenvonix.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The recent search keywords kept in musicdb.db, newest first.
 */
public class PlaylistTable {

    public static final String TABLE_NAME = "search_keyword";

    private static PlaylistTable instance = null;
    private final MusicDbHelper dbHelper;

    private PlaylistTable(Context context) {
        dbHelper = MusicDbHelper.getInstance(context);
    }

    public static synchronized PlaylistTable getInstance(Context context) {
        if (instance == null) {
            instance = new PlaylistTable(context.getApplicationContext());
        }
        return instance;
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "keyword TEXT PRIMARY KEY, "
                + "search_time INTEGER NOT NULL)");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /** Stores a keyword as the newest; one searched before moves to the front. */
    public synchronized void insert(String keyword) {
        // Null and empty keywords are ignored.
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("keyword", keyword);
        values.put("search_time", System.currentTimeMillis());
        // A keyword searched before has its old row deleted and is inserted again with the current
        // time, which moves it to the front.
        dbHelper.getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized ArrayList<String> getKeywords() {
        ArrayList<String> keywords = new ArrayList<>();
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, new String[]{"keyword"},
                null, null, null, null, "search_time DESC");
        try {
            while (cursor.moveToNext()) {
                keywords.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return keywords;
    }

    /** Replaces the stored keywords with the given ones, newest first; null clears them all. */
    public synchronized void update(List<String> keywords) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_NAME, null, null);
            if (keywords != null) {
                // Each following keyword gets one millisecond less, so the list order survives: a,
                // b, c at time T get T, T-1 and T-2.
                long time = System.currentTimeMillis();
                for (String keyword : keywords) {
                    ContentValues values = new ContentValues();
                    values.put("keyword", keyword);
                    values.put("search_time", time--);
                    // If the list holds a keyword twice, the later copy replaces the earlier one
                    // and takes its older time.
                    db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            // The delete and the inserts commit together, so a failure keeps the earlier keywords.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
