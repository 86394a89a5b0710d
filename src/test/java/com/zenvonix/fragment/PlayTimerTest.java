/*
 * Checks the sleep timer picked from the player's timer sheet. pick() opens UnitDingshiFragment
 * from the timer button and taps a row. label() reads the countdown shown beside the button.
 * minutesLeft() moves MusicPlayer's stop time so that expiry needs no real waiting. Row 2 starts a
 * ten-minute timer (mode 10), row 1 stops after the current story (mode 5) and row 0 turns the
 * timer off.
 */
package com.zenvonix.fragment;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.zenvonix.R;
import com.zenvonix.activity.MainActivity;
import com.zenvonix.activity.PlayBase;
import com.zenvonix.activity.PlayingActivity;
import com.zenvonix.service.MusicPlayer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PlayTimerTest extends PlayBase {

    private PlayingActivity player;

    /** Starts as the app does, from MainActivity, which runs the sleep timer, then plays album 1. */
    private void play() {
        start(MainActivity.class, new Intent(app, MainActivity.class));
        player = playAlbum("1");
    }

    private void pick(int row) {
        tap(player.findViewById(R.id.playing_time));
        settle();
        UnitDingshiFragment timer = (UnitDingshiFragment) player.getSupportFragmentManager().findFragmentByTag("unitDingshiFragment");
        tap(row((RecyclerView) timer.getView().findViewById(R.id.pop_list), row));
        settle();
    }

    private String label() {
        return text(player.getWindow().getDecorView(), R.id.playing_time_number);
    }

    /** The minute timers keep a wall-clock end; this moves it as if the minutes had passed. */
    private void minutesLeft(double minutes) {
        // For example, 5 minutes sets the stop time 300000 ms after now, and 0 sets it to now,
        // which is already due.
        MusicPlayer.setStopTime(System.currentTimeMillis() + (long) (minutes * 60000));
    }

    @Test
    public void tenMinutesCountsDownAndPauses() {
        play();
        pick(2);
        assertEquals(10, MusicPlayer.getTimerMode());
        // Some time may pass before the label is read, so both 10:00 and any 09:5x are accepted.
        assertTrue(label().matches("10:00|09:5\\d"));
        minutesLeft(5);
        // A one-second advance lets the timer's next tick read the moved stop time; with five
        // minutes left the label shows 05:00 or just under it, and playback goes on.
        advance(1000);
        assertTrue(label().matches("05:00|04:5\\d"));
        assertTrue(MusicPlayer.isPlaying());
        minutesLeft(0);
        advance(1000);
        // With the stop time now reached, the next tick pauses playback, sets the mode back to 0
        // and blanks the label.
        assertFalse(MusicPlayer.isPlaying());
        assertEquals(0, MusicPlayer.getTimerMode());
        assertEquals("", label());
    }

    @Test
    public void offCancelsTheTimer() {
        play();
        pick(2);
        pick(0);
        assertEquals(0, MusicPlayer.getTimerMode());
        assertEquals("", label());
        // Even with a stop time that has already passed, playback must not pause once the timer is
        // off.
        minutesLeft(0);
        advance(3000);
        assertTrue(MusicPlayer.isPlaying());
    }

    @Test
    public void afterTheCurrentStoryPausesBeforeTheNext() {
        play();
        advance(20000);
        pick(1);
        assertEquals(5, MusicPlayer.getTimerMode());
        // After 20 s of playback the label counts down what is left of the current story, 00:40 or
        // a little less.
        assertTrue(label().matches("00:40|00:3\\d"));
        // 41 s covers that remainder; playback stops while story 1 is still current instead of
        // moving on to story 2.
        advance(41000);
        assertFalse(MusicPlayer.isPlaying());
        assertEquals(1, MusicPlayer.getCurrentAudioId());
        assertEquals(0, MusicPlayer.getTimerMode());
    }
}
