/*
 * Checks two outcomes on MainActivity. Pressing back on the main screen must start an ACTION_MAIN
 * intent with CATEGORY_HOME. Tapping play when the seeded data holds no stories must start no
 * activity and must not kill the process.
 */
package com.zenvonix.activity;

import android.content.Intent;
import android.os.Process;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenvonix.AppTest;
import com.zenvonix.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartHomeTest extends AppTest {

    /** Back on the main screen goes to the home screen. */
    @Test
    public void backOnMainGoesHome() {
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        main.onBackPressed();
        // getNextStartedActivity removes and returns the oldest intent the activity started, so
        // the intent checked is the first one started after the back press.
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    /** With nothing queued, stored or served, the play button opens nothing and the app keeps running. */
    @Test
    public void playWithNoStoryAnywhereOpensNothing() throws Exception {
        JsonObject data = seed();
        // Replacing the stories array with an empty one before the restart leaves the served data
        // with no story the play button could fall back on.
        data.add("stories", new JsonArray());
        restartWith(data);
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        main.findViewById(R.id.playing).performClick();
        // Several settle rounds let any reply or posted work started by the click finish before
        // the test asserts that nothing opened.
        for (int i = 0; i < 5; i++) {
            settle();
        }
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }
}
