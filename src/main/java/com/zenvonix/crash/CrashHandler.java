/*
 * Handles uncaught exceptions by releasing the local music provider and killing the process. It
 * schedules a relaunch of MainActivity unless the last saved restart was under ten seconds ago.
 * The previous default handler is captured in the constructor, so the instance must be built
 * before it is installed as the default. That captured handler is called only when the throwable
 * is null.
 */
package com.zenvonix.crash;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.zenvonix.MainApplication;
import com.zenvonix.activity.MainActivity;
import com.zenvonix.provider.LocalMusicProvider;
import com.zenvonix.util.CrashTimeStore;

import java.io.File;
import java.io.PrintWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "UnceHandler";
    private Thread.UncaughtExceptionHandler defaultHandler;
    
    private MainApplication app;

    public CrashHandler(MainApplication app) {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.app = app;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Any non-null throwable takes the restart path. A null throwable with no previous handler
        // takes it too.
        if (!hasError(ex) && defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            // wait one second
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            
            LocalMusicProvider provider = LocalMusicProvider.getInstance(app);
            provider.release();

            Intent intent = new Intent(app.getApplicationContext(), MainActivity.class);
            long now =  System.currentTimeMillis();
            long last_crash_time = CrashTimeStore.getInstance(app.getApplicationContext()).getLastRestartTime();
            if( now - last_crash_time < 10000){//restarted less than 10 seconds ago: exit without scheduling another restart
                android.os.Process.killProcess(android.os.Process.myPid());
            } else {
                // FLAG_UPDATE_CURRENT reuses any pending intent with request code 0, and the alarm
                // fires 300 ms from now. The restart time is saved before the kill, so a second
                // crash within 10000 ms of it just exits.
                PendingIntent restartIntent = PendingIntent.getActivity(app.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager mgr = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
                mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300, restartIntent);
                CrashTimeStore.getInstance(MainApplication.appContext).saveRestartTime();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

    private void writeLog(Throwable ex) {
        // Each call writes one file under zenvonix/log on external storage, named by the current
        // time in milliseconds, and creates the folder first if it is missing.
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zenvonix/log";
        File dirFile = new File(filePath);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        try {
            PrintWriter pw = new PrintWriter(filePath + "/" + System.currentTimeMillis() + "_error.log");
            ex.printStackTrace(pw);
            pw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean hasError(Throwable ex) {
        return ex != null;
    }
}
