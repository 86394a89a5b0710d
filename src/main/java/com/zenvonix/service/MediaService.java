/*
 * Plays a queue of stories, kept as an ordered list of ids plus a map from id to its info, through
 * one MediaPlayer. The queue methods edit that pair, save it through LocalMusicProvider and
 * broadcast the change. The playback methods go through playAt, which resets the player and starts
 * an asynchronous prepare. onPrepared then starts the sound, and onCompletion moves on by the play
 * mode. Every public method and player callback is synchronized on the service, so binder calls
 * and player callbacks never interleave. The prepared and loading flags guard every call into the
 * player.
 */
package com.zenvonix.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import com.zenvonix.info.MusicInfo;
import com.zenvonix.provider.LocalMusicProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Plays the story queue with MediaPlayer from each story's URL. It keeps the queue, the current
 * position, the play mode and the sleep timer, saves the queue to LocalMusicProvider, and tells
 * the screens about every change through the broadcasts BaseActivity listens for.
 */
public class MediaService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnErrorListener {

    /**
     * Actions that onStartCommand accepts from intents sent to the service.
     */
    public static final String PAUSE_ACTION = "com.zenvonix.pause";
    public static final String STOP_ACTION = "com.zenvonix.stop";

    /**
     * Broadcasts sent only to this app's own package, through notifyChange or setLoading.
     */
    public static final String PLAYSTATE_CHANGED = "com.zenvonix.playstatechanged";
    public static final String META_CHANGED = "com.zenvonix.metachanged";
    public static final String QUEUE_CHANGED = "com.zenvonix.queuechanged";
    public static final String PREPARED = "com.zenvonix.prepared";
    public static final String BUFFER_UP = "com.zenvonix.bufferup";
    public static final String LOADING = "com.zenvonix.loading";
    public static final String PLAYMODE_CHANGED = "com.zenvonix.playmodechanged";
    public static final String TRACK_ERROR = "com.zenvonix.trackerror";
    public static final String EMPTY_PLAYLIST = "com.zenvonix.emptyplaylist";

    /** Play modes, as PlayingActivity shows them. */
    public static final int MODE_SHUFFLE = 0;
    public static final int MODE_SINGLE = 1;
    public static final int MODE_LOOP = 2;

    private final PlayerBinder binder = new PlayerBinder(this);
    private final Random random = new Random();
    private MediaPlayer player;

    private final ArrayList<Long> queue = new ArrayList<>();
    private final HashMap<Long, MusicInfo> infos = new HashMap<>();
    /**
     * Index in queue of the current story, or -1 when there is none; currentId holds the id at
     * that index.
     */
    private int position = -1;
    private long currentId = -1;
    /**
     * True only from onPrepared until the next reset; the getters and seekTo touch the player only
     * while it is set.
     */
    private boolean prepared;
    /**
     * True from prepareAsync until onPrepared, trackError or stop; togglePlayback does nothing
     * while it is set.
     */
    private boolean loading;
    private int bufferPercent;
    private int playMode = MODE_LOOP;

    /**
     * The sleep timer as the screens set it: 0 none, 5 after the current story, else minutes.
     * MainActivity's loop counts it down and sends the pause action when it ends.
     */
    private int timerMode;
    /** Mode 5: the time left in the current story (ms); other modes: the wall-clock end (ms). */
    private long timerValue;

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action only returns the flag below.
        String action = intent != null ? intent.getAction() : null;
        if (PAUSE_ACTION.equals(action)) {
            pause();
        } else if (STOP_ACTION.equals(action)) {
            stop();
            stopSelf();
        }
        // The system does not recreate the service by itself after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Taken so that release cannot run in the middle of a synchronized method that is using
        // the player.
        synchronized (this) {
            player.release();
            prepared = false;
        }
        // Clears the shared binder only when it is this instance's, so a binder set by a newer
        // service stays.
        if (MusicPlayer.service == binder) {
            MusicPlayer.service = null;
        }
        super.onDestroy();
    }

    private void notifyChange(String action) {
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
    }

    private void setLoading(boolean isLoading) {
        loading = isLoading;
        sendBroadcast(new Intent(LOADING).setPackage(getPackageName()).putExtra("isloading", isLoading));
    }

    // ---- queue ----

    public synchronized void setPlaylist(Map<Long, MusicInfo> map, long[] ids) {
        // The order of ids sets the queue order, but every entry of map goes into infos, even ones
        // whose ids are not queued.
        queue.clear();
        infos.clear();
        for (long id : ids) {
            queue.add(id);
        }
        infos.putAll(map);
        saveQueue();
        notifyChange(QUEUE_CHANGED);
        // An empty ids array leaves nothing to play, so the player is reset and the screens are
        // told the queue is empty.
        if (queue.isEmpty()) {
            stop();
            position = -1;
            currentId = -1;
            notifyChange(META_CHANGED);
            notifyChange(EMPTY_PLAYLIST);
        } else {
            playAt(0);
        }
    }

    /**
     * Appends the stories that are not queued yet. Returns 1 when one was added, 2 when all were
     * already in the queue.
     */
    public synchronized int addToPlaylist(Map<Long, MusicInfo> map, long[] ids) {
        // An id missing from map is queued with a null info; playAt then reports it through
        // trackError.
        boolean added = false;
        for (long id : ids) {
            if (!queue.contains(id)) {
                queue.add(id);
                infos.put(id, map.get(id));
                added = true;
            }
        }
        // Also returns 2 for an empty ids array, and then nothing is saved or broadcast.
        if (!added) {
            return 2;
        }
        saveQueue();
        notifyChange(QUEUE_CHANGED);
        return 1;
    }

    /** Queues the stories right after the current one. */
    public synchronized void playNext(Map<Long, MusicInfo> map, long[] ids) {
        if (queue.isEmpty()) {
            setPlaylist(map, ids);
            return;
        }
        // For queue [A,B,C,D] with B current (position 1) and ids [D], D is removed from index 3
        // and put back at 2, giving [A,B,D,C]. An id found before the current one shifts both
        // insertAt and position down by one, so position still points at the same story.
        int insertAt = position + 1;
        for (long id : ids) {
            // The current story is never moved, so position stays valid.
            if (id == currentId) {
                continue;
            }
            int old = queue.indexOf(id);
            if (old >= 0) {
                queue.remove(old);
                if (old < insertAt) {
                    insertAt--;
                    position--;
                }
            }
            // The post-increment keeps the new stories in the order of ids.
            queue.add(insertAt++, id);
            infos.put(id, map.get(id));
        }
        saveQueue();
        notifyChange(QUEUE_CHANGED);
    }

    /**
     * Takes a story out of the queue. The current story keeps playing; the position moves back so
     * that next() goes on to the story that followed it.
     */
    public synchronized void removeTrack(long id) {
        int index = queue.indexOf(id);
        if (index < 0) {
            return;
        }
        queue.remove(index);
        // Removing the current story also moves position back. For [A,B,C] with B current,
        // position becomes 0 and next() plays index 1, which is C.
        if (index <= position) {
            position--;
        }
        // A story queued twice keeps its info for the copy that stays.
        if (id != currentId && !queue.contains(id)) {
            infos.remove(id);
        }
        saveQueue();
        notifyChange(QUEUE_CHANGED);
        // The sound stops only when the queue runs empty; position is then -1.
        if (queue.isEmpty()) {
            stop();
            currentId = -1;
            notifyChange(EMPTY_PLAYLIST);
        }
    }

    /**
     * Does not touch the player; with position -1 and an empty queue, togglePlayback's playAt(0)
     * returns at once.
     */
    public synchronized void clearQueue() {
        queue.clear();
        infos.clear();
        position = -1;
        currentId = -1;
        saveQueue();
        notifyChange(QUEUE_CHANGED);
        notifyChange(EMPTY_PLAYLIST);
    }

    private void saveQueue() {
        // Only called from synchronized methods; getQueue takes the same lock again, which Java
        // allows.
        long[] ids = getQueue();
        LocalMusicProvider.getInstance(this).saveQueue(ids, infos);
    }

    public synchronized long[] getQueue() {
        long[] ids = new long[queue.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = queue.get(i);
        }
        return ids;
    }

    public synchronized HashMap<Long, MusicInfo> getPlayInfos() {
        // A new map, so callers cannot change the service's own map; the MusicInfo objects
        // themselves are shared.
        return new HashMap<>(infos);
    }

    public synchronized int getPlaylistSize() {
        return queue.size();
    }

    public synchronized int getQueuePosition() {
        return position;
    }

    public synchronized void setQueuePosition(int index) {
        playAt(index);
    }

    // ---- playback ----

    private void playAt(int index) {
        // An index outside the queue changes nothing, not even the current story.
        if (index < 0 || index >= queue.size()) {
            return;
        }
        position = index;
        currentId = queue.get(index);
        MusicInfo info = infos.get(currentId);
        // The player must be reset before setDataSource can take a new source.
        prepared = false;
        bufferPercent = 0;
        player.reset();
        // Sent before loading, so the screens show the new story even when it then fails.
        notifyChange(META_CHANGED);
        if (info == null || TextUtils.isEmpty(info.path)) {
            trackError(info);
            return;
        }
        try {
            player.setDataSource(info.path);
            // onPrepared starts the sound later, on the player's callback.
            player.prepareAsync();
            setLoading(true);
        } catch (Exception e) {
            trackError(info);
        }
    }

    /**
     * Leaves position and currentId as they are and does not go on to the next story.
     */
    private void trackError(MusicInfo info) {
        prepared = false;
        if (loading) {
            setLoading(false);
        }
        player.reset();
        sendBroadcast(new Intent(TRACK_ERROR).setPackage(getPackageName())
                .putExtra("trackname", info != null ? info.title : null));
        notifyChange(PLAYSTATE_CHANGED);
    }

    @Override
    public synchronized void onPrepared(MediaPlayer mp) {
        prepared = true;
        setLoading(false);
        mp.start();
        notifyChange(PREPARED);
        notifyChange(PLAYSTATE_CHANGED);
    }

    @Override
    public synchronized void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercent = percent;
        sendBroadcast(new Intent(BUFFER_UP).setPackage(getPackageName()).putExtra("progress", percent));
    }

    @Override
    public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        trackError(infos.get(currentId));
        return true;
    }

    @Override
    public synchronized void onCompletion(MediaPlayer mp) {
        // A completion arriving after an error or stop is ignored.
        if (!prepared) {
            return;
        }
        // In single mode a finished story restarts, but next() and previous() still walk the queue
        // as loop mode does.
        if (playMode == MODE_SINGLE) {
            // Restarts the same story from its beginning.
            mp.start();
        } else {
            next();
        }
    }

    public synchronized boolean isPlaying() {
        // The flag is checked first, so the player is not asked about its state while it is reset.
        return prepared && player.isPlaying();
    }

    public synchronized boolean isPrepared() {
        return prepared;
    }

    public synchronized void pause() {
        if (isPlaying()) {
            player.pause();
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    /**
     * Keeps the queue and position, so togglePlayback can play the same story again.
     */
    public synchronized void stop() {
        prepared = false;
        player.reset();
        if (loading) {
            setLoading(false);
        }
        notifyChange(PLAYSTATE_CHANGED);
    }

    /** Pauses or resumes; with nothing loaded, plays the story at the current position. */
    public synchronized void togglePlayback() {
        if (isPlaying()) {
            pause();
        } else if (prepared) {
            player.start();
            notifyChange(PLAYSTATE_CHANGED);
        } else if (!loading) {
            // With no current story, the first story in the queue is played.
            playAt(position < 0 ? 0 : position);
        }
    }

    public synchronized void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
        }
    }

    public synchronized void next() {
        int size = queue.size();
        if (size == 0) {
            return;
        }
        // With a single story, shuffle falls through to (0 + 1) % 1, which is 0, and replays it.
        if (playMode == MODE_SHUFFLE && size > 1) {
            playAt(randomOtherIndex(size));
        } else {
            // Wraps at the end: position 3 in a queue of 4 goes to 0.
            playAt((position + 1) % size);
        }
    }

    /**
     * Goes back one story. Unless forced, a story more than three seconds in restarts instead.
     */
    public synchronized void previous(boolean force) {
        int size = queue.size();
        if (size == 0) {
            return;
        }
        // getPosition gives -1 when nothing is loaded, so an unloaded story always goes back.
        if (!force && getPosition() > 3000) {
            seekTo(0);
        } else if (playMode == MODE_SHUFFLE && size > 1) {
            playAt(randomOtherIndex(size));
        } else {
            // From the first story, or from no current story, it goes to the last one.
            playAt(position <= 0 ? size - 1 : position - 1);
        }
    }

    private int randomOtherIndex(int size) {
        if (position < 0) {
            return random.nextInt(size);
        }
        // Draws from the size - 1 other indexes and skips over position. With size 5 and position
        // 2, a draw of 2 becomes 3 and a draw of 3 becomes 4, so 2 never comes up and each other
        // index has the same chance.
        int index = random.nextInt(size - 1);
        return index >= position ? index + 1 : index;
    }

    public synchronized long getPosition() {
        // -1 tells the screens that no time is known.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public synchronized long getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public synchronized int getBufferPercent() {
        return bufferPercent;
    }

    public synchronized long getCurrentAudioId() {
        return currentId;
    }

    public synchronized MusicInfo getCurrentInfo() {
        return currentId < 0 ? null : infos.get(currentId);
    }

    // ---- play mode ----

    public synchronized int getPlayMode() {
        return playMode;
    }

    /** Shuffle, then single, then loop, then shuffle again. */
    public synchronized void togglePlayMode() {
        // 0 goes to 1, 1 to 2 and 2 back to 0.
        playMode = (playMode + 1) % 3;
        notifyChange(PLAYMODE_CHANGED);
    }

    // ---- sleep timer ----

    public synchronized int getTimerMode() {
        return timerMode;
    }

    public synchronized void setTimingType(int mode) {
        // Only stored here; the countdown itself runs outside this service.
        timerMode = mode;
    }

    public synchronized long getTimerValue() {
        return timerValue;
    }

    public synchronized void setStopTime(long value) {
        timerValue = value;
    }
}
