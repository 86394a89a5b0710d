/*
 * Robolectric tests of the search screen: hot words, recent searches kept in PlaylistTable,
 * suggestions while typing, the story and album result tabs with their counts and paging, the play
 * button, and offline and error behaviour. Helpers look up whatever fragment is in
 * R.id.search_frame and read the child views of its RecyclerViews, so they see only rows that are
 * laid out. Network state is switched by shadowing ConnectivityManager, and the network field
 * keeps the original NetworkInfo for restoring it.
 */
package com.zenvonix.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenvonix.AppTest;
import com.zenvonix.R;
import com.zenvonix.fragmentnet.SearchHotWordFragment;
import com.zenvonix.fragmentnet.SearchTabPagerFragment;
import com.zenvonix.fragmentnet.SearchUnitStoryFragment;
import com.zenvonix.info.MusicInfo;
import com.zenvonix.provider.LocalMusicProvider;
import com.zenvonix.provider.PlaylistTable;
import com.zenvonix.service.MusicPlayer;
import com.zenvonix.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A fixed 800dp screen height sets how many rows each list lays out, and so the child counts the
 * tests assert.
 */
@Config(qualifiers = "h800dp")
public class SearchTest extends AppTest {

    /**
     * Set by open() or openFromMain(); every helper below reads it, so a test must open the screen
     * before calling them.
     */
    private SearchActivity search;
    /**
     * The first online() call stores the active NetworkInfo here, so online(true) can restore it
     * after online(false) has set null.
     */
    private NetworkInfo network;

    /** The search icon of the story tab in MainActivity, as the user reaches it. */
    private void openFromMain() {
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        click(main.findViewById(R.id.search));
        search = start(SearchActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /** The local tables outlive a test in their singletons: each test starts with none stored. */
    @Before
    public void clearStore() {
        PlaylistTable.getInstance(app).update(null);
        LocalMusicProvider.getInstance(app).deleteAll();
    }

    private void open() {
        search = start(SearchActivity.class, new Intent(app, SearchActivity.class));
    }

    private void click(View v) {
        // Idling the main looper for a second first lets delayed tasks from the previous step run.
        // assertTrue fails the test if the view has no click listener, so a dead tap cannot pass
        // unnoticed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(v.performClick());
        settle();
    }

    private void submit(String query) {
        ((SearchView) search.findViewById(R.id.view_searcher)).setQuery(query, true);
        settle();
    }

    private void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null) {
            network = cm.getActiveNetworkInfo();
        }
        // A null active network is what the app sees as offline.
        shadowOf(cm).setActiveNetworkInfo(on ? network : null);
    }

    private Fragment top() {
        // Before a search this is a SearchHotWordFragment, and after one a SearchTabPagerFragment.
        return search.getSupportFragmentManager().findFragmentById(R.id.search_frame);
    }

    /**
     * Counts laid-out children, not adapter items, so the result depends on the screen height set
     * above.
     */
    private List<String> chips(int list, int text) {
        RecyclerView rv = top().getView().findViewById(list);
        List<String> words = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            words.add(((TextView) rv.getChildAt(i).findViewById(text)).getText().toString());
        }
        return words;
    }

    private View row(int list, int i) {
        return ((RecyclerView) top().getView().findViewById(list)).getChildAt(i);
    }

    private String text(int id) {
        return ((TextView) top().getView().findViewById(id)).getText().toString();
    }

    @Test
    public void hotWordsShowAndATappedOneIsSearched() {
        openFromMain();
        List<String> hot = chips(R.id.recyclerview_hotsearch, R.id.hotsearch_key);
        assertEquals(Arrays.asList("小兔子", "龟兔赛跑", "儿歌", "睡前故事", "小星星", "寓言", "习惯", "数鸭子"), hot);
        // Tapping the second chip searches its word: the field takes it, the result pager replaces
        // the hot words, and it becomes the only stored keyword.
        click(row(R.id.recyclerview_hotsearch, 1));
        assertTrue(top() instanceof SearchTabPagerFragment);
        assertEquals("龟兔赛跑", ((EditText) search.findViewById(R.id.search_src_text)).getText().toString());
        assertEquals("搜索 \"龟兔赛跑\"，共找到 1 个单集", text(R.id.unit_story_count));
        assertEquals(Arrays.asList("龟兔赛跑"), PlaylistTable.getInstance(app).getKeywords());
    }

    @Test
    public void refreshLoadsTheHotWordsAgain() throws Exception {
        // With the server stopped the first hot-word fetch fails and the list stays empty. The new
        // server takes the same port, 8765, so the refresh reaches it.
        server.stop();
        open();
        assertEquals(0, chips(R.id.recyclerview_hotsearch, R.id.hotsearch_key).size());
        server = StubServer.start(8765);
        click(top().getView().findViewById(R.id.hot_refresh));
        // The first call to a restarted server can outlast one settle().
        for (int i = 0; i < 10 && chips(R.id.recyclerview_hotsearch, R.id.hotsearch_key).isEmpty(); i++) {
            settle();
        }
        assertEquals(8, chips(R.id.recyclerview_hotsearch, R.id.hotsearch_key).size());
    }

    @Test
    public void recentSearchesAreChipsThatSearchAndClearAfterAConfirm() {
        open();
        submit("狐狸");
        submit("月亮");
        click(search.findViewById(R.id.search_close_btn));
        assertTrue(top() instanceof SearchHotWordFragment);
        assertEquals(Arrays.asList("月亮", "狐狸"), chips(R.id.recyclerview, R.id.title));

        click(row(R.id.recyclerview, 1));
        assertTrue(top() instanceof SearchTabPagerFragment);
        assertEquals("搜索 \"狐狸\"，共找到 1 个单集", text(R.id.unit_story_count));
        assertEquals(Arrays.asList("狐狸", "月亮"), PlaylistTable.getInstance(app).getKeywords());

        click(search.findViewById(R.id.search_close_btn));
        click(top().getView().findViewById(R.id.history_clear_all));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(2, chips(R.id.recyclerview, R.id.title).size());
        click(top().getView().findViewById(R.id.history_clear_all));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(0, chips(R.id.recyclerview, R.id.title).size());
        assertTrue(PlaylistTable.getInstance(app).getKeywords().isEmpty());
    }

    @Test
    public void typingSuggestsMatchingHotWordsAndATapSearchesIt() {
        open();
        EditText field = search.findViewById(R.id.search_src_text);
        // Typing shows a popup of the hot words that contain the text: 2 of the 8 contain this
        // character, and item 1 is the second of them. Tapping an item fills the field, closes the
        // popup and searches. Text that matches no hot word leaves no popup showing.
        field.setText("小");
        settle();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("小星星", list.getAdapter().getItem(1));
        list.performItemClick(list.getChildAt(1), 1, 1);
        settle();
        assertFalse(popup.isShowing());
        assertEquals("小星星", field.getText().toString());
        assertEquals("搜索 \"小星星\"，共找到 1 个单集", text(R.id.unit_story_count));

        field.setText("恐龙");
        settle();
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
    }

    @Test
    public void searchShowsStoriesAndAlbumsInTwoTabsWithCounts() {
        open();
        // The padded query is trimmed for the header and the stored keyword. 4 stories give 5
        // children because the list ends with a footer row.
        submit(" 小兔子 ");
        TabLayout tabs = top().getView().findViewById(R.id.tabs);
        assertEquals("单集", tabs.getTabAt(0).getText().toString());
        assertEquals("专辑", tabs.getTabAt(1).getText().toString());
        assertEquals("搜索 \"小兔子\"，共找到 4 个单集", text(R.id.unit_story_count));
        assertEquals(5, ((RecyclerView) top().getView().findViewById(R.id.unitstory_list_recyclerview)).getChildCount());
        tabs.getTabAt(1).select();
        settle();
        assertEquals("搜索 \"小兔子\"，共找到 1 个专辑", text(R.id.series_story_count));
        assertEquals(Arrays.asList("小兔子"), PlaylistTable.getInstance(app).getKeywords());
    }

    @Test
    public void playAndOpenAnAlbumFromResultsThenThePlayButtonReopensIt() {
        open();
        submit("小兔子");
        // Tapping a story starts the player with its gid and puts that story first in
        // MusicPlayer's queue; the play button later reopens the same gid.
        click(row(R.id.unitstory_list_recyclerview, 0));
        Intent play = shadowOf(search).getNextStartedActivity();
        assertEquals(PlayingActivity.class.getName(), play.getComponent().getClassName());
        String gid = play.getStringExtra("gid");
        assertEquals(Long.parseLong(gid), MusicPlayer.getQueue()[0]);

        ((TabLayout) top().getView().findViewById(R.id.tabs)).getTabAt(1).select();
        settle();
        click(row(R.id.seriesstory_list_recyclerview, 0));
        Intent album = shadowOf(search).getNextStartedActivity();
        assertEquals(OneSeriesDetailActivity.class.getName(), album.getComponent().getClassName());
        assertEquals("1", album.getStringExtra("sid"));

        click(search.findViewById(R.id.bofang));
        assertEquals(gid, shadowOf(search).getNextStartedActivity().getStringExtra("gid"));
    }

    @Test
    public void playButtonWithNothingQueuedPlaysTheServersFirstStory() {
        open();
        // With no queue stored, the play button fetches the server's first story, gid 30, queues
        // it and opens the player.
        click(search.findViewById(R.id.bofang));
        Intent play = shadowOf(search).getNextStartedActivity();
        assertEquals(PlayingActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("30", play.getStringExtra("gid"));
        assertEquals(30L, MusicPlayer.getQueue()[0]);
    }

    @Test
    public void playButtonWithAStoredQueuePlaysIt() {
        MusicInfo stored = new MusicInfo();
        stored.songId = 7;
        stored.title = "狼来了";
        stored.path = "http://127.0.0.1:8765/audio/7.wav";
        // A queue already stored in LocalMusicProvider is used instead of the server's story, with
        // its gid and title passed to the player.
        LocalMusicProvider.getInstance(app).saveQueue(new long[] {7}, Collections.singletonMap(7L, stored));
        open();
        click(search.findViewById(R.id.bofang));
        Intent play = shadowOf(search).getNextStartedActivity();
        assertEquals("7", play.getStringExtra("gid"));
        assertEquals("狼来了", play.getStringExtra("title"));
        assertEquals(7L, MusicPlayer.getQueue()[0]);
    }

    @Test
    public void offlineTapsOnlyWarnAndAResultRetryKeepsOneDivider() {
        open();
        online(false);
        // Offline, a hot-word tap shows only the toast and stays on the hot words, and the play
        // button starts nothing.
        click(row(R.id.recyclerview_hotsearch, 0));
        assertTrue(top() instanceof SearchHotWordFragment);
        assertEquals("无网络，请检查您的手机能否上网", ShadowToast.getTextOfLatestToast());
        click(search.findViewById(R.id.bofang));
        assertEquals(null, shadowOf(search).getNextStartedActivity());

        online(true);
        submit("小兔子");
        // The story tab is the first child fragment of the result pager. A refresh while offline
        // leaves a retry in row 4, the footer after 4 stories. After the retry the list has 5 rows
        // again with exactly one item decoration, so reloading adds no second divider.
        SearchUnitStoryFragment unit = (SearchUnitStoryFragment) top().getChildFragmentManager().getFragments().get(0);
        online(false);
        unit.refreshList();
        settle();
        View retry = row(R.id.unitstory_list_recyclerview, 4).findViewById(R.id.to_try);
        assertEquals(View.VISIBLE, retry.getVisibility());
        online(true);
        click(retry);
        RecyclerView list = top().getView().findViewById(R.id.unitstory_list_recyclerview);
        assertEquals(5, list.getChildCount());
        assertEquals(1, list.getItemDecorationCount());
    }

    @Test
    public void errorRepliesShowNoHotWordsOrResultsAndPlayNothing() throws Exception {
        assertErrorRepliesCrashNothing(() -> {
            open();
            assertEquals(0, chips(R.id.recyclerview_hotsearch, R.id.hotsearch_key).size());
            click(search.findViewById(R.id.bofang));
            submit("小");
            ((TabLayout) top().getView().findViewById(R.id.tabs)).getTabAt(1).select();
            settle();
        });
        assertEquals(null, shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void twoRefreshesKeepTheHotWordsShownAndListThemOnce() {
        open();
        // The fetches wait, as on a slow network, while the list is laid out again.
        PausedExecutorService fetches = new PausedExecutorService();
        // overrideExecutor sends AsyncTask work to the paused executor, so the two refresh fetches
        // run only at runAll(). Across a relayout before they finish and after both complete, the
        // list shows the 8 words once, not 0 or 16.
        ShadowPausedAsyncTask.overrideExecutor(fetches);
        View refresh = top().getView().findViewById(R.id.hot_refresh);
        click(refresh);
        click(refresh);
        top().getView().findViewById(R.id.recyclerview_hotsearch).requestLayout();
        settle();
        assertEquals(8, chips(R.id.recyclerview_hotsearch, R.id.hotsearch_key).size());
        fetches.runAll();
        settle();
        assertEquals(8, chips(R.id.recyclerview_hotsearch, R.id.hotsearch_key).size());
    }

    private void scrollToEnd(RecyclerView list) {
        // A smooth scroll needs main-looper time; three seconds let it reach the last item and
        // trigger loading there.
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        settle();
    }

    private View footer(RecyclerView list) {
        int last = list.getAdapter().getItemCount() - 1;
        // The footer's view holder exists only once it is scrolled into view and laid out; without
        // settle() the lookup returns null.
        list.scrollToPosition(last);
        settle();
        return list.findViewHolderForAdapterPosition(last).itemView;
    }

    /**
     * Scrolls on to the second page, whose rows reach the list only on the main thread; then, offline,
     * scrolls down again for the footer's retry, which loads the first page and leaves the second to come.
     */
    private void pageOnThenRetry(RecyclerView list, int all) {
        PausedExecutorService fetches = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(fetches);
        scrollToEnd(list);
        fetches.runAll();
        // 21 is the first page of 20 rows plus the footer. The second page's fetch has finished in
        // the background, but its rows arrive only after settle(), giving all plus 1, for example
        // 31 for 30 stories.
        assertEquals(21, list.getAdapter().getItemCount());
        settle();
        assertEquals(all + 1, list.getAdapter().getItemCount());
        list.scrollToPosition(0);
        settle();
        online(false);
        scrollToEnd(list);
        online(true);
        click(footer(list).findViewById(R.id.to_try));
        fetches.runAll();
        settle();
        // The retry loaded the first page again: 20 rows plus the footer, which now shows its
        // loading text for the next page.
        assertEquals(21, list.getAdapter().getItemCount());
        assertEquals("正在努力加载中...", ((TextView) footer(list).findViewById(R.id.anim_text)).getText().toString());
    }

    @Test
    public void storyResultsPageOnAndARetryStartsAgainFromTheFirstPage() {
        open();
        submit("。");
        // In the seed 30 stories match this query, so the list reaches 31 items with its footer.
        pageOnThenRetry((RecyclerView) top().getView().findViewById(R.id.unitstory_list_recyclerview), 30);
    }

    @Test
    public void albumResultsPageOnAndARetryStartsAgainFromTheFirstPage() throws Exception {
        // 20 more albums: 28 in all match "。".
        JsonObject seed = seed();
        JsonArray albums = seed.getAsJsonArray("albums");
        for (int i = 0; i < 20; i++) {
            // Each copy of the first album gets its own listid from 100 to 119, so all 20 count as
            // separate albums once restartWith serves the changed seed.
            JsonObject a = albums.get(0).getAsJsonObject().deepCopy();
            a.addProperty("listid", String.valueOf(100 + i));
            albums.add(a);
        }
        restartWith(seed);
        open();
        submit("。");
        ((TabLayout) top().getView().findViewById(R.id.tabs)).getTabAt(1).select();
        settle();
        pageOnThenRetry((RecyclerView) top().getView().findViewById(R.id.seriesstory_list_recyclerview), 28);
    }
}
