/*
 * Exercises the play history screen, which lists stories the user played. It can play one or all
 * of them, delete one and clear them all, and each step is checked in the adapter, in MusicPlayer
 * and in the server's history JSON. Another user's history is read-only. A logged-out screen shows
 * a login prompt, and the "com.zenvonix.userloginchanged" broadcast makes it load. That same
 * broadcast triggers the held reload test, and the last tests cover opening offline and two
 * deletes sent back to back.
 */
package com.zenvonix.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;

import com.zenvonix.R;
import com.zenvonix.fragment.MoreFragment;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.service.MusicPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FavPlayHistoryTest extends FavScreens {

    private MyPlayHistoryActivity openFromMeTab() {
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        ((RadioButton) main.findViewById(R.id.main_bottom_rb_me)).performClick();
        // Lets the me tab's views appear before its history entry is clicked.
        settle();
        click(main, R.id.playhistory_layout);
        return next(main, MyPlayHistoryActivity.class);
    }

    /** My play history lists, plays one, plays all, deletes one and clears. */
    @Test
    public void playHistoryListPlayDeleteClear() {
        login(ME);
        MyPlayHistoryActivity history = openFromMeTab();
        RecyclerView list = history.findViewById(R.id.my_recyclerview);
        assertEquals(3, list.getAdapter().getItemCount());
        // The count label shows the number of rows in this fixed text format.
        assertEquals("(共 3 个)", text(history.findViewById(android.R.id.content), R.id.play_all_number));

        click(row(list, 1));
        Intent play = shadowOf(history).getNextStartedActivity();
        assertEquals(PlayingActivity.class.getName(), play.getComponent().getClassName());
        // Row 1 is story 9. It is passed as the string extra "gid" and becomes the current audio.
        assertEquals("9", play.getStringExtra("gid"));
        assertEquals(9, MusicPlayer.getCurrentAudioId());

        click(history, R.id.play_all_layout);
        // Play all starts from row 0, story 16, and queues all three stories.
        assertEquals("16", shadowOf(history).getNextStartedActivity().getStringExtra("gid"));
        assertEquals(3, MusicPlayer.getPlaylistSize());

        click(row(list, 0).findViewById(R.id.my_delete));
        assertEquals(2, list.getAdapter().getItemCount());
        // The server's history JSON no longer has story 16, matched by its quoted song_id field.
        assertFalse(ask(ApiUrls.playHistoryUrl(ME)).contains("\"song_id\":\"16\""));

        click(history, R.id.clear_all);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(0, list.getAdapter().getItemCount());
        // Clearing leaves the server's history as an empty content array.
        assertTrue(ask(ApiUrls.playHistoryUrl(ME)).contains("\"content\":[]"));
    }

    /** Another user's history is read-only: no clear, and each row opens the more menu. */
    @Test
    public void anotherUsersHistoryIsReadOnly() {
        login(OTHER);
        Intent intent = new Intent(app, MyPlayHistoryActivity.class);
        intent.putExtra("personalmobile", ME);
        intent.putExtra("personalname", "小明妈妈");
        MyPlayHistoryActivity history = start(MyPlayHistoryActivity.class, intent);
        assertEquals("小明妈妈 最近在听的", text(history.findViewById(android.R.id.content), R.id.toolbar_title));
        assertEquals(View.GONE, history.findViewById(R.id.clear_all).getVisibility());
        RecyclerView list = history.findViewById(R.id.my_recyclerview);
        // On another user's history, my_delete opens the more menu and the list keeps all three
        // rows.
        click(row(list, 0).findViewById(R.id.my_delete));
        assertTrue(history.getSupportFragmentManager().findFragmentByTag("morefragment") instanceof MoreFragment);
        assertEquals(3, list.getAdapter().getItemCount());
    }

    /** Without a session the screen asks for a login, and a login shows the list. */
    @Test
    public void loggedOutShowsLoginThenTheListAfterLogin() {
        MyPlayHistoryActivity history = start(MyPlayHistoryActivity.class, new Intent(app, MyPlayHistoryActivity.class));
        assertEquals(View.VISIBLE, history.findViewById(R.id.nologin_layout).getVisibility());
        // The login click only records an intent, so the test logs in directly and sends the
        // broadcast the screen listens for.
        click(history, R.id.login);
        assertEquals(LoginInnerActivity.class.getName(),
                shadowOf(history).getNextStartedActivity().getComponent().getClassName());
        login(ME);
        app.sendBroadcast(new Intent("com.zenvonix.userloginchanged"));
        settle();
        assertEquals(View.GONE, history.findViewById(R.id.nologin_layout).getVisibility());
        assertEquals(3, ((RecyclerView) history.findViewById(R.id.my_recyclerview)).getAdapter().getItemCount());
    }

    /** A reload while the list is shown (here after a play was deleted elsewhere) changes no shown row. */
    @Test
    public void reloadWhileTheListIsShownChangesNoShownRow() {
        login(ME);
        MyPlayHistoryActivity history = start(MyPlayHistoryActivity.class, new Intent(app, MyPlayHistoryActivity.class));
        RecyclerView list = history.findViewById(R.id.my_recyclerview);
        View third = row(list, 2);
        // Deletes story 2, the third row, on the server only.
        ask(ApiUrls.deletePlayHistoryUrl(ME, 2));
        // The reload's request is held, then run while the list still shows three rows.
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask is collected in held until it is run by hand below.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        app.sendBroadcast(new Intent("com.zenvonix.userloginchanged"));
        ShadowLooper.idleMainLooper();
        for (Runnable task : new ArrayList<>(held)) task.run();
        third.performClick();
        // The third row still opens story 2, so the reload did not rebind it.
        assertEquals("2", shadowOf(history).getNextStartedActivity().getStringExtra("gid"));
        settle();
        // After settling, the reload's reply leaves two rows.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /** Opened offline no list loads; play all, once the network is back, plays nothing. */
    @Test
    public void playAllAfterOpeningOfflinePlaysNothing() {
        login(ME);
        offline();
        MyPlayHistoryActivity history = start(MyPlayHistoryActivity.class, new Intent(app, MyPlayHistoryActivity.class));
        // The network comes back, but the screen is not reloaded, so its list stays empty.
        online();
        click(history, R.id.play_all_layout);
        // Play all with an empty list starts no player.
        assertNull(shadowOf(history).getNextStartedActivity());
    }

    /** Two rows deleted before the first reply comes: each reply removes its own story. */
    @Test
    public void twoQuickDeletesRemoveBothStories() {
        login(ME);
        MyPlayHistoryActivity history = start(MyPlayHistoryActivity.class, new Intent(app, MyPlayHistoryActivity.class));
        RecyclerView list = history.findViewById(R.id.my_recyclerview);
        // Rows 1 and 2 are deleted with no settle between them, so both requests are sent before
        // either reply arrives.
        row(list, 1).findViewById(R.id.my_delete).performClick();
        row(list, 2).findViewById(R.id.my_delete).performClick();
        settle();
        assertEquals(1, list.getAdapter().getItemCount());
        // Only row 0 is left, and the count label follows the adapter.
        assertEquals("(共 1 个)", text(history.findViewById(android.R.id.content), R.id.play_all_number));
    }
}
