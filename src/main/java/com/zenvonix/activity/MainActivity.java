/*
 * Runs the home screen: a bottom radio group swaps four tab fragments inside main_fl_show, the
 * play button picks a queue and opens PlayingActivity, and a 500 ms handler loop enforces the
 * sleep timer. onCreate reads the nologincount extra and fetches the user profile into AdConfig
 * only when a user id is stored and that count is 0. The play path goes through togglePlay, which
 * tries the player's in-memory queue, then the local track store, then loadDefaultSong's server
 * list. Each successful path ends in openPlayingActivity, which reads the shared currentMusic
 * field. The handler and updateTask are shared by onStopPlayTimeChanged and onDestroy.
 */
package com.zenvonix.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bilibili.magicasakura.widgets.TintImageView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.handler.HandlerFactory;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.net.NetworkUtil;
import com.zenvonix.util.AdConfig;
import com.zenvonix.util.StringUtil;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.fragment.AttachFragment;
import com.zenvonix.fragmentnet.ErgeFragment;
import com.zenvonix.fragmentnet.MyFragment;
import com.zenvonix.fragmentnet.StoryFragment;
import com.zenvonix.fragmentnet.YuerFragment;
import com.zenvonix.info.MusicInfo;
import com.zenvonix.json.GeDanGeInfo;
import com.zenvonix.json.UserGson;
import com.zenvonix.provider.LocalMusicProvider;
import com.zenvonix.service.MediaService;
import com.zenvonix.service.MusicPlayer;
import com.zenvonix.service.MusicTrack;
import com.zenvonix.widget.ThrottleClickListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Home screen with four bottom tabs whose fragments share main_fl_show. Each fragment is created
 * on first selection and then only hidden or shown, so it keeps its state. Also hosts the play
 * button and the sleep-timer loop in onStopPlayTimeChanged.
 */
public class MainActivity extends BaseActivity {
    private RadioGroup bottomTabs;
    private RadioButton storyRadioButton;
    private FragmentManager fragmentManager;
    /**
     * Reassigned on every tab change, because a committed transaction cannot be committed again.
     */
    private FragmentTransaction transaction;
    /**
     * Song handed to PlayingActivity. It is set by togglePlay or loadDefaultSong and never
     * cleared, so when togglePlay skips its queue lookup the previous click's value is used.
     */
    private MusicInfo currentMusic = null;
    /**
     * Comes from the launching intent; any value other than 0 skips the profile fetch in onCreate.
     */
    private int nologinCount = 0;
    private StoryFragment storyFragment;
    private ErgeFragment ergeFragment;
    private YuerFragment yuerFragment;
    private MyFragment myFragment;
    public TintImageView playButton;
    private Handler handler;
    /**
     * Local track store, read by togglePlay only when the player holds no songs.
     */
    private LocalMusicProvider musicDao;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs updateTask. It is nulled in onDestroy, so onStopPlayTimeChanged must not post after that.
        handler = HandlerFactory.create(this);
        fragmentManager = this.getSupportFragmentManager();
        musicDao = LocalMusicProvider.getInstance(this);
        initViews();
        // getIntExtra returns 0 when the extra is absent, so a launch without nologincount still
        // allows the profile fetch.
        if (getIntent().getExtras() != null) {
            nologinCount = getIntent().getIntExtra("nologincount", 0);
        }
        AdConfig.init(this);
        // The network call happens only for a stored, non-empty user id; with no id the stored
        // profile is left untouched.
        if (StringUtil.isNotEmpty(AdConfig.getUserId()) && nologinCount == 0) {
            AdConfig.init(this);
            loadUserInfo(AdConfig.getUserId());
        }
    }

    /**
     * Fetches the profile off the main thread and saves it into AdConfig. A null reply saves
     * nothing, so stored values stay as they were. Null text fields are stored as empty strings
     * and the two scores as decimal text, so 12 becomes "12".
     */
    private void loadUserInfo(final String userid) {
        new AsyncTask<Void, Void, UserGson>() {
            @Override protected UserGson doInBackground(Void... params) {
                JsonObject result = ApiClient.getJson(ApiUrls.getUserInfoUrl(userid));
                if (result == null) {
                    return null;
                }
                return MainApplication.getGson().fromJson(result, UserGson.class);
            }

            @Override protected void onPostExecute(UserGson result) {
                super.onPostExecute(result);
                if (result != null) {
                    // Uses the application context, which stays valid even if this activity is
                    // destroyed before the reply arrives.
                    AdConfig.init(MainApplication.appContext);
                    AdConfig.saveUserInfo(true, StringUtil.nullToEmpty(result.getMobile()),
                            StringUtil.nullToEmpty(result.getHeadimg()),
                            StringUtil.nullToEmpty(result.getNickname()),
                            StringUtil.nullToEmpty(result.getQianming()), result.getAddscore() + "",
                            result.getAllscore() + "");
                }
            }
        }.execute();
    }

    /**
     * The story tab is checked before the checked-change listener is attached, so setChecked does
     * not fire onCheckedChanged and StoryFragment is added only once, by the transaction below.
     */
    private void initViews() {
        bottomTabs = (RadioGroup) findViewById(R.id.main_bottom_rg);
        storyRadioButton = (RadioButton) findViewById(R.id.main_bottom_rb_story);
        storyRadioButton.setChecked(true);
        storyFragment = new StoryFragment();
        transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.main_fl_show, storyFragment);
        transaction.commit();
        playButton = (TintImageView) findViewById(R.id.playing);
        playButton.setOnClickListener(new ThrottleClickListener() {
            @Override public void onThrottledClick(View v) {
                // The network check comes before togglePlay, so without a connection nothing is
                // queued or opened, not even locally stored tracks.
                if (!NetworkUtil.isNetworkAvailable(MainActivity.this)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                } else {
                    togglePlay();
                }
            }
        });

        // 为tab单选组添加事件监听器
        bottomTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                transaction = fragmentManager.beginTransaction();
                // Hiding every existing fragment first leaves only the selected one visible after
                // commit, whether it is newly added or shown again.
                hideAllFragments(transaction);
                switch (checkedId) {
                    case R.id.main_bottom_rb_story:
                        // 如果Fragment为空，则创建一个并添加到界面上
                        if (storyFragment == null) {
                            storyFragment = new StoryFragment();
                            transaction.add(R.id.main_fl_show, storyFragment);
                        } else {
                            // 如果Fragment不为空，则直接将它显示出来
                            transaction.show(storyFragment);
                        }
                        break;
                    // The other tabs follow the same create-once rule: a fragment field stays
                    // non-null after first use, so later visits only show it.
                    case R.id.main_bottom_rb_erge:
                        if (ergeFragment == null) {
                            ergeFragment = new ErgeFragment();
                            transaction.add(R.id.main_fl_show, ergeFragment);
                        } else {
                            transaction.show(ergeFragment);
                        }
                        break;
                    case R.id.main_bottom_rb_yuer:
                        if (yuerFragment == null) {
                            yuerFragment = new YuerFragment();
                            transaction.add(R.id.main_fl_show, yuerFragment);
                        } else {
                            transaction.show(yuerFragment);
                        }
                        break;
                    case R.id.main_bottom_rb_me:
                        if (myFragment == null) {
                            myFragment = new MyFragment();
                            transaction.add(R.id.main_fl_show, myFragment);
                        } else {
                            transaction.show(myFragment);
                        }
                        break;
                    // An unknown id commits a transaction that only hides, leaving the container
                    // blank.
                    default:
                        break;
                }
                transaction.commit();
            }
        });
    }

    /**
     * 隐藏所有fragment
     */
    private void hideAllFragments(FragmentTransaction transaction) {
        // Null checks skip tabs never opened. Hiding keeps a fragment attached, so its views and
        // state survive until it is shown again.
        if (storyFragment != null) {
            transaction.hide(storyFragment);
        }
        if (ergeFragment != null) {
            transaction.hide(ergeFragment);
        }
        if (yuerFragment != null) {
            transaction.hide(yuerFragment);
        }
        if (myFragment != null) {
            transaction.hide(myFragment);
        }
    }

    /**
     * Opens the player on the current song, taking the source in order: the player's loaded map
     * and queue, then the local store, then the server. Example: a queue of three ids at position
     * 1 sets currentMusic to the map entry for the second id. If that id has no entry, the old
     * value stays, and if that is null, loadDefaultSong runs.
     */
    private void togglePlay() {
        HashMap<Long, MusicInfo> songList = MusicPlayer.getPlayInfos();
        if (songList != null && songList.size() > 0) {
            long[] playlist = MusicPlayer.getQueue();
            // A position of -1 means no queue item is selected, so the lookup is skipped and
            // currentMusic keeps whatever an earlier call left.
            if (playlist.length > 0 && MusicPlayer.getQueuePosition() > -1) {
                currentMusic = songList.get(playlist[MusicPlayer.getQueuePosition()]);
            }
            if (currentMusic != null) {
                // The playlist is pushed again when the player's gid is negative, or positive but
                // different from currentMusic.songId. A gid of exactly 0 leaves it as is.
                if (MusicPlayer.getCurrentAudioId() < 0 || (MusicPlayer.getCurrentAudioId() > 0
                        && MusicPlayer.getCurrentAudioId() != currentMusic.songId)) {
                    MusicPlayer.setPlaylist(songList, playlist);
                }
                openPlayingActivity();
            } else {
                loadDefaultSong();
            }
        } else {
            // The player has no songs, so the map and queue are rebuilt from stored tracks in the
            // store's order, each field copied into a new MusicInfo keyed by track id.
            ArrayList<MusicTrack> trackList = musicDao.getMusicTracks();
            if (trackList != null && trackList.size() > 0) {
                HashMap<Long, MusicInfo> musicMap = new HashMap<Long, MusicInfo>();
                int index = 0;
                long[] playlist = new long[trackList.size()];
                for (MusicTrack track : trackList) {
                    MusicInfo musicInfo = new MusicInfo();
                    musicInfo.songId = track.id;
                    musicInfo.pic = track.pic;
                    musicInfo.title = track.title;
                    musicInfo.albumId = track.albumId;
                    musicInfo.albumName = track.albumName;
                    musicInfo.lrc = track.lrc;
                    musicInfo.path = track.path;
                    musicInfo.duration = track.duration;
                    musicInfo.playCount = track.playCount;

                    // Picks the track at the player's queue position, or the first track when the
                    // position is negative. Example: position 2 with five tracks picks the third;
                    // position 7 with five tracks matches no index, so currentMusic keeps its old
                    // value.
                    int currentIndex = MusicPlayer.getQueuePosition() < 0 ? 0 : MusicPlayer.getQueuePosition();
                    if (index == currentIndex) {
                        currentMusic = musicInfo;
                    }

                    // A repeated track id overwrites its map entry but still takes its own queue
                    // slot.
                    musicMap.put(track.id, musicInfo);
                    playlist[index] = track.id;
                    index++;
                }
                MusicPlayer.setPlaylist(musicMap, playlist);

                openPlayingActivity();
            } else {
                loadDefaultSong();
            }
        }
    }

    /**
     * Reads currentMusic without a null check, so callers must have set it first. Numeric ids
     * travel as decimal strings, so a songId of 42 is sent as "42". albumId goes under the "sid"
     * key.
     */
    private void openPlayingActivity() {
        Intent intent = new Intent(this, PlayingActivity.class);
        intent.putExtra("gid", currentMusic.songId + "");
        intent.putExtra("sid", currentMusic.albumId + "");
        intent.putExtra("pic", currentMusic.pic);
        intent.putExtra("title", currentMusic.title);
        intent.putExtra("mp3path", currentMusic.path);
        intent.putExtra("durationString", currentMusic.duration);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
    }

    /**
     * Last fallback: takes the first song of the server list, turns it into a one-song queue and
     * opens the player. It runs on the thread pool executor rather than the serial default, so it
     * does not wait behind other AsyncTasks.
     */
    private void loadDefaultSong() {
        new AsyncTask<Void, Void, Void>() {
            @Override protected Void doInBackground(Void... params) {
                JsonObject result = ApiClient.getJson(ApiUrls.getSongListUrl());
                if (result == null) {
                    return null;
                }
                // A reply without a "content" array, or with an empty one, leaves nothing to play.
                JsonArray content = ApiClient.content(result);
                if (content == null || content.size() == 0) {
                    return null;
                }
                // Only element 0 is used. The song id arrives as text and is parsed to a long,
                // while albumId is fixed at 0 and favorited at false.
                GeDanGeInfo info = MainApplication.getGson().fromJson(content.get(0), GeDanGeInfo.class);
                if (info != null) {
                    currentMusic = new MusicInfo();
                    currentMusic.pic = info.getPic();
                    currentMusic.songId = Long.parseLong(info.getSong_id());
                    currentMusic.title = info.getTitle();
                    currentMusic.favorited = false;
                    currentMusic.albumId = 0;
                    currentMusic.lrc = info.getLrc();
                    currentMusic.path = info.getPath();
                    currentMusic.duration = info.getDuration();
                    currentMusic.playCount = info.getPlaycount();
                }
                return null;
            }

            @Override protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // If the fetch failed, currentMusic may still hold a song from an earlier click,
                // and that song is queued instead. With no earlier song nothing happens and no
                // message is shown.
                if (currentMusic != null) {
                    HashMap<Long, MusicInfo> musicMap = new HashMap<Long, MusicInfo>();
                    // A one-element queue whose only id maps to the fetched song.
                    long[] playlist = new long[] { currentMusic.songId };
                    musicMap.put(playlist[0], currentMusic);
                    MusicPlayer.setPlaylist(musicMap, playlist);
                    openPlayingActivity();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override protected void onResume() {
        super.onResume();
        // Refreshes the icon on return, since playback may have changed while another screen was
        // in front.
        updatePlayButtonIcon();
    }

    private void updatePlayButtonIcon() {
        // The playing icon needs all three: playing, prepared and a non-negative position. Any
        // other combination shows the idle icon.
        if (MusicPlayer.isPlaying() && MusicPlayer.isPrepared() && MusicPlayer.getPosition() >= 0) {
            playButton.setImageResource(R.drawable.navibar_playing);
        } else {
            playButton.setImageResource(R.drawable.navibar_bofang_icon_1);
        }
    }

    @Override public void updatePlayState() {
        // Runs the base class's update first, then brings the play icon in line with the player.
        super.updatePlayState();
        updatePlayButtonIcon();
    }

    @Override public void dispatchNewIntent(Intent intent) {
        // Forwards the intent to every fragment in the manager. Each one is cast to
        // AttachFragment, so every fragment added here must extend it. Null slots in the list are
        // skipped.
        if (getSupportFragmentManager().getFragments() != null
                && getSupportFragmentManager().getFragments().size() > 0) {
            for (int i = 0; i < getSupportFragmentManager().getFragments().size(); i++) {
                AttachFragment fragment = (AttachFragment) getSupportFragmentManager().getFragments().get(i);
                if (fragment != null) {
                    fragment.onNewIntent(intent);
                }
            }
        }
    }

    @Override public void dispatchResult(Intent intent) {
        // Same walk as dispatchNewIntent, but delivers the intent through onResultIntent.
        if (getSupportFragmentManager().getFragments() != null
                && getSupportFragmentManager().getFragments().size() > 0) {
            for (int i = 0; i < getSupportFragmentManager().getFragments().size(); i++) {
                AttachFragment fragment = (AttachFragment) getSupportFragmentManager().getFragments().get(i);
                if (fragment != null) {
                    fragment.onResultIntent(intent);
                }
            }
        }
    }

    @Override public void onBackPressed() {
        // Starts the launcher's home screen instead of finishing, so this activity moves to the
        // background with its fragments intact, as with the Home key.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    @Override public void onDestroy() {
        // Queued timer ticks must be removed while the handler is still held. A tick left queued
        // would run onStopPlayTimeChanged on a destroyed activity.
        handler.removeCallbacks(updateTask);
        handler = null;
        super.onDestroy();
    }

    /**
     * Sleep timer, the app's only one. A player state of 0 means no timer. Every active branch
     * removes updateTask before posting it again, so only one copy is queued. It reruns every
     * 500 ms, so state 5 sees the last second of a story before it ends. State 5 stops at the end
     * of the current track: for example, a duration of 180000 and a position of 179500 leave
     * 500 ms, which is under 1000, so playback pauses. Other positive states compare timerEnd with
     * the wall clock.
     */
    @Override public void onStopPlayTimeChanged() {
        if (MusicPlayer.getTimerMode() > 0) {
            long timerEnd = MusicPlayer.getTimerValue();
            // A set mode with a non-positive timerEnd counts as expired: the else branch below
            // pauses at once and clears the timer.
            if (timerEnd > 0) {
                if (MusicPlayer.getTimerMode() == 5) {
                    handler.removeCallbacks(updateTask);
                    if (MusicPlayer.isPlaying()) {
                        long totalTime = MusicPlayer.getDuration();
                        long currentTime = MusicPlayer.getPosition();
                        // A zero duration skips the check but the task is still reposted below, so
                        // polling goes on until the track reports its length. A paused player in
                        // mode 5 is likewise only polled.
                        if (totalTime > 0) {
                            long remainTime = totalTime - currentTime;
                            if (remainTime >= 1000) {
                                // Stores the remaining time in ms, refreshed on every tick.
                                MusicPlayer.setStopTime(remainTime);
                            } else {
                                MusicPlayer.setStopTime(0);
                                MusicPlayer.setTimingType(0);
                                Intent intent = new Intent(this, MediaService.class);
                                intent.setAction("com.zenvonix.pause");
                                startService(intent);
                            }
                        }
                    }
                    // Reposted even after a pause; the next tick reads the mode again.
                    handler.postDelayed(updateTask, 500);
                } else {
                    handler.removeCallbacks(updateTask);
                    // 计算剩余时间
                    long futureTime = timerEnd - System.currentTimeMillis();
                    // Example: a timerEnd ten minutes ahead gives a futureTime of 600000 now, and
                    // once the wall clock passes timerEnd it drops to zero or below and playback
                    // pauses.
                    if (futureTime <= 0) {// 计时到时间
                        MusicPlayer.setStopTime(0);
                        MusicPlayer.setTimingType(0);
                        Intent intent = new Intent(this, MediaService.class);
                        intent.setAction("com.zenvonix.pause");
                        startService(intent);
                    }
                    handler.postDelayed(updateTask, 500);
                }
            } else { // timerEnd is not positive
                // Nothing reposts updateTask in this branch, so the loop ends after the pause.
                handler.removeCallbacks(updateTask);
                MusicPlayer.setStopTime(0);
                MusicPlayer.setTimingType(0);
                Intent intent = new Intent(this, MediaService.class);
                intent.setAction("com.zenvonix.pause");
                startService(intent);
            }
        } else {
            // Mode 0 ends the loop, since nothing reposts here, and clears any stored stop time.
            handler.removeCallbacks(updateTask);
            MusicPlayer.setStopTime(0);
            MusicPlayer.setTimingType(0);
        }
    }

    /**
     * The same instance is posted every time, so removeCallbacks finds and drops any queued copy
     * before a new one is posted.
     */
    private Runnable updateTask = new Runnable() {
        @Override public void run() {
            onStopPlayTimeChanged();
        }
    };
}
