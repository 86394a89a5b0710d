/*
 * Keeps the play queue in the play_queue table of the database behind MusicDbHelper, one row per
 * queued track with its position. saveQueue rewrites the whole table from an id array and a map of
 * track details, and getMusicTracks rebuilds MusicTrack objects in position order, so both must
 * agree on the column names. onCreate, onUpgrade and onDowngrade only shape the table in a
 * database handed to them. The instance is a synchronized singleton on the application context.
 */
package com.zenvonix.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvonix.info.MusicInfo;
import com.zenvonix.service.MusicTrack;

import java.util.ArrayList;
import java.util.Map;

/**
 * The play queue kept in musicdb.db, so that it comes back after a restart. MediaService saves it
 * on every change; the screens read it when the player holds no queue.
 */
public class LocalMusicProvider {

    public static final String TABLE_NAME = "play_queue";

    private static LocalMusicProvider instance = null;
    /**
     * This class and PlaylistTable both get their helper from MusicDbHelper.getInstance.
     */
    private final MusicDbHelper dbHelper;

    private LocalMusicProvider(Context context) {
        dbHelper = MusicDbHelper.getInstance(context);
    }

    public static synchronized LocalMusicProvider getInstance(Context context) {
        if (instance == null) {
            instance = new LocalMusicProvider(context.getApplicationContext());
        }
        return instance;
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "position INTEGER NOT NULL, "
                + "id INTEGER NOT NULL, "
                + "album_id INTEGER, "
                + "title TEXT, "
                + "album_name TEXT, "
                + "pic TEXT, "
                + "path TEXT, "
                + "duration TEXT, "
                + "lrc TEXT, "
                + "play_count INTEGER)");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade drops the table just as an upgrade does, so the saved queue is lost either
        // way.
        onUpgrade(db, oldVersion, newVersion);
    }

    /** Replaces the stored queue with ids, in their order. */
    public synchronized void saveQueue(long[] ids, Map<Long, MusicInfo> infos) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // The old queue is removed inside the same transaction, so a failure part way leaves
            // the previous queue in place.
            db.delete(TABLE_NAME, null, null);
            for (int i = 0; i < ids.length; i++) {
                MusicInfo info = infos.get(ids[i]);
                ContentValues values = new ContentValues();
                // Position is the array index, so ids 7, 3 and 9 are stored at positions 0, 1 and
                // 2 and read back in that order.
                values.put("position", i);
                values.put("id", ids[i]);
                // An id with no entry in infos is still stored, with only its position and id; its
                // other columns stay null.
                if (info != null) {
                    values.put("album_id", info.albumId);
                    values.put("title", info.title);
                    values.put("album_name", info.albumName);
                    values.put("pic", info.pic);
                    values.put("path", info.path);
                    values.put("duration", info.duration);
                    values.put("lrc", info.lrc);
                    values.put("play_count", info.playCount);
                }
                db.insert(TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The stored queue, in queue order. */
    public synchronized ArrayList<MusicTrack> getMusicTracks() {
        ArrayList<MusicTrack> tracks = new ArrayList<>();
        // Ordering by position keeps the queue order even after delete leaves gaps in the
        // positions.
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, null, null, null, null, null, "position ASC");
        try {
            while (cursor.moveToNext()) {
                MusicTrack track = new MusicTrack();
                track.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                track.albumId = cursor.getInt(cursor.getColumnIndexOrThrow("album_id"));
                track.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                track.albumName = cursor.getString(cursor.getColumnIndexOrThrow("album_name"));
                track.pic = cursor.getString(cursor.getColumnIndexOrThrow("pic"));
                track.path = cursor.getString(cursor.getColumnIndexOrThrow("path"));
                track.duration = cursor.getString(cursor.getColumnIndexOrThrow("duration"));
                track.lrc = cursor.getString(cursor.getColumnIndexOrThrow("lrc"));
                track.playCount = cursor.getInt(cursor.getColumnIndexOrThrow("play_count"));
                tracks.add(track);
            }
        } finally {
            cursor.close();
        }
        return tracks;
    }

    public synchronized void delete(long id) {
        // Removes every row with this id, so a track queued twice goes entirely; the remaining
        // positions are not renumbered.
        dbHelper.getWritableDatabase().delete(TABLE_NAME, "id = ?", new String[]{String.valueOf(id)});
    }

    public synchronized void deleteAll() {
        dbHelper.getWritableDatabase().delete(TABLE_NAME, null, null);
    }

    /** Closes the database; the next call opens it again. */
    public synchronized void release() {
        dbHelper.close();
    }
}
