package com.zenvonix.service;

import android.os.Binder;

/**
 * The binder MediaService hands to the screens that bind it. The service runs in the app's own
 * process, so the binder simply gives access to it; MusicPlayer keeps it in its static field.
 */
public class PlayerBinder extends Binder {

    private final MediaService service;

    public PlayerBinder(MediaService service) {
        this.service = service;
    }

    public MediaService getService() {
        return service;
    }
}
