/*
 * Action-bar button whose icon shows whether playback is running; a click opens PlayingActivity
 * for a song. On click, playCurrent takes the song from the player's current queue, otherwise from
 * the local track table, otherwise from the first entry of a remote song list fetched in the
 * background. Each route installs a playlist in MusicPlayer before opening the activity. Through
 * Reloadable, release switches the icon to its playing image and refresh switches it back. Both of
 * those, and isReady, use the `playing` flag and the playIcon view that onCreateActionView
 * creates.
 */
package com.zenvonix.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bilibili.magicasakura.widgets.TintImageView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.activity.PlayingActivity;
import com.zenvonix.activity.Reloadable;
import com.zenvonix.handler.HandlerFactory;
import com.zenvonix.info.MusicInfo;
import com.zenvonix.json.GeDanGeInfo;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.net.NetworkUtil;
import com.zenvonix.service.MusicPlayer;
import com.zenvonix.service.MusicTrack;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.widget.ThrottleClickListener;

import java.util.ArrayList;
import java.util.HashMap;

public class MainPlayJumpActionProvider extends ActionProvider implements Reloadable {

    /**
     * Set only by release and cleared only by refresh; isReady reports it.
     */
    private boolean playing;

    /**
     * Colour resource id handed to setImageTintList each time the icon image changes.
     */
    private int tintColor = R.color.blue;
    private Context context;
    /**
     * Song passed to openPlayingActivity. It is written by playCurrent and by the background task
     * in fetchAndPlay, and it is not cleared between clicks.
     */
    private MusicInfo currentMusic = null;
    private Handler handler;
    private LocalMusicProvider songTable;

    public MainPlayJumpActionProvider(Context context) {
        super(context);
    }

    /**
     * The click path and the songTable lookup use this field rather than getContext(), so it must
     * be set before onCreateActionView runs and before any click.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void setContextAndTint(Context context, int tintColor) {
        this.context = context;
        this.tintColor = tintColor;
        // If the view already exists, the new tint is applied at once; otherwise
        // onCreateActionView applies it later.
        if (playIcon != null) {
            playIcon.setImageTintList(this.tintColor);
        }
    }

    public TintImageView playIcon;


    @Override
    public View onCreateActionView() {
        handler = HandlerFactory.create(getContext());
        // Uses the `context` field, so setContext or setContextAndTint must have been called
        // first.
        songTable = LocalMusicProvider.getInstance(context);
        // 获取action bar的高度
        int size = getContext().getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material);
        // 给view设置一个相同高度的宽度
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(size, size);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.menu_playjump_provider, null, false);
        view.setLayoutParams(params);

        playIcon = (TintImageView) view.findViewById(R.id.navi_playing);
        playIcon.setImageResource(R.drawable.navibar_bofang_icon_1);

        // Starts from the idle image and switches to the playing image only when the service is
        // connected, playing and at a non-negative position. Because of short-circuiting,
        // isPlaying and getPosition are only called once the service is connected.
        if (MusicPlayer.isServiceConnected() && MusicPlayer.isPlaying() && MusicPlayer.getPosition() >= 0) {
            playIcon.setImageResource(R.drawable.navibar_playing);
        }

        playIcon.setImageTintList(tintColor);
        playIcon.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // When offline, only a toast is shown and no playlist or activity is touched.
                if (NetworkUtil.isNetworkAvailable(context)) {
                    playCurrent();
                } else {
                    ToastUtil.show("\u65e0\u7f51\u7edc\uff0c\u8bf7\u68c0\u67e5\u60a8\u7684\u624b\u673a\u80fd\u5426\u4e0a\u7f51");
                }
            }
        });
        return view;
    }

    /**
     * Chooses the song to open in order of preference: the player's existing list, then local
     * tracks, then the server.
     */
    private void playCurrent() {

        HashMap<Long, MusicInfo> songs = MusicPlayer.getPlayInfos();
        //播放器已有列表时,取当前位置的歌曲;当前播放的不是这首歌时重新设置列表
        if (songs != null && songs.size() > 0) {
            long[] tracks = MusicPlayer.getQueue();
            if (tracks.length > 0) {
                int pos = MusicPlayer.getQueuePosition();
                // A queue position of -1 skips the lookup, and currentMusic keeps whatever value
                // it already had.
                if (pos > -1) {
                    currentMusic = songs.get(tracks[pos]);
                }
            }
            if (currentMusic != null) {
                // The playlist is reinstalled when no audio id is current (negative) or when a
                // different positive id is playing. For example, with a current id of 42 and
                // currentMusic.songId of 17 it is reset; with 17 it is not. An id of exactly 0
                // never triggers a reset.
                if (MusicPlayer.getCurrentAudioId() < 0
                        || (MusicPlayer.getCurrentAudioId() > 0
                        && MusicPlayer.getCurrentAudioId() != currentMusic.songId)) {
                    MusicPlayer.setPlaylist(songs, tracks);
                }
                openPlayingActivity();
            } else {
                fetchAndPlay();
            }

        } else {//播放器没有列表时从本地数据库读取
            // Copies each local track into a new MusicInfo, keyed by track id, while the ids array
            // keeps the list order.
            ArrayList<MusicTrack> list = songTable.getMusicTracks();
            if (list != null && list.size() > 0) {
                HashMap<Long, MusicInfo> tempsongs = new HashMap<Long, MusicInfo>();
                long[] ids = new long[list.size()];
                int pos = 0;
                for (MusicTrack track : list
                        ) {
                    MusicInfo info = new MusicInfo();
                    info.songId = track.id;
                    info.pic = track.pic;
                    info.title = track.title;
                    info.albumId = track.albumId;
                    info.albumName = track.albumName;
                    info.lrc = track.lrc;
                    info.path = track.path;
                    info.duration = track.duration;
                    info.playCount = track.playCount;
                    // A negative queue position is treated as 0. For example, a position of -1
                    // makes the first local track the current song.
                    if (pos == (MusicPlayer.getQueuePosition() < 0 ? 0 : MusicPlayer.getQueuePosition())) {
                        currentMusic = info;
                    }
                    // If two tracks share an id, the map keeps the later MusicInfo, but the ids
                    // array still lists the id twice.
                    tempsongs.put(track.id, info);
                    ids[pos++] = track.id;
                }

                MusicPlayer.setPlaylist(tempsongs, ids);
                openPlayingActivity();

            } else {//如果本地没有歌曲,直接读取服务器
                fetchAndPlay();
            }
        }
    }

    /**
     * Requires currentMusic to be non-null and context to be an Activity, because of the cast for
     * the transition. Ids are turned into strings by concatenation before being put in the Intent.
     */
    private void openPlayingActivity(){
        Intent intent = new Intent(context, PlayingActivity.class);
        intent.putExtra("gid", "" + currentMusic.songId);
        intent.putExtra("sid", "" + currentMusic.albumId);
        intent.putExtra("pic", currentMusic.pic);
        intent.putExtra("title", currentMusic.title);
        intent.putExtra("mp3path", currentMusic.path);
        intent.putExtra("durationString", currentMusic.duration);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
    }

    /**
     * Runs the network request on the thread pool and applies the result on the main thread in
     * onPostExecute. If the request fails or the list is empty, this task does not write
     * currentMusic, and onPostExecute acts only if currentMusic is non-null from any source.
     */
    private void fetchAndPlay() {
        new AsyncTask<Void, Void, Void>() {


            @Override
            protected Void doInBackground(Void... params) {
                JsonObject result = ApiClient.getJson(ApiUrls.getSongListUrl());
                if (result != null) {
                    JsonArray data = ApiClient.content(result);
                    if (data != null && data.size() > 0) {
                        // Only the first entry of the returned array is used.
                        GeDanGeInfo mGeDanGeInfo = MainApplication.getGson().fromJson(data.get(0), GeDanGeInfo.class);
                        if (mGeDanGeInfo != null) {
                            currentMusic = new MusicInfo();
                            currentMusic.pic = mGeDanGeInfo.getPic();
                            // Long.parseLong throws NumberFormatException if the song id text is
                            // not a whole number.
                            currentMusic.songId = Long.parseLong(mGeDanGeInfo.getSong_id());
                            currentMusic.title = mGeDanGeInfo.getTitle();
                            currentMusic.favorited = false;
                            currentMusic.albumId = 0;//不是某个专辑列表里面的歌曲
                            currentMusic.lrc = mGeDanGeInfo.getLrc();
                            currentMusic.path = mGeDanGeInfo.getPath();
                            currentMusic.duration = mGeDanGeInfo.getDuration();
                            currentMusic.playCount = mGeDanGeInfo.getPlaycount();
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (currentMusic != null) {
                    HashMap<Long, MusicInfo> temp = new HashMap<Long, MusicInfo>();
                    // Installs a one-song playlist that holds just the fetched track.
                    long[] ids = new long[1];
                    ids[0] = currentMusic.songId;
                    temp.put(ids[0], currentMusic);
                    MusicPlayer.setPlaylist(temp, ids);
                    openPlayingActivity();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean isReady() {
        return playing;
    }

    /**
     * Acts only on the transition from not playing to playing, so repeated calls do not reset the
     * image. Needs playIcon, which exists only after onCreateActionView.
     */
    @Override
    public void release() {
        if (!playing) {
            playing = true;
            playIcon.setImageResource(R.drawable.navibar_playing);
            playIcon.setImageTintList(tintColor);
        }
    }

    @Override
    public void refresh() {
        // Unconditional, unlike release, and also needs playIcon to exist.
        playing = false;
        playIcon.setImageResource(R.drawable.navibar_bofang_icon_1);
        playIcon.setImageTintList(tintColor);
    }
}
