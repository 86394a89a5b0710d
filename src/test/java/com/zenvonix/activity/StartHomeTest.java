package com.zenvonix.activity;

import android.content.Intent;

import com.zenvonix.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartHomeTest extends AppTest {

    /** A2: Back on the main screen goes to the home screen. */
    @Test
    public void backOnMainGoesHome() {
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        main.onBackPressed();
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
