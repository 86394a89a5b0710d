package com.zenvonix.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Makes the handlers that screens use to post work to the UI thread.
 */
public class HandlerFactory {

    /**
     * A handler on the main looper, whatever thread asks for it. The context only names the
     * caller; it is not kept.
     */
    public static Handler create(Context context) {
        return new Handler(Looper.getMainLooper());
    }
}
