/*
 * Drives the full-screen player for one audio story: it shows the cover, title, progress, timer,
 * album row, comment count and favourite state, and offers a text panel with the story's written
 * content. Each getPlaying* helper prefers the live value from MusicPlayer and falls back to the
 * intent extras, so the screen works before the service knows the story. Player callbacks
 * inherited from BaseActivity, chiefly updatePlayState, refresh the views and detect a story
 * change by comparing the parsed ids with lastSidValue and lastGidValue. A story change reloads
 * the album info, comment count, favourite state and native ad. Next and previous requests go
 * through a private looper thread, and the cover is blurred and cross-faded through a static cache
 * in BitmapBlur.
 */
package com.zenvonix.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.handler.HandlerFactory;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.net.NetworkUtil;
import com.zenvonix.util.AdConfig;
import com.zenvonix.util.BitmapBlur;
import com.zenvonix.util.StorageUtil;
import com.zenvonix.util.StringUtil;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.fragment.PlayQueueFragment;
import com.zenvonix.fragment.ShareFragment;
import com.zenvonix.fragment.UnitDingshiFragment;
import com.zenvonix.json.ContentGson;
import com.zenvonix.json.GedanInfo;
import com.zenvonix.service.MediaService;
import com.zenvonix.service.MusicPlayer;
import com.zenvonix.widget.PlayerSeekBar;
import com.zenvonix.widget.ThrottleClickListener;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.List;

public class PlayingActivity extends BaseActivity {

    /**
     * Holds this activity, for the network checks inside the anonymous click listeners.
     */
    private Context context;
    private ActionBar actionBar;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private LinearLayout headerView;
    private RelativeLayout lrcContainer;
    private TextView storyContent;

    private ImageView albumArtView;
    private ImageView playModeButton;
    private ImageView playButton;
    private ImageView nextButton;
    private ImageView prevButton;
    private ImageView playlistButton;
    private ImageView textToggleButton;
    private ImageView timerButton;
    private ImageView addToAlbumButton;
    private ImageView favButton;
    private FrameLayout remarkLayout;

    private TextView playedTimeText;
    private TextView totalTimeText;
    private PlayerSeekBar seekBar;

    private SimpleDraweeView storyImage;
    private RelativeLayout oneSeriesLayout;
    private SimpleDraweeView albumPic;
    private TextView albumTitle;
    private TextView albumDesc;
    private TextView remarkCountText;
    private TextView timerCountText;
    /**
     * True while the story text panel replaces the header. The banner callback and the text toggle
     * read it to decide what to show, and the series row, banner and native ad stay hidden while
     * it is set.
     */
    private boolean textMode;
    /**
     * Mirrors the favourite state the server last reported, or the result of the last successful
     * add or cancel, and picks which request the favourite button sends.
     */
    private boolean favorited = false;

    /**
     * The six fields from here are filled from intent extras in onCreate and stay null when there
     * are no extras. They are read only as fallbacks by the getPlaying* helpers.
     */
    private String gid;
    private String sid;
    private String picUrl;
    private String title;
    private String mp3Path;
    private String durationText;
    /**
     * Set by loadAlbumInfo after a successful fetch. albumName is cleared to "" when the story has
     * no positive sid, and stays null until either happens, which is what openRemark then passes
     * on.
     */
    private String albumPicUrl;
    private String albumName;
    private String collectCount;

    private LinearLayout topAdLayout;
    /**
     * Only one banner view exists at a time, because initBannerAd destroys the old one before
     * creating another.
     */
    private UnifiedBannerView bannerView;
    /**
     * Set by the banner listener. Leaving text mode re-shows topAdLayout only when this is true.
     */
    private boolean bannerLoaded;

    private NativeExpressAD nativeExpressAd;
    private LinearLayout adViewContainer;
    private LinearLayout adTipsLayout;
    private NativeExpressADView nativeAdView;
    private TextView adTipsText;
    /**
     * A 9-second countdown started when the native ad is shown. The tips click, a story change and
     * onDestroy cancel it, and its onFinish removes the ad.
     */
    private AdCountDownTimer adTimer;
    private List<NativeExpressADView> adViews;

    /**
     * uiHandler runs coverLoader and timerRunnable on the main thread. workerHandler is created
     * inside LooperThread and stays null until that thread runs.
     */
    private Handler uiHandler;
    private Handler workerHandler;
    private LooperThread looperThread;

    /**
     * Parsed ids of the current story, written by updatePlayState with -1 and 0 passed as the
     * parse defaults. coverLoader reads gidValue to match the blur cache.
     */
    long sidValue = -1;
    long gidValue = 0;
    /**
     * Ids of the story whose data was last loaded. updatePlayState compares against them to detect
     * a story change.
     */
    private long lastSidValue = -1;
    /**
     * Starts at 0, so on the first updatePlayState any story with a nonzero gid counts as a
     * change.
     */
    private long lastGidValue = 0;
    /**
     * Message codes handled by the worker handler in LooperThread.
     */
    private final static int MSG_NEXT = 0;
    private final static int MSG_PREV = 1;

    private int pendingAdState = 0;

    /**
     * Order matters here. The extras are read before any getPlaying* call, the views are bound
     * before loadAlbumInfo and updatePlayState touch them, and the looper thread is started before
     * updatePlayState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_playing);

        // Created before updatePlayState below, which posts coverLoader to it.
        uiHandler = HandlerFactory.create(this);

        // Without extras the fallback fields stay null, and the getPlaying* helpers turn that into
        // "" through nullToEmpty.
        if (getIntent().getExtras() != null) {
            gid = getIntent().getStringExtra("gid");
            sid = getIntent().getStringExtra("sid");
            picUrl = getIntent().getStringExtra("pic");
            title = getIntent().getStringExtra("title");
            mp3Path = getIntent().getStringExtra("mp3path");
            durationText = getIntent().getStringExtra("durationString");
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        initActionBar();

        headerView = (LinearLayout) findViewById(R.id.headerView);
        lrcContainer = (RelativeLayout) findViewById(R.id.lrcviewContainer);
        storyContent = (TextView) findViewById(R.id.storycontent);
        // Lets long story text scroll inside the TextView itself.
        storyContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        topAdLayout = (LinearLayout) findViewById(R.id.top_ad_layout);
        adViewContainer = (LinearLayout) findViewById(R.id.ad_view);
        adTipsText = (TextView) findViewById(R.id.ad_tips);
        adTipsLayout = (LinearLayout) findViewById(R.id.ad_tips_layout);

        // Tapping the ad tips closes the native ad early. Cancelling the timer first stops onTick
        // from rewriting the label and onFinish from running on the already cleared container.
        adTipsLayout.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (adTimer != null) {
                    adTimer.cancel();
                }
                if (adTipsLayout != null) {
                    adTipsLayout.setVisibility(View.GONE);
                }
                if (adViewContainer != null) {
                    if (adViewContainer.getChildCount() > 0) {
                        adViewContainer.removeAllViews();
                    }
                    adViewContainer.setAnimation(AnimationUtils.makeOutAnimation(PlayingActivity.this, true));
                    adViewContainer.setVisibility(View.GONE);
                }
            }
        });


        albumArtView = (ImageView) findViewById(R.id.albumArt);
        playModeButton = (ImageView) findViewById(R.id.playing_mode);
        playButton = (ImageView) findViewById(R.id.playing_play);
        nextButton = (ImageView) findViewById(R.id.playing_next);
        prevButton = (ImageView) findViewById(R.id.playing_pre);
        playlistButton = (ImageView) findViewById(R.id.playing_playlist);
        textToggleButton = (ImageView) findViewById(R.id.playing_txt_img);
        timerButton = (ImageView) findViewById(R.id.playing_time);
        addToAlbumButton = (ImageView) findViewById(R.id.playing_addtomyalbum);

        remarkLayout = (FrameLayout) findViewById(R.id.playing_remark_layout);
        // The comments screen opens only with a network connection, and otherwise a no-network
        // toast is shown.
        remarkLayout.setOnClickListener(new ThrottleClickListener(){
            @Override
            public void onThrottledClick(View v) {
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                } else {
                    openRemark();
                }
            }
        });
        remarkCountText = (TextView) findViewById(R.id.playing_remark_count_number);

        timerCountText = (TextView) findViewById(R.id.playing_time_number);
        favButton = (ImageView) findViewById(R.id.playing_fav);

        playedTimeText = (TextView) findViewById(R.id.music_duration_played);
        totalTimeText = (TextView) findViewById(R.id.music_duration);
        seekBar = (PlayerSeekBar) findViewById(R.id.play_seek);

        storyImage = (SimpleDraweeView) findViewById(R.id.story_image);
        oneSeriesLayout = (RelativeLayout)findViewById(R.id.oneserieslayout);
        albumPic = (SimpleDraweeView) findViewById(R.id.album_pic);
        albumTitle = (TextView) findViewById(R.id.album_title);
        albumDesc = (TextView) findViewById(R.id.album_desc);

        // Runs with the intent extras or current player ids. It either fills the album row from
        // the BitmapBlur cache or starts a background fetch.
        loadAlbumInfo();

        // Opens the series detail for the sid playing at click time, not the one the screen was
        // opened with.
        oneSeriesLayout.setOnClickListener(new ThrottleClickListener(){
            @Override
            public void onThrottledClick(View v) {
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                } else {
                    Intent oneseriesIntent = new Intent(PlayingActivity.this, OneSeriesDetailActivity.class);
                    oneseriesIntent.putExtra("sid", getPlayingSid());
                    startActivity(oneseriesIntent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                }
            }
        });
        seekBar.setIndeterminate(false);
        // A nonzero start value. progressRunnable and onResume overwrite it with the real
        // position.
        seekBar.setProgress(1);
        // The bar runs 0–1000, so progress and buffer are both written as thousandths of the
        // duration. progressRunnable, onBufferUp and the seek listener all assume this
        // range.
        seekBar.setMax(1000);
        // Wires the seek bar and all player buttons before any playback state is shown.
        setupListeners();
        updatePlayModeIcon();

        loadRemarkCount();
        // Every read of AdConfig in this class is preceded by init with the application context,
        // and the favourite query needs a logged-in user id.
        AdConfig.init(MainApplication.appContext);
        if (AdConfig.isLoggedIn()) {
            loadFavoriteState();
        }
        // Started here so the worker looper can exist before the user taps next or previous.
        looperThread = new LooperThread();
        looperThread.start();
        // The first call always refreshes the views. Because lastGidValue starts at 0, a gid such
        // as "123" gives 123 != 0 and also runs the story-change branch, which loads the album,
        // comment count, favourites and native ad a second time.
        updatePlayState();
        initBannerAd();
        // When a stop timer is already set, this broadcasts the stop-time-changed action so the
        // timer label can be refreshed for the timer already running.
        if (MusicPlayer.getTimerMode() > 0) {
            sendBroadcast(new Intent("com.zenvonix.stopplaytimechanged"));
        }
    }

    /**
     * Prefers the service's current audio id when it is -1 or higher and not -1, otherwise uses
     * the gid extra. For example, -1 from the service and a null extra give "".
     */
    private String getPlayingGid() {
        return MusicPlayer.getCurrentAudioId() > -1 ? ""+MusicPlayer.getCurrentAudioId() : StringUtil.nullToEmpty(gid);
    }

    /**
     * Same rule as the gid helper: a service sid above -1 wins, otherwise the sid extra or "".
     */
    private String getPlayingSid() {
        return MusicPlayer.getSid() > -1 ? ""+MusicPlayer.getSid() : StringUtil.nullToEmpty(sid);
    }

    /**
     * Non-empty service values win. The empty string concatenation turns the value into a String,
     * and nullToEmpty keeps the result from being null.
     */
    private String getPlayingPicUrl() {
        return !StringUtil.isEmpty(MusicPlayer.getPicUrl()) ? ""+MusicPlayer.getPicUrl() : StringUtil.nullToEmpty(picUrl);
    }

    private String getPlayingTitle() {
        return !StringUtil.isEmpty(MusicPlayer.getTitle()) ? ""+MusicPlayer.getTitle() : StringUtil.nullToEmpty(title);
    }

    /**
     * Used only for sharing, where it is passed to ShareFragment.
     */
    private String getPlayingMp3Path() {
        return !StringUtil.isEmpty(MusicPlayer.getMp3Path()) ? ""+MusicPlayer.getMp3Path() : StringUtil.nullToEmpty(mp3Path);
    }

    /**
     * Formats the service duration when it is positive, otherwise returns the duration text passed
     * in the intent.
     */
    private String getPlayingDurationText() {
        return MusicPlayer.getDuration() > 0 ? StringUtil.formatDuration(this, MusicPlayer.getDuration()) : StringUtil.nullToEmpty(durationText);
    }

    /**
     * Passes the current story's ids, cover, title and duration to the comments screen. The album
     * name can still be null here if no album fetch has finished.
     */
    private void openRemark() {
        Intent intent = new Intent(this, RemarkActivity.class);
        intent.putExtra("sid", getPlayingSid());
        intent.putExtra("gsid", getPlayingGid());
        intent.putExtra("pic", getPlayingPicUrl());
        intent.putExtra("title", getPlayingTitle());
        intent.putExtra("sname", albumName);
        intent.putExtra("duration", getPlayingDurationText());
        intent.putExtra("listcount", "");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
    }

    /**
     * Requests one native ad when ads are enabled. updatePlayState calls this after clearing the
     * previous ad, so each story change shows at most one fresh ad.
     */
    private void loadNativeExpressAd() {
        AdConfig.init(MainApplication.appContext);
        if (AdConfig.isAdEnabled()) {
            nativeExpressAd = new NativeExpressAD(PlayingActivity.this,
                    new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT),
                    getResources().getString(R.string.gdt_appid),
                    getResources().getString(R.string.gdt_playing_top),
                    new NativeExpressAD.NativeExpressADListener() {

                        // With no ad, the container simply stays hidden. Most other callbacks in
                        // this listener are empty.
                        @Override
                        public void onNoAD(AdError adError) {
                        }

                        // Runs on ad load. It destroys the previous native view, empties and shows
                        // the container, then adds, renders and reveals the tips with the close
                        // countdown.
                        @Override
                        public void onADLoaded(List<NativeExpressADView> list) {
                            // The old view is destroyed before the field is replaced, so only one
                            // native ad view is ever held.
                            if (nativeAdView != null) {
                                nativeAdView.destroy();
                            }
                            if (adViewContainer != null) {
                                if (adViewContainer.getChildCount() > 0) {
                                    adViewContainer.removeAllViews();
                                }
                                if (adViewContainer.getVisibility() != View.VISIBLE) {
                                    adViewContainer.setVisibility(View.VISIBLE);
                                }
                                adViewContainer.setAnimation(AnimationUtils.makeInAnimation(PlayingActivity.this, true));
                            }
                            // Only one ad was requested through loadAD(1), so the first entry is
                            // the one shown.
                            nativeAdView = list.get(0);
                            if (adViewContainer != null) {
                                adViewContainer.addView(nativeAdView);
                            }
                            nativeAdView.render();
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

                        // The close countdown starts only once the ad is actually shown, not when
                        // it is loaded.
                        @Override
                        public void onADExposure(NativeExpressADView nativeExpressADView) {
                            // Runs 9,000 ms with 1,000 ms ticks. onTick writes whole seconds by
                            // integer division, so 8,500 ms left shows 8.
                            adTimer = new AdCountDownTimer(9000, 1000);
                            adTimer.start();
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
            nativeExpressAd.loadAD(1);
        }
    }

    /**
     * Replaces any existing banner with a new one. The layout stays hidden until onADReceive, and
     * even then only outside text mode.
     */
    private void initBannerAd() {
        AdConfig.init(MainApplication.appContext);
        if (AdConfig.isAdEnabled()) {
            if (bannerView != null) {
                topAdLayout.removeView(bannerView);
                bannerView.destroy();
            }
            bannerView = new UnifiedBannerView(this, getResources().getString(R.string.gdt_appid),
                    getResources().getString(R.string.gdt_playing_banner),
                    new UnifiedBannerADListener() {
                        // A failed load leaves bannerLoaded false, so leaving text mode will not
                        // reveal an empty layout.
                        @Override
                        public void onNoAD(AdError errorCode) {
                            bannerLoaded = false;
                        }

                        // The banner becomes visible at once unless text mode is on. In text mode
                        // the flag is only recorded, and the banner appears when text mode ends.
                        @Override
                        public void onADReceive() {
                            bannerLoaded = true;
                            if (!textMode) {
                                topAdLayout.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onADExposure() {
                        }

                        // Hides the layout and clears the flag, so toggling text mode back does
                        // not bring a closed banner back.
                        @Override
                        public void onADClosed() {
                            bannerLoaded = false;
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

            topAdLayout.addView(bannerView, createCoverLayoutParams());
            bannerView.loadAD();
        }
    }

    /**
     * The title is hidden on the action bar because toolbarTitle shows it. The navigation arrow
     * behaves like the back key.
     */
    private void initActionBar() {
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.arrow_down);
        actionBar.setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void setupListeners() {
        setupSeekBar();
        bindPlayerButtons();
    }

    private void bindPlayerButtons() {
        // The service toggles the mode first. togglePlayMode then reads the new mode to set the
        // icon and toast, and reversing the two calls would show the old mode.
        playModeButton.setOnClickListener(new ThrottleClickListener(){
            @Override
            public void onThrottledClick(View v) {
                MusicPlayer.togglePlayMode();
                togglePlayMode();
            }
        });

        // Previous runs on the worker looper instead of the UI thread, by posting MSG_PREV to
        // workerHandler.
        prevButton.setOnClickListener(new ThrottleClickListener(){
            @Override
            public void onThrottledClick(View v) {
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                } else {
                    Message msg = new Message();
                    msg.what = MSG_PREV;
                    workerHandler.sendMessage(msg);
                }
            }
        });

        playButton.setOnClickListener(new ThrottleClickListener(){
            @Override
            public void onThrottledClick(View v) {
                // Toggling is skipped when the playlist is empty. The icon shows the state after
                // the toggle, as updatePlayState does.
                if (MusicPlayer.getPlaylistSize() != 0) {
                    MusicPlayer.togglePlayback();
                }
                if (MusicPlayer.isPlaying()) {
                    playButton.setImageResource(R.drawable.play_rdi_btn_pause);
                } else {
                    playButton.setImageResource(R.drawable.play_rdi_btn_play);
                }
            }
        });

        // Next is posted to the worker looper as MSG_NEXT, the same way as previous.
        nextButton.setOnClickListener(new ThrottleClickListener(){
            @Override
            public void onThrottledClick(View v) {
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                } else {
                    Message msg = new Message();
                    msg.what = MSG_NEXT;
                    workerHandler.sendMessage(msg);
                }
            }
        });

        // A new queue dialog is created on every click.
        playlistButton.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {
                PlayQueueFragment fragmentPlayQueue = new PlayQueueFragment();
                fragmentPlayQueue.show(getSupportFragmentManager(), "playlistframent");
            }
        });

        // Switches between the header and the text panel, and requires a network connection either
        // way. Leaving text mode restores only what still exists: the series row for a positive
        // sid, the banner if loaded, and the native ad and tips only if the container still has a
        // child that the timer has not cleared.
        textToggleButton.setOnClickListener(new ThrottleClickListener(){
            @Override
            public void onThrottledClick(View v) {
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                } else if (textMode) {
                    textToggleButton.setImageResource(R.drawable.play_icn_txt);
                    textMode = false;
                    lrcContainer.setVisibility(View.INVISIBLE);
                    headerView.setVisibility(View.VISIBLE);
                    if (StringUtil.parseLong(getPlayingSid()) > 0) {
                        oneSeriesLayout.setVisibility(View.VISIBLE);
                    }
                    if (bannerLoaded) {
                        topAdLayout.setVisibility(View.VISIBLE);
                    }
                    if (adViewContainer != null && adViewContainer.getChildCount() > 0) {
                        adViewContainer.setVisibility(View.VISIBLE);
                        adViewContainer.setAnimation(AnimationUtils.makeInAnimation(PlayingActivity.this, true));
                    }
                    if (adTipsLayout != null && adViewContainer != null
                            && adViewContainer.getChildCount() > 0) {
                        adTipsLayout.setVisibility(View.VISIBLE);
                        adTipsLayout.setAnimation(AnimationUtils.makeInAnimation(PlayingActivity.this, true));
                    }
                } else {
                    textToggleButton.setImageResource(R.drawable.play_icn_img);
                    textMode = true;
                    headerView.setVisibility(View.INVISIBLE);
                    lrcContainer.setVisibility(View.VISIBLE);
                    oneSeriesLayout.setVisibility(View.GONE);
                    topAdLayout.setVisibility(View.GONE);
                    if (adTipsLayout != null) {
                        adTipsLayout.setVisibility(View.GONE);
                    }
                    if (adViewContainer != null) {
                        adViewContainer.setAnimation(AnimationUtils.makeOutAnimation(PlayingActivity.this, true));
                        adViewContainer.setVisibility(View.GONE);
                    }
                    storyContent.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    storyContent.setText(Html.fromHtml("\n\n\n\n文本内容加载中..."));

                    // Fetches the written content of the current gid. It returns null when the
                    // request gives no JSON, and the content field otherwise, which may itself be
                    // null.
                    AsyncTask fetchContentTask = new AsyncTask<Void, String, String>() {
                        @Override
                        protected String doInBackground(Void... params) {
                            JsonObject jsonObj = ApiClient.getJson(ApiUrls.getContentUrl(StringUtil.parseLong(getPlayingGid())));
                            if (jsonObj == null) return null;
                            String content = null;
                            ContentGson contentGson = MainApplication.getGson().fromJson(jsonObj, ContentGson.class);
                            if (contentGson != null) {
                                content = contentGson.getContent();
                            }
                            return content;
                        }

                        // Null or blank content shows a centered placeholder. Otherwise the HTML
                        // is rendered left-aligned.
                        @Override
                        protected void onPostExecute(String content) {
                            super.onPostExecute(content);
                            if (content != null && !content.trim().equals("")) {
                                storyContent.setGravity(Gravity.LEFT);
                                storyContent.setText(Html.fromHtml(content));
                            } else {
                                storyContent.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                storyContent.setText(Html.fromHtml("\n\n\n\n详细的文本内容还未录入"));
                            }
                        }
                    };
                    // Unlike the executeOnExecutor calls elsewhere, execute runs on AsyncTask's
                    // serial executor, so this fetch queues behind other serial tasks.
                    fetchContentTask.execute(new Void[0]);
                }
            }
        });

        // Logged-out users are sent to the login screen. Otherwise the favorited flag decides
        // between cancel and add. The icon, flag and broadcast change only when the server replies
        // exactly "s", so failures leave the state unchanged.
        favButton.setOnClickListener(new ThrottleClickListener(){
            @Override
            public void onThrottledClick(View v) {
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                } else {
                    AdConfig.init(MainApplication.appContext);
                    if (!AdConfig.isLoggedIn()) {
                        Intent loginIntent = new Intent(PlayingActivity.this, LoginInnerActivity.class);
                        startActivity(loginIntent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                    } else if (favorited) {
                        // Cancel branch: on "s" it shows the empty heart, clears the flag and
                        // broadcasts the favourite-list change.
                        AsyncTask favTask = new AsyncTask<Void, String, String>() {
                            @Override
                            protected String doInBackground(Void... params) {
                                AdConfig.init(MainApplication.appContext);
                                return ApiClient.getString(ApiUrls.getFavoriteCancelUrl(AdConfig.getUserId(), StringUtil.parseLong(getPlayingGid()), 0));
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                super.onPostExecute(result);
                                if ("s".equals(result)) {
                                    favButton.setImageResource(R.drawable.play_rdi_icn_love);
                                    favorited = false;
                                    sendBroadcast(new Intent("com.zenvonix.favorite_list_changed"));
                                    ToastUtil.show("取消收藏");
                                }
                            }
                        };
                        favTask.execute(new Void[0]);
                    } else {
                        // Add branch: on "s" it shows the filled heart and sets the flag, the
                        // reverse of the cancel branch.
                        AsyncTask favTask = new AsyncTask<Void, String, String>() {
                            @Override
                            protected String doInBackground(Void... params) {
                                AdConfig.init(MainApplication.appContext);
                                return ApiClient.getString(ApiUrls.getFavoriteAddUrl(AdConfig.getUserId(), StringUtil.parseLong(getPlayingGid()), 0));
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                super.onPostExecute(result);
                                if ("s".equals(result)) {
                                    favButton.setImageResource(R.drawable.play_icn_loved);
                                    favorited = true;
                                    sendBroadcast(new Intent("com.zenvonix.favorite_list_changed"));
                                    ToastUtil.show("收藏成功");
                                }
                            }
                        };
                        favTask.execute(new Void[0]);
                    }
                }
            }
        });

        // Adding to an album also needs a login. The current gid goes to the album picker as
        // "gsid".
        addToAlbumButton.setOnClickListener(new ThrottleClickListener(){
            @Override
            public void onThrottledClick(View v) {
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                } else {
                    AdConfig.init(MainApplication.appContext);
                    if (!AdConfig.isLoggedIn()) {
                        Intent loginIntent = new Intent(PlayingActivity.this, LoginInnerActivity.class);
                        startActivity(loginIntent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                    } else {
                        Intent myalbumIntent = new Intent(PlayingActivity.this, MyAlbumActivity.class);
                        myalbumIntent.putExtra("gsid", getPlayingGid());
                        startActivity(myalbumIntent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                    }
                }
            }
        });

        // The stop-timer dialog. Its choices come back through onStopPlayTimeChanged and
        // onStopPlayTimeCancelled.
        timerButton.setOnClickListener(new ThrottleClickListener(){
            @Override
            public void onThrottledClick(View v) {
                showTimerDialog();
            }
        });
    }

    /**
     * Only the share item is handled here. Every item still goes to super, which returns its own
     * result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_share) {
            sharePlaying();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_share, menu);
        return true;
    }

    /**
     * The share link is the stored base URL plus the story page path with the current gid. The
     * title, cover, mp3 path and duration also come from the getPlaying* helpers.
     */
    private void sharePlaying() {
        String shareUrl = StorageUtil.getBaseUrl(MainApplication.appContext)+"action/viewGushiIndex?gsid="+getPlayingGid();
        ShareFragment shareFragment = ShareFragment.newInstance(0, getPlayingTitle(), getPlayingPicUrl(), getPlayingMp3Path(), shareUrl, getPlayingDurationText());
        shareFragment.show(getSupportFragmentManager(), "shareframent");
    }

    private void showTimerDialog() {
        UnitDingshiFragment unitDingshiFragment = UnitDingshiFragment.newInstance();
        unitDingshiFragment.show(getSupportFragmentManager(), "unitDingshiFragment");
    }

    /**
     * The shuffle, single and loop modes map to their icons. Any other value leaves the icon
     * unchanged.
     */
    private void updatePlayModeIcon() {
        switch (MusicPlayer.getPlayMode()) {
            case MediaService.MODE_SHUFFLE:
                playModeButton.setImageResource(R.drawable.play_icn_shuffle);
                break;

            case MediaService.MODE_SINGLE:
                playModeButton.setImageResource(R.drawable.play_icn_one);
                break;

            case MediaService.MODE_LOOP:
                playModeButton.setImageResource(R.drawable.play_icn_loop);
                break;
        }
    }

    /**
     * A null reply is shown as "0", and any other reply is written to the label as-is. The thread
     * pool keeps this from waiting behind serial AsyncTasks.
     */
    private void loadRemarkCount() {
        AsyncTask fetchRemarkCountTask = new AsyncTask<Void, String, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = ApiClient.getString(ApiUrls.getRemarkCountUrl(StringUtil.parseLong(getPlayingGid()),0));
                if (result == null) return "0";
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                remarkCountText.setText(result);
            }
        };
        fetchRemarkCountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Stops the 100 ms refresh loop, then redraws the label once from the current timer state.
     */
    @Override
    public void onStopPlayTimeCancelled() {
        uiHandler.removeCallbacks(timerRunnable);
        refreshTimeLabel();
    }

    /**
     * Returns whether the countdown is still running. Timer mode below 1 or a value of 0 or less
     * blanks the label. Mode 5 shows the remaining amount, blanking it below one second while
     * playing, and when paused it shows the value but reports inactive. Other modes treat the
     * value as an absolute wall-clock time.
     */
    private boolean refreshTimeLabel() {
        boolean active = true;
        long timerVal = MusicPlayer.getTimerValue();
        if (MusicPlayer.getTimerMode() < 1 || timerVal <= 0) {
            timerCountText.setText("");
            active = false;
        } else if (MusicPlayer.getTimerMode() == 5) {
            // in mode 5 the timer value is the time left in the current story
            if (MusicPlayer.isPlaying()) {
                // Under 1,000 ms the label is blanked instead of showing a zero time.
                if (timerVal >= 1000) {
                    String timeString = StringUtil.formatDuration(timerVal);
                    timerCountText.setText(timeString);
                } else {
                    timerCountText.setText("");
                    active = false;
                }
            } else {
                String timeString = StringUtil.formatDuration(timerVal);
                timerCountText.setText(timeString);
                active = false;
            }
        } else {
            if (timerVal > 0) {
                // Shows the time left until the stored moment. For example, a value 90,000 ms
                // after now formats 90,000 ms.
                String timeString = StringUtil.formatDuration(timerVal - System.currentTimeMillis());
                timerCountText.setText(timeString);
            } else {
                timerCountText.setText("");
                active = false;
            }
        }
        return active;
    }

    /**
     * While a timer mode is set, this redraws the label and re-arms timerRunnable for 100 ms.
     * Removing the pending post first keeps a single loop even when several change events arrive.
     * With no mode set, it redraws once and stops the loop.
     */
    @Override
    public void onStopPlayTimeChanged() {
        if (MusicPlayer.getTimerMode() > 0) {
            refreshTimeLabel();
            uiHandler.removeCallbacks(timerRunnable);
            uiHandler.postDelayed(timerRunnable, 100);
        } else {
            refreshTimeLabel();
            uiHandler.removeCallbacks(timerRunnable);
        }
    }

    /**
     * Loops by calling onStopPlayTimeChanged, which posts this runnable again while a timer mode
     * is set.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            onStopPlayTimeChanged();
        }
    };

    /**
     * The album row needs a positive sid. It is filled from the BitmapBlur cache only when the
     * cached gid equals a positive current gid and the cover URL and name are non-empty. The cache
     * gid is set only in crossFadeCover, so a hit requires that cover to have been faded in for
     * this gid. Otherwise the first entry of the album-info list is fetched.
     */
    private void loadAlbumInfo() {
        final String sidText = getPlayingSid();
        if (StringUtil.parseLong(sidText) > 0) {
            if (BitmapBlur.albumCache.getGid() == StringUtil.parseLong(getPlayingGid()) && !StringUtil.isEmpty(getPlayingGid())
                    && StringUtil.parseLong(getPlayingGid()) > 0 && !StringUtil.isEmpty(BitmapBlur.albumCache.getCoverUrl())
                    && !StringUtil.isEmpty(BitmapBlur.albumCache.getAlbumName())) {
                oneSeriesLayout.setVisibility(View.VISIBLE);
                albumPic.setImageURI(Uri.parse(BitmapBlur.albumCache.getCoverUrl()));
                albumTitle.setText("专辑: "+ BitmapBlur.albumCache.getAlbumName());
                albumDesc.setText("共有 "+BitmapBlur.albumCache.getSongCount()+" 集");
            } else {
                // Returns null for a missing response or an empty list. Gson then maps the first
                // element to GedanInfo.
                AsyncTask albumInfoTask = new AsyncTask<Void, String, GedanInfo>() {
                    @Override
                    protected GedanInfo doInBackground(Void... params) {
                        JsonObject jsonObject = ApiClient.getJson(ApiUrls.getAlbumInfoUrl(sidText));
                        if (jsonObject == null) return null;
                        JsonArray gedanArray = ApiClient.content(jsonObject);
                        if (gedanArray == null || gedanArray.size() == 0) return null;
                        return MainApplication.getGson().fromJson(gedanArray.get(0), GedanInfo.class);
                    }

                    // On success it fills the row, stores the cover, name and episode count in the
                    // shared cache, and shows the row. The cache gid is not written here.
                    @Override
                    protected void onPostExecute(GedanInfo gedanInfo) {
                        super.onPostExecute(gedanInfo);
                        if (gedanInfo != null) {
                            albumPicUrl = gedanInfo.getPic_300();
                            albumName = gedanInfo.getTitle();
                            collectCount = gedanInfo.getCollectnum();
                            albumPic.setImageURI(Uri.parse(albumPicUrl));
                            albumTitle.setText("专辑: "+ albumName);
                            albumDesc.setText("共有 "+collectCount+" 集");
                            BitmapBlur.albumCache.setCoverUrl(albumPicUrl);
                            BitmapBlur.albumCache.setAlbumName(albumName);
                            BitmapBlur.albumCache.setSongCount(StringUtil.parseLong(collectCount));
                            oneSeriesLayout.setVisibility(View.VISIBLE);
                        }
                    }
                };
                albumInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        } else {
            oneSeriesLayout.setVisibility(View.GONE);
            albumName = "";
        }
    }

    /**
     * Re-queries the server instead of trusting the local flag.
     */
    @Override
    public void onFavoriteListChanged() {
        loadFavoriteState();
    }

    /**
     * Only the reply "y" counts as favourited. Null and any other reply show the empty heart and
     * clear the flag.
     */
    private void loadFavoriteState() {
        AsyncTask favTask = new AsyncTask<Void, String, String>() {
            @Override
            protected String doInBackground(Void... params) {
                AdConfig.init(MainApplication.appContext);
                return ApiClient.getString(ApiUrls.getFavoriteStatusUrl(
                        AdConfig.getUserId(), StringUtil.parseLong(getPlayingGid()),0));
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if ("y".equals(result)) {
                    favButton.setImageResource(R.drawable.play_icn_loved);
                    favorited = true;
                } else {
                    favButton.setImageResource(R.drawable.play_rdi_icn_love);
                    favorited = false;
                }
            }
        };
        favTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Sets the same icons as updatePlayModeIcon without a toast, unlike togglePlayMode.
     */
    @Override
    public void onPlayModeChanged() {
        switch (MusicPlayer.getPlayMode()) {
            case MediaService.MODE_SHUFFLE:
                playModeButton.setImageResource(R.drawable.play_icn_shuffle);
                break;

            case MediaService.MODE_SINGLE:
                playModeButton.setImageResource(R.drawable.play_icn_one);
                break;

            case MediaService.MODE_LOOP:
                playModeButton.setImageResource(R.drawable.play_icn_loop);
                break;
        }
    }

    /**
     * Reads the mode after the service has toggled it, sets the matching icon and toasts its name.
     * Unknown modes do neither.
     */
    private void togglePlayMode() {
        switch (MusicPlayer.getPlayMode()) {
            case MediaService.MODE_SHUFFLE:
                playModeButton.setImageResource(R.drawable.play_icn_shuffle);
                ToastUtil.show(getString(R.string.random_play));
                break;

            case MediaService.MODE_SINGLE:
                playModeButton.setImageResource(R.drawable.play_icn_one);
                ToastUtil.show(getResources().getString(R.string.play_one));
                break;

            case MediaService.MODE_LOOP:
                playModeButton.setImageResource(R.drawable.play_icn_loop);
                ToastUtil.show(getResources().getString(R.string.loop_play));
                break;
        }
    }

    /**
     * Starts from zero progress and time, so an unknown duration still shows 0. With a positive
     * duration the progress is in thousandths.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                seekBar.setProgress(0);
                playedTimeText.setText(StringUtil.formatDuration(PlayingActivity.this,0));
                // A negative position is clamped to 0 so the progress never goes below the bar's
                // start.
                long position = MusicPlayer.getPosition() < 0 ? 0 : MusicPlayer.getPosition();
                long duration = MusicPlayer.getDuration();
                if (duration > 0) {
                    // The product is taken in long before dividing. For example, position 45,000
                    // and duration 180,000 give 45,000,000 / 180,000 = 250.
                    seekBar.setProgress((int)(1000 * position / duration));
                    playedTimeText.setText(StringUtil.formatDuration(PlayingActivity.this, position));
                    totalTimeText.setText(StringUtil.formatDuration(PlayingActivity.this, duration));
                }
                if (MusicPlayer.isPlaying()) {
                    // Re-posts itself every 200 ms while playing and stops once playback pauses.
                    // onResume and updatePlayState restart it.
                    seekBar.postDelayed(this, 200);
                } else {
                    seekBar.removeCallbacks(progressRunnable);
                }
            }
        }
    };

    /**
     * Restores the buffered amount and restarts progress polling, which stops whenever playback
     * pauses.
     */
    @Override
    public void onResume() {
        onBufferUp(MusicPlayer.getBufferPercent());
        uiHandler.post(progressRunnable);
        super.onResume();
    }

    /**
     * Only an empty playlist ends the service and closes the screen. Otherwise a stop leaves the
     * player open.
     */
    @Override
    public void onPlaybackStop() {
        if (MusicPlayer.getPlaylistSize() == 0) {
            MusicPlayer.stopService();
            finish();
        }
    }

    /**
     * Always sets the story image, but posts coverLoader only for a new story. A positive sid must
     * differ from lastSidValue, or a sid of 0 must come with a gid that differs from lastGidValue.
     * updatePlayState calls this before updating those fields, so the comparison sees the previous
     * story.
     */
    private void refreshPlayerViews() {
        if (!StringUtil.isEmpty(getPlayingPicUrl())) {
            storyImage.setImageURI(Uri.parse(getPlayingPicUrl()));
            // For example, with lastSidValue -1 after a story with no sid, a current sid "7" gives
            // 7 != -1, so the blurred cover is reloaded.
            if ((StringUtil.parseLong(getPlayingSid()) > 0 && StringUtil.parseLong(getPlayingSid()) != lastSidValue)
                    || (StringUtil.parseLong(getPlayingSid()) == 0 && StringUtil.parseLong(getPlayingGid()) != lastGidValue)) {
                uiHandler.post(coverLoader);
            }
        }
        toolbarTitle.setText(getPlayingTitle());
        // Zero or unknown values show "00:00" instead of a formatted zero.
        playedTimeText.setText(MusicPlayer.getPosition() > 0 ? StringUtil.formatDuration(this, MusicPlayer.getPosition()) : "00:00");
        totalTimeText.setText(MusicPlayer.getDuration() > 0 ? StringUtil.formatDuration(this, MusicPlayer.getDuration()) : "00:00");
    }

    /**
     * Reuses the cached blurred cover when the cache gid equals a positive gidValue. Otherwise it
     * decodes the cover through Fresco's pipeline, blurs it with BitmapBlur and cross-fades it in.
     */
    private Runnable coverLoader = new Runnable() {
        @Override
        public void run() {
            if (BitmapBlur.albumCache.getGid() == gidValue && gidValue > 0) {
                albumArtView.setImageDrawable(BitmapBlur.albumCache.getCoverDrawable());
            } else if (!StringUtil.isEmpty(getPlayingPicUrl())) {
                ImageRequest request = ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(getPlayingPicUrl()))
                        .setProgressiveRenderingEnabled(true)
                        .build();
                ImagePipeline imagePipeline = Fresco.getImagePipeline();
                DataSource<CloseableReference<CloseableImage>>
                        dataSource = imagePipeline.fetchDecodedImage(request, PlayingActivity.this);
                // The UI-thread executor delivers the bitmap on the main thread, which
                // crossFadeCover needs to touch the view.
                dataSource.subscribe(new BaseBitmapDataSubscriber() {
                    @Override
                    public void onNewResultImpl(@Nullable Bitmap bitmap) {
                        if (bitmap != null) {
                            // A null bitmap is skipped, and onFailureImpl is empty, so on failure
                            // the previous cover stays.
                            crossFadeCover(BitmapBlur.blur(bitmap, getApplication(), 8));
                        }
                    }
                    @Override
                    public void onFailureImpl(DataSource dataSource) {

                    }
                }, UiThreadImmediateExecutorService.getInstance());
            }
        }
    };

    /**
     * Fades from whatever is shown to the new drawable over 800 ms. It then records the current
     * gid and the transition in the shared cache that coverLoader and loadAlbumInfo check.
     */
    private void crossFadeCover(Drawable drawable) {
        if (drawable != null) {
            // 当前显示的封面
            Drawable currentDrawable = albumArtView.getDrawable();
            // With nothing shown yet, the fade starts from a transparent layer.
            if (currentDrawable == null) {
                currentDrawable = new ColorDrawable(Color.TRANSPARENT);
            } else if (currentDrawable instanceof TransitionDrawable) {
                // Takes the end layer of the previous transition so each fade starts from the last
                // cover instead of nesting transitions.
                currentDrawable = ((TransitionDrawable) currentDrawable).getDrawable(1);
            }
            TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{currentDrawable, drawable});
            transitionDrawable.setCrossFadeEnabled(true);
            transitionDrawable.startTransition(800);
            albumArtView.setImageDrawable(transitionDrawable);
            BitmapBlur.albumCache.setGid(StringUtil.parseLong(getPlayingGid()));
            BitmapBlur.albumCache.setCoverDrawable(transitionDrawable);
        }
    }

    /**
     * Reloads the comment count shown next to the comments button.
     */
    @Override
    public void onRemarkCountChanged() {
        loadRemarkCount();
    }

    /**
     * Shows the player's error text as a toast.
     */
    @Override
    public void onTrackError(String msg) {
        ToastUtil.show(msg);
    }

    /**
     * Central refresh for player state changes. It updates the stop time for timer mode 5,
     * re-parses the ids, redraws the views and play button, and runs the story-change work only
     * when the gid differs from the last one handled.
     */
    @Override
    public void updatePlayState() {
        // Sets the stop time to what remains of this story. For example, duration 300,000 and
        // position 120,000 give 180,000.
        if (MusicPlayer.getTimerMode() == 5 && MusicPlayer.getDuration() > 0) {
            MusicPlayer.setStopTime(MusicPlayer.getDuration() - MusicPlayer.getPosition());
        }
        // These must be parsed before refreshPlayerViews, because coverLoader matches the cache
        // against gidValue.
        sidValue = StringUtil.parseLongOr(getPlayingSid(), -1);
        gidValue = StringUtil.parseLongOr(getPlayingGid(), 0);
        refreshPlayerViews();
        // Polling restarts 200 ms after each state change while playing. The remove first keeps
        // only one pending post.
        if (MusicPlayer.isPlaying()) {
            seekBar.removeCallbacks(progressRunnable);
            seekBar.postDelayed(progressRunnable, 200);
            playButton.setImageResource(R.drawable.play_rdi_btn_pause);
        } else {
            seekBar.removeCallbacks(progressRunnable);
            playButton.setImageResource(R.drawable.play_rdi_btn_play);
        }
        // A change in gid alone drives the reload. The last ids are stored before the ad is torn
        // down and reloaded, so the next call with the same story skips all of this.
        if (gidValue != lastGidValue) {
            loadAlbumInfo();
            loadRemarkCount();
            AdConfig.init(MainApplication.appContext);
            if (AdConfig.isLoggedIn()) {
                loadFavoriteState();
            }
            lastSidValue = sidValue;
            lastGidValue = gidValue;
            // The old story's native ad and countdown are cleared before loadNativeExpressAd asks
            // for a new one.
            if (adTimer != null) {
                adTimer.cancel();
            }
            if (adTipsLayout != null) {
                adTipsLayout.setVisibility(View.GONE);
            }
            if (adViewContainer != null) {
                if (adViewContainer.getChildCount() > 0) {
                    adViewContainer.removeAllViews();
                }
                adViewContainer.setAnimation(AnimationUtils.makeOutAnimation(PlayingActivity.this, true));
                adViewContainer.setVisibility(View.GONE);
            }
            loadNativeExpressAd();
        }
    }

    /**
     * Scales percent to the bar's 0–1000 range. For example, 37 becomes 370.
     */
    @Override
    public void onBufferUp(int percent) {
        seekBar.setSecondaryProgress(percent * 10);
    }

    /**
     * Forwards the loading flag to the seek bar.
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {
        seekBar.setLoading(isLoading);
    }

    /**
     * Maps the bar back to milliseconds and seeks only on user drags. The setProgress calls in
     * progressRunnable pass fromUser false and never seek.
     */
    private void setupSeekBar() {
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                int lastProgress = 0;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // For example, progress 250 of a 180,000 ms story gives 250 * 180,000 / 1000 =
                    // 45,000.
                    int newPosition = (int) (progress * MusicPlayer.getDuration() / 1000);
                    if (fromUser) {
                        MusicPlayer.seekTo(newPosition);
                        String time = StringUtil.formatDuration(PlayingActivity.this, newPosition);
                        playedTimeText.setText(time);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }
    }

    /**
     * Tears down in this order: the ad timer, the worker queue and looper, the UI posts, then the
     * ad views. Runnables and messages left pending would otherwise run against a finished
     * activity.
     */
    @Override
    public void onDestroy() {
        if (adTimer != null) {
            adTimer.cancel();
        }
        workerHandler.removeCallbacksAndMessages(null);
        // Quitting the looper makes Looper.loop in LooperThread return, which ends the thread.
        workerHandler.getLooper().quit();
        workerHandler = null;
        // Removing the posts for progressRunnable, coverLoader and timerRunnable stops their
        // self-reposting loops.
        seekBar.removeCallbacks(progressRunnable);
        uiHandler.removeCallbacks(coverLoader);
        uiHandler.removeCallbacks(timerRunnable);
        uiHandler = null;
        if (bannerView != null) {
            bannerView.destroy();
        }
        if (nativeAdView != null) {
            nativeAdView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Inner class so the countdown can reach the ad tips and container views. Each tick rewrites
     * the close label, and finishing removes the ad.
     */
    class AdCountDownTimer extends CountDownTimer {

        public AdCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Shows the seconds left, rounded down by integer division.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            if (adTipsText != null) {
                adTipsText.setText("关闭 "+millisUntilFinished / 1000);
            }
        }

        /**
         * When the countdown ends, the ad and its tips are removed in the same way as a tap on the
         * tips.
         */
        @Override
        public void onFinish() {
            if (adTipsLayout != null) {
                adTipsLayout.setVisibility(View.GONE);
            }
            if (adViewContainer != null) {
                if (adViewContainer.getChildCount() > 0) {
                    adViewContainer.removeAllViews();
                }
                adViewContainer.setAnimation(AnimationUtils.makeOutAnimation(PlayingActivity.this, true));
                adViewContainer.setVisibility(View.GONE);
            }
        }

    }

    // Runs next/previous requests on its own looper, off the UI thread
    public class LooperThread extends Thread {
        /**
         * A fresh Thread has no looper, so prepare always runs here on first start.
         */
        @Override
        public void run() {
            if (Looper.myLooper() == null)
                Looper.prepare();
            // Created after Looper.prepare on this thread, so the handler is bound to the worker
            // looper and next/playPrevious run off the UI thread. workerHandler is set only
            // once this thread has started running.
            workerHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Each message makes one blocking service call in arrival order. Other codes
                    // are ignored.
                    switch (msg.what) {
                        case MSG_NEXT:
                            MusicPlayer.next();
                            break;
                        case MSG_PREV:
                            MusicPlayer.playPrevious(PlayingActivity.this, true);
                            break;
                    }
                }
            };
            // Blocks here handling messages until onDestroy quits the looper.
            Looper.loop();
        }
    }

}
