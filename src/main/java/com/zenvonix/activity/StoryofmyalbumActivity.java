/*
 * Shows the stories of one user-built album as a list that can be played, shared, reordered,
 * cleared or pruned, depending on whether the viewer owns the album. onCreate reads the album
 * extras and resolves the owner, then initViews wires the toolbar controls, prepares the recycler
 * view and starts LoadStoriesTask. That task fills the shared stories list off the main thread,
 * then builds a StoryAdapter over the same list and requests a native ad. The adapter, the
 * play-all path and the delete callbacks all read from the adapter's list, so sorting, clearing
 * and row deletes stay in step with what is shown and played.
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
import android.text.Spannable;
import android.text.SpannableString;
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
import com.zenvonix.util.StorageUtil;
import com.zenvonix.util.StringUtil;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.fragment.MoreFragment;
import com.zenvonix.fragment.ShareFragment;
import com.zenvonix.info.MusicInfo;
import com.zenvonix.json.Storyofmyalbum;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class StoryofmyalbumActivity extends BaseActivity {

    private Context context;
    private ActionBar actionBar;
    private StoryAdapter adapter;
    private Toolbar toolbar;
    private TextView titleView;

    /**
     * Loading frame
     */
    private FrameLayout loadingFrame;
    /**
     * Loading view
     */
    private View loadingView;

    /**
     * A recycler view
     */
    private EmptyRecyclerView recyclerView;

    /**
     * Number of entries in the last server response; set in LoadStoriesTask.doInBackground and
     * used only as its loop bound.
     */
    private int storyCount;

    /**
     * Filled in the background by LoadStoriesTask and then handed to StoryAdapter, so both hold
     * the same list object until adapter.setData swaps in another one.
     */
    private ArrayList<Storyofmyalbum> stories = new ArrayList<Storyofmyalbum>();

    private RelativeLayout emptyLayout;

    private NativeExpressAD adLoader;
    private RelativeLayout topAdLayout;
    private NativeExpressADView adView;

    /**
     * Written by onBindViewHolder for every row it binds, so it holds whichever row was bound
     * last, not a selected story.
     */
    private Storyofmyalbum currentStory;
    private String albumId;
    private String albumName;
    private String albumPic;
    /**
     * Identity of the album's owner, compared with AdConfig.getUserId() to decide between owner
     * controls (clear, description, delete) and visitor controls (more menu).
     */
    private String ownerMobile;

    private LoadStoriesTask loadStoriesTask;

    private LinearLayout playAllLayout;
    private TextView playAllCountView;
    private TintImageView clearAllButton;
    private TextView orderButton;
    /**
     * 0 means the list is in server order and 1 means it has been reversed; each tap on
     * orderButton flips it.
     */
    private int sortReversed = 0;
    private TintImageView shareButton;
    private TextView descView;

    /**
     * Request code passed with the AddMyalbumActivity launch and matched again in
     * onActivityResult.
     */
    protected static final int REQUEST_ADD_ALBUM = 2;

    /**
     * Created from the options menu in onCreateOptionsMenu, so it stays null until the menu has
     * been inflated.
     */
    public MainPlayJumpActionProvider playJumpProvider;

    /**
     * Replaces the player's queue with every story in the adapter, in the order currently shown,
     * and opens the player on the first one. A map keyed by song id carries the details, and
     * allIds keeps the order; with three stories whose gsids are 7, 3 and 9, allIds is [7, 3, 9]
     * and playback starts at 7.
     */
    private void playAll() {
        HashMap<Long, MusicInfo> playlistItems = new HashMap<>();
        Storyofmyalbum currentSong = null;
        // No adapter before the list has loaded, so nothing is played then.
        int size = adapter == null ? 0 : adapter.stories.size();
        long[] allIds = new long[size];
        for (int index = 0; index < size; index++) {
            Storyofmyalbum story = adapter.stories.get(index);
            MusicInfo songInfo = new MusicInfo();
            songInfo.songId = story.getGsid();
            songInfo.title = story.getGstitle();
            songInfo.pic = story.getGspic();
            songInfo.albumId = story.getAlbumid();
            songInfo.path = story.getGsaudio();
            songInfo.duration = story.getGsduration();
            songInfo.playCount = story.getGsplay();
            allIds[index] = songInfo.songId;
            playlistItems.put(allIds[index], songInfo);
            // Only the first story is remembered, because playback starts from the head of the
            // queue.
            if (index == 0) {
                currentSong = story;
            }
        }
        // An empty or unloaded list leaves currentSong null, so neither the queue nor the screen
        // changes.
        if (currentSong != null) {
            MusicPlayer.setPlaylist(playlistItems, allIds);
            Intent intent = new Intent(context, PlayingActivity.class);
            // The ids go out as strings through "" + concatenation, while the picture, title, path
            // and duration are passed as they are.
            intent.putExtra("gid", ""+currentSong.getGsid());
            intent.putExtra("sid", ""+currentSong.getAlbumid());
            intent.putExtra("pic", currentSong.getGspic());
            intent.putExtra("title", currentSong.getGstitle());
            intent.putExtra("mp3path", currentSong.getGsaudio());
            intent.putExtra("durationString", currentSong.getGsduration());
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.slide_in_right,R.anim.slide_no_anim);
        }
    }

    /**
     * Captures the album id, name, picture and owner from the launching intent; every one of these
     * can be null when no extras arrive.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = StoryofmyalbumActivity.this;
        setContentView(R.layout.activity_storyofmyalbum);
        if (getIntent().getExtras() != null) {
            albumId = getIntent().getStringExtra("myalbumId");
            albumName = getIntent().getStringExtra("myalbumName");
            albumPic = getIntent().getStringExtra("myalbumPic");
            ownerMobile = getIntent().getStringExtra("personalmobile");
        }
        // With no owner passed in, the album is treated as the current user's own. That makes the
        // clear button, the description and the per-row delete buttons visible, because all three
        // owner checks compare ownerMobile with AdConfig.getUserId().
        if (StringUtil.isEmpty(ownerMobile)) {
            AdConfig.init(MainApplication.appContext);
            ownerMobile = AdConfig.getUserId();
        }
        // The views must be looked up after setContentView and before initViews, because
        // setupToolbar uses both the toolbar and titleView.
        loadingFrame = (FrameLayout) findViewById(R.id.loading_frame);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView= (TextView) findViewById(R.id.toolbar_title);
        initViews();
    }

    /**
     * The order matters: the toolbar setup reads albumName and ownerMobile, and the recycler view
     * must exist before loadData, because the load task attaches the adapter to it when it
     * finishes.
     */
    private void initViews() {
        setupToolbar();
        setupRecyclerView();
        loadData();
    }

    /**
     * 分享自建专辑
     * @param aid  专辑ID
     * @param atitle 标题
     * @param apic 宣传图
     * @param aintro 描述
     */
    private void shareAlbum(int aid, String atitle, String apic, String aintro) {
        // The public link carries the numeric album id and the URL-encoded title as query
        // parameters on the stored base URL.
        String webLink = StorageUtil.getBaseUrl(MainApplication.appContext) + "action/viewMyalbumIndex?myalbumId=" + aid + "&myalbumName=" + StringUtil.encode(atitle);
        ShareFragment shareFragment = ShareFragment.newInstance(9999998,"[专辑] "+atitle,apic,null,webLink,aintro);
        shareFragment.show(getSupportFragmentManager(), "shareframent");
    }

    /**
     * Requests one native express ad, but only when AdConfig allows ads. When one arrives, it
     * replaces any earlier ad view in topAdLayout and is then rendered. Every other listener
     * callback is a no-op.
     */
    private void loadAd() {
        AdConfig.init(MainApplication.appContext);
        if (AdConfig.isAdEnabled()) {
            adLoader = new NativeExpressAD(context,
                    new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT),
                    getResources().getString(R.string.gdt_appid),
                    getResources().getString(R.string.gdt_one_myalbum),
                    new NativeExpressAD.NativeExpressADListener() {
                @Override
                public void onNoAD(AdError adError) {
                }

                @Override
                public void onADLoaded(List<NativeExpressADView> list) {
                    // The previous ad view is destroyed before the new one replaces it, so a
                    // second load does not leave the old one holding resources.
                    if (adView != null) {
                        adView.destroy();
                    }
                    // The null checks let the callback run without failing if the ad container is
                    // missing from the layout.
                    if (topAdLayout != null && topAdLayout.getVisibility()!=View.VISIBLE) {
                        topAdLayout.setVisibility(View.VISIBLE);
                    }
                    if (topAdLayout != null && topAdLayout.getChildCount() > 0) {
                        topAdLayout.removeAllViews();
                    }
                    // NativeExpressADView 用来展示模板广告
                    adView = list.get(0);
                    if (topAdLayout!=null) {
                        topAdLayout.addView(adView);
                    }
                    // 展示广告
                    adView.render();
                }

                @Override
                public void onADClicked(NativeExpressADView nativeExpressADView) {
                }

                @Override
                public void onRenderFail(NativeExpressADView nativeExpressADView) {
                }

                @Override
                public void onRenderSuccess(NativeExpressADView nativeExpressADView) {
                }

                @Override
                public void onADExposure(NativeExpressADView nativeExpressADView) {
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
            // Asks for a single ad, which is why only the first element of the loaded list is
            // used.
            adLoader.loadAD(1);
        }
    }

    /**
     * Setup the toolbar.
     */
    private void setupToolbar() {
        // The title text is turned off on the action bar, and the album name is shown in the
        // custom titleView instead.
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        titleView.setText(albumName);
        topAdLayout = (RelativeLayout) findViewById(R.id.top_ad_layout);
        playAllLayout = (LinearLayout) findViewById(R.id.play_all_layout);
        // Play-all needs the network, because every story is played from its remote audio path.
        playAllLayout.setOnClickListener(new ThrottleClickListener() {

            @Override
            public void onThrottledClick(View view) {
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                } else {
                    playAll();
                }
            }
        });
        playAllCountView = (TextView) findViewById(R.id.play_all_number);
        orderButton = (TextView) findViewById(R.id.order);
        orderButton.setOnClickListener(new ThrottleClickListener() {

            @Override
            public void onThrottledClick(View view) {
                // The label and the flag flip together, and the list is reversed in place; tapping
                // twice returns it to server order.
                if (sortReversed == 0) {
                    orderButton.setText("倒序⬇");
                    sortReversed = 1;
                } else {
                    orderButton.setText("顺序⬆");
                    sortReversed = 0;
                }
                // Reversing the activity's list and passing it back to the adapter makes both
                // refer to the same reversed list, even after a clear has given the adapter a
                // different one.
                if (adapter != null) {
                    Collections.reverse(stories);
                    adapter.setData(stories);
                }
            }
        });
        shareButton = (TintImageView) findViewById(R.id.share);
        shareButton.setOnClickListener(new ThrottleClickListener() {

            @Override
            public void onThrottledClick(View view) {
                // Sharing is refused when nothing has loaded yet or the album is empty.
                if (adapter == null || adapter.stories.size()<1) {
                    ToastUtil.show("专辑里还没有内容，分享不了");
                } else {
                    // A default logo under the base URL is used when the album came without a
                    // picture.
                    String albumsharepic = albumPic;
                    if (StringUtil.isEmpty(albumsharepic)) {
                        albumsharepic = StorageUtil.getBaseUrl(MainApplication.appContext)+"images/new_logo.jpg";
                    }
                    // The share blurb counts the stories the adapter holds right now, so deletes
                    // made on this screen are reflected.
                    String albumshareinfo = "自建专辑，共 " + adapter.stories.size() + " 集";
                    shareAlbum(StringUtil.toInt(albumId), albumName, albumsharepic, albumshareinfo);
                }
            }
        });
        clearAllButton = (TintImageView) findViewById(R.id.clear_all);
        // A null owner becomes "" so that equals can be called. Because onCreate already filled an
        // empty owner with the user id, a missing owner counts as a match.
        String mobile = StringUtil.nullToEmpty(ownerMobile);
        AdConfig.init(MainApplication.appContext);
        // only the album's owner may clear it
        if (!mobile.equals(AdConfig.getUserId())) {
            clearAllButton.setVisibility(View.GONE);
        }
        clearAllButton.setOnClickListener(new ThrottleClickListener() {

            @Override
            public void onThrottledClick(View view) {
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                } else {
                    // The clear request is sent only after the user confirms in a dialog;
                    // cancelling just dismisses it.
                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setTitle("确定要清空吗?")
                            .setPositiveButton(context.getString(R.string.sure), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The clear request runs off the main thread, and the list is
                                    // emptied only when the server replies "s".
                                    new AsyncTask<Void, Void, String>() {

                                        @Override
                                        protected String doInBackground(Void... params) {
                                            AdConfig.init(MainApplication.appContext);
                                            return ApiClient.getString(ApiUrls.getClearMyalbumUrl(AdConfig.getUserId(),
                                                    StringUtil.toInt(albumId)));
                                        }

                                        @Override
                                        protected void onPostExecute(String res) {
                                            onClearResult(res);
                                        }

                                        protected void onClearResult(String res) {
                                            super.onPostExecute(res);
                                            if("s".equals(res)) {
                                                // Clearing the adapter's list also empties the
                                                // activity's list when both still point to the same
                                                // object. The adapter then gets a fresh empty list,
                                                // and the empty layout is shown.
                                                if (adapter!=null && adapter.stories!=null) adapter.stories.clear();
                                                if (adapter!=null) adapter.setData(new ArrayList<Storyofmyalbum>());
                                                playAllCountView.setText("(共0个)");
                                                // This broadcast goes out only after a successful
                                                // clear, so listeners hear of the new story count.
                                                context.sendBroadcast(new Intent("com.zenvonix.myalbumcountchanged"));
                                            }
                                        }
                                    }.execute();
                                    dialog.dismiss();
                                }
                            }).setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    // The buttons exist only once show() has run, so they are restyled after it.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.dialogSureBg));
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.dialogCancelBg));
                }
            }
        });
        descView = (TextView) findViewById(R.id.desc);
        // Same owner rule as the clear button: only the owner sees the description entry, and
        // tapping it opens the album editor.
        String descMobile = StringUtil.nullToEmpty(ownerMobile);
        AdConfig.init(MainApplication.appContext);
        if (!descMobile.equals(AdConfig.getUserId())) {
            descView.setVisibility(View.GONE);
        }
        descView.setOnClickListener(new ThrottleClickListener() {

            @Override
            public void onThrottledClick(View view) {
                openAddAlbum();
            }
        });
    }

    /**
     * Setup the recyclerview.
     */
    private void setupRecyclerView() {
        // EmptyRecyclerView shows emptyLayout in place of the list whenever the adapter has no
        // rows.
        recyclerView = (EmptyRecyclerView) findViewById(R.id.my_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Fixed size is allowed because rows are inserted, removed or rebound but never change the
        // list's own bounds.
        recyclerView.setHasFixedSize(true);
        DividerItemDecoration playItemDecoration = new DividerItemDecoration(this,
                LinearLayoutManager.VERTICAL, true);
        recyclerView.addItemDecoration(playItemDecoration);
        emptyLayout = (RelativeLayout) findViewById(R.id.empty);
        recyclerView.setEmptyView(emptyLayout);
        recyclerView.setHasHeader(false);
    }

    /**
     * Load data in background.
     */
    private void loadData() {
        // The spinner is added to loadingFrame before the task starts and is removed in
        // showStories. Without a network, only the no-network toast appears and no adapter is
        // created.
        if (NetworkUtil.isNetworkAvailable(StoryofmyalbumActivity.this)) {
            LayoutInflater inflater = LayoutInflater.from(StoryofmyalbumActivity.this);
            loadingView = inflater.inflate(R.layout.loading, loadingFrame, false);
            loadingFrame.addView(loadingView);
            loadStoriesTask = new StoryofmyalbumActivity.LoadStoriesTask();
            loadStoriesTask.execute();
        } else {
            ToastUtil.show("无网络，请检查您的手机能否上网");
        }
    }

    /**
     * Rebinds every row so the playing icon moves to the story whose gsid matches the player's
     * current audio id.
     */
    @Override
    public void updatePlayState() {
        super.updatePlayState();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A queue change can change the current audio id, so all rows are rebound.
     */
    @Override
    public void onQueueChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The asynctask class to load the story list.
     */
    class LoadStoriesTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Fetches the album's stories and parses each array element with the app's Gson into a
         * Storyofmyalbum. Any exception gives false, and the list may then be partly filled or
         * empty.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JsonArray contentJson = ApiClient.content(ApiClient.getJson(ApiUrls.getMyalbumStoriesUrl(albumId)));
                storyCount = contentJson.size();
                // The list is cleared before refilling, so a second load cannot append duplicates.
                stories.clear();
                Storyofmyalbum story;
                for (int i = 0; i < storyCount; i++) {
                    story = MainApplication.getGson()
                            .fromJson(contentJson.get(i), Storyofmyalbum.class);
                    stories.add(story);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showStories(result);
        }

        /**
         * The result flag is not checked here, so the adapter, count label and ad request are set
         * up after a failed load too, using whatever the list holds.
         */
        protected void showStories(Boolean result) {
            // With four stories loaded, the label reads "(共4个)".
            playAllCountView.setText("(共"+stories.size()+"个)");
            adapter = new StoryAdapter(StoryofmyalbumActivity.this, stories);
            recyclerView.setAdapter(adapter);
            loadingFrame.removeAllViews();
            // The ad is requested only after the list is in place, so it never loads before the
            // stories.
            loadAd();
        }

        /**
         * Passes true to cancel, so a fetch that is still running may be interrupted.
         */
        public void cancelLoading() {
            this.cancel(true);
        }
    }

    /**
     * Cancels loading and releases the ad view.
     */
    @Override
    protected void onDestroy() {
        // The load task is cancelled, and the ad view destroyed, before the activity is torn down.
        if (loadStoriesTask != null) {
            loadStoriesTask.cancelLoading();
        }
        if (adView!=null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * To open the add album
     */
    private void openAddAlbum() {
        // The editor gets the album id and name. The result is handled in onActivityResult under
        // REQUEST_ADD_ALBUM.
        Intent intent = new Intent(this, AddMyalbumActivity.class);
        intent.putExtra("myalbumid", albumId);
        intent.putExtra("myalbumname", albumName);
        startActivityForResult(intent, REQUEST_ADD_ALBUM);
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_no_anim);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the code equals REQUEST_ADD_ALBUM and extras are present, the returned name
        // replaces both the title and albumName, and the next share uses that name.
        switch (resultCode) {
            case REQUEST_ADD_ALBUM:
                if (data.getExtras() != null) {
                    String myalbumnameNew = data.getStringExtra("newmyalbumname");
                    titleView.setText(myalbumnameNew);
                    albumName = myalbumnameNew;
                }
                break;
        }
    }

    /**
     * To inflate the menu.
     *
     * @param menu the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu's play-jump provider is given the context and then registered as this screen's
        // playback controller.
        getMenuInflater().inflate(R.menu.menu_playjump, menu);
        playJumpProvider = (MainPlayJumpActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.main_play_audio_jump));
        playJumpProvider.setContext(context);
        setPlaybackController(playJumpProvider);
        return true;
    }

    /**
     * The adapter as the recyclerview adapter.
     */
    class StoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Starts as the activity's stories list. It shadows that field inside the adapter and its
         * holders, and setData can later point it at another list.
         */
        private ArrayList<Storyofmyalbum> stories;
        /**
         * Every row has the same view type, because there is only one row layout.
         */
        private int viewType = 1;
        private Activity activity;
        private SpannableString countText;
        private SpannableString timeText;
        private ImageSpan countSpan;
        private Bitmap countIcon;
        private ImageSpan timeSpan;
        private Bitmap timeIcon;

        /**
         * The constructor.
         *
         * @param activity the activity.
         * @param stories  the story list.
         */
        public StoryAdapter(Activity activity, ArrayList<Storyofmyalbum> stories) {
            this.stories = stories;
            this.activity = activity;
            // Both icons are decoded once per adapter. Each is set as an image span over the whole
            // four-character placeholder, so setText shows only the icon and the real value is
            // appended after it.
            timeIcon = BitmapFactory.decodeResource(getResources(),
                    R.mipmap.icon_show_time);
            timeSpan = new ImageSpan(this.activity, timeIcon, ImageSpan.ALIGN_BOTTOM);
            timeText = new SpannableString("icon");
            timeText.setSpan(timeSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            countIcon = BitmapFactory.decodeResource(getResources(),
                    R.mipmap.icon_show_count);
            countSpan = new ImageSpan(this.activity, countIcon, ImageSpan.ALIGN_BOTTOM);
            countText = new SpannableString("icon");
            countText.setSpan(countSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /**
         * Returns the constant 1 for every position, so all rows are created from
         * fragment_my_detail_item.
         */
        @Override
        public int getItemViewType(int position) {
            return viewType;
        }

        /**
         * On create view holder.
         *
         * @param parent   the parent view.
         * @param viewType the view type.
         * @return the viewholder.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new StoryViewHolder(LayoutInflater.from(
                    parent.getContext()).inflate(R.layout.fragment_my_detail_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof StoryViewHolder) {
                // Also records this story in the activity's currentStory field as a side effect of
                // binding.
                currentStory = stories.get(position);
                ((StoryViewHolder)holder).titleView.setText(currentStory.getGstitle());
                if (StringUtil.isNotEmpty(currentStory.getAlbumname())) {
                    ((StoryViewHolder)holder).albumNameView.setText("所属专辑：" + currentStory.getAlbumname());
                } else {
                    ((StoryViewHolder)holder).albumNameView.setText("单集");
                }
                ((StoryViewHolder)holder).durationView.setText(timeText);
                ((StoryViewHolder)holder).durationView.append(" " + currentStory.getGsduration());
                ((StoryViewHolder)holder).listenCountView.setText(countText);
                // Counts above 10000 are shown in units of ten thousand, rounded down: 25000 plays
                // become " 2万", while exactly 10000 stays " 10000".
                if (currentStory.getGsplay()>10000) {
                    int number_play_up = currentStory.getGsplay() / 10000;
                    ((StoryViewHolder)holder).listenCountView.append(" " + number_play_up + "万");
                } else {
                    ((StoryViewHolder)holder).listenCountView.append(" " + currentStory.getGsplay());
                }
                ((StoryViewHolder)holder).timeView.setText(StringUtil.formatDate(currentStory.getAdddate()));
                ((StoryViewHolder)holder).stateImage.setImageURI(Uri.parse(currentStory.getGspic()));
                // Only the row whose gsid matches the player's current audio id shows the blue
                // playing icon. The animated drawable is used while playing and the still one
                // while paused.
                if(MusicPlayer.getCurrentAudioId()==currentStory.getGsid()) {
                    ((StoryViewHolder)holder).playingIcon.setVisibility(View.VISIBLE);
                    if (MusicPlayer.isPlaying()) {
                        ((StoryViewHolder)holder).playingIcon.setImageResource(R.drawable.list_loading);
                    } else {
                        ((StoryViewHolder)holder).playingIcon.setImageResource(R.drawable.loading1);
                    }
                    ((StoryViewHolder)holder).playingIcon.setImageTintList(R.color.blue);
                } else {
                    ((StoryViewHolder)holder).playingIcon.setVisibility(View.GONE);
                }
            }
        }

        /**
         * A null list counts as zero rows.
         */
        @Override
        public int getItemCount() {
            return stories == null ? 0 : stories.size();
        }

        /**
         * Points the adapter at the given list without copying it and rebinds every row.
         */
        public void setData(ArrayList<Storyofmyalbum> infos) {
            stories = infos;
            notifyDataSetChanged();
        }

        /**
         * The story viewholder
         */
        public class StoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            /**
             * Each holder decides at creation, from the owner check, whether its right-hand button
             * opens the more menu or deletes the story. Its title, count, duration, date, cover
             * and playing-icon views are filled in by onBindViewHolder.
             */
            protected TextView titleView;
            protected TextView listenCountView;
            protected TextView durationView;
            protected TextView timeView;
            protected TextView albumNameView;
            SimpleDraweeView stateImage;
            TintImageView playingIcon;
            TintImageView deleteButton;

            /**
             * The constructor.
             *
             * @param view the view.
             */
            public StoryViewHolder(View view) {
                super(view);
                titleView = (TextView) view.findViewById(R.id.song_title);
                albumNameView = (TextView) itemView.findViewById(R.id.album_name);
                deleteButton = (TintImageView) view.findViewById(R.id.my_delete);
                // The owner rule is applied when the holder is created, so a row keeps the same
                // button role for as long as it is recycled.
                String mobile = StringUtil.nullToEmpty(ownerMobile);
                AdConfig.init(MainApplication.appContext);
                // visitors get the "more" menu, the owner gets a delete button
                if (!mobile.equals(AdConfig.getUserId())) {
                    deleteButton.setImageResource(R.drawable.list_icn_more);
                    deleteButton.setOnClickListener(new ThrottleClickListener() {

                        @Override
                        public void onThrottledClick(View view) {
                            // NO_POSITION means the row is being removed or re-laid out, so the
                            // tap is ignored.
                            int position = getAdapterPosition();
                            if (position == RecyclerView.NO_POSITION) {
                                return;
                            }
                            // The more menu gets a MusicInfo built from the tapped story and opens
                            // in its playlist mode.
                            MusicInfo songInfo = new MusicInfo();
                            songInfo.songId = stories.get(position).getGsid();
                            songInfo.albumId = stories.get(position).getAlbumid();
                            songInfo.albumName = stories.get(position).getAlbumname();
                            songInfo.title = stories.get(position).getGstitle();
                            songInfo.pic = stories.get(position).getGspic();
                            songInfo.path = stories.get(position).getGsaudio();
                            songInfo.duration = stories.get(position).getGsduration();
                            MoreFragment moreFragment = MoreFragment.newInstance(songInfo, MoreFragment.SHOW_TYPE_PLAYLIST);
                            moreFragment.show(((AppCompatActivity) activity).getSupportFragmentManager(), "morefragment");
                        }
                    });
                } else {
                    deleteButton.setOnClickListener(new ThrottleClickListener() {

                        @Override
                        public void onThrottledClick(View view) {
                            if (!NetworkUtil.isNetworkAvailable(activity)) {
                                ToastUtil.show("无网络，请检查您的手机能否上网");
                            } else {
                                // These values are read at click time and kept as finals, so the
                                // background request uses the row that was tapped; the removal
                                // finds that row again, since an earlier delete may have moved it.
                                final int myalbumDelposition = getAdapterPosition();
                                // A negative position means the row is no longer bound, so no
                                // request is sent.
                                if (myalbumDelposition > -1) {
                                    final Storyofmyalbum removed = stories.get(myalbumDelposition);
                                    // The delete request identifies the story three ways: the
                                    // entry's own id, the story's gsid and the album id it belongs
                                    // to.
                                    final int gs_id = stories.get(myalbumDelposition).getId();
                                    final int gsid = stories.get(myalbumDelposition).getGsid();
                                    final int gs_myalbumid = stories.get(myalbumDelposition).getMyalbumid();
                                    new AsyncTask<Void, Void, String>() {

                                        @Override
                                        protected String doInBackground(Void... params) {
                                            AdConfig.init(MainApplication.appContext);
                                            return ApiClient.getString(
                                                    ApiUrls.getDeleteMyalbumStoryUrl(AdConfig.getUserId(), gs_id, gsid, gs_myalbumid)
                                            );
                                        }

                                        @Override
                                        protected void onPostExecute(String res) {
                                            onDeleteResult(res);
                                        }

                                        protected void onDeleteResult(String res) {
                                            super.onPostExecute(res);
                                            // With stories [A, B, C, D, E], deleting B removes
                                            // index 1 and rebinds the three rows after it. If the
                                            // removed story is no longer in the list, for example
                                            // after a clear, nothing changes.
                                            int myalbumDelposition = stories.indexOf(removed);
                                            if ("s".equals(res) && myalbumDelposition > -1) {
                                                stories.remove(myalbumDelposition);
                                                notifyItemRemoved(myalbumDelposition);
                                                // When the last row is deleted, the old index equals
                                                // the new size and there is nothing below it to
                                                // rebind.
                                                if (myalbumDelposition != stories.size()) {
                                                    notifyItemRangeChanged(myalbumDelposition, stories.size() - myalbumDelposition);
                                                }
                                                notifyDataSetChanged();
                                                // The visible count and the broadcast are updated
                                                // only after the server confirms with "s".
                                                playAllCountView.setText("(共"+stories.size()+"个)");
                                                activity.sendBroadcast(new Intent("com.zenvonix.myalbumcountchanged"));
                                            }
                                        }
                                    }.execute();
                                }
                            }
                        }
                    });
                }
                // The remaining views are looked up after the button wiring; the date line is made
                // visible for every row.
                stateImage = (SimpleDraweeView) view.findViewById(R.id.play_state);
                durationView = (TextView) itemView.findViewById(R.id.playlist_one_duraion_red);
                listenCountView = (TextView) itemView.findViewById(R.id.playlist_listen_count_red);
                playingIcon = (TintImageView) view.findViewById(R.id.my_playing);
                timeView = (TextView) itemView.findViewById(R.id.oprtime);
                timeView.setVisibility(View.VISIBLE);
                // A tap on the row itself plays that single story through onClick.
                view.setOnClickListener(this);
            }

            /**
             * Opens the player on the tapped story. If it is already the current audio, the
             * existing queue is kept; otherwise the queue is replaced by a one-story playlist
             * holding just this story.
             */
            private void playItem() {
                int position = getAdapterPosition();
                if (position > -1) {
                    Storyofmyalbum currentStory = stories.get(position);
                    // If the player reports a negative id, nothing is current. If it reports a
                    // positive id that differs from the tapped story's gsid, another story is
                    // current. In either case the new single-item playlist is installed.
                    if(MusicPlayer.getCurrentAudioId()<0 || (MusicPlayer.getCurrentAudioId()>0 && currentStory.getGsid()!=MusicPlayer.getCurrentAudioId())) {
                        MusicInfo songInfo = new MusicInfo();
                        songInfo.songId = currentStory.getGsid();
                        songInfo.title = currentStory.getGstitle();
                        songInfo.isLocal = false;
                        songInfo.pic = currentStory.getGspic();
                        songInfo.albumId = currentStory.getAlbumid();
                        songInfo.albumName = currentStory.getAlbumname();
                        songInfo.path = currentStory.getGsaudio();
                        songInfo.duration = currentStory.getGsduration();
                        songInfo.playCount = currentStory.getGsplay();
                        HashMap<Long, MusicInfo> playlistItems = new HashMap<>();
                        long[] allIds = new long[1];
                        allIds[0] = currentStory.getGsid();
                        playlistItems.put(allIds[0], songInfo);
                        MusicPlayer.setPlaylist(playlistItems, allIds);
                    }
                    // The player screen is opened with the same string extras that playAll uses,
                    // whether or not the queue was replaced.
                    Intent intent = new Intent(activity, PlayingActivity.class);
                    intent.putExtra("gid", ""+currentStory.getGsid());
                    intent.putExtra("sid", ""+currentStory.getAlbumid());
                    intent.putExtra("pic", currentStory.getGspic());
                    intent.putExtra("title", currentStory.getGstitle());
                    intent.putExtra("mp3path", currentStory.getGsaudio());
                    intent.putExtra("durationString", currentStory.getGsduration());
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right,R.anim.slide_no_anim);
                }
            }

            @Override
            public void onClick(View view) {
                // The row tap needs the network, as play-all does, because the story streams from
                // its remote path.
                if (!NetworkUtil.isNetworkAvailable(activity)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                } else {
                    playItem();
                }
            }
        }
    }
}
