/*
 * Exercises the favourites screen for my own list and for another user's. My list can be reversed,
 * played one at a time or all together, have a row deleted and be cleared. Each step is checked in
 * the adapter, in MusicPlayer and by asking the server's favourite status. Reloads come from the
 * "com.zenvonix.favorite_list_changed" broadcast. One test holds the AsyncTask executor to show
 * that a reload does not rebind rows already shown, and another sends two deletes back to back.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FavMyFavoriteTest extends FavScreens {

    private MyFavoriteActivity openFromMeTab() {
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        ((RadioButton) main.findViewById(R.id.main_bottom_rb_me)).performClick();
        // Lets the me tab's views appear before its favourites entry is clicked.
        settle();
        click(main, R.id.myfavorite_layout);
        return next(main, MyFavoriteActivity.class);
    }

    /** My favourites list, reverse, play one, play all, delete one, clear all. */
    @Test
    public void myFavoritesListReversePlayDeleteClear() {
        login(ME);
        MyFavoriteActivity favorites = openFromMeTab();
        RecyclerView list = favorites.findViewById(R.id.my_recyclerview);
        // Seed data is two favoured stories.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("小星星", text(row(list, 0), R.id.song_title));

        // The order button reverses the list, so the other story comes first.
        click(favorites, R.id.order);
        assertEquals("小兔子找萝卜", text(row(list, 0), R.id.song_title));

        // After the reversal, row 1 is story 14. Clicking it opens the player and makes story 14
        // the current audio.
        click(row(list, 1));
        Intent play = shadowOf(favorites).getNextStartedActivity();
        assertEquals(PlayingActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(14, MusicPlayer.getCurrentAudioId());

        // Play all starts the player with gid "1", the story now in row 0, and queues both
        // stories.
        click(favorites, R.id.play_all_layout);
        assertEquals("1", shadowOf(favorites).getNextStartedActivity().getStringExtra("gid"));
        assertEquals(2, MusicPlayer.getPlaylistSize());

        // Deleting a row needs no confirmation, unlike clear all, and it cancels story 1 on the
        // server.
        click(row(list, 0).findViewById(R.id.my_delete));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("n", ask(ApiUrls.getFavoriteStatusUrl(ME, 1, 0)));

        // Clear all asks first, and the positive button removes the remaining story 14.
        click(favorites, R.id.clear_all);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("n", ask(ApiUrls.getFavoriteStatusUrl(ME, 14, 0)));
        // Clearing the stories keeps the album favourite.
        assertEquals("y", ask(ApiUrls.getFavoriteStatusUrl(ME, 0, 3)));
    }

    /** Another user's favourites: no clear, the title names them, and rows open the more menu. */
    @Test
    public void anotherUsersFavoritesAreReadOnly() {
        login(OTHER);
        Intent intent = new Intent(app, MyFavoriteActivity.class);
        intent.putExtra("personalmobile", ME);
        intent.putExtra("personalname", "小明妈妈");
        MyFavoriteActivity favorites = start(MyFavoriteActivity.class, intent);
        assertEquals("小明妈妈 收藏的故事", text(favorites.findViewById(android.R.id.content), R.id.toolbar_title));
        assertEquals(View.GONE, favorites.findViewById(R.id.clear_all).getVisibility());
        RecyclerView list = favorites.findViewById(R.id.my_recyclerview);
        // On another user's list, my_delete opens the more menu, and ME's favourite of story 14
        // stays "y".
        click(row(list, 0).findViewById(R.id.my_delete));
        assertTrue(favorites.getSupportFragmentManager().findFragmentByTag("morefragment") instanceof MoreFragment);
        assertEquals("y", ask(ApiUrls.getFavoriteStatusUrl(ME, 14, 0)));
    }

    /** A favourite added elsewhere (favorite_list_changed) reloads my open list. */
    @Test
    public void favoriteListChangedReloadsMyList() {
        login(ME);
        MyFavoriteActivity favorites = openFromMeTab();
        // Adds story 5 on the server only. The broadcast is what tells the open screen.
        ask(ApiUrls.getFavoriteAddUrl(ME, 5, 0));
        app.sendBroadcast(new Intent("com.zenvonix.favorite_list_changed"));
        settle();
        RecyclerView list = favorites.findViewById(R.id.my_recyclerview);
        assertEquals(3, list.getAdapter().getItemCount());
        // The new favourite shows first, making three rows.
        assertEquals("狐狸和葡萄", text(row(list, 0), R.id.song_title));
    }

    /** Logged out, the screen shows the login prompt and no list. */
    @Test
    public void loggedOutShowsTheLoginPrompt() {
        // No login here, so the test depends on there being no saved session.
        MyFavoriteActivity favorites = start(MyFavoriteActivity.class, new Intent(app, MyFavoriteActivity.class));
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.nologin_layout).getVisibility());
        assertEquals(View.GONE, favorites.findViewById(R.id.main_layout).getVisibility());
    }

    /** A reload while the list is shown (here after a favourite was cancelled elsewhere) changes no shown row. */
    @Test
    public void reloadWhileTheListIsShownChangesNoShownRow() {
        login(ME);
        MyFavoriteActivity favorites = openFromMeTab();
        RecyclerView list = favorites.findViewById(R.id.my_recyclerview);
        // Row 1 is taken before the reload, and it is expected to be story 1.
        View second = row(list, 1);
        // Cancels story 1 on the server only, so the screen still lists two rows.
        ask(ApiUrls.getFavoriteCancelUrl(ME, 1, 0));
        // The reload's request is held, then run while the list still shows two rows.
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask is collected in held until it is run by hand below.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        app.sendBroadcast(new Intent("com.zenvonix.favorite_list_changed"));
        ShadowLooper.idleMainLooper();
        for (Runnable task : new ArrayList<>(held)) task.run();
        // The old row still opens story 1, so the reload did not rebind it.
        second.performClick();
        assertEquals("1", shadowOf(favorites).getNextStartedActivity().getStringExtra("gid"));
        settle();
        // After settling, the list drops to one row.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** Two rows deleted before the first reply comes: each reply removes its own song. */
    @Test
    public void twoQuickDeletesRemoveBothSongs() {
        login(ME);
        MyFavoriteActivity favorites = openFromMeTab();
        RecyclerView list = favorites.findViewById(R.id.my_recyclerview);
        // No settle between the two clicks, so both deletes are sent before either reply arrives.
        row(list, 0).findViewById(R.id.my_delete).performClick();
        row(list, 1).findViewById(R.id.my_delete).performClick();
        settle();
        assertEquals(0, list.getAdapter().getItemCount());
        // Story 1, the first row, is cancelled on the server as well.
        assertEquals("n", ask(ApiUrls.getFavoriteStatusUrl(ME, 1, 0)));
    }
}
