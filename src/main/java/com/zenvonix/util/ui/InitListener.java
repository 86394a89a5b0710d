package com.zenvonix.util.ui;

import android.content.Context;
import android.widget.Toast;

/**
 * Handed to ToastUtil.init: makes the toast that ToastUtil shows for a message.
 */
public class InitListener {

    public Toast onCreateToast(Context context, String message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }
}
