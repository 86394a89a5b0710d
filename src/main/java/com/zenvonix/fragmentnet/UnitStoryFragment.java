/*
 * Shows a paged two-column grid of stories from the story-list API, with a full-width footer row
 * that shows loading, end of list or no network, and rotates native express ads in the collapsing
 * top area. onCreateView builds the list once and calls reload, which shows a loading view,
 * fetches page 1 into a new SongAdapter and asks for ads. Scrolling to the footer fetches later
 * pages through LoadMoreTask, which appends to the shared songs list. A broadcast carrying a new
 * class code sets classCode and reloads from page 1. Tapping a story may make it the only playlist
 * entry, then opens PlayingActivity.
 */
package com.zenvonix.fragmentnet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.handler.HandlerFactory;
import com.zenvonix.activity.PlayingActivity;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.net.NetworkUtil;
import com.zenvonix.util.AdConfig;
import com.zenvonix.util.StringUtil;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.fragment.AllClassFragment;
import com.zenvonix.fragment.AttachFragment;
import com.zenvonix.info.MusicInfo;
import com.zenvonix.json.GeDanGeInfo;
import com.zenvonix.service.MusicPlayer;
import com.zenvonix.widget.ThrottleClickListener;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Relies on the inherited activity field for context, inflation and registration, and uses it as
 * early as onCreate.
 */
public class UnitStoryFragment extends AttachFragment {
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    /**
     * Holds whichever of the loading view or the story list is showing; reload and loadFirstPage
     * swap its single child.
     */
    private FrameLayout loadFrame;
    private View loadingView;

    private View storyListView;
    private TextView unitStoryCountView; // 单集故事
    private TextView allClassView; // 所有分类
    private CollapsingToolbarLayout collapsingToolbar;
    /**
     * Ads delivered by onADLoaded; adRotateRunnable shows them one at a time, picking each by
     * adIndex.
     */
    private List<NativeExpressADView> adViews;
    private RelativeLayout topAdLayout;
    private NativeExpressAD nativeExpressAD;
    /**
     * The ad now inside topAdLayout; it is destroyed when the next one replaces it and in
     * onDestroy.
     */
    private NativeExpressADView currentAdView;
    private RecyclerView recyclerView;
    private SongAdapter adapter;
    private GridLayoutManager layoutManager;

    /**
     * Every loaded story in order; the adapter keeps this same list, so appending here and
     * notifying is enough to show new rows.
     */
    private ArrayList<MusicInfo> songs = new ArrayList<>();

    /**
     * Set by onScrolled; read when scrolling stops to tell whether the footer row is in view.
     */
    private int lastVisiblePosition;
    /**
     * Last page asked for, counted from 1; compared with totalPages to decide on loading more and
     * on the footer text.
     */
    private int page = 1;
    /**
     * Page count from the first page's allpage field; left as it was when a response lacks that
     * field.
     */
    private int totalPages = 1;
    // A further page is on its way: the footer asks for no other until it has come.
    private boolean loadingMore;
    private String todayDate;
    private String className;
    private String classCode;

    private Handler handler;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        todayDate = dateFormat.format(new Date());
        // Starts with no class chosen, so the label shows the default text.
        classCode = "";
        // Carries the ad rotation; onDestroy clears it.
        handler = HandlerFactory.create(activity);
        // 网络加载布局
        View view = inflater.inflate(R.layout.load_framelayout, container, false);
        loadFrame = (FrameLayout) view.findViewById(R.id.loadframe);
        initListView();
		return view;
	}

    // 列表视图的处理
    private void initListView() {
        // Inflated against loadFrame for its layout params but not attached; loadFirstPage adds it
        // only once the first page has arrived.
        storyListView = LayoutInflater.from(activity).inflate(R.layout.story_list, loadFrame, false);
        unitStoryCountView = (TextView) storyListView.findViewById(R.id.unit_story_count);
        allClassView = (TextView) storyListView.findViewById(R.id.all_class);

        unitStoryCountView.setText("单集故事：一个个独立的小故事");
        if (StringUtil.isEmpty(classCode))
            allClassView.setText("单集分类 ▽");
        else allClassView.setText(className + " ▽");
        // 点击切换分类，首先要判断网络
        allClassView.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if(!NetworkUtil.isNetworkAvailable(activity)){
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                } else {
                    // A choice takes effect only when the storyclasschanged broadcast reaches
                    // classChangedReceiver.
                    AllClassFragment.newInstance(classCode, "unit").show(((AppCompatActivity)activity).getSupportFragmentManager(), "allclass");
                }
            }
        });

        recyclerView = (RecyclerView) storyListView.findViewById(R.id.story_list_recyclerview);
        layoutManager = new GridLayoutManager(activity, 2, GridLayoutManager.VERTICAL, false);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Stories take one of the two columns and the footer spans both; with 20 stories
                // the footer is position 20 and gets span 2.
                return adapter.getItemViewType(position) == adapter.songViewType ? 1 : layoutManager.getSpanCount();
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The footer is the last item, so lastVisiblePosition + 1 equal to getItemCount
                // means it is showing; with 20 stories the count is 21 and the footer sits at 20.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && lastVisiblePosition + 1 == adapter.getItemCount()) {
                    if (page >= totalPages) {
                        // No pages are left, so rebinding lets the footer switch to its no-more
                        // text.
                        adapter.notifyDataSetChanged();
                    } else {
                        // page is incremented before the request, and LoadMoreTask steps it back if
                        // the page does not come. With no network, or while a page is on its way,
                        // it stays unchanged.
                        if(NetworkUtil.isNetworkAvailable(activity) && !loadingMore) {
                            loadingMore = true;
                            // Example: page 1 of 3 is loaded, so this asks for page 2, and page
                            // becomes 2 at once, before the result comes.
                            new LoadMoreTask(++page).execute();
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only the last visible position is kept here; the decision to load waits for the
                // scroll to stop.
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });

        // The first load comes last, because reload and the adapter callbacks need storyListView,
        // the layout manager and the listener in place.
        reload();
    }

    private void loadAd() {
       AdConfig.init(MainApplication.appContext);
       // Ads are requested only when AdConfig, set up with the application context, reports them
       // enabled; otherwise the top area is left untouched.
       if (AdConfig.isAdEnabled()) {
           nativeExpressAD = new NativeExpressAD(activity, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT),
                   getResources().getString(R.string.gdt_appid),
                   getResources().getString(R.string.gdt_story_unit),
                   new NativeExpressAD.NativeExpressADListener() {
                       @Override
                       public void onNoAD(AdError adError) {

                       }

                       @Override
                       public void onADLoaded(List<NativeExpressADView> list) {
                           // Keeps the whole batch for adRotateRunnable, which runs on the
                           // handler's thread.
                           adViews = list;
                           // The screen may be gone by now: onDestroy cleared the handler.
                           if (handler != null) {
                               handler.post(adRotateRunnable);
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
           // Asks for a batch of five ads; they arrive together in onADLoaded.
           nativeExpressAD.loadAD(5);
       }
    }

    // 刷新页面 初始化页面
    private void reload() {
        // Clears whatever was shown, list or error view, and puts up a fresh loading view.
        loadFrame.removeAllViews();
        loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, loadFrame, false);
        loadFrame.addView(loadingView);
        // The page request starts first; the ad lookups and ad request below do not wait for it.
        loadFirstPage();
        collapsingToolbar = (CollapsingToolbarLayout) storyListView.findViewById(R.id.collapsing);
        // 获取第一个广告之后再显示
        topAdLayout = (RelativeLayout) storyListView.findViewById(R.id.top_ad_layout);
        // Every reload, whether first load, retry or class change, makes a new ad request as well.
        loadAd();
    }

    // 加载第一页
    private void loadFirstPage() {
        // Without network no task starts, and the loading view turns into the error view with a
        // retry button.
        if(NetworkUtil.isNetworkAvailable(activity)) {
            // Paging starts again at page 1, for a retry as for a class change.
            page = 1;
            new AsyncTask<Void, Void, Void>() {
                // The page's rows, parsed in the background; songs, which the adapter reads, is
                // refilled with them on the main thread.
                private ArrayList<MusicInfo> rows = new ArrayList<>();

                @Override
                protected Void doInBackground(Void... params) {
                    // Always page 1 with 20 rows, for the current classCode.
                    String json = ApiClient.getString(ApiUrls.getStoryListUrl(1, 20, classCode, null));
                    if (json != null) {
                        JsonObject obj = new JsonParser().parse(json).getAsJsonObject();
                        // Only a response with allpage yields rows and a page count; otherwise
                        // rows stays empty.
                        if (obj != null && obj.has("allpage")) {
                            // Written on the background thread and read later on the main thread
                            // by the scroll listener and the footer.
                            totalPages = obj.get("allpage").getAsInt();
                            JsonArray array = ApiClient.content(obj);
                            if (array != null) {
                                int count = array.size();
                                for (int i = 0; i < count; i++) {
                                    JsonElement ele = array.get(i);
                                    final GeDanGeInfo info = MainApplication.getGson().fromJson(ele, GeDanGeInfo.class);
                                    MusicInfo song = new MusicInfo();
                                    // song_id must be numeric text, since Long.parseLong throws on
                                    // anything else.
                                    song.songId = Long.parseLong(info.getSong_id());
                                    song.title = info.getTitle();
                                    song.isLocal = false;
                                    song.albumId = StringUtil.toInt(info.getAlbum_id());
                                    song.albumName = info.getAlbum_title();
                                    song.lrc = info.getLrc();
                                    song.pic = info.getPic();
                                    song.path = info.getPath();
                                    song.duration = info.getDuration();
                                    song.playCount = info.getPlaycount();
                                    rows.add(song);
                                }
                            }
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // Each first-page load gets a new adapter. Items from earlier pages, of this or
                    // another class, vanish because songs is cleared.
                    songs.clear();
                    songs.addAll(rows);
                    adapter = new SongAdapter(songs);
                    recyclerView.setAdapter(adapter);
                    loadFrame.removeAllViews();
                    // A failed or empty response also lands here and leaves a list holding the
                    // footer row alone.
                    loadFrame.addView(storyListView);
                }
            }.execute();
        } else {
            // The loadingView put up by reload is reused and turned into the no-network view.
            loadFrame.removeAllViews();
            ((ImageView)loadingView.findViewById(R.id.anim_image)).setImageResource(R.drawable.sorry);
            ((TextView)loadingView.findViewById(R.id.anim_text)).setText("无网络，请检查您的手机能否上网");
            loadingView.findViewById(R.id.to_try).setVisibility(View.VISIBLE);

            loadingView.findViewById(R.id.to_try).setOnClickListener(new ThrottleClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    if(!NetworkUtil.isNetworkAvailable(activity)){
                        ToastUtil.show("无网络，请检查您的手机能否上网");
                    } else {
                        // Retry goes through reload, so the loading view shows again and ads are
                        // requested again too.
                        reload();
                    }
                }
            });

            loadFrame.addView(loadingView);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenvonix.storyclasschanged");
        // Registered here and unregistered in onDestroy, so class changes are heard for the
        // fragment's whole life, even while it has no view.
        activity.registerReceiver(classChangedReceiver, filter);
    }

    @Override
    public void onDestroy() {
        activity.unregisterReceiver(classChangedReceiver);
        // Removing the pending rotation keeps adRotateRunnable from running after the screen is
        // gone.
        handler.removeCallbacks(adRotateRunnable);
        handler = null;
        if(currentAdView != null) {
            currentAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private BroadcastReceiver classChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this action is handled; the new code and name come in the curClassCode and
            // curClassName extras.
            if(intent.getAction().equals("com.zenvonix.storyclasschanged")) {
                onClassChanged(intent.getStringExtra("curClassCode"), intent.getStringExtra("curClassName"));
            }
        }
    };

    /**
     * Applies a class chosen elsewhere: the label shows the class name, or the default text when
     * the code is empty.
     */
    private void onClassChanged(String ncode, String nname) {
        classCode = ncode;
        className = nname;
        if (StringUtil.isEmpty(classCode))
            allClassView.setText("单集分类 ▽");
        else allClassView.setText(className + " ▽");
        // Set here as well as in loadFirstPage, so a reload that finds no network still leaves
        // paging at page 1 for the footer.
        page = 1;
        reload();
    }

    /**
     * requestPage is fixed when the task is created. Later changes to page do not alter which page
     * this task fetches. Results are appended to the shared songs list on the main thread.
     */
    class LoadMoreTask extends AsyncTask {
        /**
         * The page this task fetches, counted from 1.
         */
        private int requestPage;
        // The page's rows, parsed in the background; null when no page came.
        private ArrayList<MusicInfo> rows;
        public LoadMoreTask(int requestPage) {
            this.requestPage = requestPage;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Same query as the first page but for requestPage; allpage is not read here, so
            // totalPages keeps the value the first page set.
            JsonObject obj = ApiClient.getJson(ApiUrls.getStoryListUrl(requestPage, 20, classCode, null));
            if (obj != null) {
                JsonArray array = ApiClient.content(obj);
                if (array != null) {
                    // Made only when content came back; an empty array still gives an empty,
                    // non-null list and counts as a page received.
                    rows = new ArrayList<>();
                    int count = array.size();
                    for (int i = 0; i < count; i++) {
                        JsonElement ele = array.get(i);
                        final GeDanGeInfo info = MainApplication.getGson().fromJson(ele, GeDanGeInfo.class);
                        MusicInfo song = new MusicInfo();
                        song.songId = Long.parseLong(info.getSong_id());
                        song.title = info.getTitle();
                        song.isLocal = false;
                        song.albumId = StringUtil.toInt(info.getAlbum_id());
                        song.albumName = info.getAlbum_title();
                        song.lrc = info.getLrc();
                        song.pic = info.getPic();
                        song.path = info.getPath();
                        song.duration = info.getDuration();
                        song.playCount = info.getPlaycount();
                        rows.add(song);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Cleared first, so the footer can ask again whatever the outcome.
            loadingMore = false;
            if (rows == null) {
                // The page did not come: it is asked for again at the next stop at the footer.
                if (page == requestPage) {
                    page--;
                }
            } else {
                songs.addAll(rows);
            }
            // The same list object as before, so the call mainly rebinds all rows, the footer's
            // text included.
            adapter.setSongs(songs);
        }
    }

    /**
     * Index of the next ad to show from adViews.
     */
    private int adIndex = 0;
    private Runnable adRotateRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops any other queued run, so only one rotation chain exists.
            handler.removeCallbacks(adRotateRunnable);
            if (adIndex <  adViews.size() && adViews != null && adViews.size() > 0) {
                // The ad being replaced is destroyed before the next one goes in.
                if (currentAdView != null) {
                    currentAdView.destroy();
                }

                // The first ad shown makes the top area and its collapsing toolbar visible.
                if(topAdLayout != null && topAdLayout.getVisibility() != View.VISIBLE) {
                    collapsingToolbar.setVisibility(View.VISIBLE);
                    topAdLayout.setVisibility(View.VISIBLE);
                }

                if (topAdLayout != null && topAdLayout.getChildCount() > 0) {
                    topAdLayout.removeAllViews();
                }

                currentAdView = adViews.get(adIndex);
                if (topAdLayout != null) {
                    topAdLayout.addView(currentAdView);
                }
                // The ad is rendered only after it has been added to the layout.
                currentAdView.render();
                adIndex ++;
                // Example with five ads: they show at 0, 15, 30, 45 and 60 seconds; at 75 seconds
                // adIndex is 5, nothing changes and no run is posted, so the last ad stays.
                handler.postDelayed(adRotateRunnable, 15000);
            }
        }
    };

    // 展现数据
    class SongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View types: a story row, or the single footer row after the last story.
         */
        private int songViewType = 0;
        private int loadingViewType = 1;
        private ArrayList<MusicInfo> songList;

        private Bitmap durationIcon;// 这两个用来做时间和播放次数的前缀 Icon
        private Bitmap playCountIcon;
        private ImageSpan durationSpan;// 这两个用来做时间和播放次数的前缀Icon
        private ImageSpan playCountSpan;
        private SpannableString durationText;
        private SpannableString playCountText;
        // 图片加载
        private ImageRequest request;
        private DraweeController mDraweeController;

        public SongAdapter(ArrayList<MusicInfo> songs) {
            this.songList = songs;
            // Icons and spans are built once per adapter, and each first-page load makes a new
            // adapter, so the bitmaps are decoded again on each reload.
            durationIcon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.clock_duration);
            durationSpan = new ImageSpan(activity, durationIcon, ImageSpan.ALIGN_BASELINE);
            // 设置一个标记图形，用图标替换占位文字
            durationText = new SpannableString("icon");
            // The span covers all four placeholder characters, 0 to 4, so the text shows as the
            // icon alone; each row appends its own number after it.
            durationText.setSpan(durationSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            playCountIcon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.index_icn_earphone);
            playCountSpan = new ImageSpan(activity, playCountIcon, ImageSpan.ALIGN_BASELINE);
            // 设置一个标记图形，用图标替换占位文字
            playCountText = new SpannableString("icon");
            playCountText.setSpan(playCountSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        public void setSongs(ArrayList<MusicInfo> songs) {
            this.songList = songs;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Any position past the last story is the footer; with 20 stories only position 20 is.
            if (position >= songList.size())
                return loadingViewType;
            else return songViewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == songViewType) {
                return new SongViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.unitstory_list_item, parent, false));
            } else if (viewType == loadingViewType){
                return new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false));
            }

            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if(holder instanceof SongViewHolder) {
                final MusicInfo song = songList.get(position);
                // The cover is decoded downsized toward 220 by 120 pixels.
                request = ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(song.pic))
                        .setResizeOptions(new ResizeOptions(220, 120))
                        .build();

                // Passing the holder's old controller lets Fresco reuse it when the row is
                // recycled.
                mDraweeController = Fresco.newDraweeControllerBuilder()
                        .setOldController(((SongViewHolder)holder).coverView.getController())
                        .setImageRequest(request)
                        .build();
                ((SongViewHolder)holder).coverView.setController(mDraweeController);
                ((SongViewHolder)holder).nameView.setText(song.title);
                ((SongViewHolder)holder).durationView.setText(durationText);
                // setText puts in the icon and append adds a space and the duration after it.
                String durationStr = song.duration;
                ((SongViewHolder)holder).durationView.append(" " + durationStr);
                ((SongViewHolder)holder).playCountView.setText(playCountText);
                int playCount = song.playCount;
                // Counts above 10000 show as whole ten-thousands: 25300 shows as 2万, while exactly
                // 10000 shows as 10000.
                if(playCount > 10000)
                    ((SongViewHolder)holder).playCountView.append(" " + (playCount / 10000) + "万");
                else ((SongViewHolder)holder).playCountView.append(" " + song.playCount);
                // The marker shows only on the row whose songId is the player's current audio id;
                // its image tells playing from paused.
                if(MusicPlayer.getCurrentAudioId() == song.songId) {
                    ((SongViewHolder)holder).playingIcon.setVisibility(View.VISIBLE);
                    if(MusicPlayer.isPlaying()) {
                        ((SongViewHolder)holder).playingIcon.setImageResource(R.drawable.list_loading);
                    } else {
                        ((SongViewHolder)holder).playingIcon.setImageResource(R.drawable.loading1);
                    }
                    ((SongViewHolder)holder).playingIcon.setImageTintList(R.color.blue);
                } else ((SongViewHolder)holder).playingIcon.setVisibility(View.GONE);
            } else {
                // 初始化
                ((FooterViewHolder)holder).footerIcon.setImageResource(R.drawable.transparent);
                ((FooterViewHolder)holder).footerText.setText("");
                ((FooterViewHolder)holder).retryView.setVisibility(View.GONE);
                ((FooterViewHolder)holder).footerIcon.setVisibility(View.VISIBLE);
                ((FooterViewHolder)holder).footerText.setVisibility(View.VISIBLE);
                // Footer holders are reused, so every part is reset above before a state is
                // chosen. Without network the footer offers retry, which reloads the whole list
                // from page 1, not just the next page.
                if(!NetworkUtil.isNetworkAvailable(activity)) {
                    ((FooterViewHolder)holder).footerIcon.setImageResource(R.drawable.sorry);
                    ((FooterViewHolder)holder).footerText.setText("无网络，请检查您的手机能否上网");
                    ((FooterViewHolder)holder).retryView.setVisibility(View.VISIBLE);
                    ((FooterViewHolder)holder).retryView.setOnClickListener(new ThrottleClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            if(!NetworkUtil.isNetworkAvailable(activity)){
                                ToastUtil.show("无网络，请检查您的手机能否上网");
                            } else {
                                 reload();
                            }
                        }
                    });
                } else {
                    // page counts the pages asked for, so while it is below totalPages the footer
                    // shows loading.
                    if (page < totalPages) {
                        ((FooterViewHolder) holder).footerIcon.setImageResource(R.drawable.list_loading);
                        ((FooterViewHolder) holder).footerIcon.setImageTintList(R.color.blue);
                        ((FooterViewHolder) holder).footerText.setText("正在努力加载中...");
                    } else {
                        ((FooterViewHolder) holder).footerIcon.setImageResource(R.drawable.sorry);
                        ((FooterViewHolder) holder).footerText.setText("没有更多记录啦~");
                        ((FooterViewHolder) holder).footerText.setTextColor(ContextCompat.getColor(activity, R.color.bottom_text_dark));
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // No list means no rows, not even the footer.
            if (songList == null)
                return 0;
            else return songList.size() + 1; // 加 1 是为了展现最后一个 item （用于显示加载状态和没有更多数据状态）
        }

        class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private SimpleDraweeView coverView;
            private TextView nameView;
            private TextView durationView;
            private TextView playCountView;
            TintImageView playingIcon;
            public SongViewHolder(View itemView) {
                super(itemView);
                coverView = (SimpleDraweeView) itemView.findViewById(R.id.playlist_art);
                nameView = (TextView) itemView.findViewById(R.id.playlist_name);
                durationView = (TextView) itemView.findViewById(R.id.playlist_one_duraion);
                playCountView = (TextView) itemView.findViewById(R.id.playlist_listen_count);
                playingIcon = (TintImageView) itemView.findViewById(R.id.my_playing);
                // The whole row is the tap target.
                itemView.setOnClickListener(this);
            }

            private void playSong() {
                // getAdapterPosition gives -1 while the row has no adapter position, such as
                // during a removal; the tap is then ignored.
                if(getAdapterPosition() > -1) {
                    MusicInfo song = songList.get(getAdapterPosition());
                    // The playlist becomes this one story when no audio is current (id below 0) or
                    // another story is; if this story is already current the playlist stays, and a
                    // current id of exactly 0 also leaves it.
                    if (MusicPlayer.getCurrentAudioId() < 0 || (MusicPlayer.getCurrentAudioId() > 0 && (song.songId != MusicPlayer.getCurrentAudioId()))) {
                        HashMap<Long, MusicInfo> songMap = new HashMap<>();
                        long[] list = {song.songId};
                        songMap.put(list[0], song);
                        MusicPlayer.setPlaylist(songMap, list);
                    }

                    Intent intent = new Intent(activity, PlayingActivity.class);
                    // Ids are passed as strings, made by prefixing an empty string.
                    intent.putExtra("gid", "" + song.songId);
                    intent.putExtra("sid", "" + song.albumId);
                    intent.putExtra("pic" , song.pic);
                    intent.putExtra("title", song.title);
                    intent.putExtra("mp3path", song.path);
                    intent.putExtra("durationString", song.duration);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                }
            }

            @Override
            public void onClick(View v) {
                // Without network only a toast shows and nothing plays or opens.
                if(!NetworkUtil.isNetworkAvailable(activity)){
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                } else {
                    playSong();
                }
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private TextView footerText;
            private TintImageView footerIcon;
            private TextView retryView;
            public FooterViewHolder(View itemView) {
                super(itemView);
                // These ids belong to the loading layout, the same one reload shows as the
                // full-screen loading view.
                footerText = (TextView) itemView.findViewById(R.id.anim_text);
                footerIcon = (TintImageView) itemView.findViewById(R.id.anim_image);
                retryView = (TextView) itemView.findViewById(R.id.to_try);
            }
        }
    }
}
