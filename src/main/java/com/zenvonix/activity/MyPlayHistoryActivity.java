/*
 * Shows a user's recent-play history fetched from the server and lets the viewer play, delete or
 * clear entries. onCreate resolves whose history to show, falling back to the viewer's own id,
 * then builds the toolbar and views and either calls loadPlaylist or shows the login layout with
 * an ad. LoadSongsTask parses the reply off the main thread, and updateUi gives musicList to a new
 * MyPlayHistoryAdapter; row taps and play-all load a queue into MusicPlayer and open
 * PlayingActivity. Delete and clear requests run in their own AsyncTasks and change the adapter's
 * list only when the server replies "s".
 */
package com.zenvonix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bilibili.magicasakura.widgets.TintImageView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.net.NetworkUtil;
import com.zenvonix.util.AdConfig;
import com.zenvonix.util.StringUtil;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.fragment.MoreFragment;
import com.zenvonix.info.MusicInfo;
import com.zenvonix.json.GeDanGeInfo;
import com.zenvonix.provider.MainPlayJumpActionProvider;
import com.zenvonix.service.MusicPlayer;
import com.zenvonix.widget.DividerItemDecoration;
import com.zenvonix.widget.EmptyRecyclerView;
import com.zenvonix.widget.ThrottleClickListener;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 最近播放activity类
 */
public class MyPlayHistoryActivity extends BaseActivity {
    /**
     * Set in onCreateOptionsMenu, so it is null until the options menu has been built; nothing
     * else in this class assigns it.
     */
    public MainPlayJumpActionProvider playJumpProvider;
    /**
     * Set by loadSongs to the size of the reply's content array, which can be larger than the
     * number of rows kept when parsing stops early on a bad item.
     */
    private int songCount;// 歌曲总数
    /**
     * The activity itself, stored in onCreate for the anonymous listeners, dialogs and tasks that
     * need a Context.
     */
    private Context context;
    private Toolbar toolbar;//描叙：主页导航
    private ActionBar actionBar;//描叙：Action导航栏
    private TextView toolbarTitle;//描叙：标题
    private FrameLayout loadingFrame;
    private View loadingView;
    /**
     * Kept so onDestroy can cancel a load that is still running when the screen closes.
     */
    private LoadSongsTask loadTask;

    /**
     * 我的id
     */
    private String personalMobile;

    /**
     * 我的姓名
     */
    private String personalName;//我的姓名

    /**
     * Looked up in loadPlaylist rather than initViews, so it stays null while the screen shows the
     * signed-out layout.
     */
    private EmptyRecyclerView recyclerView;//下部分list布局控件
    /**
     * Created anew by each updateUi and null until the first load finishes, which is why playAll,
     * updatePlayState and onQueueChanged check it before use.
     */
    private MyPlayHistoryAdapter adapter;//list导航adapter类
    private RelativeLayout emptyLayout;

    private TextView clearAllButton;//清空按钮TextView
    private LinearLayout playAllLayout;//播放全部按钮布局LinearLayout
    private TextView playAllNumber;//共多少歌或专辑TextView

    private LinearLayout allLayout;//最上层布局
    private RelativeLayout mainLayout;//该Activity中主要内容的布局

    private RelativeLayout noLoginLayout;//未登录时候的界面布局
    private TextView loginButton;//登陆按钮TextView
    /**
     * Filled in place by updateUi, which keeps the same list object across reloads, and passed to
     * each new adapter as its initial data.
     */
    private ArrayList<MusicInfo> musicList = new ArrayList<>();//音频列表
    /**
     * Overwritten by onBindViewHolder with whichever row was bound last, so it is scratch state
     * for binding, not a selection.
     */
    private MusicInfo currentMusic;

    /**
     * banner广告
     */
    private RelativeLayout topAdLayout;
    /**
     * Built only when AdConfig.isAdEnabled() is true, and a new one is made on every loadAd call.
     */
    private NativeExpressAD nativeExpressAD;
    /**
     * The ad view currently placed in topAdLayout; onADLoaded destroys the previous one before
     * replacing it and onDestroy destroys the last one.
     */
    private NativeExpressADView adView;


    /**
     * Builds the playlist from the adapter's list, not the activity's musicList, because clearing
     * gives the adapter a new list; before the first load there is no adapter and nothing plays.
     * gids keeps the list order, while the map is keyed by song id, so a repeated id keeps its
     * last MusicInfo and gids still holds both entries.
     */
    private void playAll() {
        long[] gids;
        HashMap<Long, MusicInfo> musicMap = new HashMap<Long, MusicInfo>();
        // With no adapter yet the count is 0, so the loop is skipped, firstMusic stays null and
        // nothing is queued or started.
        int count = adapter == null ? 0 : adapter.musicList.size();
        gids = new long[count];
        MusicInfo firstMusic = null;//方便启动播放界面
        for (int i = 0; i < count; i++) {
            MusicInfo tmpMusic = adapter.musicList.get(i);
            gids[i] = tmpMusic.songId;
            musicMap.put(gids[i], tmpMusic);
            //将第一个音频作为启动界面音频
            if (i == 0) {
                firstMusic = tmpMusic;
            }
        }
        if (firstMusic != null) {//防止list为空，java.lang.NullPointerException

            // The queue is set before PlayingActivity starts, so the player screen opens on a
            // queue whose first entry is the row described by the extras below.
            MusicPlayer.setPlaylist(musicMap, gids);
            // 启动播放界面
            Intent toPlayIntent = new Intent(context, PlayingActivity.class);
            // Concatenating the ids into strings makes these String extras rather than numeric
            // ones, matching the other extras sent to PlayingActivity from playSong.
            toPlayIntent.putExtra("gid", "" + firstMusic.songId);//songid
            toPlayIntent.putExtra("sid", "" + firstMusic.albumId);//albumid
            toPlayIntent.putExtra("pic", firstMusic.pic);//pic大图
            toPlayIntent.putExtra("title", firstMusic.title);
            toPlayIntent.putExtra("mp3path", firstMusic.path);//路径
            toPlayIntent.putExtra("durationString", firstMusic.duration);//时长字符串
            startActivity(toPlayIntent);
            overridePendingTransition(R.anim.slide_in_right,
                    R.anim.slide_no_anim);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = MyPlayHistoryActivity.this;
        setContentView(R.layout.activity_myplayhistory);//加载activity_myplayhistory布局
        // Both extras are read only when the intent carries extras at all; otherwise
        // personalMobile stays null and the check below fills it.
        if (getIntent().getExtras() != null) {
            personalMobile = getIntent().getStringExtra("personalmobile");
            personalName = getIntent().getStringExtra("personalname");
        }

        // With no id passed in, the viewer's own id from AdConfig is used, so a missing extra
        // means the viewer's own history; if that is empty too, the screen takes the signed-out
        // branch below.
        if (StringUtil.isEmpty(personalMobile)) {//防止personalMobile在外部applicationcontext被杀死
            AdConfig.init(MainApplication.appContext);
            personalMobile = AdConfig.getUserId();
        }

        //初始化ui
        loadingFrame = (FrameLayout) findViewById(R.id.loading_frame);//加载中...
        //Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        // setupToolbar runs after personalMobile is resolved because it compares that id with the
        // viewer's own id to decide whether to show another user's name as title.
        setupToolbar();

        // initViews must run before the branch below, which hides allLayout, and before
        // loadPlaylist, whose task later writes to playAllNumber found in initViews.
        initViews();//初始化ui界面布局
        if (StringUtil.isNotEmpty(personalMobile)) {//已经登陆
            loadPlaylist();
        } else {//未登陆
            // Signed out: the list area is hidden and only the ad is requested; onUserLoginChanged
            // later shows the area again and loads the list.
            allLayout.setVisibility(View.GONE);
            loadAd();
        }
    }

    private void initViews() {
        topAdLayout = (RelativeLayout) findViewById(R.id.top_ad_layout);
        allLayout = (LinearLayout) findViewById(R.id.all_layout_main);//最上层布局
        playAllLayout = (LinearLayout) findViewById(R.id.play_all_layout);//播放全部按钮布局
        // Play-all is throttled against repeated taps and needs a network; playAll reads the
        // adapter's list at click time, so it follows deletes and clears.
        playAllLayout.setOnClickListener(new ThrottleClickListener() {

            @Override
            public void onThrottledClick(View v) {
                //判断网络
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                } else {
                    playAll();
                }
            }
        });
        playAllNumber = (TextView) findViewById(R.id.play_all_number);//共多少歌或专辑
        clearAllButton = (TextView) findViewById(R.id.clear_all);//清空按钮TextView
        //判断個人id與combine_id是否相同，不是的话，隱藏清空按鈕
        String id = StringUtil.nullToEmpty(personalMobile);
        AdConfig.init(MainApplication.appContext);
        if (!id.equals(AdConfig.getUserId())) {
            clearAllButton.setVisibility(View.GONE);
        }
        //清空按钮点击监听
        clearAllButton.setOnClickListener(new ThrottleClickListener() {

            @Override
            public void onThrottledClick(View arg0) {
                //判断网络
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                    return;
                }
                // The dialog is shown before its buttons are styled because AlertDialog creates
                // its buttons only when shown, and getButton returns null before that.
                final AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle("确定要清空吗?")
                        .setPositiveButton(context.getString(R.string.sure),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // On confirm, the clear request runs off the main thread
                                        // and the dialog is dismissed at once, without waiting for
                                        // the server's reply.
                                        new AsyncTask<Void, Void, String>() {

                                            @Override
                                            protected String doInBackground(Void... params) {
                                                AdConfig.init(MainApplication.appContext);
                                                // The id sent is always the viewer's own from
                                                // AdConfig, never personalMobile.
                                                String url = ApiUrls.clearPlayHistoryUrl(AdConfig.getUserId());
                                                return ApiClient.getString(url);
                                            }

                                            // onPostExecute runs on the main thread and delegates
                                            // to onClearDone, which is where the adapter and the
                                            // count text are changed.
                                            protected void onPostExecute(String result) {
                                                onClearDone(result);
                                            }

                                            protected void onClearDone(String result) {
                                                super.onPostExecute(result);
                                                // Only the exact reply "s" counts as success; any
                                                // other reply leaves the rows and the count
                                                // unchanged.
                                                if ("s".equals(result)) {
                                                    // setMusicList swaps in the empty list and calls
                                                    // notifyDataSetChanged itself, so no per-row
                                                    // notifications are needed here.
                                                    adapter.setMusicList(new ArrayList<MusicInfo>());
                                                    playAllNumber.setText("(共 0 个)");
                                                }
                                            }
                                        }.execute();
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(context.getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, com.zenvonix.R.color.dialogSureBg));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, com.zenvonix.R.color.dialogCancelBg));
            }
        });
        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);//act中主要布局
        noLoginLayout = (RelativeLayout) findViewById(R.id.nologin_layout);//未登录载布局
        loginButton = (TextView) findViewById(R.id.login);//登陆按钮TextView
        // Opens the login screen with the same slide-in transition the player screen uses.
        loginButton.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // 启动登录界面
                Intent intent = new Intent(MyPlayHistoryActivity.this,
                        LoginInnerActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right,
                        R.anim.slide_no_anim);
            }
        });
        //是否未登录
        if (StringUtil.isNotEmpty(personalMobile)) {//已经登陆
            mainLayout.setVisibility(View.VISIBLE);
            noLoginLayout.setVisibility(View.GONE);

        } else {
            mainLayout.setVisibility(View.GONE);
            noLoginLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Fills personalMobile only if it is still empty, so an id passed in for another user is kept;
     * then shows the list layout, hides the login layout and loads the list.
     */
    @Override
    public void onUserLoginChanged(Intent intent) {
        if (StringUtil.isEmpty(personalMobile)) {//防止personalMobile在外部applicationcontext被杀死
            AdConfig.init(MainApplication.appContext);
            personalMobile = AdConfig.getUserId();
        }
        //已登陆
        mainLayout.setVisibility(View.VISIBLE);
        noLoginLayout.setVisibility(View.GONE);
        allLayout.setVisibility(View.VISIBLE);
        loadPlaylist();
    }

    /**
     * 加载广告————广点通
     */
    private void loadAd() {
        AdConfig.init(MainApplication.appContext);
        // Ads are requested only when AdConfig reports them enabled; otherwise topAdLayout is left
        // exactly as the layout defines it.
        if (AdConfig.isAdEnabled()) {
            nativeExpressAD = new NativeExpressAD(context, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT), getResources().getString(R.string.gdt_appid), getResources().getString(R.string.gdt_playhistory), new NativeExpressAD.NativeExpressADListener() {
                //ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT 支持自适应高度

                @Override
                public void onNoAD(AdError error) {
                }

                @Override
                public void onADLoaded(List<NativeExpressADView> adList) {
                    // The previous ad view is destroyed first, so at most one loaded ad is held at
                    // a time.
                    if (adView != null) {
                        adView.destroy();
                    }
                    if (topAdLayout != null && topAdLayout.getVisibility() != View.VISIBLE) {
                        topAdLayout.setVisibility(View.VISIBLE);
                    }
                    // Old children are removed so the new ad replaces the previous one instead of
                    // being added next to it.
                    if (topAdLayout != null && topAdLayout.getChildCount() > 0) {
                        topAdLayout.removeAllViews();
                    }

                    // 广告数据加载成功，取第一个广告
                    adView = adList.get(0);
                    if (topAdLayout != null) {
                        topAdLayout.addView(adView);
                    }
                    // 客户端渲染广告
                    adView.render();

                }

                @Override
                public void onRenderFail(NativeExpressADView adView) {
                }

                @Override
                public void onRenderSuccess(NativeExpressADView adView) {
                }

                @Override
                public void onADExposure(NativeExpressADView adView) {
                }

                @Override
                public void onADClicked(NativeExpressADView adView) {
                }

                @Override
                public void onADClosed(NativeExpressADView adView) {
                }

                @Override
                public void onADLeftApplication(NativeExpressADView adView) {
                }

                @Override
                public void onADOpenOverlay(NativeExpressADView adView) {
                }

                @Override
                public void onADCloseOverlay(NativeExpressADView adView) {
                }
            });
            // Asks for a single ad; the result arrives in onADLoaded, which takes element 0, or in
            // onNoAD, which does nothing.
            nativeExpressAD.loadAD(1);
        }
    }

    /**
     * 设置Toolbar
     */
    private void setupToolbar() {
        // Title display is turned off so only toolbarTitle shows text, and the navigation icon
        // behaves like the back key.
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);//设置actionBar展示的title为空
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);//设置显示Toolbar的返回键
        actionBar.setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Same own-versus-other test as in initViews: for another user's list the toolbar shows
        // their name with the suffix, and for the viewer's own list the layout's title is kept.
        String id = StringUtil.nullToEmpty(personalMobile);
        AdConfig.init(MainApplication.appContext);
        if (!id.equals(AdConfig.getUserId())) {
            //　是他人个人中心，设置title
            toolbarTitle.setText(personalName + " 最近在听的");
        }
    }

    /**
     * 加载并 展示 用户的最近播放列表
     */
    private void loadPlaylist() {
        //初始化ui
        recyclerView = (EmptyRecyclerView) findViewById(R.id.my_recyclerview);//list
        // Sets up the list, its divider and its empty view; the adapter itself is attached later
        // by updateUi once data arrives.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));//设置为线性布局
        recyclerView.setHasFixedSize(true);//设置recyclerview每项的宽高一致
        // 设置分割线
        DividerItemDecoration decoration = new DividerItemDecoration(this,
                LinearLayoutManager.VERTICAL, true);
        recyclerView.addItemDecoration(decoration);

        //设置空布局
        emptyLayout = (RelativeLayout) findViewById(R.id.empty);
        recyclerView.setEmptyView(emptyLayout);
        recyclerView.setHasHeader(false);

        // Loading and the ad request start together and neither waits for the other.
        startLoading();//加载音频列表数据
        loadAd();//加载广告
    }


    /**
     * Deletes row position of the user's own history on the server, and from the list once the
     * server answers; the row's delete button and PlayHistoryMoreFragment call it.
     */
    public void deleteHistory(final int position) {
        // 判断网络
        if (!NetworkUtil.isNetworkAvailable(this)) {
            ToastUtil.show("无网络，请检查您的手机能否上网");
            return;
        }
        // The adapter's list is captured here, so the reply edits the same list the adapter showed
        // when the delete was requested.
        final ArrayList<MusicInfo> musicList = adapter.musicList;
        // getAdapterPosition yields -1 (RecyclerView.NO_POSITION) for a row that is being removed,
        // and such requests are dropped after the network check.
        if (position > -1) {
            // songId and the row's song are captured now, before the
            // request; the reply looks the song up again, since an
            // earlier delete may have moved it.
            final MusicInfo removed = musicList.get(position);
            final long songId = removed.songId;
            new AsyncTask<Void, Void, String>() {

                protected String doInBackground(Void... arg0) {
                    AdConfig.init(MainApplication.appContext);
                    // The song id is cast to int for the URL, so ids up to 2147483647 are sent
                    // unchanged; the user id is always the viewer's own from AdConfig.
                    String url = ApiUrls.deletePlayHistoryUrl(AdConfig.getUserId(), (int) songId);
                    return ApiClient
                            .getString(url);
                }

                protected void onPostExecute(String result) {
                    onDeleteDone(result);
                }

                protected void onDeleteDone(String result) {
                    super.onPostExecute(result);
                    int position = musicList.indexOf(removed);
                    // Success needs both the reply "s" and the song still being in the list, so a
                    // second reply for an already removed song changes nothing.
                    if ("s".equals(result) && position > -1) {
                        musicList.remove(position);
                        adapter.notifyItemRemoved(position);
                        // Example: with five rows, removing position 2 leaves four, so rows 2 and
                        // 3 are rebound to pick up their new positions; removing position 4 leaves
                        // size 4 and skips this step.
                        if (position != musicList.size())// 如果移除的是最后一个，忽略
                        {
                            adapter.notifyItemRangeChanged(position, musicList.size() - position);
                        }
                        // A full refresh follows the finer notifications anyway, so every row is
                        // rebound after a delete.
                        adapter.notifyDataSetChanged();
                        // 个数统计
                        playAllNumber.setText("(共 " + musicList.size() + " 个)");

                    }
                }
            }.execute();
        }
    }

    /**
     * 开始加载数据
     */
    private void startLoading() {
        // Without a network only a toast is shown: no task starts, no loading view is added and
        // the adapter stays unset, so the list stays empty.
        if (NetworkUtil.isNetworkAvailable(this)) {
            loadingView = LayoutInflater.from(this).inflate(R.layout.loading,
                    loadingFrame, false);
            // The loading view added here is removed by updateUi when the task finishes.
            loadingFrame.addView(loadingView);

            loadTask = new LoadSongsTask();
            loadTask.execute();
        } else {
            ToastUtil.show("无网络，请检查您的手机能否上网");
        }
    }

    @Override
    public void updatePlayState() {
        // Rebinds every row so the playing icon follows MusicPlayer's current song and its play or
        // pause state.
        super.updatePlayState();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onQueueChanged() {
        // A queue change can make a different row the current song, so all rows are rebound.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so updateUi does
        // not touch the views of a destroyed activity.
        if (loadTask != null) {
            loadTask.cancelLoad();
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * 创建操作栏，完成准备工作
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_playjump, menu);
        // The provider behind the play-jump menu item receives the context and is handed to
        // setPlaybackController.
        playJumpProvider = (MainPlayJumpActionProvider) MenuItemCompat
                .getActionProvider(menu.findItem(R.id.main_play_audio_jump));// 播放界面跳转的menu
        playJumpProvider.setContext(context);
        setPlaybackController(playJumpProvider);
        return true;
    }

    /**
     * 最近播放list列表Adapter
     */
    class MyPlayHistoryAdapter extends
            RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Always 1, so every row uses the same holder type and onCreateViewHolder ignores its
         * viewType argument.
         */
        private int viewType = 1;
        /**
         * The rows shown; it starts as the activity's musicList and setMusicList can swap in
         * another list object.
         */
        private ArrayList<MusicInfo> musicList;
        private Activity activity;
        private Bitmap timeIcon;
        private ImageSpan timeSpan;
        private SpannableString timeText;
        private Bitmap countIcon;
        private ImageSpan countSpan;
        private SpannableString countText;

        /**
         * The two icons are decoded once per adapter and each wrapped in the four-letter text
         * "icon" whose ImageSpan covers characters 0 to 4, so the word is drawn as the image;
         * every row reuses these two strings as the start of its duration and play-count text.
         */
        public MyPlayHistoryAdapter(Activity activity, ArrayList<MusicInfo> musicList) {
            // 整个list列表数据
            this.musicList = musicList;
            this.activity = activity;
            // 初始化textview的 时间 图标
            timeIcon = BitmapFactory.decodeResource(getResources(),
                    R.mipmap.icon_show_time);
            timeSpan = new ImageSpan(this.activity, timeIcon,
                    ImageSpan.ALIGN_BOTTOM);
            timeText = new SpannableString("icon");
            timeText.setSpan(timeSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // 初始化textview的播放次数 图标
            countIcon = BitmapFactory.decodeResource(getResources(),
                    R.mipmap.icon_show_count);
            countSpan = new ImageSpan(this.activity, countIcon,
                    ImageSpan.ALIGN_BOTTOM);
            countText = new SpannableString("icon");
            countText.setSpan(countSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        public void setMusicList(ArrayList<MusicInfo> musicList) {
            this.musicList = musicList;
            MyPlayHistoryAdapter.this.notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            return new MyPlayHistoryAdapter.SongViewHolder(LayoutInflater.from(
                    parent.getContext()).inflate(
                    R.layout.fragment_my_detail_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof MyPlayHistoryAdapter.SongViewHolder) {
                currentMusic = musicList.get(position);
                ((MyPlayHistoryAdapter.SongViewHolder) holder).titleView.setText(currentMusic.title);//设置歌名
                // Rows with an empty album name get a fixed label instead of the album-name
                // prefix.
                if (StringUtil.isNotEmpty(currentMusic.albumName)) {
                    ((MyPlayHistoryAdapter.SongViewHolder) holder).albumView.setText("所属专辑：" + currentMusic.albumName);//设置专辑名
                } else {
                    ((MyPlayHistoryAdapter.SongViewHolder) holder).albumView.setText("单集");//设置专辑名
                }
                // 设置时长及时长图标
                ((MyPlayHistoryAdapter.SongViewHolder) holder).durationView.setText(timeText);
                ((MyPlayHistoryAdapter.SongViewHolder) holder).durationView.append(" " + currentMusic.duration);
                // 设置播放次数及播放次数图标
                ((MyPlayHistoryAdapter.SongViewHolder) holder).listenCountView.setText(countText);
                int listenCount = currentMusic.playCount;
                // Counts above 10000 are shown in units of 万 using integer division: 25300 becomes
                // "2万" and 19999 becomes "1万", while exactly 10000 is shown in full as "10000".
                if (listenCount > 10000) {
                    int listenCountWan = listenCount / 10000;
                    ((MyPlayHistoryAdapter.SongViewHolder) holder).listenCountView.append(" " + listenCountWan + "万");
                } else {
                    ((MyPlayHistoryAdapter.SongViewHolder) holder).listenCountView.append(" " + currentMusic.playCount);
                }
                // 操作时间text
                ((MyPlayHistoryAdapter.SongViewHolder) holder).timeView.setText(StringUtil.formatDate(currentMusic.oprTime));
                // 设置封面
                ((MyPlayHistoryAdapter.SongViewHolder) holder).coverView.setImageURI(Uri.parse(currentMusic.pic));
                //正在播放的item高亮显示
                if (MusicPlayer.getCurrentAudioId() == currentMusic.songId) {
                    ((MyPlayHistoryAdapter.SongViewHolder) holder).playingIcon.setVisibility(View.VISIBLE);
                    // Only the current song's row reaches here; the drawable depends on whether
                    // playback is running. The else branch hides the icon, which matters because
                    // holders are recycled from other rows.
                    if (MusicPlayer.isPlaying()) {
                        ((MyPlayHistoryAdapter.SongViewHolder) holder).playingIcon
                                .setImageResource(R.drawable.list_loading);
                    } else {
                        ((MyPlayHistoryAdapter.SongViewHolder) holder).playingIcon
                                .setImageResource(R.drawable.loading1);
                    }
                    ((MyPlayHistoryAdapter.SongViewHolder) holder).playingIcon
                            .setImageTintList(R.color.blue);
                } else {
                    ((MyPlayHistoryAdapter.SongViewHolder) holder).playingIcon
                            .setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty rather than failing.
            return musicList == null ? 0 : musicList.size();
        }

        /**
         * RecyclerViewHolder每个item的点击事件
         */
        public class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            protected TextView titleView;//单曲名TextView

            protected TextView albumView;//专辑名TextView
            protected TextView timeView;//操作时间TextView
            protected TextView listenCountView;//播放次数TextView
            protected TextView durationView;//时长TextView
            TintImageView playingIcon;
            TintImageView deleteButton;//音频列表最右边的 清除/更多按钮
            SimpleDraweeView coverView;// 封面

            /**
             * Each holder decides once, when created, whether its right-hand button deletes the
             * row or opens MoreFragment, by the same own-versus-other id test used for the clear
             * button.
             */
            public SongViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView
                        .findViewById(R.id.song_title);
                albumView = (TextView) itemView
                        .findViewById(R.id.album_name);
                deleteButton = (TintImageView) itemView
                        .findViewById(R.id.my_delete);
                //判断個人id與combine_id是否相同，不是的话，顯示更多按鈕，否则删除按钮
                String id = StringUtil.nullToEmpty(personalMobile);
                AdConfig.init(MainApplication.appContext);
                if (!id.equals(AdConfig.getUserId())) {
                    deleteButton.setImageResource(R.drawable.list_icn_more);
                    deleteButton
                            .setOnClickListener(new ThrottleClickListener() {
                                @Override
                                public void onThrottledClick(View arg0) {
                                    // The position is read at click time rather than bind time, so
                                    // it follows earlier removals; NO_POSITION means the row is
                                    // leaving and the click is dropped.
                                    int position = getAdapterPosition();
                                    if (position == RecyclerView.NO_POSITION) {
                                        return;
                                    }
                                    // musicList here is the adapter's field, so the fragment gets
                                    // the row from the list currently shown.
                                    MoreFragment.newInstance(musicList.get(position), MoreFragment.SHOW_TYPE_PLAYLIST)
                                            .show(((AppCompatActivity) activity).getSupportFragmentManager(), "morefragment");
                                }
                            });
                } else {
                    deleteButton
                            .setOnClickListener(new ThrottleClickListener() {
                                @Override
                                public void onThrottledClick(View arg0) {
                                    // A row with no position passes -1, which deleteHistory
                                    // ignores after its network check.
                                    deleteHistory(getAdapterPosition());
                                }
                            });
                }
                coverView = (SimpleDraweeView) itemView
                        .findViewById(R.id.play_state);
                // 歌曲时长,听过次数,操作时间与正在播放图标
                durationView = (TextView) itemView.findViewById(R.id.playlist_one_duraion_red);
                listenCountView = (TextView) itemView.findViewById(R.id.playlist_listen_count_red);
                playingIcon = (TintImageView) itemView.findViewById(R.id.my_playing);
                timeView = (TextView) itemView.findViewById(R.id.oprtime);
                timeView.setVisibility(View.VISIBLE);

                // Taps on the row itself go to onClick below, which checks the network before
                // calling playSong.
                itemView.setOnClickListener(this);
            }

            /**
             * 播放该音频
             */
            private void playSong() {
                if (getAdapterPosition() > -1) {
                    MusicInfo musicInfo = musicList
                            .get(getAdapterPosition());
                    // 不是当前播放的音频时，设置播放列表为该单条音频
                    if (MusicPlayer.getCurrentAudioId() < 0
                            || (MusicPlayer.getCurrentAudioId() > 0 && musicInfo.songId != MusicPlayer
                            .getCurrentAudioId())) {
                        // The queue is replaced by this single song only when it is not the
                        // current one; tapping the current song keeps the existing queue and just
                        // opens the player. Example: current id 7, tap id 5, queue becomes {5};
                        // current id 5, tap id 5, queue unchanged. A current id of exactly 0
                        // matches neither test, so the queue is also kept.
                        HashMap<Long, MusicInfo> musicMap = new HashMap<Long, MusicInfo>();

                        long[] list = new long[1];
                        list[0] = musicInfo.songId;
                        musicMap.put(list[0], musicInfo);
                        MusicPlayer.setPlaylist(musicMap,
                                list);
                    }
                    // 启动播放界面
                    Intent toPlayIntent = new Intent(activity,
                            PlayingActivity.class);
                    toPlayIntent.putExtra("gid",
                            "" + musicInfo.songId);
                    toPlayIntent.putExtra("sid",
                            "" + musicInfo.albumId);
                    toPlayIntent.putExtra("pic", musicInfo.pic);
                    toPlayIntent.putExtra("title", musicInfo.title);
                    toPlayIntent.putExtra("mp3path", musicInfo.path);
                    toPlayIntent.putExtra("durationString", musicInfo.duration);

                    // startActivity and overridePendingTransition here are the outer activity's
                    // methods, called from within the nested holder class.
                    startActivity(toPlayIntent);
                    overridePendingTransition(R.anim.slide_in_right,
                            R.anim.slide_no_anim);
                }
            }

            @Override
            public void onClick(View v) {
                //判断网络
                if (!NetworkUtil.isNetworkAvailable(activity)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                    return;
                }
                playSong();
            }
        }

    }

    /**
     * 数据加载任务
     */
    class LoadSongsTask extends AsyncTask<Void, Void, Boolean> {
        // The rows parsed off the main thread; updateUi puts them into musicList.
        private ArrayList<MusicInfo> rows;

        /**
         * doInBackground and onPostExecute only delegate: loadSongs runs on a worker thread and
         * updateUi on the main thread, which is why only updateUi touches views.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            return loadSongs(voids);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            updateUi(result);
        }

        /**
         * 加载音频列表数据
         */
        protected Boolean loadSongs(Void... params) {
            boolean isSuccess = false;
            try {

                // personalMobile selects whose history is fetched, so an id passed in for another
                // user loads that user's list.
                String url = ApiUrls.playHistoryUrl(personalMobile);
                // Any failure, from a reply without a "content" array to a song_id that
                // Long.parseLong rejects, jumps to the catch below and stops the loop, so
                // rows keeps only the items parsed before it.
                JsonArray contentJson = ApiClient.content(ApiClient.getJson(url));
                songCount = contentJson.size();
                // A new list, so the list the shown adapter reads is not touched off the main
                // thread; updateUi replaces musicList's items with it.
                rows = new ArrayList<MusicInfo>();
                for (int i = 0; i < songCount; i++) {
                    // Each element is mapped by the shared Gson into GeDanGeInfo and then copied
                    // field by field into a MusicInfo; isLocal is false for every row.
                    GeDanGeInfo tmp = MainApplication.getGson().fromJson(
                            contentJson.get(i), GeDanGeInfo.class);
                    MusicInfo data = new MusicInfo();
                    data.songId = Long.parseLong(tmp.getSong_id());// id
                    data.title = tmp.getTitle();//标题

                    data.isLocal = false;
                    data.albumId = StringUtil.toInt(tmp.getAlbum_id());// 专辑id
                    data.albumName = tmp.getAlbum_title();// 专辑名

                    data.lrc = tmp.getLrc();
                    // 设置操作时间
                    data.oprTime = tmp.getOprtime();
                    // 设置大图
                    data.pic = tmp.getPic();// 图片
                    // 音频path
                    data.path = tmp.getPath();
                    // 时长，播放次数
                    data.duration = tmp.getDuration();
                    data.playCount = tmp.getPlaycount();
                    // 增添最近播放list
                    rows.add(data);
                }
                // Reached only when the whole array parsed without an exception.
                isSuccess = true;
            } catch (Exception e) {
                isSuccess = false;
                e.printStackTrace();
            }
            return isSuccess;
        }

        /**
         * 更新ui
         */
        protected void updateUi(Boolean result) {
            // The result flag is not checked, so a failed load still shows whatever items were
            // parsed before the failure; a reload replaces the items, never appending a copy.
            if (rows != null) {
                musicList.clear();
                musicList.addAll(rows);
            }
            // Removes the loading view that startLoading added.
            loadingFrame.removeAllViews();
            // 共多少歌或专辑
            playAllNumber.setText("(共 " + musicList.size() + " 个)");
            // A new adapter is built on every load, reading musicList directly, so anything the
            // previous adapter held, such as a list swapped in by clear, is dropped.
            adapter = new MyPlayHistoryAdapter(MyPlayHistoryActivity.this, musicList);//创建adapter
            recyclerView.setAdapter(adapter);//设置listadapter
        }

        public void cancelLoad() {
            // cancel(true) may interrupt the worker thread if loadSongs is still running, and
            // keeps onPostExecute from running.
            cancel(true);
        }
    }
}
