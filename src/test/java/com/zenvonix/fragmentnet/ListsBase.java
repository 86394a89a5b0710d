package com.zenvonix.fragmentnet;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenvonix.AppTest;
import com.zenvonix.R;
import com.zenvonix.activity.MainActivity;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** The home lists as a user reaches them: MainActivity, a bottom tab, a page tab. */
public abstract class ListsBase extends AppTest {

    protected MainActivity main;

    protected MainActivity openMain() {
        main = start(MainActivity.class, new Intent(app, MainActivity.class));
        return main;
    }

    /** Clicks a bottom tab, then a page tab of it, and gives the page's fragment. */
    protected <T extends Fragment> T page(int bottomTab, int pageTab, Class<T> cls) {
        main.findViewById(bottomTab).performClick();
        settle();
        Fragment host = host();
        host.getView().findViewById(pageTab).performClick();
        settle();
        for (Fragment f : host.getChildFragmentManager().getFragments()) {
            if (f.getClass() == cls) return cls.cast(f);
        }
        throw new AssertionError("no page " + cls.getSimpleName());
    }

    /** The bottom tab's fragment now shown. */
    protected Fragment host() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) return f;
        }
        throw new AssertionError("no tab shown");
    }

    protected static RecyclerView list(Fragment f) {
        return (RecyclerView) f.getView().findViewById(R.id.story_list_recyclerview);
    }

    /** The text of a view in the row at position (laid out first). */
    protected static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Scrolls to the end as a fling does, so the list sees the scroll stop at its footer. */
    protected void scrollToEnd(RecyclerView list) {
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        idle(3000);
        settle();
    }

    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
