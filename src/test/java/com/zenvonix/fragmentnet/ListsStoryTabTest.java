/*
 * Drives the story tab of MainActivity under Robolectric through its four pages (single stories,
 * albums, the hot ranking and the newest), checking row counts before and after scrolling, class
 * filtering through the class picker dialog, and which activity a tapped row starts with which
 * extra. Two tests hold back AsyncTask work by sending ShadowPausedAsyncTask's executor into a
 * list and running the queued loads by hand, so that a tap or a lifecycle change lands before a
 * load's result. The navigation and lookup helpers come from ListsBase; pickClasses opens the
 * class dialog tagged "allclass" and returns its list.
 */
package com.zenvonix.fragmentnet;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.zenvonix.R;
import com.zenvonix.activity.MainActivity;
import com.zenvonix.activity.OneSeriesDetailActivity;
import com.zenvonix.activity.PlayingActivity;
import com.zenvonix.fragment.MoreFragment;
import com.zenvonix.service.MusicPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stories tab's four pages. */
public class ListsStoryTabTest extends ListsBase {

    @Test
    public void singleStoriesPageOnScrollAndPlayOnTap() {
        openMain();
        UnitStoryFragment unit = page(R.id.main_bottom_rb_story, R.id.unit_tv, UnitStoryFragment.class);
        RecyclerView list = list(unit);
        // A span count of 2 means the single stories are laid out two to a row.
        assertEquals(2, ((android.support.v7.widget.GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(21, list.getAdapter().getItemCount());
        assertEquals("陪伴的质量", text(list, 0, R.id.playlist_name));
        scrollToEnd(list);
        // Scrolling to the end adds ten rows, and the last one, at index 30, is the end-of-list
        // footer rather than a story.
        assertEquals(31, list.getAdapter().getItemCount());
        assertEquals("没有更多记录啦~", text(list, 30, R.id.anim_text));
        // Tapping the first row must both start PlayingActivity and set the player's current
        // audio, and both must name the same story: 30 is sent as the string extra "gid" and read
        // back from the player as an int.
        row(list, 0).performClick();
        settle();
        Intent playing = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayingActivity.class.getName(), playing.getComponent().getClassName());
        assertEquals("30", playing.getStringExtra("gid"));
        assertEquals(30, MusicPlayer.getCurrentAudioId());
        // The playing row is marked once the player reports its state.
        assertEquals(android.view.View.VISIBLE, row(list, 0).findViewById(R.id.my_playing).getVisibility());
    }

    @Test
    public void classPickerReloadsSingleStories() {
        openMain();
        UnitStoryFragment unit = page(R.id.main_bottom_rb_story, R.id.unit_tv, UnitStoryFragment.class);
        RecyclerView classes = pickClasses(unit);
        // Index 0 is the all-classes entry, so the first real class sits at index 1, with its
        // count in brackets.
        assertEquals("全部", text(classes, 0, R.id.class_title));
        assertEquals("童话故事(4)", text(classes, 1, R.id.class_title));
        row(classes, 1).performClick();
        settle();
        assertEquals("童话故事 ▽", ((TextView) unit.getView().findViewById(R.id.all_class)).getText().toString());
        RecyclerView list = list(unit);
        // In both class tests the list holds one row more than the count shown in the picker: 4
        // gives 5 here, and 1 gives 2 for the album class.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("勇敢的小兔子", text(list, 0, R.id.playlist_name));
    }

    @Test
    public void albumsByClassOpenTheAlbum() {
        openMain();
        SeriesStoryFragment series = page(R.id.main_bottom_rb_story, R.id.series_tv, SeriesStoryFragment.class);
        RecyclerView list = list(series);
        assertEquals(9, list.getAdapter().getItemCount());
        assertEquals("亲子沟通", text(list, 0, R.id.playlist_name));
        RecyclerView classes = pickClasses(series);
        assertEquals("童话专辑(1)", text(classes, 1, R.id.class_title));
        row(classes, 1).performClick();
        settle();
        list = list(series);
        assertEquals(2, list.getAdapter().getItemCount());
        // An album row starts OneSeriesDetailActivity with the album id as the string extra "sid",
        // not the player.
        row(list, 0).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(OneSeriesDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1", detail.getStringExtra("sid"));
    }

    @Test
    public void hotRankingPlaysAndOpensMore() {
        openMain();
        StoryHotFragment hot = page(R.id.main_bottom_rb_story, R.id.bang_tv, StoryHotFragment.class);
        RecyclerView list = list(hot);
        // The hot page fills the all_class header with a fixed title.
        assertEquals("热听榜单", ((TextView) hot.getView().findViewById(R.id.all_class)).getText().toString());
        assertEquals(21, list.getAdapter().getItemCount());
        assertEquals("好好说不", text(list, 0, R.id.playlist_name));
        assertEquals("所属专辑：亲子沟通", text(list, 0, R.id.album_name));
        scrollToEnd(list);
        assertEquals(31, list.getAdapter().getItemCount());
        // The row's menu area and the row itself do different things: the menu adds a MoreFragment
        // tagged "morefragment", and a plain tap plays the story, here id 27, the first by play
        // count.
        row(list, 0).findViewById(R.id.popup_menu_layout).performClick();
        settle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("morefragment") instanceof MoreFragment);
        row(list, 0).performClick();
        settle();
        assertEquals("27", shadowOf(main).getNextStartedActivity().getStringExtra("gid"));
        assertEquals(27, MusicPlayer.getCurrentAudioId());
    }

    @Test
    public void newestStoriesPage() {
        openMain();
        StoryNewFragment fresh = page(R.id.main_bottom_rb_story, R.id.recommend_tv, StoryNewFragment.class);
        // The newest page also shows a fixed title in its all_class header.
        assertEquals("最新推荐", ((TextView) fresh.getView().findViewById(R.id.all_class)).getText().toString());
        RecyclerView list = list(fresh);
        assertEquals(21, list.getAdapter().getItemCount());
        assertEquals("陪伴的质量", text(list, 0, R.id.playlist_name));
    }

    @Test
    public void classChoiceAfterLeavingAndComingBackLoadsOnce() {
        // The test builds its own controller instead of calling openMain, because it needs the
        // controller to step the lifecycle later.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        main = c.get();
        settle();
        UnitStoryFragment unit = page(R.id.main_bottom_rb_story, R.id.unit_tv, UnitStoryFragment.class);
        SeriesStoryFragment series = page(R.id.main_bottom_rb_story, R.id.series_tv, SeriesStoryFragment.class);
        // The player covers the screen, then is closed.
        c.pause().stop().restart().start().resume();
        settle();
        // Counts equal to those of a fresh class choice (5 and 2) show that each page applied the
        // deferred choice only once after the pause and resume cycle.
        choose(unit);
        assertEquals(5, list(unit).getAdapter().getItemCount());
        choose(series);
        assertEquals(2, list(series).getAdapter().getItemCount());
    }

    @Test
    public void moreMenuTappedAsAPageArrivesDoesNothing() {
        openMain();
        StoryHotFragment hot = page(R.id.main_bottom_rb_story, R.id.bang_tv, StoryHotFragment.class);
        RecyclerView list = list(hot);
        // The menu view of row 19 is taken before the next page arrives, so the later click goes
        // to the view as it was before the redraw.
        android.view.View menu = row(list, 19).findViewById(R.id.popup_menu_layout);
        List<Runnable> loads = new ArrayList<>();
        // From here until reset, AsyncTasks are queued in loads instead of run, so scrolling
        // starts the next page's load without finishing it.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        scrollToEnd(list);
        ShadowPausedAsyncTask.reset();
        // Running the queued loads by hand lets their results post to the main looper.
        for (Runnable load : loads) load.run();
        // The page comes, and the rows are redrawn at the next frame; the tap comes before it.
        shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        menu.performClick();
        settle();
        // The stale menu click must not open the more menu.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("morefragment"));
    }

    /** Picks the first class; the loads start only once the choice is handled, as on a slow network. */
    private void choose(android.support.v4.app.Fragment page) {
        RecyclerView classes = pickClasses(page);
        List<Runnable> loads = new ArrayList<>();
        // The loads that the class click queues are held until settle has handled the click, then
        // run; the second settle lets their results reach the list.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        row(classes, 1).performClick();
        settle();
        ShadowPausedAsyncTask.reset();
        for (Runnable load : new ArrayList<>(loads)) load.run();
        settle();
    }

    private RecyclerView pickClasses(android.support.v4.app.Fragment page) {
        // Tapping the all_class header opens the picker as a DialogFragment tagged "allclass"; the
        // class rows are in its dialog's class_list.
        page.getView().findViewById(R.id.all_class).performClick();
        settle();
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("allclass");
        return (RecyclerView) picker.getDialog().findViewById(R.id.class_list);
    }
}
