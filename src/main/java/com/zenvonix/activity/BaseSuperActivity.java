package com.zenvonix.activity;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

/**
 * Root of every screen: an AppCompatActivity, so that the screens get the support action bar
 * (setSupportActionBar, getSupportActionBar) and the support fragment manager. BaseActivity adds
 * the player binding and the broadcasts on top of it; the login screens extend it directly.
 * A new intent and an activity result are handed on to dispatchNewIntent and dispatchResult,
 * which a screen overrides to pass them to its fragments.
 */
public class BaseSuperActivity extends AppCompatActivity {

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        dispatchNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        dispatchResult(data);
    }

    public void dispatchNewIntent(Intent intent) {
    }

    public void dispatchResult(Intent intent) {
    }
}
