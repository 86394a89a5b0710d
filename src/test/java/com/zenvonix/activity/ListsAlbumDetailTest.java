/*
 * Checks the album detail screen: its header, its paged song lists, playback, and the offline and
 * missing-album cases. albumIntent opens main, taps row 1 of the nursery-rhyme tab's new list and
 * returns the intent that tap started. Each test can therefore start the detail itself, after
 * changing the network or the extras first. songs flips the detail's ViewPager to a page and
 * returns that page's RecyclerView. Each page list holds one item above its songs, so 3 songs give
 * 4 items and 100 songs give 101.
 */
package com.zenvonix.activity;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenvonix.R;
import com.zenvonix.fragmentnet.ErgeNewFragment;
import com.zenvonix.fragmentnet.ListsBase;
import com.zenvonix.service.MusicPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The album detail, reached by a tap on the nursery-rhyme tab's 数字儿歌. */
public class ListsAlbumDetailTest extends ListsBase {

    /**
     * The screen under test; each test assigns it, and songs reads its pager.
     */
    private OneSeriesDetailActivity detail;

    private Intent albumIntent() {
        openMain();
        ErgeNewFragment fresh = page(R.id.main_bottom_rb_erge, R.id.new_tv, ErgeNewFragment.class);
        row(list(fresh), 1).performClick();
        // Only the started intent is needed; main is not driven any further.
        return shadowOf(main).getNextStartedActivity();
    }

    private RecyclerView songs(int page) {
        ViewPager pager = (ViewPager) detail.findViewById(R.id.viewpage);
        // Selecting the page and settling lets the pager build that page before its child is read;
        // the child index is taken to match the page number.
        pager.setCurrentItem(page);
        settle();
        return (RecyclerView) pager.getChildAt(page);
    }

    @Test
    public void headerDescriptionAndOnePageOfSongs() {
        detail = start(OneSeriesDetailActivity.class, albumIntent());
        assertEquals("数字儿歌", ((TextView) detail.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("(共3个)", ((TextView) detail.findViewById(R.id.play_all_number)).getText().toString());
        // With a single page of songs the page dots stay hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.oval_layout).getVisibility());
        RecyclerView list = songs(0);
        // Three songs give four items: item 0 sits above the songs, which start at position 1.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("数鸭子", text(list, 1, R.id.song_title));
        // Row 3 holds the third song, numbered from 1.
        assertEquals("3", text(list, 3, R.id.trackNumber));
        // The description opens as a dialog fragment; settle lets the fragment commit before it is
        // looked up by its tag.
        detail.findViewById(R.id.album_desc).performClick();
        settle();
        DialogFragment desc = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("albumDescFragment");
        assertEquals("边唱边学数数。", ((TextView) desc.getDialog().findViewById(R.id.desc)).getText().toString());
    }

    @Test
    public void playAllThenOneAndTheRowIsMarked() {
        detail = start(OneSeriesDetailActivity.class, albumIntent());
        detail.findViewById(R.id.play_all_layout).performClick();
        settle();
        // Play all queues the album's three song ids in order and opens the player at the first
        // one.
        assertArrayEquals(new long[] {16, 17, 18}, MusicPlayer.getQueue());
        assertEquals("16", shadowOf(detail).getNextStartedActivity().getStringExtra("gid"));
        RecyclerView list = songs(0);
        // Row 2 is the second song, id 17.
        row(list, 2).performClick();
        settle();
        assertEquals(17, MusicPlayer.getCurrentAudioId());
        assertEquals("17", shadowOf(detail).getNextStartedActivity().getStringExtra("gid"));
        // The playing row shows its play-state mark in place of its track number; the other rows
        // keep their numbers.
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.play_state).getVisibility());
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.trackNumber).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.play_state).getVisibility());
    }

    @Test
    public void songsPastAHundredGoToASecondPageWithDots() throws Exception {
        // The album 数字儿歌 gets 120 more songs: 123 in all.
        JsonObject seed = seed();
        JsonArray stories = seed.getAsJsonArray("stories");
        for (int i = 0; i < 120; i++) {
            // Each added story copies the seed's sixteenth story, so it joins the same album; only
            // song_id changes, running from 100 to 219.
            JsonObject s = stories.get(15).getAsJsonObject().deepCopy();
            s.addProperty("song_id", String.valueOf(100 + i));
            stories.add(s);
        }
        // The edited seed goes to restartWith before the detail opens, so the detail's request
        // sees 123 songs.
        restartWith(seed);
        detail = start(OneSeriesDetailActivity.class, albumIntent());
        LinearLayout dots = (LinearLayout) detail.findViewById(R.id.oval_layout);
        assertEquals(View.VISIBLE, dots.getVisibility());
        // 123 songs split at 100 per page give two pages, and so two dots.
        assertEquals(2, dots.getChildCount());
        // Page 0 holds 100 songs plus the item above them: 101.
        assertEquals(101, songs(0).getAdapter().getItemCount());
        RecyclerView second = songs(1);
        // Page 1 holds the remaining 23 songs plus one item: 24. Its first song is numbered 101,
        // continuing the count from page 0.
        assertEquals(24, second.getAdapter().getItemCount());
        assertEquals("101", text(second, 1, R.id.trackNumber));
        // With page 1 shown, the second dot carries the chosen drawable, compared by the resource
        // each drawable was created from.
        assertEquals(shadowOf(detail.getResources().getDrawable(R.drawable.oval_choose)).getCreatedFromResId(),
                shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());
    }

    @Test
    public void offlineDetailOnlyToasts() {
        // The intent is taken while still online, because albumIntent needs main's list; only then
        // is the network cut.
        Intent intent = albumIntent();
        offline();
        detail = start(OneSeriesDetailActivity.class, intent);
        assertEquals("无网络，请检查您的手机能否上网", ShadowToast.getTextOfLatestToast());
        // No song pages are built while offline.
        assertEquals(0, ((ViewPager) detail.findViewById(R.id.viewpage)).getChildCount());
        // The reset ensures the next assertion sees the toast from the play-all tap, not the one
        // shown at start.
        ShadowToast.reset();
        detail.findViewById(R.id.play_all_layout).performClick();
        assertEquals("无网络，请检查您的手机能否上网", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void albumTheServerNoLongerHasOpensEmpty() {
        // The sid extra is changed to 99, which the server's data does not hold, so the detail's
        // load finds no album.
        Intent intent = albumIntent().putExtra("sid", "99");
        List<Runnable> loads = new ArrayList<>();
        // AsyncTask work is collected into loads instead of running on the executor; reset
        // restores the default executor before the collected loads run.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        detail = start(OneSeriesDetailActivity.class, intent);
        ShadowPausedAsyncTask.reset();
        // Run here, so that a failure in the background fails the test.
        for (Runnable load : loads) load.run();
        settle();
        // A missing album leaves an empty title and a zero count, and the screen does not crash.
        assertEquals("", ((TextView) detail.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("(共0个)", ((TextView) detail.findViewById(R.id.play_all_number)).getText().toString());
    }
}
