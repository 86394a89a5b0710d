package com.zenvonix.fragmentnet;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenvonix.R;
import com.zenvonix.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** B11: the loading, retry and "no more" states and the no-network toast. */
public class ListsOfflineTest extends ListsBase {

    private static final String NO_NETWORK = "无网络，请检查您的手机能否上网";

    @Test
    public void b11OfflineStartShowsRetryThatLoadsOnceOnline() {
        offline();
        openMain();
        ErgeNewFragment fresh = page(R.id.main_bottom_rb_erge, R.id.new_tv, ErgeNewFragment.class);
        View root = fresh.getView();
        assertEquals(NO_NETWORK, ((TextView) root.findViewById(R.id.anim_text)).getText().toString());
        root.findViewById(R.id.to_try).performClick();
        assertEquals(NO_NETWORK, ShadowToast.getTextOfLatestToast());
        online();
        idle(600);
        root.findViewById(R.id.to_try).performClick();
        assertEquals("正在努力加载中...", ((TextView) root.findViewById(R.id.anim_text)).getText().toString());
        settle();
        assertEquals(4, list(fresh).getAdapter().getItemCount());
        assertEquals("没有更多记录啦~", text(list(fresh), 3, R.id.anim_text));
    }

    @Test
    public void offlineFooterOffersRetryAndTapsOnlyToast() {
        openMain();
        UnitStoryFragment unit = page(R.id.main_bottom_rb_story, R.id.unit_tv, UnitStoryFragment.class);
        RecyclerView list = list(unit);
        offline();
        scrollToEnd(list);
        assertEquals(21, list.getAdapter().getItemCount());
        View footer = row(list, 20);
        assertEquals(NO_NETWORK, ((TextView) footer.findViewById(R.id.anim_text)).getText().toString());
        assertEquals(View.VISIBLE, footer.findViewById(R.id.to_try).getVisibility());
        row(list, 0).performClick();
        assertEquals(NO_NETWORK, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        unit.getView().findViewById(R.id.all_class).performClick();
        settle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("allclass"));
        online();
        scrollToEnd(list);
        assertEquals(31, list.getAdapter().getItemCount());
    }

    @Test
    public void leavingRightAfterARetryDropsTheLateAds() {
        offline();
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
        settle();
    }
}
