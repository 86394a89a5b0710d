package com.zenvonix.activity;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvonix.AppTest;
import com.zenvonix.R;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the playback tests share: playing an album as the user does, and reading what shows. */
public abstract class PlayBase extends AppTest {

    /** The album screen the last playAlbum started from. */
    protected OneSeriesDetailActivity album;

    protected OneSeriesDetailActivity openAlbum(String sid) {
        album = start(OneSeriesDetailActivity.class, new Intent(app, OneSeriesDetailActivity.class).putExtra("sid", sid));
        return album;
    }

    /** Opens the album as its list does, taps play-all and opens the player by the app's Intent. */
    protected PlayingActivity playAlbum(String sid) {
        openAlbum(sid).findViewById(R.id.play_all_layout).performClick();
        settle();
        return start(PlayingActivity.class, next(album, PlayingActivity.class));
    }

    protected Intent next(android.app.Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Lets time pass on the main looper, as a device would, a second at a time. */
    protected void advance(long ms) {
        for (long t = 0; t < ms; t += 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(1000, ms - t)));
            deliverServiceCommands();
        }
        settle();
    }

    /** Hands the actions sent with startService to the media service, as the system would. */
    protected void deliverServiceCommands() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            mediaService.onStartCommand(i, 0, 1);
        }
    }

    /** Taps a view as a user does, past the half second in which a second tap is ignored. */
    protected void tap(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        v.performClick();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static int icon(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Row i of a list after a layout pass. */
    protected static View row(RecyclerView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }
}
