package com.zenvonix.fragmentnet;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.zenvonix.R;
import com.zenvonix.activity.LoginBase;
import com.zenvonix.activity.LoginInnerActivity;
import com.zenvonix.activity.ModifyUserInfoActivity;
import com.zenvonix.activity.MyAlbumActivity;
import com.zenvonix.activity.MyAppActivity;
import com.zenvonix.activity.MyBabyScoreActivity;
import com.zenvonix.activity.MyFavoriteActivity;
import com.zenvonix.activity.MyPlayHistoryActivity;
import com.zenvonix.util.AdConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginMyTabTest extends LoginBase {

    /** Clicks the row and checks, then starts, the screen it opens. */
    private void opens(int row, Class<? extends Activity> screen) {
        main.findViewById(row).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertNotNull(start(screen, next));
    }

    @Test
    public void e3MeTabShowsTheUserAndOpensEachScreen() {
        loggedIn();
        meTab();
        assertEquals("小明妈妈", ((TextView) main.findViewById(R.id.nick)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.edit_nick).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.level_ico).getVisibility());
        assertTrue(((TextView) main.findViewById(R.id.level)).getText().toString().startsWith("LV"));
        opens(R.id.header_layout, ModifyUserInfoActivity.class);
        opens(R.id.myscore_layout, MyBabyScoreActivity.class);
        opens(R.id.myfavorite_layout, MyFavoriteActivity.class);
        opens(R.id.playhistory_layout, MyPlayHistoryActivity.class);
        opens(R.id.myalbum_layout, MyAlbumActivity.class);
        opens(R.id.about_layout, MyAppActivity.class);
    }

    @Test
    public void loggedOutHeaderOpensLoginAndHidesLevelAndLogout() {
        meTab();
        assertEquals(View.GONE, main.findViewById(R.id.level).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.edit_nick).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.exit_layout).getVisibility());
        opens(R.id.header_layout, LoginInnerActivity.class);
    }

    @Test
    public void e4LogoutAfterConfirmClearsTheSession() {
        loggedIn();
        meTab();
        main.findViewById(R.id.exit_layout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(AdConfig.isLoggedIn());
        main.findViewById(R.id.exit_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(AdConfig.isLoggedIn());
        assertEquals("", AdConfig.getUserId());
        assertEquals("未登录，点击登录享更多功能", ((TextView) main.findViewById(R.id.nick)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.exit_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.level).getVisibility());
    }
}
