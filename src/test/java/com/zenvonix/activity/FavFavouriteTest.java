/*
 * Drives the favourite heart on the player, on the album screen and in a more menu. Each toggle is
 * checked by asking the favourite-status URL from ApiUrls, which answers "y" or "n". Calls here
 * pass a story id and then an album id, with 0 in whichever slot does not apply. The logged-out
 * test opens both screens while logged in and clears the session afterwards, so the hearts see no
 * user.
 */
package com.zenvonix.activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.zenvonix.R;
import com.zenvonix.fragment.MoreFragment;
import com.zenvonix.net.ApiUrls;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class FavFavouriteTest extends FavScreens {

    /** The player opened from my play history's second row (story 9). */
    private PlayingActivity playFromHistory() {
        MyPlayHistoryActivity history = start(MyPlayHistoryActivity.class, new Intent(app, MyPlayHistoryActivity.class));
        // Row 1 is the second history row. The status checks below expect it to be story 9.
        click(row((RecyclerView) history.findViewById(R.id.my_recyclerview), 1));
        return next(history, PlayingActivity.class);
    }

    /** The player's heart adds the playing story to my favourites and cancels it. */
    @Test
    public void playerFavouritesAndCancelsTheStory() {
        login(ME);
        PlayingActivity player = playFromHistory();
        // The story starts out as not favoured, so each click shows up as a flip between "n" and
        // "y".
        assertEquals("n", ask(ApiUrls.getFavoriteStatusUrl(ME, 9, 0)));
        click(player, R.id.playing_fav);
        assertEquals("y", ask(ApiUrls.getFavoriteStatusUrl(ME, 9, 0)));
        click(player, R.id.playing_fav);
        assertEquals("n", ask(ApiUrls.getFavoriteStatusUrl(ME, 9, 0)));
    }

    /** The album screen's heart adds the album to my favourites and cancels it. */
    @Test
    public void albumScreenFavouritesAndCancelsTheAlbum() {
        login(ME);
        Intent intent = new Intent(app, OneSeriesDetailActivity.class);
        // The album id is passed as the string extra "sid", not as an int.
        intent.putExtra("sid", "1");
        OneSeriesDetailActivity album = start(OneSeriesDetailActivity.class, intent);
        click(album, R.id.fav_layout);
        assertEquals("y", ask(ApiUrls.getFavoriteStatusUrl(ME, 0, 1)));
        click(album, R.id.fav_layout);
        assertEquals("n", ask(ApiUrls.getFavoriteStatusUrl(ME, 0, 1)));
    }

    /** The more menu of a story on another user's list puts it among my favourites. */
    @Test
    public void moreMenuFavouritesTheStory() {
        login(OTHER);
        Intent intent = new Intent(app, MyPlayHistoryActivity.class);
        intent.putExtra("personalmobile", ME);
        MyPlayHistoryActivity history = start(MyPlayHistoryActivity.class, intent);
        // On another user's list, a row's my_delete button opens the more menu instead of deleting
        // anything.
        click(row((RecyclerView) history.findViewById(R.id.my_recyclerview), 0).findViewById(R.id.my_delete));
        MoreFragment more = (MoreFragment) history.getSupportFragmentManager().findFragmentByTag("morefragment");
        // Tapping the menu's first entry should favour story 16 from row 0. It is checked under
        // OTHER, the logged-in user, not ME, whose list is shown.
        click(row((RecyclerView) more.getView().findViewById(R.id.pop_list), 0));
        assertEquals("y", ask(ApiUrls.getFavoriteStatusUrl(OTHER, 16, 0)));
    }

    /** Logged out, each heart opens the login screen and changes nothing. */
    @Test
    public void favouritingNeedsLogin() {
        login(ME);
        PlayingActivity player = playFromHistory();
        Intent album = new Intent(app, OneSeriesDetailActivity.class);
        album.putExtra("sid", "3");
        OneSeriesDetailActivity series = start(OneSeriesDetailActivity.class, album);
        // Saves a logged-out session after both screens are already open, so the clicks below run
        // with no user.
        com.zenvonix.util.AdConfig.saveUserInfo(false, "", "", "", "", "0", "0");
        click(player, R.id.playing_fav);
        assertEquals(LoginInnerActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        click(series, R.id.fav_layout);
        assertEquals(LoginInnerActivity.class.getName(), shadowOf(series).getNextStartedActivity().getComponent().getClassName());
        // Album 3 was already a favourite of ME and is still one, so the logged-out click changed
        // nothing on the server.
        assertEquals("y", ask(ApiUrls.getFavoriteStatusUrl(ME, 0, 3)));
        assertNull(shadowOf(player).getNextStartedActivity());
    }
}
