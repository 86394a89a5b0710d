/*
 * Tests the play-queue sheet of PlayingActivity against album 1's four stories. openQueue() taps
 * the playlist button and returns the PlayQueueFragment's view. The tests then tap rows, delete
 * buttons, the mode switch and clear-all. They compare the sheet's count label with MusicPlayer's
 * queue, current id and mode, and with LocalMusicProvider's stored tracks. Each test sets the
 * player field before it calls openQueue.
 */
package com.zenvonix.fragment;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenvonix.R;
import com.zenvonix.activity.PlayBase;
import com.zenvonix.activity.PlayingActivity;
import com.zenvonix.provider.LocalMusicProvider;
import com.zenvonix.service.MediaService;
import com.zenvonix.service.MusicPlayer;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayQueueTest extends PlayBase {

    private PlayingActivity player;

    private View openQueue() {
        tap(player.findViewById(R.id.playing_playlist));
        settle();
        return ((PlayQueueFragment) player.getSupportFragmentManager().findFragmentByTag("playlistframent")).getView();
    }

    @Test
    public void queueShowsPlaysRemovesCyclesAndClears() {
        player = playAlbum("1");
        View queue = openQueue();
        RecyclerView list = queue.findViewById(R.id.play_list);
        // The label joins the play mode's name with the queue length, 4 here; row 0 carries the
        // playing marker.
        assertEquals("列表循环（4）", text(queue, R.id.play_list_number));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.play_state).getVisibility());
        assertEquals("2", text(row(list, 1), R.id.trackNumber));
        assertEquals("小兔子学游泳", text(row(list, 2), R.id.play_list_musicname));

        tap(row(list, 2));
        // Idling the main looper for 100 ms lets any work that the row tap posted with a delay run
        // before the current id is read; the id becomes 3, the story in the third row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        settle();
        assertEquals(3, MusicPlayer.getCurrentAudioId());

        // Deleting row 3 removes story 4, so the queue, the stored tracks and the count label must
        // all drop from four to three together.
        tap(row(list, 3).findViewById(R.id.play_list_delete));
        settle();
        assertArrayEquals(new long[] {1, 2, 3}, MusicPlayer.getQueue());
        assertEquals(3, LocalMusicProvider.getInstance(app).getMusicTracks().size());
        assertEquals("列表循环（3）", text(queue, R.id.play_list_number));

        // One tap moves the mode from list loop to the next mode; the label keeps the count of
        // three.
        tap(queue.findViewById(R.id.playing_mode_layout));
        assertEquals("顺序播放（3）", text(queue, R.id.play_list_number));
        assertEquals(MediaService.MODE_SHUFFLE, MusicPlayer.getPlayMode());

        tap(queue.findViewById(R.id.playlist_clear_all));
        // The clear-all tap only opens a confirmation dialog, and nothing is removed until its
        // positive button is clicked.
        AlertDialog sure = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, MusicPlayer.getPlaylistSize());
        assertEquals(0, LocalMusicProvider.getInstance(app).getMusicTracks().size());
        assertTrue("the player closes with nothing to play", player.isFinishing());
    }

    @Test
    public void removingThePlayingStoryPlaysTheOneAfterIt() {
        player = playAlbum("1");
        RecyclerView list = openQueue().findViewById(R.id.play_list);
        // Row 0 is the story playing at start, so deleting it must make story 2 current while
        // playback continues.
        tap(row(list, 0).findViewById(R.id.play_list_delete));
        settle();
        assertArrayEquals(new long[] {2, 3, 4}, MusicPlayer.getQueue());
        assertEquals(2, MusicPlayer.getCurrentAudioId());
        assertTrue(MusicPlayer.isPlaying());
    }

    @Test
    public void aStoryListedTwiceAndRemovedOnceLeavesAQueueThatOpens() throws Exception {
        // Album 1 lists its second story twice.
        JsonObject seed = seed();
        JsonArray stories = seed.getAsJsonArray("stories");
        // Appending a deep copy of the stories array's second entry, at the end of the array,
        // gives that story two entries.
        stories.add(stories.get(1).deepCopy());
        restartWith(seed);
        player = playAlbum("1");
        View queue = openQueue();
        // Row 4, the fifth entry, exists only because of the duplicate, and deleting it must leave
        // four entries.
        tap(row((RecyclerView) queue.findViewById(R.id.play_list), 4).findViewById(R.id.play_list_delete));
        settle();
        // Closing the sheet and opening it again shows the list as it comes up after the deletion,
        // not the adapter that handled the tap.
        tap(queue.findViewById(R.id.cancel));
        settle();
        queue = openQueue();
        RecyclerView list = queue.findViewById(R.id.play_list);
        assertEquals("列表循环（4）", text(queue, R.id.play_list_number));
        assertEquals(4, list.getAdapter().getItemCount());
        // Reaching row 3 is itself the check: the test fails if the last of the four counted rows
        // cannot be shown.
        row(list, 3);
    }
}
