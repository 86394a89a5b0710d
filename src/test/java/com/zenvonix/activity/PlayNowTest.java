/*
 * Tests the two now-playing buttons, on the main screen and in an album's toolbar. The icons must
 * follow the play state, and a tap must open the player on the current story or, with the player
 * empty, on a queue restored from storage or fetched from the server. Each test drives the app
 * through PlayBase's playAlbum, tap, settle and next, then reads MusicPlayer's static state.
 * restart replaces the media service, so whatever a test finds afterwards came back from stored
 * data and not from the old service's memory.
 */
package com.zenvonix.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenvonix.R;
import com.zenvonix.provider.LocalMusicProvider;
import com.zenvonix.service.MediaService;
import com.zenvonix.service.MusicPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PlayNowTest extends PlayBase {

    /**
     * Builds MainActivity with an explicit Intent, through AppTest's start.
     */
    private MainActivity main() {
        return start(MainActivity.class, new Intent(app, MainActivity.class));
    }

    /** The process ends; a new one starts with an empty player. */
    private void restart() {
        // Destroys the old service before a new one replaces it.
        mediaService.onDestroy();
        mediaService = Robolectric.setupService(MediaService.class);
        // Registers the new binder, so bindService from any activity reaches this service and not
        // the destroyed one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
                mediaService.onBind(new Intent(app, MediaService.class)));
    }

    @Test
    public void mainButtonShowsPlayingAndOpensTheCurrentStory() {
        MainActivity main = main();
        // Before anything plays, the button shows the idle icon.
        assertEquals(R.drawable.navibar_bofang_icon_1, icon(main.getWindow().getDecorView(), R.id.playing));
        playAlbum("1");
        // After next, story 2 is current, so the Intent carries gid "2" while the queue stays the
        // album's four stories.
        MusicPlayer.next();
        settle();
        assertEquals(R.drawable.navibar_playing, icon(main.getWindow().getDecorView(), R.id.playing));
        tap(main.findViewById(R.id.playing));
        Intent open = next(main, PlayingActivity.class);
        assertEquals("2", open.getStringExtra("gid"));
        assertEquals("小兔子过生日", open.getStringExtra("title"));
        assertEquals(4, MusicPlayer.getPlaylistSize());
    }

    @Test
    public void toolbarButtonFollowsThePlayStateAndOpensThePlayer() {
        playAlbum("1");
        View button = album.findViewById(R.id.navi_playing);
        assertEquals(R.drawable.navibar_playing, icon(album.getWindow().getDecorView(), R.id.navi_playing));
        // togglePlayback pauses here, and settle lets the change reach the toolbar, which then
        // shows the idle icon.
        MusicPlayer.togglePlayback();
        settle();
        assertEquals(R.drawable.navibar_bofang_icon_1, icon(album.getWindow().getDecorView(), R.id.navi_playing));
        tap(button);
        assertEquals("1", next(album, PlayingActivity.class).getStringExtra("gid"));
    }

    @Test
    public void withNoQueueAnywhereTheServersFirstSongPlays() {
        // Clearing the stored queue leaves nothing to restore, so the player has to turn to the
        // server's list.
        LocalMusicProvider.getInstance(app).deleteAll();
        MainActivity main = main();
        tap(main.findViewById(R.id.playing));
        settle();
        // The server lists its newest story first.
        assertEquals("陪伴的质量", next(main, PlayingActivity.class).getStringExtra("title"));
        // Only the one fetched story, id 30, is queued, and it starts at once.
        assertArrayEquals(new long[] {30}, MusicPlayer.getQueue());
        assertEquals(true, MusicPlayer.isPlaying());
    }

    @Test
    public void theQueueComesBackFromMusicdbAfterARestart() {
        playAlbum("2");
        restart();
        MainActivity main = main();
        // The new service begins with no playlist, so whatever plays after the tap was restored.
        assertEquals(0, MusicPlayer.getPlaylistSize());
        tap(main.findViewById(R.id.playing));
        settle();
        assertEquals("狐狸和葡萄", next(main, PlayingActivity.class).getStringExtra("title"));
        // Album 2's four stories, ids 5 to 8, come back in order, with the first one current.
        assertArrayEquals(new long[] {5, 6, 7, 8}, MusicPlayer.getQueue());
        assertEquals(5, MusicPlayer.getCurrentAudioId());
    }

    @Test
    public void theToolbarButtonRestoresTheQueueWithItsAlbumNames() {
        playAlbum("4");
        restart();
        // A different album is open, so the name checked below must come from the restored queue
        // and not from the screen.
        openAlbum("1");
        tap(album.findViewById(R.id.navi_playing));
        settle();
        PlayingActivity player = start(PlayingActivity.class, next(album, PlayingActivity.class));
        tap(player.findViewById(R.id.playing_playlist));
        settle();
        // The tags "playlistframent" and "morefragment" are the ones the player's fragments are
        // added under.
        RecyclerView queue = player.getSupportFragmentManager().findFragmentByTag("playlistframent").getView().findViewById(R.id.play_list);
        tap(row(queue, 0).findViewById(R.id.popup_menu));
        settle();
        RecyclerView menu = player.getSupportFragmentManager().findFragmentByTag("morefragment").getView().findViewById(R.id.pop_list);
        // Row 3 of the first queue item's menu names the album it came from, album 4's name, as
        // the stored track record does.
        assertEquals("所属专辑：经典儿歌", text(row(menu, 3), R.id.pop_list_item));
        assertEquals("经典儿歌", LocalMusicProvider.getInstance(app).getMusicTracks().get(0).albumName);
    }
}
