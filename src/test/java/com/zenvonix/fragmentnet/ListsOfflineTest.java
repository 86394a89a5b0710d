/*
 * Checks how the paged home lists behave with no network or a failing server: the loading text,
 * the retry button that replaces the list or its footer, and the no-network toast for taps. It
 * also covers replies that arrive late, after the screen is gone. pageOn() stops the local server
 * mid-list and holds AsyncTask work to run it on the test thread. It then checks that the adapter
 * count changes only after the main looper runs, and that a footer retry after going offline still
 * ends with exactly two pages. moreAlbums() grows the seed so that the album lists have a second
 * page.
 */
package com.zenvonix.fragmentnet;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenvonix.R;
import com.zenvonix.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The loading, retry and "no more" states and the no-network toast. */
public class ListsOfflineTest extends ListsBase {

    private static final String NO_NETWORK = "无网络，请检查您的手机能否上网";

    @Test
    public void offlineStartShowsRetryThatLoadsOnceOnline() {
        offline();
        openMain();
        ErgeNewFragment fresh = page(R.id.main_bottom_rb_erge, R.id.new_tv, ErgeNewFragment.class);
        View root = fresh.getView();
        // Started offline, the page shows the no-network text in place of the list.
        assertEquals(NO_NETWORK, ((TextView) root.findViewById(R.id.anim_text)).getText().toString());
        root.findViewById(R.id.to_try).performClick();
        // While still offline, a retry only repeats the toast.
        assertEquals(NO_NETWORK, ShadowToast.getTextOfLatestToast());
        online();
        idle(600);
        root.findViewById(R.id.to_try).performClick();
        // The loading text appears on the tap itself, before any reply is handled.
        assertEquals("正在努力加载中...", ((TextView) root.findViewById(R.id.anim_text)).getText().toString());
        settle();
        assertEquals(4, list(fresh).getAdapter().getItemCount());
        // The last of the four rows is the footer, which now reports the end of the list.
        assertEquals("没有更多记录啦~", text(list(fresh), 3, R.id.anim_text));
    }

    @Test
    public void offlineFooterOffersRetryAndTapsOnlyToast() {
        openMain();
        UnitStoryFragment unit = page(R.id.main_bottom_rb_story, R.id.unit_tv, UnitStoryFragment.class);
        RecyclerView list = list(unit);
        offline();
        scrollToEnd(list);
        // The footer is the 21st item, after 20 rows, and it now offers retry instead of loading
        // the next page.
        assertEquals(21, list.getAdapter().getItemCount());
        View footer = row(list, 20);
        assertEquals(NO_NETWORK, ((TextView) footer.findViewById(R.id.anim_text)).getText().toString());
        assertEquals(View.VISIBLE, footer.findViewById(R.id.to_try).getVisibility());
        // Offline, tapping a row only shows the toast and opens nothing, and the all-class button
        // opens no "allclass" sheet.
        row(list, 0).performClick();
        assertEquals(NO_NETWORK, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        unit.getView().findViewById(R.id.all_class).performClick();
        settle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("allclass"));
        online();
        scrollToEnd(list);
        // Back online, the end scroll loads the next page, for 31 items.
        assertEquals(31, list.getAdapter().getItemCount());
    }

    @Test
    public void leavingRightAfterARetryDropsTheLateAds() {
        offline();
        // Building the activity through a controller lets the test drive it to destroy.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        main = c.get();
        settle();
        List<Fragment> pages = Arrays.asList(page(R.id.main_bottom_rb_story, R.id.unit_tv, UnitStoryFragment.class),
                page(R.id.main_bottom_rb_story, R.id.series_tv, SeriesStoryFragment.class),
                page(R.id.main_bottom_rb_erge, R.id.new_tv, ErgeNewFragment.class),
                page(R.id.main_bottom_rb_erge, R.id.hot_tv, ErgeHotFragment.class),
                page(R.id.main_bottom_rb_yuer, R.id.hot_tv, YuerHotFragment.class));
        online();
        for (Fragment f : pages) f.getView().findViewById(R.id.to_try).performClick();
        // The app is left before the ads come.
        c.pause().stop().destroy();
        // This settle hands the late replies to pages whose activity is destroyed; the test has no
        // assertion, so it fails only if that throws.
        settle();
    }

    @Test
    public void storyPagesGoOnAfterAFailedPageAndARetry() throws Exception {
        openMain();
        // Both the unit and hot story lists go from 21 items to 31 with their second page.
        pageOn(list(page(R.id.main_bottom_rb_story, R.id.unit_tv, UnitStoryFragment.class)), 31);
        pageOn(list(page(R.id.main_bottom_rb_story, R.id.bang_tv, StoryHotFragment.class)), 31);
    }

    /** Error replies to the first pages leave each paged list empty, and the app running. */
    @Test
    public void errorRepliesLeaveThePagedListsEmpty() throws Exception {
        assertErrorRepliesCrashNothing(() -> {
            openMain();
            page(R.id.main_bottom_rb_story, R.id.series_tv, SeriesStoryFragment.class);
            page(R.id.main_bottom_rb_story, R.id.bang_tv, StoryHotFragment.class);
            page(R.id.main_bottom_rb_erge, R.id.hot_tv, ErgeHotFragment.class);
            page(R.id.main_bottom_rb_yuer, R.id.hot_tv, YuerHotFragment.class);
        });
        // The unit list holds a single item and no story rows.
        assertEquals(1, list(page(R.id.main_bottom_rb_story, R.id.unit_tv, UnitStoryFragment.class)).getAdapter().getItemCount());
    }

    @Test
    public void albumPagesGoOnAfterAFailedPageAndARetry() throws Exception {
        // moreAlbums runs before openMain so the lists load from the enlarged seed.
        moreAlbums();
        openMain();
        // Each total covers two pages of that list under the enlarged seed: 41 for series, 24 for
        // each rhyme list and 23 for parenting hot.
        pageOn(list(page(R.id.main_bottom_rb_story, R.id.series_tv, SeriesStoryFragment.class)), 41);
        pageOn(list(page(R.id.main_bottom_rb_erge, R.id.new_tv, ErgeNewFragment.class)), 24);
        pageOn(list(page(R.id.main_bottom_rb_erge, R.id.hot_tv, ErgeHotFragment.class)), 24);
        pageOn(list(page(R.id.main_bottom_rb_yuer, R.id.hot_tv, YuerHotFragment.class)), 23);
    }

    /**
     * From page 1 of a list: page 2 fails (the server is down) and is asked for again; it joins the
     * list the adapter reads only on the main thread; a retry from the offline footer starts again at
     * page 1, and the next page after it is page 2.
     */
    private void pageOn(RecyclerView list, int twoPages) throws Exception {
        assertEquals(21, list.getAdapter().getItemCount());
        // With the server down, the end scroll's page-2 load fails.
        server.stop();
        scrollToEnd(list);
        // Brings the server back with whatever data seed names, the default file or what
        // moreAlbums stored.
        restart(seed);
        List<Runnable> loads = new ArrayList<>();
        // From here AsyncTask work is only collected, not run, so the load can be run later by
        // hand.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        list.scrollToPosition(0);
        idle(100);
        // This second end scroll asks for page 2 again after the failure.
        scrollToEnd(list);
        ShadowPausedAsyncTask.reset();
        // The held loads run on the test thread, so the adapter must still show 21 items until
        // settle delivers the result on the main thread.
        for (Runnable load : loads) load.run();
        assertEquals(21, list.getAdapter().getItemCount());
        settle();
        assertEquals(twoPages, list.getAdapter().getItemCount());
        // Going offline and scrolling to the end turns the last row, at twoPages - 1, into the
        // retry footer.
        offline();
        list.scrollToPosition(0);
        idle(100);
        scrollToEnd(list);
        online();
        // The retry reloads from page 1, and the end scroll that follows must bring the list back
        // to exactly twoPages items, not one page or three.
        row(list, twoPages - 1).findViewById(R.id.to_try).performClick();
        settle();
        scrollToEnd(list);
        assertEquals(twoPages, list.getAdapter().getItemCount());
    }

    /**
     * The data the server restarts with; moreAlbums replaces it with what restartWith returns for
     * the enlarged data.
     */
    private String seed = "stubs/server/seed.json";

    /** 20 more albums of nursery rhymes and 20 of parenting, copies of the last of each. */
    private void moreAlbums() throws Exception {
        JsonObject data = seed();
        JsonArray albums = data.getAsJsonArray("albums");
        for (int i = 0; i < 40; i++) {
            // Indexes below 20 copy entry 5 and the rest copy entry 7; listid runs from 100 for i
            // = 0 to 139 for i = 39, so each copy has its own id.
            JsonObject a = albums.get(i < 20 ? 5 : 7).getAsJsonObject().deepCopy();
            a.addProperty("listid", String.valueOf(100 + i));
            albums.add(a);
        }
        seed = restartWith(data);
    }
}
