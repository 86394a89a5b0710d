package com.zenvonix.activity;

import android.content.Intent;

/**
 * What BaseActivity hands on to the fragments that registered with addListener: the play state
 * (play, pause, track change, queue count), a changed favourite list, a reload of their data, and
 * the login and profile broadcasts.
 */
public interface FragmentCallback {

    void updatePlayState();

    void onFavoriteListChanged();

    void reload();

    void onUserLoginChanged(Intent intent);

    void onUserInfoChanged(Intent intent);
}
