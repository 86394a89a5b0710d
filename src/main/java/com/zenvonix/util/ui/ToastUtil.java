/*
 * Builds each toast through the stored InitListener and shows it, at once when the caller is on
 * the main thread and otherwise by posting to a Handler bound to the main looper. init sets the
 * static context and listener that show reads; before init, show falls back to
 * MainApplication.appContext and the default InitListener.
 */
package com.zenvonix.util.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenvonix.MainApplication;

/**
 * The app's one toast: show(String) from any thread, shown on the main thread with the
 * application context. MainApplication calls init once at start.
 */
public class ToastUtil {

    private static Context appContext;
    private static InitListener listener = new InitListener();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void init(Context context, InitListener initListener) {
        appContext = context.getApplicationContext();
        if (initListener != null) {
            // A null listener keeps the one already set, so a later init(context) does not drop a
            // custom listener.
            listener = initListener;
        }
    }

    public static void init(Context context) {
        init(context, null);
    }

    public static void show(final String message) {
        final Context context = appContext != null ? appContext : MainApplication.appContext;
        if (context == null || message == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.onCreateToast(context, message).show();
        } else {
            // The context and message are captured as finals, so the posted toast uses the values
            // from the moment of the call.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCreateToast(context, message).show();
                }
            });
        }
    }
}
