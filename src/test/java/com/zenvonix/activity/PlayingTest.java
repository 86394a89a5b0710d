/*
 * Tests PlayingActivity, opened through playAlbum: the cover and its blurred background, time and
 * progress, the controls, the play modes, the text view, the album row, and the way stories follow
 * on. advance moves the main looper on a second at a time and hands queued service actions to the
 * media service, so the player runs in simulated time. The album-1 stories last 60 seconds, and
 * several of the timings below depend on that.
 */
package com.zenvonix.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.zenvonix.R;
import com.zenvonix.info.MusicInfo;
import com.zenvonix.provider.LocalMusicProvider;
import com.zenvonix.service.MusicPlayer;
import com.zenvonix.util.BitmapBlur;
import com.zenvonix.widget.PlayerSeekBar;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayingTest extends PlayBase {

    /** Playing a story, with real bitmaps decoded so that the cover is fetched and blurred into the background. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void playAllShowsTheStoryItsCoverAndProgress() {
        // Sets up image loading for the JVM. Together with native graphics, this lets a real cover
        // be decoded and blurred.
        JvmFresco.init(app);
        PlayingActivity p = playAlbum("1");
        ImageView background = p.findViewById(R.id.albumArt);
        // The cover arrives asynchronously, so the loop settles up to 20 times until the
        // background becomes a TransitionDrawable. If it never does, the cast below fails instead
        // of the test hanging.
        for (int i = 0; i < 20 && !(background.getDrawable() instanceof TransitionDrawable); i++) {
            settle();
        }
        // Layer 1 is the blurred image that the transition fades to.
        Drawable blurred = ((TransitionDrawable) background.getDrawable()).getDrawable(1);
        assertEquals(4, ((BitmapDrawable) blurred).getBitmap().getWidth());
        // The blur cache keeps that same drawable, tagged with gid 1, the album that is playing.
        assertSame(background.getDrawable(), BitmapBlur.albumCache.getCoverDrawable());
        assertEquals(1, BitmapBlur.albumCache.getGid());
        assertEquals(4, MusicPlayer.getPlaylistSize());
        assertEquals(1, MusicPlayer.getCurrentAudioId());
        assertTrue(MusicPlayer.isPlaying());
        View root = p.getWindow().getDecorView();
        assertEquals("小兔子找萝卜", text(root, R.id.toolbar_title));
        assertEquals("01:00", text(root, R.id.music_duration));
        advance(15000);
        // After 15 s the played time reads between 00:15 and 00:19, which leaves room for start-up
        // and settling.
        assertTrue(text(root, R.id.music_duration_played).matches("00:1[5-9]"));
        int progress = ((PlayerSeekBar) p.findViewById(R.id.play_seek)).getProgress();
        // The progress is on a 0–1000 scale: 15 s of 60 is 250, and 20 s would be 333.
        assertTrue(progress >= 250 && progress < 333);
    }

    @Test
    public void controlsPauseSkipSeekAndCycleTheMode() {
        PlayingActivity p = playAlbum("1");
        View root = p.getWindow().getDecorView();
        tap(p.findViewById(R.id.playing_play));
        // Pausing shows at once, with no settle; resuming is checked only after settle.
        assertFalse(MusicPlayer.isPlaying());
        assertEquals(R.drawable.play_rdi_btn_play, icon(root, R.id.playing_play));
        tap(p.findViewById(R.id.playing_play));
        settle();
        assertTrue(MusicPlayer.isPlaying());
        assertEquals(R.drawable.play_rdi_btn_pause, icon(root, R.id.playing_play));

        p.findViewById(R.id.playing_next).performClick();
        settle();
        // Next moves from story 1 to story 2, and previous returns to 1.
        assertEquals(2, MusicPlayer.getCurrentAudioId());
        assertEquals("小兔子过生日", text(root, R.id.toolbar_title));
        p.findViewById(R.id.playing_pre).performClick();
        settle();
        assertEquals(1, MusicPlayer.getCurrentAudioId());

        SeekBar bar = p.findViewById(R.id.play_seek);
        // Calls the listener directly with fromUser true, as a drag would. 500 of 1000 on a 60 s
        // story is 30 s.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
        settle();
        assertTrue(MusicPlayer.getPosition() >= 30000);

        // Starting from loop, which is mode 2, each tap moves to shuffle 0, then single 1, then
        // loop 2 again. The arrays are indexed by that mode value.
        int[] icons = {R.drawable.play_icn_shuffle, R.drawable.play_icn_one, R.drawable.play_icn_loop};
        int[] toasts = {R.string.random_play, R.string.play_one, R.string.loop_play};
        for (int i = 0; i < 3; i++) {
            tap(p.findViewById(R.id.playing_mode));
            settle();
            assertEquals(i, MusicPlayer.getPlayMode());
            assertEquals(icons[i], icon(root, R.id.playing_mode));
            assertEquals(p.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void textModeShowsTheStoryTextOrNotYetEntered() {
        // Album 8's first story has text. Previous from there wraps to the album's last story, 30.
        PlayingActivity p = playAlbum("8");
        tap(p.findViewById(R.id.playing_txt_img));
        settle();
        assertTrue(text(p.getWindow().getDecorView(), R.id.storycontent).contains("耐心倾听是沟通的第一步"));
        // Story 30, the album's last, has no text yet.
        p.findViewById(R.id.playing_pre).performClick();
        settle();
        assertEquals(30, MusicPlayer.getCurrentAudioId());
        // Two taps switch text mode off and on again, so the text is read for story 30.
        tap(p.findViewById(R.id.playing_txt_img));
        tap(p.findViewById(R.id.playing_txt_img));
        settle();
        assertTrue(text(p.getWindow().getDecorView(), R.id.storycontent).contains("详细的文本内容还未录入"));
    }

    @Test
    public void albumRowShowsTheAlbumAndOpensIt() {
        PlayingActivity p = playAlbum("1");
        View root = p.getWindow().getDecorView();
        // With the album known, the row shows its name and its episode count and opens the album
        // by sid.
        assertEquals(View.VISIBLE, p.findViewById(R.id.oneserieslayout).getVisibility());
        assertEquals("专辑: 小兔子的故事", text(root, R.id.album_title));
        assertEquals("共有 4 集", text(root, R.id.album_desc));
        p.findViewById(R.id.oneserieslayout).performClick();
        Intent open = next(p, OneSeriesDetailActivity.class);
        assertEquals("1", open.getStringExtra("sid"));
    }

    @Test
    public void storiesFollowOnByTheMode() {
        playAlbum("1");
        // One story length ends story 1, and loop goes on to story 2.
        advance(60000);
        assertEquals("loop goes on to the next story", 2, MusicPlayer.getCurrentAudioId());
        // Two toggles go from loop through shuffle to single.
        MusicPlayer.togglePlayMode();
        MusicPlayer.togglePlayMode();
        // 61000 gives a margin past the 60 s end.
        advance(61000);
        assertEquals("single plays the same story again", 2, MusicPlayer.getCurrentAudioId());
        assertTrue(MusicPlayer.isPlaying());
        MusicPlayer.togglePlayMode();
        // One more toggle returns to loop. Position 3 is the last of four, so the end wraps to id
        // 1.
        MusicPlayer.setQueuePosition(3);
        advance(61000);
        assertEquals("loop wraps round to the first", 1, MusicPlayer.getCurrentAudioId());
    }

    @Test
    public void aStoredStoryOfAnAlbumTheServerNoLongerHasPlaysWithoutTheAlbumRow() throws Exception {
        MusicInfo kept = new MusicInfo();
        kept.songId = 7;
        kept.albumId = 99;
        kept.title = "狼来了";
        kept.path = "http://127.0.0.1:8765/audio/7.wav";
        // The only stored queue entry is story 7, in album 99, which the server lacks.
        LocalMusicProvider.getInstance(app).saveQueue(new long[] {7}, Collections.singletonMap(7L, kept));
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        tap(main.findViewById(R.id.playing));
        settle();
        PlayingActivity p = start(PlayingActivity.class, next(main, PlayingActivity.class));
        // A crash would end the process after the crash handler's one second.
        Thread.sleep(1500);
        // The sleep is in real time because the crash handler's wait runs outside the main looper.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(View.GONE, p.findViewById(R.id.oneserieslayout).getVisibility());
        assertEquals("狼来了", text(p.getWindow().getDecorView(), R.id.toolbar_title));
    }
}
