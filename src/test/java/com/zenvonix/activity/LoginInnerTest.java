/*
 * Exercises the in-app login screen that other screens open when a login is needed, and checks
 * that the screen which asked for it refreshes afterwards. loginFrom takes the intent the asking
 * activity started and checks that it targets LoginInnerActivity. It then fills the SMS form with
 * LoginSmsTest.login and settles until the login screen finishes. The last two tests stop the
 * server so that login fails, then start it again on port 8765 for the tests that follow.
 */
package com.zenvonix.activity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenvonix.R;
import com.zenvonix.stubserver.StubServer;
import com.zenvonix.util.AdConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginInnerTest extends LoginBase {

    private void loginFrom(android.app.Activity asker) throws Exception {
        Intent next = shadowOf(asker).getNextStartedActivity();
        assertEquals(LoginInnerActivity.class.getName(), next.getComponent().getClassName());
        LoginInnerActivity inner = start(LoginInnerActivity.class, next);
        LoginSmsTest.login(inner, PHONE, null);
        // Finishing shows the login went through; the extra settle lets the asking screen run its
        // refresh.
        until(() -> inner.isFinishing());
        settle();
    }

    @Test
    public void innerLoginFromTheMeTabRefreshesIt() throws Exception {
        meTab();
        TextView nick = main.findViewById(R.id.nick);
        assertEquals("未登录，点击登录享更多功能", nick.getText().toString());
        // Tapping the header while logged out opens the inner login rather than the profile.
        main.findViewById(R.id.header_layout).performClick();
        loginFrom(main);
        assertTrue(AdConfig.isLoggedIn());
        assertEquals("小明妈妈", nick.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.exit_layout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.level).getVisibility());
    }

    @Test
    public void innerLoginRefreshesTheScreenThatNeededIt() throws Exception {
        // Logged out, favorites shows its no-login layout, whose login button starts the inner
        // login.
        MyFavoriteActivity favorites = start(MyFavoriteActivity.class, new Intent(app, MyFavoriteActivity.class));
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.nologin_layout).getVisibility());
        favorites.findViewById(R.id.login).performClick();
        loginFrom(favorites);
        assertEquals(View.GONE, favorites.findViewById(R.id.nologin_layout).getVisibility());
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.main_layout).getVisibility());
        assertTrue(favorites.getSupportFragmentManager().findFragmentById(R.id.myfavorite_frame) != null);
    }

    @Test
    public void backDuringAFailingLoginShowsNoDialog() throws Exception {
        server.stop();
        LoginInnerActivity inner = start(LoginInnerActivity.class, new Intent(app, LoginInnerActivity.class));
        LoginSmsTest.login(inner, PHONE, null);
        // Back is pressed before the failure arrives; the settles let that failure reach the
        // finished screen, which must show no dialog.
        inner.onBackPressed();
        for (int i = 0; i < 3; i++) {
            settle();
        }
        assertNull(ShadowDialog.getLatestDialog());
        // The server is started again so that later tests can reach it.
        server = StubServer.start(8765);
    }

    @Test
    public void retryAfterAServerErrorLogsInOnce() throws Exception {
        server.stop();
        LoginInnerActivity inner = start(LoginInnerActivity.class, new Intent(app, LoginInnerActivity.class));
        LoginSmsTest.login(inner, PHONE, null);
        until(() -> ShadowDialog.getLatestDialog() != null);
        server = StubServer.start(8765);
        // Advancing 61 seconds ends the get-code countdown, so a fresh code can be requested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        int before = LoginSmsTest.logins();
        LoginSmsTest.login(inner, PHONE, null);
        until(() -> inner.isFinishing());
        settle();
        // The server's login count rises by exactly one, so the retry did not also replay the
        // failed attempt.
        assertEquals(before + 1, LoginSmsTest.logins());
    }
}
