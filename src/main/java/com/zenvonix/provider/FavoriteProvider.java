/*
 * Stores favourites on the device in the favorite table of userrecord.db, one row per type, user,
 * story and album. FavoriteProvider owns the schema, while UserRecordHelper opens the database and
 * calls onCreate and onUpgrade here on first open or on a version change. The database, and so the
 * table, is only opened on the first read or write through db(). Each public read and write is
 * synchronized on the single instance.
 */
package com.zenvonix.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Favourites kept on the device, per account, in userrecord.db. Type 1 is a story, 2 an album; a
 * favourite is named by type, user, story id and album id.
 */
public class FavoriteProvider {

    public static final String TABLE_NAME = "favorite";
    /**
     * These are the four columns of the primary key, so each add, delete or lookup touches at most
     * one row.
     */
    private static final String KEY = "type = ? AND user_id = ? AND music_id = ? AND series_id = ?";

    private static FavoriteProvider instance = null;
    private final Context context;

    private FavoriteProvider(Context context) {
        this.context = context;
    }

    public static synchronized FavoriteProvider getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton never holds on to an activity.
            instance = new FavoriteProvider(context.getApplicationContext());
        }
        return instance;
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "type INTEGER NOT NULL, "
                + "user_id INTEGER NOT NULL, "
                + "music_id INTEGER NOT NULL, "
                + "title TEXT, "
                + "series_id INTEGER NOT NULL, "
                + "album_name TEXT, "
                + "url TEXT, "
                + "content TEXT, "
                + "category INTEGER, "
                + "play_count INTEGER, "
                + "artist TEXT, "
                + "flag INTEGER, "
                + "add_time INTEGER, "
                + "PRIMARY KEY (type, user_id, music_id, series_id))");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops every stored favourite before the table is built again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    private SQLiteDatabase db() {
        return UserRecordHelper.getInstance(context).getWritableDatabase();
    }

    private static String[] key(int type, long userId, long musicId, long seriesId) {
        // Selection arguments are strings: for example type 1, user 5, story 42 and album 0 give
        // "1", "5", "42", "0".
        return new String[]{"" + type, "" + userId, "" + musicId, "" + seriesId};
    }

    /** Adds the favourite, or replaces the one with the same key. */
    public synchronized void addFavorite(int type, long userId, long musicId, String title, long seriesId,
                                         String albumName, String url, String content, int category,
                                         int playCount, String artist, int flag) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("user_id", userId);
        values.put("music_id", musicId);
        values.put("title", title);
        values.put("series_id", seriesId);
        values.put("album_name", albumName);
        values.put("url", url);
        values.put("content", content);
        values.put("category", category);
        values.put("play_count", playCount);
        values.put("artist", artist);
        values.put("flag", flag);
        values.put("add_time", System.currentTimeMillis());
        // A row with the same key is deleted and inserted anew, so add_time and every other column
        // take the new values.
        db().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void deleteFavorite(int type, long userId, long musicId, long seriesId) {
        db().delete(TABLE_NAME, KEY, key(type, userId, musicId, seriesId));
    }

    public synchronized boolean isFavorite(int type, long userId, long musicId, long seriesId) {
        Cursor cursor = db().query(TABLE_NAME, new String[]{"music_id"}, KEY, key(type, userId, musicId, seriesId),
                null, null, null);
        try {
            // moveToFirst is true only when the key matched a row.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /** Deletes the favourites of one type of the account with this key (its mobile). */
    public synchronized void deleteByUser(int type, String accountKey) {
        // Unlike the other methods, the user is passed as the given string rather than as a
        // number.
        db().delete(TABLE_NAME, "type = ? AND user_id = ?", new String[]{"" + type, accountKey});
    }
}
