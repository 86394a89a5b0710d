/*
 * Shows playlists in a three-column grid loaded page by page from the playlist API, with one
 * footer row under the list and a rotating ad banner above it. onCreateView builds the list view
 * once. reload shows a loading view, runs loadData for page 1 (which replaces gedanList and the
 * adapter), and starts loadAd. When scrolling stops with the footer in view, PageLoadTask fetches
 * the next page and appends it. currentPage, totalPages and loadingMore are shared by the scroll
 * listener, both tasks and the footer; they keep at most one further page in flight and decide
 * what the footer shows. Loaded ads are posted to the handler and swapped every 15 seconds until
 * they run out or onDestroy stops them.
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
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
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.activity.OneSeriesDetailActivity;
import com.zenvonix.fragment.AttachFragment;
import com.zenvonix.handler.HandlerFactory;
import com.zenvonix.json.GedanInfo;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.net.NetworkUtil;
import com.zenvonix.util.AdConfig;
import com.zenvonix.util.StringUtil;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.widget.ThrottleClickListener;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

/**
 * 育儿热门
 */

public class YuerHotFragment extends AttachFragment {

    /**
     * Created in onCreateView and set to null in onDestroy. The ad callback checks for null before
     * it posts the rotation.
     */
    private Handler handler;
    /**
     * The single list the adapter shows. loadData replaces its contents and PageLoadTask appends
     * to it.
     */
    private ArrayList<GedanInfo> gedanList = new ArrayList<>();
    /**
     * Ads returned by the ad SDK, shown one after another by adRotateTask. adIndex is the position
     * of the next one to show.
     */
    private List<NativeExpressADView> adViews;
    private NativeExpressADView currentAdView;
    private NativeExpressAD nativeAd;
    private int adIndex = 0;
    // 排序：1 最热，0 最新（YuerNewFragment）；列表标题随之不同
    protected int order = 1;
    protected String title = "热听榜单";
    protected String subtitle = "育儿宝典收听热度排行榜";

    private FrameLayout loadFrameLayout;
    private View loadingView;
    private View storyListView;
    private RecyclerView recyclerView;
    private GedanAdapter adapter;
    /**
     * Updated on every scroll. The scroll listener compares it with the footer's position once
     * scrolling stops.
     */
    private int lastVisiblePosition;
    private GridLayoutManager layoutManager;
    private CollapsingToolbarLayout collapsingToolbar;
    private RelativeLayout topAdLayout;
    private TextView titleText;
    private TextView countText;

    /**
     * Last page requested (stepped back if it did not come); page 1 always comes from loadData. totalPages is taken from "allpage"
     * in the first response.
     */
    private int currentPage = 1;
    /**
     * Starts at 1, so no further page is requested until the first response sets the real count.
     */
    private int totalPages = 1;
    // A further page is on its way: the footer asks for no other until it has come.
    private boolean loadingMore;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Both the ad rotation and the ad callback post to this handler.
        handler = HandlerFactory.create(context);
        View view = inflater.inflate(R.layout.load_framelayout, container, false);
        // 用于显示相关动画
        loadFrameLayout = (FrameLayout) view.findViewById(R.id.loadframe);
        setupRecyclerView();
        return view;
    }

    private void setupRecyclerView() {
        // 加载内嵌课程列表的布局
        storyListView = LayoutInflater.from(context).inflate(R.layout.story_list, loadFrameLayout, false);
        // storyListView is laid out for loadFrameLayout but not attached; it is added only when
        // page 1 arrives.
        titleText = (TextView) storyListView.findViewById(R.id.all_class);
        titleText.setText(title);
        countText = (TextView) storyListView.findViewById(R.id.unit_story_count);
        countText.setText(subtitle);
        recyclerView = (RecyclerView) storyListView.findViewById(R.id.story_list_recyclerview);
        // Three columns. The span lookup gives each playlist one cell and gives the footer a full
        // row.
        layoutManager = new GridLayoutManager(context, 3, GridLayoutManager.VERTICAL, false);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With 7 playlists, positions 0 to 6 each take one cell, and position 7, the
                // footer, spans all 3 columns. Only called once an adapter is set.
                return (adapter.getItemViewType(position) == adapter.itemType) ? 1 : layoutManager.getSpanCount();
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //判断RecyclerView的状态 是空闲时，同时，是最后一个可见的ITEM时才加载
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition + 1 == adapter.getItemCount()) {
                    if (currentPage >= totalPages) {
                        // 到达总页数后只更新底部状态为没有更多记录
                        // 触发adapter的onBindViewHolder
                        adapter.notifyDataSetChanged();
                    } else {
                        if (NetworkUtil.isNetworkAvailable(context) && !loadingMore) {
                            // The page is incremented before the task starts and passed to it by
                            // value; the task steps it back if the page does not come. Without a
                            // network, or while a page is on its way, nothing is requested and
                            // currentPage stays put.
                            loadingMore = true;
                            currentPage++;
                            new PageLoadTask(currentPage).execute();
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // 获取最后一个可见item的position
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });
        // 加载页面
        reload();
    }

    private void loadAd() {
        // The config is initialized on every call, and ads are requested only when it says they
        // are on. The banner is full width with its height left to the ad, and both ids come from
        // string resources: the app id first, then the slot for this list.
        AdConfig.init(MainApplication.appContext);
        if (AdConfig.isAdEnabled()) {
            // 进行广告加载和展示业务代码的编写
            nativeAd = new NativeExpressAD(context, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT), getResources().getString(R.string.gdt_appid), getResources().getString(R.string.gdt_yuer_hot), new NativeExpressAD.NativeExpressADListener() {

                @Override
                public void onNoAD(AdError adError) {

                }

                @Override
                public void onADLoaded(List<NativeExpressADView> adList) {
                    // Kept for adRotateTask, which continues from the current adIndex.
                    adViews = adList;
                    // The screen may be gone by now: onDestroy cleared the handler.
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
            // Asks for 5 ads. Only onADLoaded acts; every other callback is empty.
            nativeAd.loadAD(5);
        }
    }

    private Runnable adRotateTask = new Runnable() {
        @Override
        public void run() {
            // Removing any pending run keeps one rotation scheduled at a time, even if onADLoaded
            // posts again. Once adIndex passes the last ad, the task returns without posting, so
            // the last ad stays up. With 5 ads, the fifth goes up 60 seconds after the first.
            handler.removeCallbacks(adRotateTask);
            // 每15秒更换广告一次
            if (adIndex >= adViews.size() || adViews == null || adViews.size() <= 0) return;
            if (currentAdView != null) currentAdView.destroy();
            // The banner and its toolbar become visible the first time an ad is placed.
            if (topAdLayout != null && topAdLayout.getVisibility() != View.VISIBLE) {
                collapsingToolbar.setVisibility(View.VISIBLE);
                topAdLayout.setVisibility(View.VISIBLE);
            }
            // The banner holds one ad at a time. The old view is destroyed above and removed here
            // before the next one is added and rendered.
            if (topAdLayout != null && topAdLayout.getChildCount() > 0) topAdLayout.removeAllViews();
            currentAdView = adViews.get(adIndex);
            if (topAdLayout != null) topAdLayout.addView(currentAdView);
            currentAdView.render();
            adIndex++;
            handler.postDelayed(adRotateTask, 15 * 1000);
        }
    };

    // 替换加载LoadingView
    private void reload() {
        // The loading view takes the place of whatever was showing, the list or the no-network
        // view, until loadData swaps in the list or an error.
        loadFrameLayout.removeAllViews();
        loadingView = LayoutInflater.from(context).inflate(R.layout.loading, loadFrameLayout, false);
        loadFrameLayout.addView(loadingView);
        // 进行数据加载
        loadData();
        // Looked up before loadAd, which needs them. storyListView is inflated once per view, so
        // these are the same views on every reload.
        collapsingToolbar = (CollapsingToolbarLayout) storyListView.findViewById(R.id.collapsing);
        topAdLayout = (RelativeLayout) storyListView.findViewById(R.id.top_ad_layout);
        // 加载广告
        loadAd();
    }

    // 检查网络
    private void loadData() {
        // Always asks for page 1: 20 rows, picture size "300", in the order given by the order
        // field. The page counter is reset to 1 on the main thread before the task starts.
        if (NetworkUtil.isNetworkAvailable(context)) {
            // 正常加载, again from page 1
            currentPage = 1;
            // The task is anonymous and its rows list belongs to it, so each load starts from an
            // empty list.
            new AsyncTask() {
                // The page's rows, parsed in the background.
                private ArrayList<GedanInfo> rows = new ArrayList<>();

                @Override
                protected Object doInBackground(Object[] params) {
                    return fetchGedanList((Void[]) params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    showGedanList((Void) result);
                }

                protected Void fetchGedanList(Void... params) {
                    // A null body leaves rows empty, so the list shows only its footer.
                    String jsonString = ApiClient.getString(ApiUrls.getPlaylistUrl(1, 20, "300", null, order));
                    if (jsonString != null) {
                        JsonParser parser = new JsonParser();
                        JsonObject jsonObject = parser.parse(jsonString).getAsJsonObject();
                        // A response without "allpage" keeps the old page count and adds no rows.
                        // totalPages is written on the background thread and later read on the
                        // main thread.
                        if (jsonObject != null && jsonObject.has("allpage")) {
                            totalPages = jsonObject.get("allpage").getAsInt();
                            // 获取专辑列表
                            JsonArray jsonArray = ApiClient.content(jsonObject);
                            if (jsonArray != null) {
                                int size = jsonArray.size();
                                for (int i = 0; i < size; i++) {
                                    GedanInfo _info = MainApplication.getGson().fromJson(jsonArray.get(i), GedanInfo.class);
                                    rows.add(_info);
                                }
                            }
                        }
                    }
                    return null;
                }

                protected void showGedanList(Void result) {
                    super.onPostExecute(result);
                    // Replaces the list and builds a fresh adapter, so a reload drops every page
                    // appended before it. The list view then replaces the loading view.
                    gedanList.clear();
                    gedanList.addAll(rows);
                    adapter = new GedanAdapter(gedanList);
                    recyclerView.setAdapter(adapter);
                    loadFrameLayout.removeAllViews();
                    loadFrameLayout.addView(storyListView);
                }
            }.execute(new Void[0]);

        } else {
            // 无网络
            loadFrameLayout.removeAllViews();
            ((ImageView) loadingView.findViewById(R.id.anim_image)).setImageResource(R.drawable.sorry);
            ((TextView) loadingView.findViewById(R.id.anim_text)).setText("无网络，请检查您的手机能否上网");
            // The reused loading view gets the error picture and text. Its retry button runs
            // reload only once the network is back; otherwise it shows a toast.
            loadingView.findViewById(R.id.to_try).setVisibility(View.VISIBLE);
            loadingView.findViewById(R.id.to_try).setOnClickListener(new ThrottleClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    if (!NetworkUtil.isNetworkAvailable(context)) {
                        ToastUtil.show("无网络，请检查您的手机能否上网");
                    } else {
                        // 重新加载页面
                        reload();
                    }
                }
            });
            loadFrameLayout.addView(loadingView);
        }
    }

    /**
     * Shows the rows of gedanList followed by one footer. itemType and loadingType tell them
     * apart, and the span lookup reads itemType.
     */
    class GedanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private DraweeController controller;
        private ImageRequest imageRequest;
        private int itemType = 0;
        private int loadingType = 1;
        private ArrayList<GedanInfo> items;
        //加载图片
        private Bitmap icon;
        private ImageSpan iconSpan;
        private SpannableString spannableIcon;

        /**
         * The count icon is decoded, and its span built, once per adapter; every row shares them.
         */
        public GedanAdapter(ArrayList<GedanInfo> list) {
            items = list;
            // 播放量图标
            icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.one_series_count);
            iconSpan = new ImageSpan(context, icon, ImageSpan.ALIGN_BASELINE);
            spannableIcon = new SpannableString("icon");
            // The span covers all 4 characters of the placeholder text, so the text draws as the
            // icon alone.
            spannableIcon.setSpan(iconSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        //setData
        public void setData(ArrayList<GedanInfo> data) {
            items = data;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Only the last position reaches items.size(), because getItemCount adds exactly one
            // footer.
            return (position >= items.size()) ? loadingType : itemType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == itemType) {
                // item
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.erge_list_item, parent, false);
                return new PlaylistViewHolder(view);
            } else if (viewType == loadingType) {
                // loading
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
                return new LoadingViewHolder(view);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof PlaylistViewHolder) {
                final GedanInfo info = items.get(position);
                // 设置专辑图片
                imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(info.getPic_300()))
                        .setResizeOptions(new ResizeOptions(200, 300)).build();
                // The 300 picture is decoded resized to 200 by 300. Passing the holder's old
                // controller lets a recycled cell reuse it for the new image.
                controller = Fresco.newDraweeControllerBuilder()
                        .setOldController(((PlaylistViewHolder) holder).artView.getController())
                        .setImageRequest(imageRequest)
                        .build();
                ((PlaylistViewHolder) holder).artView.setController(controller);
                ((PlaylistViewHolder) holder).nameText.setText(info.getTitle());

                ((PlaylistViewHolder) holder).listenCountText.setText(spannableIcon);
                ((PlaylistViewHolder) holder).listenCountText.append(" 共 ");
                // The count text is rebuilt from the icon on each bind, so a recycled row never
                // keeps an older count.
                int listencount = StringUtil.toInt(info.getCollectnum());
                // Counts above 10000 are shown in units of 10000 using integer division: 25300
                // shows as 2 with the unit suffix. 10000 itself is shown as the raw string.
                if (listencount > 10000) {
                    int count = listencount / 10000;
                    ((PlaylistViewHolder) holder).listenCountText.append(count + "万");
                } else {
                    ((PlaylistViewHolder) holder).listenCountText.append(info.getCollectnum());
                }
                ((PlaylistViewHolder) holder).listenCountText.append(" 集");
                // 专辑点击事件
                ((PlaylistViewHolder) holder).itemView.setOnClickListener(new ThrottleClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        if (!NetworkUtil.isNetworkAvailable(context)) {
                            ToastUtil.show("无网络，请检查您的手机能否上网");
                        } else {
                            // 跳转到专辑详情页面
                            Intent intent = new Intent(context, OneSeriesDetailActivity.class);
                            // The detail screen receives the playlist id, picture, title and
                            // count.
                            intent.putExtra("sid", info.getListid());
                            intent.putExtra("albumPath", info.getPic_300());
                            intent.putExtra("albumTitle", info.getTitle());
                            intent.putExtra("listcount", info.getCollectnum());
                            context.startActivity(intent);
                            context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                        }
                    }
                });

            } else {
                // initialize
                ((LoadingViewHolder) holder).imageView.setImageResource(R.drawable.transparent);
                ((LoadingViewHolder) holder).messageText.setText("");
                ((LoadingViewHolder) holder).retryText.setVisibility(View.GONE);
                ((LoadingViewHolder) holder).imageView.setVisibility(View.VISIBLE);
                ((LoadingViewHolder) holder).messageText.setVisibility(View.VISIBLE);
                // 检查网络状态
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    ((LoadingViewHolder) holder).imageView.setImageResource(R.drawable.sorry);
                    ((LoadingViewHolder) holder).messageText.setText("无网络，请检查您的手机能否上网");
                    ((LoadingViewHolder) holder).retryText.setVisibility(View.VISIBLE);
                    ((LoadingViewHolder) holder).retryText.setOnClickListener(new ThrottleClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            if (!NetworkUtil.isNetworkAvailable(context)) {
                                ToastUtil.show("无网络，请检查您的手机能否上网");
                            } else {
                                // 重新加载页面
                                reload();
                            }
                        }
                    });
                } else {
                    // Every footer field is reset above because the holder is recycled, and no
                    // network takes precedence over page state. The footer spins while pages
                    // remain: with totalPages 3 it spins on pages 1 and 2 and shows the end text
                    // on page 3.
                    if (currentPage < totalPages) {
                        // 正在加载更多
                        ((LoadingViewHolder) holder).imageView.setImageResource(R.drawable.list_loading);
                        ((LoadingViewHolder) holder).imageView.setImageTintList(R.color.blue);
                        ((LoadingViewHolder) holder).messageText.setText("正在努力加载中...");
                    } else {
                        // 没有更多记录了
                        ((LoadingViewHolder) holder).imageView.setImageResource(R.drawable.sorry);
                        ((LoadingViewHolder) holder).messageText.setText("没有更多记录啦~");
                        ((LoadingViewHolder) holder).messageText.setTextColor(ContextCompat.getColor(context, R.color.bottom_text_dark));
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // A null list gives no footer either.
            return (items == null) ? 0 : items.size() + 1; // +1是因为多了一个loading item
        }

        class PlaylistViewHolder extends RecyclerView.ViewHolder {

            private SimpleDraweeView artView;
            private TextView nameText;
            private TextView listenCountText;

            public PlaylistViewHolder(View itemView) {
                super(itemView);
                artView = (SimpleDraweeView) itemView.findViewById(R.id.playlist_art);
                nameText = (TextView) itemView.findViewById(R.id.playlist_name);
                listenCountText = (TextView) itemView.findViewById(R.id.playlist_listen_count);
            }
        }

        class LoadingViewHolder extends RecyclerView.ViewHolder {
            private TextView messageText;
            private TextView retryText;
            private TintImageView imageView;

            public LoadingViewHolder(View itemView) {
                super(itemView);
                messageText = (TextView) itemView.findViewById(R.id.anim_text);
                imageView = (TintImageView) itemView.findViewById(R.id.anim_image);
                retryText = (TextView) itemView.findViewById(R.id.to_try);
            }
        }
    }

    // 加载更多页数据
    class PageLoadTask extends AsyncTask {

        /**
         * The page this task asked for, fixed when the task is created, so later changes to
         * currentPage do not alter it.
         */
        private int page;
        // The page's rows, parsed in the background; null when no page came.
        private ArrayList<GedanInfo> rows;

        public PageLoadTask(int currentPage) {
            page = currentPage;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Same query as loadData apart from the page. A null response appends nothing, and
            // onPostExecute steps currentPage back.
            JsonObject jsonObject = ApiClient.getJson(ApiUrls.getPlaylistUrl(page, 20, "300", null, order));
            if (jsonObject != null) {
                // 获取专辑列表
                JsonArray jsonArray = ApiClient.content(jsonObject);
                // A missing object or missing content both leave rows null.
                if (jsonArray != null) {
                    rows = new ArrayList<>();
                    int size = jsonArray.size();
                    for (int i = 0; i < size; i++) {
                        GedanInfo _info = MainApplication.getGson().fromJson(jsonArray.get(i), GedanInfo.class);
                        rows.add(_info);
                    }
                }
            }
            return null;

        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            loadingMore = false;
            if (rows == null) {
                // Steps back only if no reload has moved currentPage since. If page 2 fails while
                // currentPage is still 2, it returns to 1 and the next scroll asks for page 2
                // again.
                if (currentPage == page) {
                    currentPage--;
                }
            } else {
                gedanList.addAll(rows);
            }
            // Rebinds even when the page did not come, so the footer shows the current network
            // state and page count.
            adapter.setData(gedanList);
        }
    }

    @Override
    public void onDestroy() {
        // Stops the ad rotation. Clearing the handler makes a late onADLoaded skip its post.
        handler.removeCallbacks(adRotateTask);
        handler = null;
        // The ad on screen is destroyed along with the fragment.
        if (currentAdView != null) currentAdView.destroy();
        super.onDestroy();
    }
}
