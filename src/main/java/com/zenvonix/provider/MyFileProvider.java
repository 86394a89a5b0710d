package com.zenvonix.provider;

import android.support.v4.content.FileProvider;

/**
 * Adds nothing to FileProvider; all of its behaviour comes from the library class.
 */
public class MyFileProvider extends FileProvider {
    public MyFileProvider() {
        super();
    }
}
