/*
 * Shared SQLite helper for the "musicdb.db" file. Create, upgrade and downgrade events are each
 * passed on to LocalMusicProvider and then to PlaylistTable, so both tables live in one database
 * and share one version number.
 */
package com.zenvonix.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 音乐数据库帮助类
 */
public class MusicDbHelper extends SQLiteOpenHelper{

    public static final String DB_NAME = "musicdb.db";
    private final Context context;

    /**
     * Raising this number makes the next open call onUpgrade in both table classes.
     */
    private static final int DB_VERSION = 5;

    private static MusicDbHelper instance = null;

    public MusicDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * Synchronized so that concurrent first calls build one instance, and built with the
     * application context so no Activity is held for the life of the process.
     */
    public static final synchronized MusicDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MusicDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LocalMusicProvider.getInstance(context).onCreate(db);
        PlaylistTable.getInstance(context).onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LocalMusicProvider.getInstance(context).onUpgrade(db, oldVersion, newVersion);
        PlaylistTable.getInstance(context).onUpgrade(db, oldVersion,newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LocalMusicProvider.getInstance(context).onDowngrade(db, oldVersion, newVersion);
        PlaylistTable.getInstance(context).onDowngrade(db, oldVersion, newVersion);
    }
}
