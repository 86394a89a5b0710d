/*
 * Drives the per-story "more" menu on an album screen. more() opens the menu from the first story
 * row's button and returns the menu's list, and choose() taps one row of it. Logged out, rows 0
 * and 1 both lead to LoginInnerActivity. Logged in, rows 0 to 4 favourite the story on the local
 * server, open MyAlbumActivity, add the story to the play queue once, fill the share sheet's
 * arguments and open the album's detail screen.
 */
package com.zenvonix.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.zenvonix.R;
import com.zenvonix.activity.LoginInnerActivity;
import com.zenvonix.activity.MyAlbumActivity;
import com.zenvonix.activity.OneSeriesDetailActivity;
import com.zenvonix.activity.PlayBase;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.service.MusicPlayer;
import com.zenvonix.util.AdConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

public class PlayMoreTest extends PlayBase {

    /** Opens the "more" menu of the album's first story, as its row's menu button does. */
    private RecyclerView more() {
        RecyclerView songs = album.findViewById(R.id.recyclerview);
        // The album's first story sits at adapter position 1, not 0.
        tap(row(songs, 1).findViewById(R.id.popup_menu));
        settle();
        MoreFragment menu = (MoreFragment) album.getSupportFragmentManager().findFragmentByTag("morefragment");
        return menu.getView().findViewById(R.id.pop_list);
    }

    private void choose(int row) {
        tap(row(more(), row));
        settle();
    }

    @Test
    public void favouriteAndMyAlbumNeedLogin() {
        openAlbum("1");
        choose(0);
        next(album, LoginInnerActivity.class);
        choose(1);
        next(album, LoginInnerActivity.class);
    }

    @Test
    public void menuFavouritesQueuesSharesAndOpensTheAlbum() {
        AdConfig.init(app);
        // The logged-in account uses the same number that the favourite-status query below is
        // built with.
        AdConfig.saveUserInfo(true, "13800000002", "", "", "", "0", "0");
        openAlbum("1");
        choose(0);
        // Reads the favourite flag back from the server for story 1, so the check covers the
        // stored state and not only the toast.
        assertEquals("y", ApiClient.getString(ApiUrls.getFavoriteStatusUrl("13800000002", 1, 0)));
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());

        choose(1);
        assertEquals("1", next(album, MyAlbumActivity.class).getStringExtra("gsid"));

        choose(2);
        assertEquals("加入播放列表,成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, MusicPlayer.getPlaylistSize());
        // A second add of the same story is refused with a toast.
        choose(2);
        assertEquals("已在播放列表中", ShadowToast.getTextOfLatestToast());

        choose(3);
        Bundle share = album.getSupportFragmentManager().findFragmentByTag("shareframent").getArguments();
        assertEquals("http://127.0.0.1:8765/img/story/1.png", share.getString("pic"));
        assertEquals("http://127.0.0.1:8765/audio/1.wav", share.getString("mp3url"));
        // The share text is the story's duration, 03:17.
        assertEquals("03:17", share.getString("text"));

        choose(4);
        assertEquals("1", next(album, OneSeriesDetailActivity.class).getStringExtra("sid"));
    }
}
