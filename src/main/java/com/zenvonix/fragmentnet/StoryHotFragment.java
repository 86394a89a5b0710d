/*
 * Shows a ranked list of stories, by default the hot list (listUrl, title and subtitle can be
 * overridden), under a collapsing header that rotates native ads. onCreateView calls initListView,
 * which calls reloadView. reloadView shows a loading view and runs loadHotList, which fetches page
 * 1 in the background, builds the adapter and swaps the list into loadFrame; it then calls loadAd.
 * When scrolling stops on the footer row, a LoadMoreTask appends the next page; the scroll
 * listener, the task and the footer bind share currentPage, totalPages and loadingMore. Tapping a
 * row makes it the playlist and opens PlayingActivity; adRotateTask shows each loaded ad for 15
 * seconds until onDestroy stops it.
 */
package com.zenvonix.fragmentnet;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bilibili.magicasakura.widgets.TintImageView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.handler.HandlerFactory;
import com.zenvonix.activity.PlayingActivity;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.net.NetworkUtil;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.util.StringUtil;
import com.zenvonix.util.AdConfig;
import com.zenvonix.fragment.AttachFragment;
import com.zenvonix.fragment.MoreFragment;
import com.zenvonix.info.MusicInfo;
import com.zenvonix.json.GeDanGeInfo;
import com.zenvonix.service.MusicPlayer;
import com.zenvonix.widget.DividerItemDecoration;
import com.zenvonix.widget.ThrottleClickListener;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 故事热听榜
 */

public class StoryHotFragment extends AttachFragment {
    // 加载显示框
    private FrameLayout loadFrame;
    /**
     * The inflated list layout. It stays outside loadFrame until page 1 has been handled, and
     * reloadView looks up the header views inside it.
     */
    private View storyListView;
    private TextView titleText;
    private TextView subtitleText;
    private RecyclerView recyclerView;
    private CollapsingToolbarLayout collapsingToolbar;
    /**
     * Container in the collapsing header that holds the ad being shown; adRotateTask makes it
     * visible, together with the collapsing toolbar.
     */
    private RelativeLayout topAdLayout;
    // RecyclerView的布局管理器，和最后一个可见项的位置
    private LinearLayoutManager layoutManager;
    /**
     * Set in onScrolled and compared with the item count when scrolling stops, to tell whether the
     * footer row is on screen.
     */
    private int lastVisiblePosition;
    // 列表适配器
    private HotSongAdapter adapter;
    /**
     * The one list the adapter shows and LoadMoreTask appends to. Because the adapter holds this
     * same object, appended rows appear after the next notify.
     */
    private ArrayList<MusicInfo> musicList = new ArrayList<>();
    private View loadingView;
    /**
     * Created in onCreateView and set to null in onDestroy, so an ad callback that arrives later
     * can see that the view is gone.
     */
    private Handler handler;
    // 热听榜加载的页数
    private int currentPage = 1;
    /**
     * Set from page 1's "allpage" value. With allpage 3, pages 2 and 3 are requested; once
     * currentPage reaches 3, the footer reads "no more".
     */
    private int totalPages = 1;
    // A further page is on its way: the footer asks for no other until it has come.
    private boolean loadingMore;
    private NativeExpressAD nativeExpressAD;
    private List<NativeExpressADView> adViews; //1-5个
    private NativeExpressADView currentAdView;
    /**
     * Index of the next ad to show. It only increases here, so rotation ends once it reaches
     * adViews.size().
     */
    private int adIndex = 0;
    // 列表标题；StoryNewFragment 换成最新故事
    protected String title = "热听榜单";
    protected String subtitle = "故事收听热度排行榜";

    /**
     * The list's URL for a page of 20; StoryNewFragment lists the newest stories instead.
     */
    protected String listUrl(int page) {
        // Called from doInBackground in both loading tasks, so an override runs off the main
        // thread and must not touch views.
        return ApiUrls.hotListUrl(page, 20, null, null);
    }
    /**
     * Each run removes any pending copy of itself. If an unshown ad remains, it puts that ad into
     * topAdLayout, renders it, advances adIndex and posts itself again 15000 ms later. With 3 ads,
     * ads 0, 1 and 2 appear at 0 s, 15 s and 30 s; the run at 45 s finds adIndex 3 and stops, and
     * the last ad stays on screen.
     */
    private Runnable adRotateTask = new Runnable() {
        @Override
        public void run() {
            // Clearing pending runs first keeps at most one rotation queued, even when onADLoaded
            // posts the task again after a reload.
            handler.removeCallbacks(adRotateTask);
            if (adIndex < adViews.size()) {
                if (adViews != null && adViews.size() > 0) {
                    if (currentAdView != null) {
                        // The ad being replaced is destroyed before the next one takes its place.
                        currentAdView.destroy();
                    }
                    // The header's ad area is shown only once there is an ad to put in it, and it
                    // is not shown again if it is already visible.
                    if (topAdLayout != null && topAdLayout.getVisibility() != View.VISIBLE) {
                        collapsingToolbar.setVisibility(View.VISIBLE);
                        topAdLayout.setVisibility(View.VISIBLE);
                    }
                    // Clearing the container keeps exactly one ad view in it.
                    if (topAdLayout != null && topAdLayout.getChildCount() > 0) {
                        topAdLayout.removeAllViews();
                    }
                    currentAdView = adViews.get(adIndex);
                    if (topAdLayout != null) {
                        topAdLayout.addView(currentAdView);
                    }
                    // Render is called after the view is attached to the header.
                    currentAdView.render();
                    adIndex++;
                    handler.postDelayed(adRotateTask, 15000);
                }
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The handler must exist before initListView, because that path leads to loadAd, whose
        // callback posts adRotateTask on this handler.
        handler = HandlerFactory.create(activity);
        // The root frame switches between the loading view and storyListView.
        View rootView = inflater.inflate(R.layout.load_framelayout, container, false);
        loadFrame = (FrameLayout) rootView.findViewById(R.id.loadframe);
        initListView();
        return rootView;
    }

    /**
     * 初始化热听榜列表
     */
    private void initListView() {
        // Inflated with loadFrame for its layout params but not attached; the page-1 task adds it
        // later.
        storyListView = LayoutInflater.from(activity).inflate(R.layout.story_list, loadFrame, false);
        titleText = (TextView) storyListView.findViewById(R.id.all_class);
        titleText.setText(title);
        subtitleText = (TextView) storyListView.findViewById(R.id.unit_story_count);
        subtitleText.setText(subtitle);
        recyclerView = (RecyclerView) storyListView.findViewById(R.id.story_list_recyclerview);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // 添加分割线
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.addItemDecoration(dividerItemDecoration);
        // Drives paging: onScrolled tracks the last visible row, and onScrollStateChanged asks for
        // the next page when the list comes to rest on the footer.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Runs when scrolling stops and the footer row (always the last position, because
                // getItemCount adds one) is visible. If every page is loaded, a full rebind makes
                // the footer switch to the "no more" text. Offline, or while a page is on its way,
                // the page counter is left unchanged.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition + 1 == adapter.getItemCount()) {
                    if (currentPage >= totalPages) {
                        adapter.notifyDataSetChanged();
                    } else {
                        if (NetworkUtil.isNetworkAvailable(activity) && !loadingMore) {
                            // The counter is advanced before the task runs, and LoadMoreTask steps
                            // it back if the page does not come. The footer bind and the next idle
                            // check read it, so the footer shows "no more" as soon as the last
                            // page has been requested.
                            loadingMore = true;
                            ++currentPage;
                            LoadMoreTask task = new LoadMoreTask(currentPage);
                            task.execute();
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Updated on every scroll step, so the idle check reads the position where
                // scrolling ended.
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });
        // 控制广告
        reloadView();
    }

    /**
     * 加载广告
     */
    private void loadAd() {
        // AdConfig is initialised before isAdEnabled is read, so the switch reflects the current
        // configuration.
        AdConfig.init(MainApplication.appContext);
        if (AdConfig.isAdEnabled()) {
            // Ads fill the full width with automatic height. The app id and this screen's slot id
            // come from string resources.
            nativeExpressAD = new NativeExpressAD(activity, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT),
                    getResources().getString(R.string.gdt_appid),
                    getResources().getString(R.string.gdt_story_hot),
                    new NativeExpressAD.NativeExpressADListener() {
                        @Override
                        public void onNoAD(AdError error) {

                        }

                        @Override
                        public void onADLoaded(List<NativeExpressADView> list) {
                            // The ad list from the latest load replaces any earlier one. adIndex
                            // keeps its value, so rotation continues from there.
                            adViews = list;
                            // 界面已销毁时不再轮播
                            if (handler != null) {
                                handler.post(adRotateTask);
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
            // Asks for up to 5 ads; the result arrives in onADLoaded.
            nativeExpressAD.loadAD(5);
        }
    }

    /**
     * 重新加载界面
     */
    private void reloadView() {
        // Used for first creation and by both retry buttons. Each call puts a fresh loading view
        // in the frame, restarts page 1 and requests ads again.
        loadFrame.removeAllViews();
        loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, loadFrame, false);
        loadFrame.addView(loadingView);
        // 加载数据
        loadHotList();
        // The header views are looked up before loadAd, so they are set by the time adRotateTask
        // first runs.
        collapsingToolbar = (CollapsingToolbarLayout) storyListView.findViewById(R.id.collapsing);
        topAdLayout = (RelativeLayout) storyListView.findViewById(R.id.top_ad_layout);
        loadAd();
    }

    /**
     * 加载热听榜单
     */
    private void loadHotList() {
        // 如果有网络才执行，否则让用户自己手动点加载刷新
        if (NetworkUtil.isNetworkAvailable(activity)) {
            // Paging starts again at page 1. The adapter and LoadMoreTask both work on musicList,
            // so it is refilled, and pages are appended to it, on the main thread.
            currentPage = 1;
            // 加载数据
            new AsyncTask<Void, Void, Void>() {
                // The page's rows, parsed in the background.
                private ArrayList<MusicInfo> rows = new ArrayList<>();

                @Override
                protected Void doInBackground(Void... voids) {
                    // Always page 1; later pages come from LoadMoreTask.
                    String urlString = listUrl(1);
                    // On a null response nothing is parsed. onPostExecute then empties musicList,
                    // so only the footer row is shown and totalPages keeps its old value.
                    String hotListData = ApiClient.getString(urlString);
                    if (hotListData != null) {
                        JsonObject jsonObj = new JsonParser().parse(hotListData).getAsJsonObject();
                        // Without an "allpage" field the body is ignored, with the same empty
                        // result as a null response.
                        if (jsonObj != null && jsonObj.has("allpage")) {
                            //页码
                            totalPages = jsonObj.get("allpage").getAsInt();
                            //内容列表
                            JsonArray jsonArr = ApiClient.content(jsonObj);
                            // A missing content array leaves rows empty, but totalPages has
                            // already been taken from the response.
                            if (jsonArr != null) {
                                int len = jsonArr.size();
                                for (int i = 0; i < len; i++) {
                                    // Each element is mapped by Gson to GeDanGeInfo and then
                                    // copied field by field into a MusicInfo, which is what the
                                    // adapter and the player use.
                                    GeDanGeInfo info = MainApplication.getGson().fromJson(jsonArr.get(i), GeDanGeInfo.class);
                                    MusicInfo music = new MusicInfo();
                                    // song_id must be a numeric string, because Long.parseLong
                                    // throws otherwise. album_id goes through
                                    // StringUtil.toInt instead.
                                    music.songId = Long.parseLong(info.getSong_id()); //music id
                                    music.title = info.getTitle();//music name
                                    music.isLocal = false;
                                    // A non-numeric album id goes through StringUtil.toInt instead
                                    // of Long.parseLong.
                                    music.albumId = StringUtil.toInt(info.getAlbum_id());
                                    music.albumName = info.getAlbum_title();
                                    music.lrc = info.getLrc();
                                    music.pic = info.getPic();
                                    music.path = info.getPath();//url
                                    music.duration = info.getDuration();
                                    music.playCount = info.getPlaycount();
                                    rows.add(music);
                                }
                            }
                        }
                    }
                    // The result travels in the rows field, not in the return value.
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // musicList is refilled in place rather than replaced, so the adapter and any
                    // later LoadMoreTask keep working on the same object.
                    musicList.clear();
                    musicList.addAll(rows);
                    // A new adapter replaces any earlier one. The scroll listener and LoadMoreTask
                    // read the adapter field, so from here on they use this one.
                    adapter = new HotSongAdapter(musicList);
                    recyclerView.setAdapter(adapter);
                    // 显示到界面
                    loadFrame.removeAllViews();
                    // The loading view is swapped out for the list only after the data is in the
                    // adapter.
                    loadFrame.addView(storyListView);
                }
            }.execute();
        } else {
            // Offline, the loading view added by reloadView is detached and then re-added after
            // its image, text and retry button have been changed. Adding a view that already has a
            // parent would throw IllegalStateException.
            loadFrame.removeAllViews();
            // 设置图片和文字
            ((ImageView) loadingView.findViewById(R.id.anim_image)).setImageResource(R.drawable.sorry);
            ((TextView) loadingView.findViewById(R.id.anim_text)).setText("无网络，请检查您的手机能否上网");
            // 显示重试按钮并设置点击点击事件
            loadingView.findViewById(R.id.to_try).setVisibility(View.VISIBLE);
            // The retry button checks the network again at click time and rebuilds the whole
            // screen through reloadView only when it is back.
            loadingView.findViewById(R.id.to_try).setOnClickListener(new ThrottleClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    if (!NetworkUtil.isNetworkAvailable(activity)) {
                        // 无网络提示
                        ToastUtil.show("无网络，请检查您的手机能否上网");
                    } else {
                        reloadView();
                    }
                }
            });
            // Adds the updated loading view back in place of the list.
            loadFrame.addView(loadingView);
        }
    }

    @Override
    public void onDestroy() {
        // Stopping the rotation and nulling the handler keeps any queued ad step from running on a
        // destroyed view.
        handler.removeCallbacks(adRotateTask);
        handler = null;
        if (currentAdView != null) {
            // Only the ad currently on screen is destroyed here.
            currentAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void refresh() {
        // Rebinds every row, so the playing icon follows MusicPlayer's current state. It does
        // nothing before page 1 has been handled.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    // Adapter分页加载
    class LoadMoreTask extends AsyncTask<Object, Object, Object> {
        /**
         * Fetches one later page in the background and appends it to musicList on the main
         * thread. totalPages is not read from this response.
         */
        private int page;
        // The page's rows; null when no page came.
        private ArrayList<MusicInfo> rows;

        /**
         * The task keeps the page it was created for, so onPostExecute can tell whether
         * currentPage still points at that page.
         */
        public LoadMoreTask(int page) {
            this.page = page;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            String urlString = listUrl(page);
            // A null JSON body leaves rows null, which onPostExecute treats as the page not
            // coming.
            JsonObject jsonObj = ApiClient.getJson(urlString);
            if (jsonObj != null) {
                //内容列表
                JsonArray contentArr = ApiClient.content(jsonObj);
                // A missing array also leaves rows null. An empty array gives an empty list, which
                // counts as the page arriving, so currentPage is kept.
                if (contentArr != null) {
                    rows = new ArrayList<>();
                    int len = contentArr.size();
                    for (int i = 0; i < len; i++) {
                        GeDanGeInfo info = MainApplication.getGson().fromJson(contentArr.get(i), GeDanGeInfo.class);
                        MusicInfo music = new MusicInfo();
                        // Same field mapping as page 1, including the numeric song_id rule.
                        music.songId = Long.parseLong(info.getSong_id()); //music id
                        music.title = info.getTitle();//music name
                        music.isLocal = false;
                        music.albumId = StringUtil.toInt(info.getAlbum_id());
                        music.albumName = info.getAlbum_title();
                        music.lrc = info.getLrc();
                        music.pic = info.getPic();
                        music.path = info.getPath();//url
                        music.duration = info.getDuration();
                        music.playCount = info.getPlaycount();
                        rows.add(music);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Cleared first, so the next stop at the footer can request again whatever the
            // outcome.
            loadingMore = false;
            if (rows == null) {
                // The page did not come: it is asked for again at the next stop at the footer.
                if (currentPage == page) {
                    currentPage--;
                }
            } else {
                // Rows are appended on the main thread, in the order the pages arrive.
                musicList.addAll(rows);
            }
            // Passing the same list rebinds all rows, including the footer, which then shows
            // either "loading" or "no more" from the updated counters.
            adapter.updateItems(musicList);
        }
    }

    // 歌曲列表adapter
    class HotSongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        // 显示的是每一条记录
        private int itemType = 0;
        // 显示的是加载更多状态
        private int loadingType = 1;
        // 数据
        private ArrayList<MusicInfo> items;
        /**
         * Scratch values, rebuilt on every bind; they carry nothing from one row to the next.
         */
        private ImageRequest imageRequest;
        private DraweeController controller;
        /**
         * The two icons are decoded once per adapter and shared by every row through the spans
         * below.
         */
        private Bitmap timeIcon;
        private ImageSpan timeSpan;
        private SpannableString timeText;
        private Bitmap countIcon;
        private ImageSpan countSpan;
        private SpannableString playCountText;

        /**
         * Builds two SpannableStrings whose four-character "icon" text is drawn as the time or
         * play-count bitmap. Each bind sets one of them as a row's text and then appends the
         * value.
         */
        public HotSongAdapter(ArrayList<MusicInfo> items) {
            this.items = items;
            // 定义时间ImageSpan
            timeIcon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.icon_show_time);
            timeSpan = new ImageSpan(activity, timeIcon, ImageSpan.ALIGN_BOTTOM);
            timeText = new SpannableString("icon");
            // The span covers characters 0 to 4, which is all of "icon", so the placeholder
            // letters are replaced by the bitmap.
            timeText.setSpan(timeSpan, 0, 4, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            // 定义播放数ImageSapn
            countIcon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.icon_show_count);
            countSpan = new ImageSpan(activity, countIcon, ImageSpan.ALIGN_BOTTOM);
            playCountText = new SpannableString("icon");
            playCountText.setSpan(countSpan, 0, 4, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /**
         * Sets the list and rebinds everything; LoadMoreTask calls it with musicList after each
         * page.
         */
        public void updateItems(ArrayList<MusicInfo> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Any position past the data is the footer. With 20 stories, positions 0 to 19 are
            // rows and position 20 is the footer.
            return position >= items.size() ? loadingType : itemType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows use the story item layout; the footer reuses the same loading layout as the
            // page-level loading view.
            if (viewType == itemType) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_search_unitstory_item, parent, false);
                return new SongViewHolder(v);
            } else if (viewType == loadingType) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
                return new LoadingViewHolder(v);
            }
            // getItemViewType returns only the two known types.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof SongViewHolder) {
                // Only song holders index into items, and their positions are always below
                // items.size().
                final MusicInfo item = items.get(position);
                // 给专辑海报设置图片解码大小
                imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.pic))
                        .setResizeOptions(new ResizeOptions(220, 120))
                        .build();
                // Passing the old controller lets Fresco reuse it when a recycled row shows a new
                // image.
                controller = Fresco.newDraweeControllerBuilder()
                        .setOldController(((SongViewHolder) holder).albumArt.getController())
                        .setImageRequest(imageRequest)
                        .build();
                ((SongViewHolder) holder).albumArt.setController(controller);
                ((SongViewHolder) holder).nameText.setText(item.title);
                // Rows without an album name show the single-episode label.
                if (StringUtil.isNotEmpty(item.albumName)) {
                    ((SongViewHolder) holder).albumText.setText("所属专辑：" + item.albumName);
                } else {
                    ((SongViewHolder) holder).albumText.setText("单集");
                }
                ((SongViewHolder) holder).durationText.setText(timeText);
                // setText first resets the row to the icon alone, so a recycled row never keeps
                // its previous duration.
                String durationString = item.duration;
                ((SongViewHolder) holder).durationText.append(" " + durationString);
                ((SongViewHolder) holder).listenCountText.setText(playCountText);
                int count = item.playCount;
                // Counts above 10000 are shown in units of 万 using integer division: 25800 becomes
                // "2万", while exactly 10000 is shown as is.
                if (count > 10000) {
                    count /= 10000;
                    ((SongViewHolder) holder).listenCountText.append(" " + count + "万");
                } else {
                    ((SongViewHolder) holder).listenCountText.append(" " + item.playCount);
                }
                // The song being played gets a visible icon, list_loading while playing and
                // loading1 while paused, tinted blue. Other rows hide the icon, which matters for
                // recycled views.
                if (MusicPlayer.getCurrentAudioId() == item.songId) {
                    ((SongViewHolder) holder).playingIcon.setVisibility(View.VISIBLE);
                    if (MusicPlayer.isPlaying()) {
                        ((SongViewHolder) holder).playingIcon.setImageResource(R.drawable.list_loading);
                    } else {
                        ((SongViewHolder) holder).playingIcon.setImageResource(R.drawable.loading1);
                    }
                    ((SongViewHolder) holder).playingIcon.setImageTintList(R.color.blue);
                } else {
                    ((SongViewHolder) holder).playingIcon.setVisibility(View.GONE);
                }
            } else {
                // 设置默认界面
                ((LoadingViewHolder) holder).statusImage.setImageResource(R.drawable.transparent);
                ((LoadingViewHolder) holder).statusText.setText("");
                ((LoadingViewHolder) holder).retryButton.setVisibility(View.GONE);
                ((LoadingViewHolder) holder).statusImage.setVisibility(View.VISIBLE);
                ((LoadingViewHolder) holder).statusText.setVisibility(View.VISIBLE);
                // 无网络提示
                if (!NetworkUtil.isNetworkAvailable(activity)) {
                    // 显示提示信息
                    ((LoadingViewHolder) holder).statusImage.setImageResource(R.drawable.sorry);
                    ((LoadingViewHolder) holder).statusText.setText("无网络，请检查您的手机能否上网");
                    // 显示重试按钮并设置点击点击事件
                    ((LoadingViewHolder) holder).retryButton.setVisibility(View.VISIBLE);
                    ((LoadingViewHolder) holder).retryButton.setOnClickListener(new ThrottleClickListener() {
                        @Override
                        public void onThrottledClick(View view) {
                            if (!NetworkUtil.isNetworkAvailable(activity)) {
                                // 无网络提示
                                ToastUtil.show("无网络，请检查您的手机能否上网");
                            } else {
                                // Once the network is back, the footer's retry rebuilds the whole
                                // screen from page 1 rather than loading just the next page.
                                reloadView();
                            }
                        }
                    });
                    // Returning here keeps the offline message and skips the loading or "no more"
                    // choice below.
                    return;
                }
                // 有网络，但数据已经加载完毕
                if (currentPage >= totalPages) {
                    // 显示提示信息
                    ((LoadingViewHolder) holder).statusImage.setImageResource(R.drawable.sorry);
                    ((LoadingViewHolder) holder).statusText.setText("没有更多记录啦~");
                    ((LoadingViewHolder) holder).statusText.setTextColor(ContextCompat.getColor(activity, R.color.bottom_text_dark));
                } else {
                    // 加载中提示信息
                    ((LoadingViewHolder) holder).statusImage.setImageResource(R.drawable.list_loading);
                    ((LoadingViewHolder) holder).statusImage.setImageTintList(R.color.blue);
                    ((LoadingViewHolder) holder).statusText.setText("正在努力加载中...");
                }
            }
        }

        @Override
        public int getItemCount() {
            // One extra row for the footer, so 20 stories give 21 rows. With no list there is no
            // footer at all.
            return (items == null) ? 0 : items.size() + 1;
        }

        /**
         * Holds one story row: tapping the row plays it, and tapping the menu area opens the
         * more-options sheet.
         */
        class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TintImageView playingIcon;
            LinearLayout menuLayout;
            private SimpleDraweeView albumArt;
            private TextView nameText;
            private TextView albumText;
            private TextView durationText;
            private TextView listenCountText;

            public SongViewHolder(View itemView) {
                super(itemView);
                albumArt = (SimpleDraweeView) itemView.findViewById(R.id.playlist_art);
                nameText = (TextView) itemView.findViewById(R.id.playlist_name);
                albumText = (TextView) itemView.findViewById(R.id.album_name);
                durationText = (TextView) itemView.findViewById(R.id.playlist_one_duraion);
                listenCountText = (TextView) itemView.findViewById(R.id.playlist_listen_count);
                playingIcon = (TintImageView) itemView.findViewById(R.id.my_playing);
                // The menu area has its own throttled listener, so a tap there opens the sheet
                // instead of playing the story.
                menuLayout = (LinearLayout) itemView.findViewById(R.id.popup_menu_layout);
                menuLayout.setOnClickListener(new ThrottleClickListener() {
                    @Override
                    public void onThrottledClick(View view) {
                        // Uses the position at click time, because the position at construction is
                        // not yet valid; it is -1 while the list is being rebound.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // Opens MoreFragment in playlist mode under the tag "morefragment"; the
                        // host activity must be an AppCompatActivity for the cast to succeed.
                        MusicInfo music = items.get(getAdapterPosition());
                        MoreFragment.newInstance(music, MoreFragment.SHOW_TYPE_PLAYLIST)
                                .show(((AppCompatActivity) activity).getSupportFragmentManager(), "morefragment");
                    }
                });
                // A tap on the rest of the row goes to onClick.
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // 无网络判断
                if (!NetworkUtil.isNetworkAvailable(activity)) {
                    // 无网络提示
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                } else {
                    // Plays the story only while online; offline, a toast is shown instead.
                    playSong();
                }
            }

            /**
             * 播放这首歌
             */
            private void playSong() {
                // -1 is RecyclerView.NO_POSITION, which a row has while the list is being rebound.
                if (getAdapterPosition() > -1) {
                    final MusicInfo music = items.get(getAdapterPosition());
                    // 当前没有播放或播放的是另一首时，切换为这首
                    if (MusicPlayer.getCurrentAudioId() < 0
                            || MusicPlayer.getCurrentAudioId() > 0 && music.songId != MusicPlayer.getCurrentAudioId()) {
                        // Builds a one-song playlist keyed by songId. It replaces the current one
                        // only when the player's current id is negative, or positive and different
                        // from this song.
                        HashMap<Long, MusicInfo> m = new HashMap<>();
                        long[] ids = {music.songId};
                        m.put(ids[0], music);
                        MusicPlayer.setPlaylist(m, ids);
                    }
                    // 启动播放界面
                    Intent intent = new Intent(activity, PlayingActivity.class);
                    // Ids are sent as strings through "" + value; the album id goes under "sid".
                    intent.putExtra("gid", "" + music.songId);
                    intent.putExtra("sid", "" + music.albumId);//专辑ID
                    intent.putExtra("pic", music.pic);//专辑图标
                    intent.putExtra("title", music.title);//歌曲名
                    intent.putExtra("mp3path", music.path);//路径
                    intent.putExtra("durationString", music.duration);//时长
                    // The player screen opens whether or not the playlist was replaced, so tapping
                    // the current song just returns to it.
                    activity.startActivity(intent);
                    // 从右侧滑入,原界面不动
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                }
            }
        }

        // 正在加载更多
        class LoadingViewHolder extends RecyclerView.ViewHolder {
            /**
             * Views of the footer row, taken from the loading layout's image, text and retry
             * button.
             */
            private TextView statusText;
            private TintImageView statusImage;
            private TextView retryButton;

            public LoadingViewHolder(View itemView) {
                super(itemView);
                statusText = (TextView) itemView.findViewById(R.id.anim_text);
                statusImage = (TintImageView) itemView.findViewById(R.id.anim_image);
                retryButton = (TextView) itemView.findViewById(R.id.to_try);
            }
        }
    }
}
