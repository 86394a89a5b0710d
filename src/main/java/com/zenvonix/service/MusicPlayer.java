package com.zenvonix.service;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;

import com.zenvonix.info.MusicInfo;

import java.util.HashMap;

/**
 * The static face of MediaService that the screens call. BaseActivity binds the service and puts
 * its binder in {@link #service}; while nothing is bound, the getters answer "nothing playing"
 * and the commands do nothing.
 */
public class MusicPlayer {

    public static PlayerBinder service = null;

    public static final class ServiceToken {
        private final ContextWrapper wrappedContext;
        private final ServiceConnection connection;

        ServiceToken(ContextWrapper context, ServiceConnection connection) {
            this.wrappedContext = context;
            this.connection = connection;
        }
    }

    public static ServiceToken bindToService(Context context, ServiceConnection callback) {
        ContextWrapper wrapper = new ContextWrapper(context);
        if (wrapper.bindService(new Intent(wrapper, MediaService.class), callback, Context.BIND_AUTO_CREATE)) {
            return new ServiceToken(wrapper, callback);
        }
        return null;
    }

    public static void unbindFromService(ServiceToken token) {
        if (token != null) {
            token.wrappedContext.unbindService(token.connection);
        }
    }

    private static MediaService get() {
        PlayerBinder binder = service;
        return binder != null ? binder.getService() : null;
    }

    public static boolean isServiceConnected() {
        return service != null;
    }

    /** Stops the service once no screen is bound to it any more. */
    public static void stopService() {
        MediaService s = get();
        if (s != null) {
            s.stopSelf();
        }
    }

    // ---- queue ----

    /** Replaces the queue with the given stories, in the order of ids, and plays the first. */
    public static void setPlaylist(HashMap<Long, MusicInfo> infos, long[] ids) {
        MediaService s = get();
        if (s != null) {
            s.setPlaylist(infos, ids);
        }
    }

    /** 1 when added, 2 when already queued, 0 when the player is not there. */
    public static int addToPlaylist(HashMap<Long, MusicInfo> infos, long[] ids) {
        MediaService s = get();
        return s != null ? s.addToPlaylist(infos, ids) : 0;
    }

    /** Queues the stories to play right after the current one. */
    public static void playNext(Context context, HashMap<Long, MusicInfo> infos, long[] ids) {
        MediaService s = get();
        if (s != null) {
            s.playNext(infos, ids);
        }
    }

    public static void removeTrack(long id) {
        MediaService s = get();
        if (s != null) {
            s.removeTrack(id);
        }
    }

    public static void clearQueue() {
        MediaService s = get();
        if (s != null) {
            s.clearQueue();
        }
    }

    public static HashMap<Long, MusicInfo> getPlayInfos() {
        MediaService s = get();
        return s != null ? s.getPlayInfos() : null;
    }

    public static long[] getQueue() {
        MediaService s = get();
        return s != null ? s.getQueue() : new long[0];
    }

    public static int getPlaylistSize() {
        MediaService s = get();
        return s != null ? s.getPlaylistSize() : 0;
    }

    /** Index of the current story in the queue, -1 when none. */
    public static int getQueuePosition() {
        MediaService s = get();
        return s != null ? s.getQueuePosition() : -1;
    }

    public static void setQueuePosition(int index) {
        MediaService s = get();
        if (s != null) {
            s.setQueuePosition(index);
        }
    }

    // ---- the current story ----

    /** Id of the current story, -1 when none. */
    public static long getCurrentAudioId() {
        MediaService s = get();
        return s != null ? s.getCurrentAudioId() : -1;
    }

    /** Album id of the current story, -1 when none. */
    public static long getSid() {
        MusicInfo info = currentInfo();
        return info != null ? info.albumId : -1;
    }

    public static String getPicUrl() {
        MusicInfo info = currentInfo();
        return info != null ? info.pic : null;
    }

    public static String getTitle() {
        MusicInfo info = currentInfo();
        return info != null ? info.title : null;
    }

    public static String getMp3Path() {
        MusicInfo info = currentInfo();
        return info != null ? info.path : null;
    }

    private static MusicInfo currentInfo() {
        MediaService s = get();
        return s != null ? s.getCurrentInfo() : null;
    }

    // ---- playback ----

    public static boolean isPlaying() {
        MediaService s = get();
        return s != null && s.isPlaying();
    }

    public static boolean isPrepared() {
        MediaService s = get();
        return s != null && s.isPrepared();
    }

    public static void togglePlayback() {
        MediaService s = get();
        if (s != null) {
            s.togglePlayback();
        }
    }

    public static void stop() {
        MediaService s = get();
        if (s != null) {
            s.stop();
        }
    }

    public static void next() {
        MediaService s = get();
        if (s != null) {
            s.next();
        }
    }

    /** With force false, a story more than three seconds in restarts instead. */
    public static void playPrevious(Context context, boolean force) {
        MediaService s = get();
        if (s != null) {
            s.previous(force);
        }
    }

    public static void seekTo(int ms) {
        MediaService s = get();
        if (s != null) {
            s.seekTo(ms);
        }
    }

    /** Played time in ms, -1 when nothing is loaded. */
    public static long getPosition() {
        MediaService s = get();
        return s != null ? s.getPosition() : -1;
    }

    /** Length in ms, 0 while unknown. */
    public static long getDuration() {
        MediaService s = get();
        return s != null ? s.getDuration() : 0;
    }

    /** Buffered part of the story, 0 to 100. */
    public static int getBufferPercent() {
        MediaService s = get();
        return s != null ? s.getBufferPercent() : 0;
    }

    /** 0 shuffle, 1 single, 2 loop. */
    public static int getPlayMode() {
        MediaService s = get();
        return s != null ? s.getPlayMode() : MediaService.MODE_LOOP;
    }

    public static void togglePlayMode() {
        MediaService s = get();
        if (s != null) {
            s.togglePlayMode();
        }
    }

    // ---- sleep timer ----

    /** 0 none, 5 after the current story, else minutes. */
    public static int getTimerMode() {
        MediaService s = get();
        return s != null ? s.getTimerMode() : 0;
    }

    public static void setTimingType(int mode) {
        MediaService s = get();
        if (s != null) {
            s.setTimingType(mode);
        }
    }

    /** Mode 5: ms left in the current story; other modes: the wall-clock end in ms. */
    public static long getTimerValue() {
        MediaService s = get();
        return s != null ? s.getTimerValue() : 0;
    }

    public static void setStopTime(long value) {
        MediaService s = get();
        if (s != null) {
            s.setStopTime(value);
        }
    }
}
