/*
 * Drives the album-stories screen through Robolectric. The screen is reached either by tapping the
 * first row of a user's album list (openMyFirstAlbum) or by starting it directly with album id and
 * name extras. Each test logs in as ME first. The tests check what the list shows against what the
 * server returns from ask on the album's stories URL. The offline tests start the screen with no
 * network, so its list never loads, then check that broadcasts, share, play all and clear still
 * behave. The last test sends two deletes before any reply and checks that both take effect.
 */
package com.zenvonix.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.zenvonix.R;
import com.zenvonix.fragment.ShareFragment;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.service.MusicPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FavStoryofmyalbumTest extends FavScreens {

    /** The album screen as my albums' first row opens it. */
    private StoryofmyalbumActivity openMyFirstAlbum(String mobile) {
        // The mobile extra picks whose albums are listed; passing OTHER instead of ME gives the
        // read-only view that anotherUsersAlbumIsReadOnly checks.
        Intent intent = new Intent(app, MyAlbumActivity.class);
        intent.putExtra("personalmobile", mobile);
        MyAlbumActivity albums = start(MyAlbumActivity.class, intent);
        // The album opens from the title area of row 0, not from the row itself; next then returns
        // the stories screen started by that click.
        click(row((RecyclerView) albums.findViewById(R.id.my_recyclerview), 0).findViewById(R.id.middle_title_layout));
        return next(albums, StoryofmyalbumActivity.class);
    }

    /** An album's stories: list, reverse, play one, play all, share, delete one, clear. */
    @Test
    public void albumStoriesListReversePlayShareDeleteClear() {
        login(ME);
        StoryofmyalbumActivity album = openMyFirstAlbum(ME);
        RecyclerView list = album.findViewById(R.id.my_recyclerview);
        // The seeded first album holds two stories, so the count label shows 2 before anything
        // changes.
        assertEquals("(共2个)", text(album.findViewById(android.R.id.content), R.id.play_all_number));
        assertEquals("小兔子找萝卜", text(row(list, 0), R.id.song_title));

        // After the order toggle the other story is at the top, so the list is reversed in place.
        click(album, R.id.order);
        assertEquals("两只老虎", text(row(list, 0), R.id.song_title));

        // After reversing, row 1 is the story with gid 1; tapping it starts the player screen and
        // makes it the current audio.
        click(row(list, 1));
        assertEquals("1", shadowOf(album).getNextStartedActivity().getStringExtra("gid"));
        assertEquals(1, MusicPlayer.getCurrentAudioId());

        // Play all queues both stories and opens the player at gid 13, the story now at the top,
        // so it follows the displayed, reversed order.
        click(album, R.id.play_all_layout);
        assertEquals("13", shadowOf(album).getNextStartedActivity().getStringExtra("gid"));
        assertEquals(2, MusicPlayer.getPlaylistSize());

        click(album, R.id.share);
        assertTrue(album.getSupportFragmentManager().findFragmentByTag("shareframent") instanceof ShareFragment);

        // Row 0 is still the reversed first story; deleting it must shrink the adapter and also
        // drop the story from the server's copy of the album.
        click(row(list, 0).findViewById(R.id.my_delete));
        assertEquals(1, list.getAdapter().getItemCount());
        assertFalse(ask(ApiUrls.getMyalbumStoriesUrl("1")).contains("两只老虎"));

        // Clear asks first; only the dialog's positive button empties the list and the album on
        // the server.
        click(album, R.id.clear_all);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(ask(ApiUrls.getMyalbumStoriesUrl("1")).contains("\"content\":[]"));
    }

    /** Renaming: the owner's header line opens the rename screen, and the new name becomes the title. */
    @Test
    public void renameFromTheHeaderRetitlesTheAlbum() {
        login(ME);
        StoryofmyalbumActivity album = openMyFirstAlbum(ME);
        // The desc line opens the owner's rename screen; its intent is kept so the result can be
        // delivered back against it.
        click(album, R.id.desc);
        Intent renameIntent = shadowOf(album).getNextStartedActivity();
        AddMyalbumActivity rename = start(AddMyalbumActivity.class, renameIntent);
        assertEquals("宝宝最爱", text(rename.findViewById(android.R.id.content), R.id.name));
        ((EditText) rename.findViewById(R.id.name)).setText("午睡故事");
        // Saving sets a result code and intent on the rename screen, which receiveResult then
        // hands to the album screen, because the two activities were started separately here.
        shadowOf(rename).clickMenuItem(R.id.menu_sure);
        settle();
        shadowOf(album).receiveResult(renameIntent, shadowOf(rename).getResultCode(), shadowOf(rename).getResultIntent());
        settle();
        assertEquals("午睡故事", text(album.findViewById(android.R.id.content), R.id.toolbar_title));
        // The album list for ME must carry the new name too, so the rename reached the server and
        // not just the title.
        assertTrue(ask(ApiUrls.albumListUrl(ME)).contains("午睡故事"));
    }

    /** Another user's album: no clear or rename, and each row opens the more menu. */
    @Test
    public void anotherUsersAlbumIsReadOnly() {
        login(ME);
        // Opening OTHER's albums while logged in as ME makes the screen read-only.
        StoryofmyalbumActivity album = openMyFirstAlbum(OTHER);
        assertEquals(View.GONE, album.findViewById(R.id.clear_all).getVisibility());
        assertEquals(View.GONE, album.findViewById(R.id.desc).getVisibility());
        // On another user's album the row's delete button opens the more fragment instead of
        // deleting.
        click(row((RecyclerView) album.findViewById(R.id.my_recyclerview), 0).findViewById(R.id.my_delete));
        assertTrue(album.getSupportFragmentManager().findFragmentByTag("morefragment") != null);
    }

    /** Opened offline the list never loads: play broadcasts and share must not touch the missing list. */
    @Test
    public void offlineAlbumSurvivesPlayBroadcastsAndShare() {
        login(ME);
        // With the active network cleared before start, the list never loads.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent intent = new Intent(app, StoryofmyalbumActivity.class);
        // The screen is started directly with the id and name extras, because the albums list
        // would need the network.
        intent.putExtra("myalbumId", "1");
        intent.putExtra("myalbumName", "宝宝最爱");
        StoryofmyalbumActivity album = start(StoryofmyalbumActivity.class, intent);
        // Both player broadcasts arrive while no list exists; the test passes only if the screen
        // handles them without one.
        app.sendBroadcast(new Intent("com.zenvonix.metachanged"));
        app.sendBroadcast(new Intent("com.zenvonix.queuechanged"));
        settle();
        click(album, R.id.share);
        // With nothing loaded, share shows this toast instead of opening the share fragment.
        assertEquals("专辑里还没有内容，分享不了", ShadowToast.getTextOfLatestToast());
    }

    /** Opened offline, then back online: play all plays nothing, and clearing works without the list. */
    @Test
    public void afterOpeningOfflinePlayAllAndClearNeedNoList() {
        login(ME);
        // offline and online wrap start, so the screen is created without data but the later taps
        // run with a connection.
        offline();
        Intent intent = new Intent(app, StoryofmyalbumActivity.class);
        intent.putExtra("myalbumId", "1");
        intent.putExtra("myalbumName", "宝宝最爱");
        StoryofmyalbumActivity album = start(StoryofmyalbumActivity.class, intent);
        online();
        click(album, R.id.play_all_layout);
        // No activity starts, because play all has no stories to play.
        assertNull(shadowOf(album).getNextStartedActivity());
        click(album, R.id.clear_all);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // Clear still reaches the server and resets the count to zero, although the list was never
        // built.
        assertEquals("(共0个)", text(album.findViewById(android.R.id.content), R.id.play_all_number));
        assertTrue(ask(ApiUrls.getMyalbumStoriesUrl("1")).contains("\"content\":[]"));
    }

    /** Two rows deleted before the first reply comes: each reply removes its own story. */
    @Test
    public void twoQuickDeletesRemoveBothStories() {
        login(ME);
        StoryofmyalbumActivity album = openMyFirstAlbum(ME);
        RecyclerView list = album.findViewById(R.id.my_recyclerview);
        // Both rows are clicked with performClick and only then settled, so the second delete goes
        // out before the first reply is handled.
        row(list, 0).findViewById(R.id.my_delete).performClick();
        row(list, 1).findViewById(R.id.my_delete).performClick();
        settle();
        // An empty list proves each reply removed the story it was sent for; the count label
        // follows it to zero.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("(共0个)", text(album.findViewById(android.R.id.content), R.id.play_all_number));
    }
}
