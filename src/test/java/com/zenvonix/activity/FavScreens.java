package com.zenvonix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenvonix.AppTest;
import com.zenvonix.MainApplication;
import com.zenvonix.net.ApiClient;
import com.zenvonix.util.AdConfig;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** What the favourites, history and album tests share: a session, clicks and the server's answers. */
public abstract class FavScreens extends AppTest {

    static final String ME = "13800000001";
    static final String OTHER = "13800000002";

    /** Logs in as LoginActivity does after a successful login. */
    void login(String mobile) {
        AdConfig.init(MainApplication.appContext);
        AdConfig.saveUserInfo(true, mobile, "", "nick", "", "0", "0");
    }

    /** Clicks as a user does: after the throttle's half second. */
    void click(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        v.performClick();
        settle();
    }

    void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    /** The server stand-in's reply to a URL that ApiUrls builds. */
    String ask(String url) {
        return ApiClient.getString(url);
    }

    /** The row at a position, laid out. */
    View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The next screen the activity started, started in its turn. */
    <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }
}
