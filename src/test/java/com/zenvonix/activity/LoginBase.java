package com.zenvonix.activity;

import android.content.Intent;
import android.widget.RadioButton;

import cn.smssdk.SMSSDK;

import com.zenvonix.AppTest;
import com.zenvonix.R;
import com.zenvonix.fragmentnet.MyFragment;
import com.zenvonix.util.AdConfig;

import org.junit.Before;

import java.util.concurrent.Callable;

/** Base of the login and me-tab tests: a fresh session each test, and a wait for slow steps. */
public abstract class LoginBase extends AppTest {

    public static final String PHONE = "13800000001";

    @Before
    public void freshSession() {
        // The session keeps the context of the first init; each test has a new application.
        AdConfig.init(app);
        // The SMS stand-in's handlers outlive the screens of earlier tests, which are not destroyed.
        SMSSDK.unregisterAllEventHandler();
    }

    /** Settles until the condition holds (the first requests of a run can take a second or two). */
    protected void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 50 && !condition.call(); i++) {
            settle();
        }
    }

    /** The session as LoginActivity saves it for the seed's first user. */
    protected void loggedIn() {
        AdConfig.saveUserInfo(true, PHONE, "http://127.0.0.1:8765/img/head/" + PHONE + ".png", "小明妈妈", "每天一个故事", "5", "1200");
    }

    protected MainActivity main;

    /** MainActivity, as LoginActivity opens it, on its me tab. */
    protected MyFragment meTab() {
        main = start(MainActivity.class, new Intent(app, MainActivity.class));
        ((RadioButton) main.findViewById(R.id.main_bottom_rb_me)).performClick();
        settle();
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyFragment) {
                return (MyFragment) f;
            }
        }
        throw new AssertionError("no me tab");
    }
}
