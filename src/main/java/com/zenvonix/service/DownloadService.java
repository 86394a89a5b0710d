package com.zenvonix.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import com.zenvonix.handler.HandlerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the app's update package (the bind Intent's "url") into DOWNLOAD_DIR + APK_NAME while
 * it is bound, and reports the progress in percent on the main thread: -1 on failure, 100 once
 * the whole file is written.
 */
public class DownloadService extends Service {
    public static final String DOWNLOAD_DIR =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/";
    public static final String APK_NAME = "zenvonix.apk";

    private final DownloadBinder binder = new DownloadBinder();
    private Handler handler;
    private OnProgressListener listener;
    private int progress = 0;
    private volatile boolean cancelled = false;

    public interface OnProgressListener {
        void onProgress(int percent);
    }

    public class DownloadBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        handler = HandlerFactory.create(this);
        final String url = intent.getStringExtra("url");
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(url);
            }
        }).start();
        return binder;
    }

    @Override
    public void onDestroy() {
        // Unbound before the end: the download stops and nobody hears of it any more.
        cancelled = true;
        listener = null;
        super.onDestroy();
    }

    /**
     * The listener hears the progress so far at once, since the download may have run ahead of
     * the binding.
     */
    public void setOnProgressListener(OnProgressListener listener) {
        this.listener = listener;
        if (progress != 0) {
            listener.onProgress(progress);
        }
    }

    private void report(final int percent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progress = percent;
                if (listener != null) {
                    listener.onProgress(percent);
                }
            }
        });
    }

    private void download(String url) {
        HttpURLConnection conn = null;
        try {
            new File(DOWNLOAD_DIR).mkdirs();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            long total = conn.getContentLength();
            long done = 0;
            int reported = 0;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(DOWNLOAD_DIR + APK_NAME);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    // 100 is kept for the end, when the file is complete.
                    int percent = total > 0 ? (int) Math.min(99, done * 100 / total) : 0;
                    if (percent > reported) {
                        reported = percent;
                        report(percent);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (!cancelled) {
                report(100);
            }
        } catch (Exception e) {
            report(-1);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
