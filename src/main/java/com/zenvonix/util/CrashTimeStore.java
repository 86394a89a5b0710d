package com.zenvonix.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the time of the last restart after a crash, so that CrashHandler restarts the app at most
 * once in 10 seconds.
 */
public class CrashTimeStore {

    private static final String PREFS = "crash";
    private static final String KEY_LAST_RESTART = "last_restart_time";
    private static CrashTimeStore instance;

    private final SharedPreferences prefs;

    private CrashTimeStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized CrashTimeStore getInstance(Context context) {
        if (instance == null) {
            instance = new CrashTimeStore(context);
        }
        return instance;
    }

    public long getLastRestartTime() {
        return prefs.getLong(KEY_LAST_RESTART, 0);
    }

    /** Written synchronously: the process is killed right after. */
    public void saveRestartTime() {
        prefs.edit().putLong(KEY_LAST_RESTART, System.currentTimeMillis()).commit();
    }
}
