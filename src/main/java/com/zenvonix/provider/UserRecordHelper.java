/*
 * Opens userrecord.db at version 1 and hands table creation and upgrades to FavoriteProvider, the
 * only table it builds.
 */
package com.zenvonix.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of each account's local records (userrecord.db): the favourites of FavoriteProvider.
 */
public class UserRecordHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "userrecord.db";
    private static final int DB_VERSION = 1;

    private static UserRecordHelper instance = null;
    /**
     * Kept so that onCreate and onUpgrade can reach the FavoriteProvider singleton with the
     * application context.
     */
    private final Context context;

    private UserRecordHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    public static synchronized UserRecordHelper getInstance(Context context) {
        if (instance == null) {
            instance = new UserRecordHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs when the database is first opened through getWritableDatabase or
        // getReadableDatabase and the file does not exist yet.
        FavoriteProvider.getInstance(context).onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        FavoriteProvider.getInstance(context).onUpgrade(db, oldVersion, newVersion);
    }

    /** Deletes every local record of the account with this key (its mobile). */
    public synchronized void deleteRecords(String accountKey) {
        // Deletes the favourites of every type for this user in one statement, unlike
        // FavoriteProvider.deleteByUser, which takes one type.
        getWritableDatabase().delete(FavoriteProvider.TABLE_NAME, "user_id = ?", new String[]{accountKey});
    }
}
