/*
 * Checks the album lists behind the nursery-rhyme and parenting bottom tabs, and the page-tab
 * strip of the story tab, using ListsBase to reach MainActivity, a bottom tab and a page tab. It
 * asserts grid shape, item counts and album names against the seeded server data. A row tap must
 * open OneSeriesDetailActivity with the album id as sid, and the highlighted page tab must follow
 * a swipe. The search button opens SearchActivity online but only shows a toast offline.
 */
package com.zenvonix.fragmentnet;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.zenvonix.R;
import com.zenvonix.activity.OneSeriesDetailActivity;
import com.zenvonix.activity.SearchActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The nursery-rhyme and parenting tabs and the page tabs with the search icon. */
public class ListsAlbumTabsTest extends ListsBase {

    @Test
    public void nurseryRhymeNewAndHotOpenTheAlbum() {
        openMain();
        ErgeNewFragment fresh = page(R.id.main_bottom_rb_erge, R.id.new_tv, ErgeNewFragment.class);
        RecyclerView list = list(fresh);
        // The new-rhyme grid has three columns and four adapter items for the seeded data; the
        // first album name is in row 1.
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("数字儿歌", text(list, 1, R.id.playlist_name));
        ErgeHotFragment hot = page(R.id.main_bottom_rb_erge, R.id.hot_tv, ErgeHotFragment.class);
        list = list(hot);
        assertEquals("经典儿歌", text(list, 1, R.id.playlist_name));
        // The count after the icon is drawn: the icon's span covers the placeholder only.
        TextView count = (TextView) row(list, 1).findViewById(R.id.playlist_listen_count);
        Spanned shown = (Spanned) count.getText();
        assertEquals("icon 共 3 首", shown.toString());
        // The placeholder "icon" is four characters long, so a span ending at 4 shows that the
        // image covers exactly that word and leaves the count text plain.
        assertEquals(4, shown.getSpanEnd(shown.getSpans(0, shown.length(), ImageSpan.class)[0]));
        row(list, 1).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(OneSeriesDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Row 1 of the hot list opens the detail screen for album 4.
        assertEquals("4", detail.getStringExtra("sid"));
    }

    @Test
    public void parentingNewAndHot() {
        openMain();
        YuerNewFragment fresh = page(R.id.main_bottom_rb_yuer, R.id.new_tv, YuerNewFragment.class);
        assertEquals("最新推荐", ((TextView) fresh.getView().findViewById(R.id.all_class)).getText().toString());
        RecyclerView list = list(fresh);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("宝宝习惯养成", text(list, 1, R.id.playlist_name));
        YuerHotFragment hot = page(R.id.main_bottom_rb_yuer, R.id.hot_tv, YuerHotFragment.class);
        assertEquals("热听榜单", ((TextView) hot.getView().findViewById(R.id.all_class)).getText().toString());
        list = list(hot);
        assertEquals("亲子沟通", text(list, 0, R.id.playlist_name));
        row(list, 0).performClick();
        // Here the first album is already in row 0, unlike the nursery-rhyme lists, where it is in
        // row 1.
        assertEquals("8", shadowOf(main).getNextStartedActivity().getStringExtra("sid"));
    }

    @Test
    public void pageTabsFollowTheSwipeAndSearchOpens() {
        openMain();
        page(R.id.main_bottom_rb_story, R.id.series_tv, SeriesStoryFragment.class);
        ViewPager pager = (ViewPager) host().getView().findViewById(R.id.frag_story_vp);
        // Opening the series page tab puts the story pager on index 1.
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        settle();
        // After a swipe to index 2, that page's tab turns red (#E72F18) and the series tab black,
        // so the tab colours follow the pager and not only taps.
        assertEquals(Color.parseColor("#E72F18"), tabColor(R.id.bang_tv));
        assertEquals(Color.BLACK, tabColor(R.id.series_tv));
        host().getView().findViewById(R.id.search).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        page(R.id.main_bottom_rb_yuer, R.id.hot_tv, YuerHotFragment.class);
        // Each bottom tab has its own pager; the parenting hot page is index 1 of frag_yuer_vp.
        assertEquals(1, ((ViewPager) host().getView().findViewById(R.id.frag_yuer_vp)).getCurrentItem());
        offline();
        host().getView().findViewById(R.id.search).performClick();
        // Offline, the search button starts nothing and only shows the no-network toast.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("无网络，请检查您的手机能否上网", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads a page tab's current text colour inside the bottom-tab fragment now shown.
     */
    private int tabColor(int id) {
        return ((TextView) host().getView().findViewById(id)).getCurrentTextColor();
    }
}
