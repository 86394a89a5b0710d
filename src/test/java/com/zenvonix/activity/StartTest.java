/*
 * Follows the first-run path. Application start-up must publish the application as
 * MainApplication.appContext, start MediaService and lead to a login screen with a skip control.
 * Skip then opens MainActivity, whose first shown fragment is a StoryFragment. Clicking all four
 * bottom tabs leaves four fragments, with the story tab's fragment visible again at the end.
 */
package com.zenvonix.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.RadioButton;

import com.zenvonix.AppTest;
import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.fragmentnet.StoryFragment;
import com.zenvonix.service.MediaService;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void startSetsUpTheAppAndOpensLogin() {
        assertSame(app, MainApplication.appContext);
        // The service start is read before any activity is started in this test, so it comes from
        // application start-up and not from a screen.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MediaService.class.getName(), service.getComponent().getClassName());
        LoginActivity login = start(LoginActivity.class, null);
        assertNotNull(login.findViewById(R.id.login_skip));
    }

    @Test
    public void skipOpensMainWithFourTabs() {
        LoginActivity login = start(LoginActivity.class, null);
        login.findViewById(R.id.login_skip).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = start(MainActivity.class, next);
        Fragment story = main.getSupportFragmentManager().findFragmentById(R.id.main_fl_show);
        assertTrue(story instanceof StoryFragment);
        // The story tab is clicked last, so the final visibility check is made on the
        // StoryFragment instance found before the tab clicks.
        for (int tab : new int[] {R.id.main_bottom_rb_erge, R.id.main_bottom_rb_yuer, R.id.main_bottom_rb_me, R.id.main_bottom_rb_story}) {
            ((RadioButton) main.findViewById(tab)).performClick();
            settle();
        }
        // Four fragments for four tabs, one of them the story tab opened a second time, means that
        // returning to a tab adds no new fragment.
        assertEquals(4, main.getSupportFragmentManager().getFragments().size());
        assertTrue(story.isVisible());
    }
}
