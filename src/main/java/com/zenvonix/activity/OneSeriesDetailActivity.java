/*
 * Shows one series' detail screen: a collapsing header filled from the series info endpoint,
 * favorite, comment, share and play-all actions, and the series' songs split into pages of
 * PAGE_SIZE that the user swipes through with dot indicators. onCreate wires the views and starts
 * up to four background requests. LoadSongsTask fills the shared musicList, then showSongList
 * builds one RecyclerView and SongAdapter per page, all holding that same list, and only then
 * requests the feed ad. Row 0 of every page is a banner-ad header, so row positions are one ahead
 * of song indices. Timers, the load task and ad views are released in onDestroy.
 */
package com.zenvonix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bilibili.magicasakura.widgets.TintImageView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.handler.HandlerFactory;
import com.zenvonix.adapter.ViewPageAdapter;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.net.NetworkUtil;
import com.zenvonix.util.AdConfig;
import com.zenvonix.util.StorageUtil;
import com.zenvonix.util.StringUtil;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.fragment.AlbumDescFragment;
import com.zenvonix.fragment.MoreFragment;
import com.zenvonix.fragment.ShareFragment;
import com.zenvonix.info.MusicInfo;
import com.zenvonix.json.GeDanGeInfo;
import com.zenvonix.json.GedanInfo;
import com.zenvonix.provider.MainPlayJumpActionProvider;
import com.zenvonix.service.MusicPlayer;
import com.zenvonix.widget.DividerItemDecoration;
import com.zenvonix.widget.ThrottleClickListener;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OneSeriesDetailActivity extends BaseActivity {

    /**
     * Songs per page. It is also the divisor for the page count in showSongList and the offset in
     * every position-to-index formula in SongAdapter.
     */
    private static final int PAGE_SIZE = 100;
    private Context context;
    private ActionBar actionBar;
    private ViewPager viewPager;
    /**
     * The dots inside this layout are added by addPageIndicators, one per page.
     */
    private LinearLayout ovalLayout;//翻页控件，圆点的容器
    private SimpleDraweeView playlistArt;
    private LinearLayout playAllLayout;
    private TextView playAllNumber;
    private LinearLayout shareLayout;
    private LinearLayout favLayout;
    private TintImageView favView;
    private LinearLayout remarkLayout;
    private TextView remarkCountNumber;
    private FrameLayout loadingFrame;
    private TextView albumDescView;
    private AppBarLayout appBar;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    /**
     * One dot per page, in page order, so a pager position can index this list directly in
     * updateIndicator.
     */
    private ArrayList<View> dots = new ArrayList<>();//翻页圆点
    /**
     * Filled by LoadSongsTask on a background thread and read on the UI thread afterwards; this
     * same instance is handed to every SongAdapter.
     */
    private ArrayList<MusicInfo> musicList = new ArrayList<>();
    /**
     * Holds the RecyclerView of each page, in page order, as the ViewPager's source.
     */
    private ArrayList<View> pageViews = new ArrayList<>();
    /**
     * Number of entries in the song response array; shown in the play-all label.
     */
    private int songCount;
    private int pageCount;
    private RecyclerView recyclerView;
    /**
     * Overwritten on every row bind, so it only ever holds the most recently bound song.
     */
    private MusicInfo currentMusic;
    private String albumId;
    /**
     * Mirrors the server's favorite status and decides whether the heart button calls the add or
     * the cancel endpoint.
     */
    private boolean favorited = false;
    private View loadingView;
    private LinearLayout adTipsLayout;
    private NativeExpressAD nativeExpressAD;
    private NativeExpressADView adView;
    private TextView adTips;
    /**
     * A new timer is created on each ad exposure; the reference is kept so a tap on the tips bar
     * or onDestroy can cancel it.
     */
    private AdCloseTimer adCloseTimer;
    private LoadSongsTask loadTask;
    private Handler handler;
    /**
     * Every banner created for a page header is kept here so onDestroy can destroy it; the list is
     * set to null there.
     */
    private List<UnifiedBannerView> bannerViews = new ArrayList<>();
    private String coverUrl;
    private String albumTitle;
    private String albumDesc;
    private String collectCount;
    private LinearLayout adContainer;
    /**
     * Ends up as the adapter of the last page built; since every adapter shares musicList, playAll
     * can still read the whole series from it. Null until the list is shown.
     */
    private SongAdapter songAdapter;
    private List<NativeExpressADView> adViews;
    private int adIndex = 0;
    /**
     * Null until onCreateOptionsMenu runs, which is why the app bar listener checks it before
     * tinting.
     */
    public MainPlayJumpActionProvider actionProvider;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oneseriesdetail);
        context = this;
        handler = HandlerFactory.create(this);
        viewPager = (ViewPager) findViewById(R.id.viewpage);
        ovalLayout = (LinearLayout) findViewById(R.id.oval_layout);
        loadingFrame = (FrameLayout) findViewById(R.id.loading_frame);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar();
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        appBar = (AppBarLayout) findViewById(R.id.appbar);
        // Only the fully collapsed state switches to the dark back icon, a cleared toolbar
        // background and blue tint; the expanded state and any in-between offset both use the
        // white scheme over the gradient background.
        appBar.addOnOffsetChangedListener(new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
                if (state == State.EXPANDED) {
                    //展开状态
                    if (toolbar != null) {
                        toolbar.setNavigationIcon(R.drawable.actionbar_back_white);
                        toolbar.setBackgroundResource(R.drawable.background_gradient);
                    }
                    if(actionProvider != null){
                        actionProvider.setContextAndTint(OneSeriesDetailActivity.this, R.color.white);
                    }
                    toolbarTitle.setTextColor(ContextCompat.getColor(context, R.color.white));
                } else if (state == State.COLLAPSED) {
                    //折叠状态
                    if (toolbar != null) {
                        toolbar.setNavigationIcon(R.drawable.actionbar_back);
                        toolbar.setBackground(null);
                    }
                    if(actionProvider != null){
                        actionProvider.setContextAndTint(OneSeriesDetailActivity.this, R.color.blue);
                    }
                    toolbarTitle.setTextColor(ContextCompat.getColor(context, R.color.text_color));
                } else {
                    //中间状态
                    if (toolbar != null) {
                        toolbar.setNavigationIcon(R.drawable.actionbar_back_white);
                        toolbar.setBackgroundResource(R.drawable.background_gradient);
                    }
                    if(actionProvider != null) {
                        actionProvider.setContextAndTint(OneSeriesDetailActivity.this, R.color.white);
                    }
                    toolbarTitle.setTextColor(ContextCompat.getColor(context, R.color.white));
                }
            }
        });
        albumDescView = (TextView) findViewById(R.id.album_desc);
        // Passes whatever title and description are held at tap time; both are null until
        // loadAlbumInfo has finished.
        albumDescView.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {
                AlbumDescFragment.newInstance(albumId, albumTitle, albumDesc).show(((AppCompatActivity) context).getSupportFragmentManager(), "albumDescFragment");
            }
        });

        adContainer = (LinearLayout) findViewById(R.id.ad_view);
        adTipsLayout = (LinearLayout) findViewById(R.id.ad_tips_layout);
        adTips = (TextView) findViewById(R.id.ad_tips);
        // Lets the user close the feed ad early. The countdown is cancelled first so it stops
        // rewriting the label and does not run its own hide steps later; the steps below match
        // AdCloseTimer.onFinish.
        adTipsLayout.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (adCloseTimer != null) {
                    adCloseTimer.cancel();
                }
                if (adTipsLayout != null) {
                    adTipsLayout.setVisibility(View.GONE);
                }
                if (adContainer != null) {
                    if (adContainer.getChildCount() > 0) {
                        adContainer.removeAllViews();
                    }
                    Animation anim = AnimationUtils.makeOutAnimation(OneSeriesDetailActivity.this, true);
                    adContainer.setAnimation(anim);
                    adContainer.setVisibility(View.GONE);
                }
            }
        });


        playlistArt = (SimpleDraweeView) findViewById(R.id.playlist_art);
        playAllLayout = (LinearLayout) findViewById(R.id.play_all_layout);
        playAllLayout.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Playback needs the network, so a tap with no connection only shows a toast.
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                    return;
                }
                playAll();
            }
        });
        playAllNumber = (TextView) findViewById(R.id.play_all_number);
        remarkLayout = (LinearLayout) findViewById(R.id.remark_layout);
        remarkLayout.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                    return;
                }
                openRemarkPage();
            }
        });
        remarkCountNumber = (TextView) findViewById(R.id.remark_count_number);
        shareLayout = (LinearLayout) findViewById(R.id.share_layout);
        shareLayout.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {
                share();
            }
        });
        favView = (TintImageView) findViewById(R.id.fav_view);
        favLayout = (LinearLayout) findViewById(R.id.fav_layout);
        favLayout.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {

                if (!NetworkUtil.isNetworkAvailable(context)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                    return;
                }

                // Config is initialised before reading the login state; a user who is not logged
                // in is sent to the login screen and no request is made.
                AdConfig.init(MainApplication.appContext);
                if (!AdConfig.isLoggedIn()) {
                    Intent intent = new Intent(OneSeriesDetailActivity.this, LoginInnerActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                    return;
                }

                // The current flag picks the request: cancel when already favorited, add
                // otherwise.
                if (favorited) {
                    new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... params) {
                            return cancelFavoriteInBackground(params);
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            onCancelFavoriteResult(s);
                        }

                        protected String cancelFavoriteInBackground(Void... params) {
                            AdConfig.init(MainApplication.appContext);
                            // Sends the user id, a fixed 0 and the album id parsed to an int.
                            return ApiClient.getString(ApiUrls.getFavoriteCancelUrl(AdConfig.getUserId(), 0, StringUtil.toInt(albumId)));
                        }

                        protected void onCancelFavoriteResult(String s) {
                            super.onPostExecute(s);
                            // Only the exact string "s" counts as success; any other reply,
                            // including null, leaves the icon, the flag and the rows unchanged and
                            // shows no toast.
                            if ("s".equals(s)) {
                                favView.setImageResource(R.drawable.rcd_icn_love);
                                favView.setImageTintList(R.color.blue);
                                favorited = false;
                                if (songAdapter != null) {
                                    songAdapter.notifyDataSetChanged();
                                }
                                // Broadcasts this action so any receiver registered for it can
                                // reload its favorites.
                                Intent intent = new Intent("com.zenvonix.favorite_list_changed");
                                sendBroadcast(intent);
                                ToastUtil.show("取消收藏");
                            }
                        }


                    }.execute();

                } else {
                    new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... params) {
                            return addFavoriteInBackground(params);
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            onAddFavoriteResult(s);
                        }

                        protected String addFavoriteInBackground(Void... params) {
                            AdConfig.init(MainApplication.appContext);
                            // Same arguments as the cancel request, sent to the add endpoint.
                            return ApiClient.getString(ApiUrls.getFavoriteAddUrl(AdConfig.getUserId(), 0, StringUtil.toInt(albumId)));
                        }

                        protected void onAddFavoriteResult(String s) {
                            super.onPostExecute(s);
                            // As with cancel, only "s" switches the heart to its selected state.
                            if ("s".equals(s)) {
                                favView.setImageResource(R.drawable.rcd_icn_love_selected);
                                favView.setImageTintList(R.color.blue);
                                favorited = true;
                                if (songAdapter != null) {
                                    songAdapter.notifyDataSetChanged();
                                }
                                Intent intent = new Intent("com.zenvonix.favorite_list_changed");
                                sendBroadcast(intent);
                                ToastUtil.show("收藏成功");
                            }
                        }


                    }.execute();

                }

            }
        });

        // albumId is only read when extras exist, so the header loads only then, while the three
        // loads below run in either case.
        if (getIntent().getExtras() != null) {
            albumId = getIntent().getStringExtra("sid");
            loadAlbumInfo();
        }
        loadFavoriteState();
        loadRemarkCount();
        loadSongs();
    }

    /**
     * Opens the comment screen for this series, passing the header values held at tap time; gsid,
     * sname and duration are sent as empty strings.
     */
    private void openRemarkPage() {
        Intent intent = new Intent(context, RemarkActivity.class);
        intent.putExtra("sid", albumId);
        intent.putExtra("gsid", "");
        intent.putExtra("pic", coverUrl);
        intent.putExtra("title", albumTitle);
        intent.putExtra("listcount", collectCount);
        intent.putExtra("sname", "");
        intent.putExtra("duration", "");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);

    }

    /**
     * Replaces the play queue with every song of the series and opens the player on the first one.
     * Returns without effect before the list is built or when it is empty.
     */
    private void playAll() {
        if (songAdapter == null) {
            return;
        }
        long[] ids;
        // Keyed by songId, so a duplicated id keeps one map entry while the ids array still lists
        // each occurrence.
        HashMap<Long, MusicInfo> songMap = new HashMap<>();
        // songAdapter.musicList is the activity's full list, not just one page: with 250 songs,
        // ids gets 250 entries whichever page is shown.
        int count = songAdapter.musicList.size();
        ids = new long[count];
        MusicInfo firstMusic = null;
        for (int i = 0; i < count; i++) {
            MusicInfo musicInfo = songAdapter.musicList.get(i);
            if (i == 0) {
                firstMusic = musicInfo;
            }
            ids[i] = musicInfo.songId;
            songMap.put(ids[i], musicInfo);
        }
        if (firstMusic == null) {
            return;
        }
        MusicPlayer.setPlaylist(songMap, ids);

        // The player screen is opened for the first song, which matches the first id given to
        // setPlaylist.
        Intent intent = new Intent(context, PlayingActivity.class);
        intent.putExtra("gid", "" + firstMusic.songId);
        intent.putExtra("sid", "" + firstMusic.albumId);
        intent.putExtra("pic", firstMusic.pic);
        intent.putExtra("title", firstMusic.title);
        intent.putExtra("mp3path", firstMusic.path);
        intent.putExtra("durationString", firstMusic.duration);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
    }

    /**
     * The action bar title is blanked because the separate toolbarTitle view shows the series
     * name; the navigation button goes through onBackPressed.
     */
    private void setupToolbar() {

        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back_white);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * The play-jump provider starts white to match the white scheme of the expanded header, then
     * is handed to the base activity through setPlaybackController.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_playjump, menu);

        MenuItem playItem = menu.findItem(R.id.main_play_audio_jump);
        actionProvider = (MainPlayJumpActionProvider) MenuItemCompat.getActionProvider(playItem);
        actionProvider.setContextAndTint(this, R.color.white);
        setPlaybackController(actionProvider);

        return true;

    }

    /**
     * Refetches the count whenever the base activity reports that comments changed.
     */
    @Override
    public void onRemarkCountChanged() {
        loadRemarkCount();
    }

    /**
     * Fills the header from the series info endpoint. Only the first element of the "content"
     * array is used. A null response, or one with no album in it, leaves the header empty.
     */
    private void loadAlbumInfo() {

        // Fetching runs in doInBackground; fields and views are only written in onPostExecute on
        // the UI thread.
        new AsyncTask<Void, Void, GedanInfo>() {
            @Override
            protected GedanInfo doInBackground(Void... params) {
                return fetchAlbumInfo(params);
            }

            @Override
            protected void onPostExecute(GedanInfo s) {
                onAlbumInfoLoaded(s);
            }

            protected GedanInfo fetchAlbumInfo(Void... params) {

                JsonObject obj = ApiClient.getJson(ApiUrls.getAlbumInfoUrl(albumId));
                if (obj == null) {
                    return null;
                }

                JsonArray array = ApiClient.content(obj);
                if (array == null || array.size() == 0) {
                    return null;
                }

                // Only element 0 of the content array is parsed, by Gson into GedanInfo.
                return MainApplication.getGson().fromJson(array.get(0), GedanInfo.class);
            }

            protected void onAlbumInfoLoaded(GedanInfo info) {
                super.onPostExecute(info);
                if (info == null) {
                    return;
                }
                // These fields feed share, the comment screen and the description dialog, so those
                // actions see nulls until this point.
                coverUrl = info.getPic_300();
                albumTitle = info.getTitle();
                albumDesc = info.getDesc();
                collectCount = info.getCollectnum();
                toolbarTitle.setText(albumTitle);

                // With an empty cover URL the image keeps whatever the layout shows, but the title
                // is still set.
                if (StringUtil.isEmpty(coverUrl)) {
                    return;
                }
                playlistArt.setImageURI(Uri.parse(coverUrl));
            }


        }.execute();

    }

    // 请求Feed广告
    private void loadFeedAd() {
        // Called only at the end of showSongList, so the feed ad is requested after the song pages
        // exist, and only when ads are enabled in config.
        AdConfig.init(MainApplication.appContext);
        if (AdConfig.isAdEnabled()) {
            // Asks for an ad that fills the width and wraps its content height.
            nativeExpressAD = new NativeExpressAD(context, new ADSize(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT), getResources().getString(R.string.gdt_appid), getResources().getString(R.string.gdt_oneseries_top), new NativeExpressAD.NativeExpressADListener() {
                @Override
                public void onNoAD(AdError adError) {
                }

                @Override
                public void onADLoaded(List<NativeExpressADView> list) {

                    // The earlier ad view is destroyed before the new one is added, so the
                    // container holds at most one ad.
                    if (adView != null) {
                        adView.destroy();
                    }

                    if (adContainer != null) {
                        if (adContainer.getChildCount() > 0) {
                            adContainer.removeAllViews();
                        }
                        if (adContainer.getVisibility() != View.VISIBLE) {
                            adContainer.setVisibility(View.VISIBLE);
                        }
                        Animation anim = AnimationUtils.makeInAnimation(OneSeriesDetailActivity.this, true);
                        adContainer.setAnimation(anim);
                    }
                    // loadAD(1) below asks for a single ad, so only the first element is used.
                    adView = list.get(0);
                    if (adContainer != null) {
                        adContainer.addView(adView);
                    }

                    // The view is rendered after it has been added to the container.
                    adView.render();

                    if (adTipsLayout != null) {
                        adTipsLayout.setVisibility(View.VISIBLE);
                    }

                }

                @Override
                public void onRenderFail(NativeExpressADView nativeExpressADView) {
                }

                @Override
                public void onRenderSuccess(NativeExpressADView nativeExpressADView) {
                }

                @Override
                public void onADExposure(NativeExpressADView nativeExpressADView) {
                    // The auto-close countdown starts on exposure rather than on load: 9000 ms in
                    // 1000 ms ticks, with a new timer on every exposure.
                    adCloseTimer = new AdCloseTimer(9000, 1000);
                    adCloseTimer.start();
                }

                @Override
                public void onADClicked(NativeExpressADView nativeExpressADView) {

                }

                @Override
                public void onADClosed(NativeExpressADView nativeExpressADView) {

                }

                @Override
                public void onADLeftApplication(NativeExpressADView nativeExpressADView) {

                }

                @Override
                public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {

                }

                @Override
                public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {

                }
            });
            // Requests one ad; the listener above handles the result.
            nativeExpressAD.loadAD(1);


        }

    }

    private void share() {
        // Share link is the stored base URL plus a fixed path with the series id as the sid query
        // value.
        String shareUrlString = StorageUtil.getBaseUrl(MainApplication.appContext) + "action/seriesGushiListIndex?sid=" + albumId;
        // With no description, a text is built from collectCount, e.g. "故事专辑，共 12 个故事"; otherwise
        // the trimmed description is used.
        String shareDesc = StringUtil.isEmpty(albumDesc) ? "故事专辑，共 " + collectCount + " 个故事" : StringUtil.trim(albumDesc);
        ShareFragment.newInstance(StringUtil.toInt(albumId), albumTitle, coverUrl, null, shareUrlString, shareDesc)
                .show(getSupportFragmentManager(), "shareframent");
    }


    /**
     * Builds the pager from musicList once LoadSongsTask has finished. Called once per load:
     * pageViews and dots are appended to, not cleared.
     */
    private void showSongList() {

        playAllNumber.setText("(" + "共" + songCount + "个" + ")");

        // Ceiling division: 250 songs gives 250 % 100 = 50, so 2 + 1 = 3 pages; 200 songs gives
        // exactly 2; an empty list gives 0 pages.
        pageCount = musicList.size() % PAGE_SIZE == 0 ? musicList.size() / PAGE_SIZE : musicList.size() / PAGE_SIZE + 1;

        // Dots are shown only when there is more than one page to swipe between.
        if (pageCount > 1) {
            ovalLayout.setVisibility(View.VISIBLE);
        } else {
            ovalLayout.setVisibility(View.GONE);
        }

        // One divider instance is shared by every page's RecyclerView.
        DividerItemDecoration divider = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL, true);

        // Pages are numbered from 1 because SongAdapter's index math subtracts one from pageIndex.
        for (int i = 1; i <= pageCount; i++) {

            LayoutInflater inflater = LayoutInflater.from(this);
            View pageView = inflater.inflate(R.layout.story_ofoneseries_list, viewPager, false);
            // The field is reassigned on each pass and ends up pointing at the last page's list.
            recyclerView = (RecyclerView) pageView.findViewById(R.id.recyclerview);

            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(divider);
            // Each adapter gets its page number but the same full list, and picks its slice by
            // index.
            songAdapter = new SongAdapter(this, musicList, i, PAGE_SIZE);
            recyclerView.setAdapter(songAdapter);

            // The RecyclerView itself, not the inflated page layout, becomes the pager page.
            pageViews.add(recyclerView);
        }

        viewPager.setAdapter(new ViewPageAdapter(pageViews));

        // Removes the loading view that loadSongs placed in this frame.
        loadingFrame.removeAllViews();

        addPageIndicators();

        setupPageListener();

        viewPager.setCurrentItem(0);

        // The ad is requested here, after the list is in place.
        loadFeedAd();

    }

    /**
     * Adds one 7 dp round dot per page, each followed by a 7 dp gap, and marks the first as
     * selected to match page 0.
     */
    private void addPageIndicators() {

        int pixWidth = (int) StorageUtil.dpToPx(7.0F);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pixWidth, pixWidth);

        lp.rightMargin = pixWidth;

        for (int i = 0; i < pageCount; i++) {

            View dot = new View(this);

            dot.setBackgroundResource(R.drawable.oval_unchoose);

            dots.add(dot);
            ovalLayout.addView(dot, lp);

        }
        if (!dots.isEmpty()) {
            dots.get(0).setBackgroundResource(R.drawable.oval_choose);
        }

    }

    /**
     * Keeps the dots in step with the page the user swipes to; only onPageSelected is used.
     */
    public void setupPageListener() {

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Selects the dot at position and clears all others; returns without change if there are fewer
     * dots than pages.
     */
    private void updateIndicator(int position) {

        if (dots == null || dots.size() < pageCount) {
            return;
        }

        dots.get(position).setBackgroundResource(R.drawable.oval_choose);
        for (int i = 0; i < dots.size(); i++) {
            if (i != position) {
                dots.get(i).setBackgroundResource(R.drawable.oval_unchoose);
            }
        }

    }


    /**
     * With a connection, a loading view is added to loadingFrame and LoadSongsTask starts;
     * showSongList later removes that view. Without one, only a toast is shown and no pages are
     * built.
     */
    private void loadSongs() {

        if (NetworkUtil.isNetworkAvailable(this)) {

            LayoutInflater inflater = LayoutInflater.from(this);
            loadingView = inflater.inflate(R.layout.loading, loadingFrame, false);
            loadingFrame.addView(loadingView);

            loadTask = new LoadSongsTask();
            loadTask.execute();
        } else {
            ToastUtil.show("无网络，请检查您的手机能否上网");
        }

    }


    /**
     * Only the pager's adapter is notified here; the per-page SongAdapters are not notified
     * directly.
     */
    @Override
    public void updatePlayState() {
        super.updatePlayState();
        if (viewPager != null) {
            if (viewPager.getAdapter() != null) {
                viewPager.getAdapter().notifyDataSetChanged();
            }
        }

    }

    /**
     * Same notification as updatePlayState, run when the play queue changes.
     */
    @Override
    public void onQueueChanged() {
        if (viewPager != null) {
            if (viewPager.getAdapter() != null) {
                viewPager.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Stops the countdown so it no longer touches views, cancels the song load, and destroys every
     * banner and the feed ad view before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (adCloseTimer != null) {
            adCloseTimer.cancel();
        }
        if (loadTask != null) {
            loadTask.cancelLoad();
        }
        for (UnifiedBannerView view : bannerViews) {
            view.destroy();
        }
        bannerViews.clear();
        bannerViews = null;

        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    /**
     * Built for row 0 of a page; each holder created starts its own banner request into the
     * header's layout.
     */
    class AdHeaderViewHolder extends RecyclerView.ViewHolder {
        public AdHeaderViewHolder(View itemView) {
            super(itemView);
            RelativeLayout topAdLayout = (RelativeLayout) itemView.findViewById(R.id.top_ad_layout);
            loadBannerAd(topAdLayout);
        }
    }

    /**
     * Puts a banner into the given header layout when ads are enabled. The layout is shown when an
     * ad arrives and hidden when the banner is closed.
     */
    private void loadBannerAd(final RelativeLayout topAdLayout) {
        AdConfig.init(MainApplication.appContext);
        if (AdConfig.isAdEnabled()) {
            UnifiedBannerView view = new UnifiedBannerView(this, getResources().getString(R.string.gdt_appid), getResources().getString(R.string.gdt_oneseries_bottom), new UnifiedBannerADListener() {
                @Override
                public void onNoAD(AdError adError) {
                }

                @Override
                public void onADReceive() {
                    topAdLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onADExposure() {
                }

                @Override
                public void onADClosed() {
                    topAdLayout.setVisibility(View.GONE);

                }

                @Override
                public void onADClicked() {
                }

                @Override
                public void onADLeftApplication() {
                }

                @Override
                public void onADOpenOverlay() {
                }

                @Override
                public void onADCloseOverlay() {
                }
            });
            // The banner view is added straight away and starts loading after it is attached.
            topAdLayout.addView(view, createCoverLayoutParams());
            view.loadAD();
            // Kept so onDestroy can release it.
            bannerViews.add(view);
        }

    }


    /**
     * Shows one page of the shared song list. Row 0 is the ad header; row r on page p shows the
     * song at index (p - 1) * pageSize + r - 1.
     */
    class SongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Shadows the activity's field of the same name, but refers to the same list instance
         * unless updateList is called.
         */
        public ArrayList<MusicInfo> musicList;

        private int pageSize;
        private int pageIndex;
        private Activity activity;

        private static final int TYPE_HEADER = 1;
        private static final int TYPE_ITEM = 2;
        private Bitmap timeIcon;
        private ImageSpan timeSpan;
        private SpannableString timeText;
        private Bitmap countIcon;
        private ImageSpan countSpan;
        private SpannableString countText;

        public SongAdapter(Activity activity, ArrayList<MusicInfo> songList, int pageIndex, int pageSize) {
            this.musicList = songList;
            this.activity = activity;
            this.pageIndex = pageIndex;
            this.pageSize = pageSize;
            // The icons are decoded once per adapter. Each "icon" string carries an ImageSpan over
            // all four characters, so setting it as text draws the image; the row values are then
            // appended after it.
            timeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_show_time);
            timeSpan = new ImageSpan(this.activity, timeIcon, ImageSpan.ALIGN_BOTTOM);
            timeText = new SpannableString("icon");
            timeText.setSpan(timeSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            countIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_show_count);
            countSpan = new ImageSpan(this.activity, countIcon, ImageSpan.ALIGN_BOTTOM);
            countText = new SpannableString("icon");
            countText.setSpan(countSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case TYPE_HEADER:
                    View headerView = inflater.inflate(R.layout.fragment_ad_header, parent, false);
                    holder = new AdHeaderViewHolder(headerView);
                    break;

                case TYPE_ITEM:
                    View itemView = inflater.inflate(R.layout.oneseries_list_loop_item, parent, false);
                    holder = new SongViewHolder(itemView);
                    break;
            }
            return holder;
        }

        /**
         * Only position 0 is the header; every other position is a song row.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TYPE_HEADER;
            } else {
                return TYPE_ITEM;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (holder instanceof SongViewHolder) {

                // Example: page 2, row 1 gives 1 - 1 + (2 - 1) * 100 = index 100, the first song
                // of that page.
                int songPosition = position - 1 + (pageIndex - 1) * pageSize;
                currentMusic = musicList.get(songPosition);
                ((SongViewHolder) holder).titleView.setText(currentMusic.title);
                ((SongViewHolder) holder).durationView.setText(timeText);
                ((SongViewHolder) holder).durationView.append(" " + currentMusic.duration);
                ((SongViewHolder) holder).listenCountView.setText(countText);

                // Counts above 10000 are shown in units of 10000 with the 万 suffix, using integer
                // division: 25000 shows "2万"; exactly 10000 shows "10000".
                int listentime = currentMusic.playCount;

                if (listentime > 10000) {
                    int wCount = listentime / 10000;
                    ((SongViewHolder) holder).listenCountView.append(" " + wCount + "万");
                } else {
                    ((SongViewHolder) holder).listenCountView.append(" " + currentMusic.playCount);
                }

                // The row of the song the player currently holds swaps its track number for a
                // play-state icon.
                if (MusicPlayer.getCurrentAudioId() == currentMusic.songId) {

                    ((SongViewHolder) holder).trackNumberView.setVisibility(View.GONE);
                    ((SongViewHolder) holder).playStateView.setVisibility(View.VISIBLE);

                    // One icon is shown while playing and another while paused; both are tinted
                    // blue.
                    if (MusicPlayer.isPlaying()) {
                        ((SongViewHolder) holder).playStateView.setImageResource(R.drawable.list_loading);
                    } else {
                        ((SongViewHolder) holder).playStateView.setImageResource(R.drawable.loading1);
                    }
                    ((SongViewHolder) holder).playStateView.setImageTintList(R.color.blue);

                } else {
                    ((SongViewHolder) holder).playStateView.setVisibility(View.GONE);
                    ((SongViewHolder) holder).trackNumberView.setVisibility(View.VISIBLE);
                    ((SongViewHolder) holder).trackNumberView.setText("" + (position - 1 % pageSize + (pageIndex - 1) * pageSize + 1));
                }

                ((SongViewHolder) holder).popupMenu.setOnClickListener(new ThrottleClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        // The song index is worked out again at click time from the bound
                        // position, using the same formula as above.
                        int index = position - 1 + (pageIndex - 1) * pageSize;
                        MusicInfo music = musicList.get(index);
                        MoreFragment fragment = MoreFragment.newInstance(music, MoreFragment.SHOW_TYPE_PLAYLIST);
                        fragment.show(getSupportFragmentManager(), "morefragment");
                    }
                });

            }

        }

        /**
         * Row count for this page, including the header row.
         */
        @Override
        public int getItemCount() {
            if (musicList == null) {
                return 0;
            } else {
                int size;

                // Full pages give pageSize rows; the last page gives the remainder. With 250
                // songs: page 1 gives 100 + 1 = 101 rows, page 3 gives 250 - 200 = 50, so 51 rows.
                if ((musicList.size()) > pageIndex * pageSize) {
                    size = pageSize;
                } else {
                    size = (musicList.size()) - (pageIndex - 1) * pageSize;
                }

                return size + 1;
            }
        }

        /**
         * Replaces only this adapter's list reference; other pages' adapters keep the old one.
         */
        public void updateList(ArrayList<MusicInfo> list) {
            musicList = list;
            notifyDataSetChanged();
        }

        /**
         * Holds one song row's views; a tap on the row goes to onClick.
         */
        public class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            protected TextView titleView;
            protected TextView trackNumberView;
            protected ImageView popupMenu;
            TintImageView playStateView;
            protected TextView durationView;
            protected TextView listenCountView;

            public SongViewHolder(View itemView) {
                super(itemView);
                this.titleView = (TextView) itemView.findViewById(R.id.song_title);
                this.trackNumberView = (TextView) itemView.findViewById(R.id.trackNumber);
                this.playStateView = (TintImageView) itemView.findViewById(R.id.play_state);
                this.popupMenu = (ImageView) itemView.findViewById(R.id.popup_menu);
                this.durationView = (TextView) itemView.findViewById(R.id.playlist_one_duraion_red);
                this.listenCountView = (TextView) itemView.findViewById(R.id.playlist_listen_count_red);
                itemView.setOnClickListener(this);
            }

            /**
             * getAdapterPosition above 0 skips both the header row and RecyclerView's -1
             * no-position value.
             */
            private void playSong() {
                if (getAdapterPosition() > 0) {
                    int position = getAdapterPosition() - 1 + (pageIndex - 1) * pageSize;
                    MusicInfo music = musicList.get(position);
                    // The queue is replaced by this single song when no audio id is set (below 0)
                    // or when a different positive id is playing. If the id already matches, or
                    // the current id is 0, the queue is left as it is and only the player screen
                    // opens.
                    if (MusicPlayer.getCurrentAudioId() < 0 || (MusicPlayer.getCurrentAudioId() > 0 && music.songId != MusicPlayer.getCurrentAudioId())) {
                        HashMap<Long, MusicInfo> songMap = new HashMap<>();
                        long[] ids = {music.songId};
                        songMap.put(ids[0], music);
                        MusicPlayer.setPlaylist(songMap, ids);
                    }
                    // The player screen is opened for the tapped song whether or not the queue was
                    // replaced.
                    Intent intent = new Intent(activity, PlayingActivity.class);
                    intent.putExtra("gid", "" + music.songId);
                    intent.putExtra("sid", "" + music.albumId);
                    intent.putExtra("pic", music.pic);
                    intent.putExtra("title", music.title);
                    intent.putExtra("mp3path", music.path);
                    intent.putExtra("durationString", music.duration);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                }
            }

            @Override
            public void onClick(View v) {
                // Rows need the network, so without a connection only a toast is shown.
                if (!NetworkUtil.isNetworkAvailable(activity)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                    return;
                }

                playSong();

            }
        }

    }


    /**
     * Fetches the series' songs off the UI thread into musicList, then builds the pages on the UI
     * thread.
     */
    class LoadSongsTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return loadSongList(params);
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            onSongsLoaded(bool);
        }

        protected Boolean loadSongList(Void... params) {

            try {
                // Any exception while fetching or parsing, such as Long.parseLong on a non-numeric
                // song_id, is caught below and the method returns false.
                JsonObject object = ApiClient.getJson(ApiUrls.seriesSongsUrl(albumId));
                JsonArray array = ApiClient.content(object);
                // Set from the array size before the list is cleared; if parsing fails partway,
                // songCount can exceed the entries actually added.
                songCount = array.size();
                // The shared list is emptied and refilled, so a repeated load does not append
                // duplicates.
                musicList.clear();

                for (int i = 0; i < songCount; i++) {

                    GeDanGeInfo geDanGeInfo = MainApplication.getGson().fromJson(array.get(i), GeDanGeInfo.class);

                    MusicInfo musicInfo = new MusicInfo();
                    musicInfo.songId = Long.parseLong(geDanGeInfo.getSong_id());
                    musicInfo.title = geDanGeInfo.getTitle();
                    musicInfo.albumName = geDanGeInfo.getAlbum_title();
                    musicInfo.isLocal = false;
                    musicInfo.albumId = StringUtil.toInt(geDanGeInfo.getAlbum_id());
                    musicInfo.lrc = geDanGeInfo.getLrc();
                    musicInfo.pic = geDanGeInfo.getPic();
                    musicInfo.path = geDanGeInfo.getPath();
                    musicInfo.duration = geDanGeInfo.getDuration();
                    musicInfo.playCount = geDanGeInfo.getPlaycount();

                    musicList.add(musicInfo);
                }

                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }

        /**
         * The result flag is not consulted: showSongList runs after success or failure, using
         * whatever musicList holds.
         */
        protected void onSongsLoaded(Boolean bool) {
            showSongList();
        }

        /**
         * cancel(true) may interrupt the background fetch; by AsyncTask's contract, onPostExecute
         * is not called for a cancelled task, so the views are not built afterwards.
         */
        public void cancelLoad() {
            cancel(true);
        }

    }

    /**
     * Countdown that closes the feed ad: each tick rewrites the close label and the finish hides
     * the ad the same way a tap on the tips bar does.
     */
    class AdCloseTimer extends CountDownTimer {

        public AdCloseTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (adTips != null) {
                // Shows whole seconds left, truncated: 8600 ms remaining shows "关闭 8".
                adTips.setText("关闭" + " " + millisUntilFinished / 1000);
            }
        }

        @Override
        public void onFinish() {

            if (adTipsLayout != null) {
                adTipsLayout.setVisibility(View.GONE);
            }


            if (adContainer != null) {
                if (adContainer.getChildCount() > 0) {
                    adContainer.removeAllViews();
                }
                Animation anim = AnimationUtils.makeOutAnimation(OneSeriesDetailActivity.this, true);
                adContainer.setAnimation(anim);
                adContainer.setVisibility(View.GONE);
            }
        }


    }

    /**
     * Asks the server whether this series is in the user's favorites and sets the heart icon and
     * the favorited flag from the reply.
     */
    public void loadFavoriteState() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return fetchFavoriteState(params);
            }

            @Override
            protected void onPostExecute(String s) {
                onFavoriteStateLoaded(s);
            }

            protected String fetchFavoriteState(Void... params) {
                AdConfig.init(MainApplication.appContext);
                // Same arguments as the add and cancel requests, sent to the status endpoint.
                return ApiClient.getString(ApiUrls.getFavoriteStatusUrl(AdConfig.getUserId(), 0, StringUtil.toInt(albumId)));
            }

            protected void onFavoriteStateLoaded(String s) {
                super.onPostExecute(s);
                // Only "y" means favorited; any other reply, including null, shows the empty heart
                // and clears the flag.
                if ("y".equals(s)) {
                    favView.setImageResource(R.drawable.rcd_icn_love_selected);
                    favView.setImageTintList(R.color.blue);
                    favorited = true;
                } else {
                    favView.setImageResource(R.drawable.rcd_icn_love);
                    favView.setImageTintList(R.color.blue);
                    favorited = false;
                }
            }

        }.execute();

    }

    /**
     * Fetches the comment count for this series and writes it into the count label; also rerun
     * through onRemarkCountChanged.
     */
    private void loadRemarkCount() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return fetchRemarkCount(params);
            }

            @Override
            protected void onPostExecute(String s) {
                onRemarkCountLoaded(s);
            }

            protected String fetchRemarkCount(Void... params) {
                // Uses a fixed 0 with the album id parsed to an int; a null reply becomes "0", so
                // the label never receives null.
                String commentCount = ApiClient.getString(ApiUrls.getRemarkCountUrl(0, StringUtil.toInt(albumId)));
                if (commentCount == null) {
                    return "0";
                }
                return commentCount;
            }

            protected void onRemarkCountLoaded(String s) {
                super.onPostExecute(s);
                remarkCountNumber.setText(s);
            }
        }.execute();
    }

}
