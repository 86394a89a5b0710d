/*
 * Shows a three-column grid of ranked playlists that loads further pages as the user scrolls, with
 * native ads rotating in a collapsing header above it. onCreateView builds the list screen, and
 * resetAndLoad shows a loading view, fetches page 1 in a background task and requests ads. When
 * scrolling stops on the footer row, LoadMoreTask fetches the next page and appends it to the same
 * list the adapter holds. The scroll listener, both tasks and the footer binding all share
 * nextPage, totalPages and loadingMore. Loaded ads are shown one at a time, each for 15 seconds,
 * by a Runnable posted on the fragment's handler until onDestroy removes it.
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
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.net.NetworkUtil;
import com.zenvonix.util.AdConfig;
import com.zenvonix.util.StringUtil;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.fragment.AttachFragment;
import com.zenvonix.json.GedanInfo;
import com.zenvonix.widget.ThrottleClickListener;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

/**
 * 儿歌热听榜单
 */
public class ErgeHotFragment extends AttachFragment {
    /**
     * Inflated once in setupStoryList; it replaces the loading view in loadFrame only after page 1
     * has arrived, and it also holds the collapsing header and ad layout.
     */
    private View storyListView;
    private TextView titleView;
    private TextView unitCountView;
    private RecyclerView recyclerView;
    private HotListAdapter adapter;
    private GridLayoutManager gridLayoutManager;
    //手机的屏幕的最后一个可见的单元格的位置
    private int lastVisiblePosition;
    /**
     * The one list shared by the adapter and both tasks: the page-1 task clears and refills it,
     * and LoadMoreTask appends to it, both only in onPostExecute on the main thread.
     */
    private ArrayList<GedanInfo> gedanList = new ArrayList<>();
    /**
     * Holds the last page requested, not the next one, because the scroll listener increments it
     * before sending: after page 1 it is 1, and reaching the footer sends page 2.
     */
    private int nextPage = 1;
    /**
     * Taken from the "allpage" field of the page-1 response, on the background thread. It starts
     * at 1, so the footer reports no more pages until a response sets it higher.
     */
    private int totalPages = 1;
    // A further page is on its way: the footer asks for no other until it has come.
    private boolean loadingMore;
    private FrameLayout loadFrame;
    private View loadingView;
    /**
     * Set to null in onDestroy; the ad-loaded callback checks for that before posting.
     */
    private Handler handler;
    private CollapsingToolbarLayout collapsingToolbar;
    private RelativeLayout topAdLayout;
    private NativeExpressAD nativeExpressAD;
    private List<NativeExpressADView> adViews;
    private NativeExpressADView currentAdView;
    /**
     * Index into adViews of the next ad to show. It only grows, so rotation ends after the last
     * loaded ad.
     */
    private int adIndex = 0;
    /**
     * Removes any pending copy of itself first, so only one rotation chain runs. Each run destroys
     * the previous ad view, reveals the header on the first ad, swaps the new view in, renders it
     * and reposts itself for 15 seconds later. With 5 ads, the fifth appears at 60 seconds and
     * stays, because the next run finds adIndex equal to the size and does nothing.
     */
    private Runnable adRotateRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(adRotateRunnable);
            if (adIndex < adViews.size() && adViews != null && adViews.size() > 0) {
                if (currentAdView != null) {
                    currentAdView.destroy();
                }
                if (topAdLayout != null && topAdLayout.getVisibility() != View.VISIBLE) {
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
                // Rendered after being added to the layout, so the ad draws into an attached view.
                currentAdView.render();
                adIndex++;
                handler.postDelayed(adRotateRunnable, 15 * 1000);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Created before setupStoryList, because that leads to loadNativeAd, whose callback posts
        // on this handler.
        handler = com.zenvonix.handler.HandlerFactory.create(activity);
        // The loadframe container swaps between the loading view and the story list.
        View view = inflater.inflate(R.layout.load_framelayout, container, false);
        loadFrame = (FrameLayout) view.findViewById(R.id.loadframe);
        setupStoryList();
        return view;
    }

    /**
     * setting recyclerview
     */
    private void setupStoryList() {
        storyListView = LayoutInflater.from(activity).inflate(R.layout.story_list, loadFrame, false);
        titleView = (TextView) storyListView.findViewById(R.id.all_class);
        titleView.setText("热听榜单");
        unitCountView = (TextView) storyListView.findViewById(R.id.unit_story_count);
        unitCountView.setText("儿歌收听热度排行榜");
        recyclerView = (RecyclerView) storyListView.findViewById(R.id.story_list_recyclerview);
        gridLayoutManager = new GridLayoutManager(activity, 3, GridLayoutManager.VERTICAL, false);
        // Playlist rows take one of the three columns, and the footer row takes the full span
        // count. With 20 items, positions 0 to 19 fill rows of three and position 20 spans the
        // whole width.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getItemViewType(position) == adapter.itemViewType ? 1 : gridLayoutManager.getSpanCount();
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Fires only when scrolling has stopped with the footer visible. With 20 items the
                // count is 21, so lastVisiblePosition must be 20.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition + 1 == adapter.getItemCount()) {
                    // Every page is already here, so this only rebinds the footer to show the end
                    // message.
                    if (nextPage >= totalPages) {
                        adapter.notifyDataSetChanged();
                    } else {
                        // Without a network nothing is sent; the footer binding then shows the
                        // retry button instead.
                        if (NetworkUtil.isNetworkAvailable(activity) && !loadingMore) {
                            // The page number is incremented before the request is sent, because
                            // page 1 comes from loadHotList. If no page comes back, LoadMoreTask
                            // steps nextPage back, so the footer asks for that page again.
                            loadingMore = true;
                            new LoadMoreTask(++nextPage).execute();
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Kept current while scrolling, because the idle-state check above reads it.
                lastVisiblePosition = gridLayoutManager.findLastVisibleItemPosition();
            }
        });
        resetAndLoad();
    }

    /**
     * 加载广点通原生广告
     */
    private void loadNativeAd() {
        // Configuration is initialised before isAdEnabled is read.
        AdConfig.init(MainApplication.appContext);
        // When ads are disabled nothing is requested and the runnable is never posted, so the
        // header keeps the visibility its layout gives it.
        if (AdConfig.isAdEnabled()) {
            //初始化原生广告
            nativeExpressAD = new NativeExpressAD(activity, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT),
                    getResources().getString(R.string.gdt_appid), getResources().getString(R.string.gdt_erge_hot), new NativeExpressAD.NativeExpressADListener() {
                @Override
                public void onNoAD(AdError error) {

                }

                @Override
                public void onADLoaded(List<NativeExpressADView> list) {
                    // The list is replaced, but adIndex is not reset, so ads after a repeated load
                    // start at the old index.
                    adViews = list;
                    //成功加载几条广告数据
                    // The screen may be gone by now: onDestroy cleared the handler.
                    if (handler != null) {
                        handler.post(adRotateRunnable);
                    }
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
            nativeExpressAD.loadAD(5); //加载5条广告
        }
    }

    /**
     * 重新加载数据
     */
    private void resetAndLoad() {
        // Each call inflates a fresh loading view; the no-network branch of loadHotList edits that
        // same view. The retry buttons call this method again.
        loadFrame.removeAllViews();
        loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, loadFrame, false);
        loadFrame.addView(loadingView);
        loadHotList();
        // Looked up before loadNativeAd so the rotation runnable finds the header views.
        collapsingToolbar = (CollapsingToolbarLayout) storyListView.findViewById(R.id.collapsing);
        topAdLayout = (RelativeLayout) storyListView.findViewById(R.id.top_ad_layout);
        // Each call, including a retry, sends a new ad request and replaces nativeExpressAD.
        loadNativeAd();
    }

    private void loadHotList() {
        if (NetworkUtil.isNetworkAvailable(activity)) {
            // Paging starts again at page 1. The list is emptied and refilled on the main thread.
            // The new adapter wraps this same list object, and LoadMoreTask later appends to it,
            // so setItems only needs to notify.
            nextPage = 1;
            new AsyncTask<Void, Void, Void>() {
                // The page's rows, parsed in the background.
                private ArrayList<GedanInfo> rows = new ArrayList<>();

                protected Void fetchHotList(Void... objects) {
                    // Page 1 with 20 rows, the same arguments LoadMoreTask sends for later pages.
                    String urlString = ApiUrls.getPlaylistUrl(1, 20, "200", null, 1);
                    String result = ApiClient.getString(urlString);
                    // A null response leaves rows empty, and the post step then shows an empty
                    // list with only the footer.
                    if (result != null) {
                        JsonObject rootObject = new JsonParser().parse(result).getAsJsonObject();
                        // Rows and totalPages are taken only from responses carrying "allpage";
                        // any other response also gives an empty list.
                        if (rootObject != null && rootObject.has("allpage")) {
                            totalPages = rootObject.get("allpage").getAsInt();
                            JsonArray dataArray = ApiClient.content(rootObject);
                            if (dataArray != null) {
                                GedanInfo gedanInfo;
                                int count = dataArray.size();
                                for (int i = 0; i < count; i++) {
                                    gedanInfo = MainApplication.getGson().fromJson(dataArray.get(i), GedanInfo.class);
                                    rows.add(gedanInfo);
                                }
                            }
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // onPostExecute hands over to onHotListLoaded, just as doInBackground hands
                    // over to fetchHotList.
                    onHotListLoaded(aVoid);
                }

                @Override
                protected Void doInBackground(Void... params) {
                    return fetchHotList(params);
                }

                protected void onHotListLoaded(Void aVoid) {
                    super.onPostExecute(aVoid);
                    gedanList.clear();
                    gedanList.addAll(rows);
                    // A new adapter is created for each load, rebuilding its count icon and
                    // resetting the grid.
                    adapter = new HotListAdapter(gedanList);
                    recyclerView.setAdapter(adapter);
                    loadFrame.removeAllViews();
                    // The story list goes into the frame only here, so the loading view stays up
                    // until page 1 has been handled.
                    loadFrame.addView(storyListView);
                }
            }.execute();
        } else {
            // Replaces the list with the loading view set to an error image, a message and a retry
            // button. Retry checks the network again and, if it is up, starts over through
            // resetAndLoad.
            loadFrame.removeAllViews();
            ((ImageView) loadingView.findViewById(R.id.anim_image)).setImageResource(R.drawable.sorry);
            ((TextView) loadingView.findViewById(R.id.anim_text)).setText("无网络，请检查您的手机能否上网");
            loadingView.findViewById(R.id.to_try).setVisibility(View.VISIBLE);
            loadingView.findViewById(R.id.to_try).setOnClickListener(new ThrottleClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    if (!NetworkUtil.isNetworkAvailable(activity)) {
                        ToastUtil.show("无网络，请检查您的手机能否上网");
                    } else {
                        resetAndLoad();
                    }
                }
            });
            loadFrame.addView(loadingView);
        }
    }

    @Override
    public void onDestroy() {
        // Removing the callbacks stops rotation. The null handler tells a late onADLoaded not to
        // post.
        handler.removeCallbacks(adRotateRunnable);
        handler = null;
        if (currentAdView != null) {
            currentAdView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Fetches one further page in the background and appends it on the main thread.
     */
    class LoadMoreTask extends AsyncTask<Void, Void, Void> {
        private int page;
        // The page's rows, parsed in the background; null when no page came.
        private ArrayList<GedanInfo> rows;

        public LoadMoreTask(int page) {
            this.page = page;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String url = ApiUrls.getPlaylistUrl(page, 20, "200", null, 1);
            // A null response leaves rows null, which onPostExecute treats as no page.
            JsonObject rootObject = ApiClient.getJson(url);
            if (rootObject != null) {
                JsonArray itemArray = ApiClient.content(rootObject);
                if (itemArray != null) {
                    // An empty data array still gives a non-null empty list, so nextPage stays
                    // advanced and that page is not requested again.
                    rows = new ArrayList<>();
                    GedanInfo gedanInfo;
                    int count = itemArray.size();
                    for (int i = 0; i < count; i++) {
                        gedanInfo = MainApplication.getGson().fromJson(itemArray.get(i), GedanInfo.class);
                        rows.add(gedanInfo);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Cleared first, so the next stop at the footer can send a request.
            loadingMore = false;
            if (rows == null) {
                // Steps back only if no later request has moved nextPage. For example, if page 3
                // fails, nextPage goes from 3 to 2 and the footer asks for page 3 again.
                if (nextPage == page) {
                    nextPage--;
                }
            } else {
                gedanList.addAll(rows);
            }
            // The argument is the same list the adapter already holds, so this call only notifies,
            // which also rebinds the footer.
            adapter.setItems(gedanList);
        }
    }

    /**
     * Shows one row per playlist plus one trailing footer row, which reports loading, the end of
     * the list, or no network.
     */
    class HotListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<GedanInfo> items;
        private int itemViewType = 0;
        private int loadingViewType = 1;
        /**
         * The count icon is decoded once per adapter and reused as an image span in every row.
         */
        private Bitmap iconBitmap;
        private SpannableString iconText;
        private ImageSpan iconSpan;
        private ImageRequest imageRequest;
        private DraweeController controller;

        public HotListAdapter(ArrayList<GedanInfo> items) {
            this.items = items;
            iconBitmap = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.one_series_count);
            iconSpan = new ImageSpan(activity, iconBitmap, ImageSpan.ALIGN_BASELINE);
            iconText = new SpannableString("icon");
            // The span covers the four characters of "icon", so those characters are drawn as the
            // bitmap.
            iconText.setSpan(iconSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        public void setItems(ArrayList<GedanInfo> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // The position equal to the list size is the footer.
            return position >= items.size() ? loadingViewType : itemViewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == itemViewType) {
                return new PlaylistHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.erge_list_item, parent, false));
            } else if (viewType == loadingViewType) {
                return new LoadingHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false));
            }
            // Only the two types above are ever returned by getItemViewType.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof PlaylistHolder) {
                final GedanInfo info = items.get(position);
                // The image is decoded at no more than 200 by 300 pixels.
                imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(info.getPic_300())).
                        setResizeOptions(new ResizeOptions(200, 300)).build();
                // Passing the recycled view's old controller lets Fresco reuse it instead of
                // building a fresh one.
                controller = Fresco.newDraweeControllerBuilder().setOldController(((PlaylistHolder) holder).artView.getController())
                        .setImageRequest(imageRequest).build();
                ((PlaylistHolder) holder).artView.setController(controller);
                ((PlaylistHolder) holder).nameView.setText(info.getTitle());
                ((PlaylistHolder) holder).countView.setText(iconText);
                ((PlaylistHolder) holder).countView.append(" 共 ");
                // Counts above 10000 are shown in whole units of 10000 with 万, cut down, not
                // rounded: 25600 gives 2万. Exactly 10000 shows the raw string.
                int hitCount = StringUtil.toInt(info.getCollectnum());
                if (hitCount > 10000) {
                    int wan = hitCount / 10000;
                    ((PlaylistHolder) holder).countView.append(wan + "万");
                } else {
                    ((PlaylistHolder) holder).countView.append(info.getCollectnum());
                }
                ((PlaylistHolder) holder).countView.append(" 首");
                ((PlaylistHolder) holder).itemView.setOnClickListener(new ThrottleClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        if (!NetworkUtil.isNetworkAvailable(activity)) {
                            ToastUtil.show("无网络，请检查您的手机能否上网");
                        } else {
                            // The detail screen receives the playlist id, cover path, title and
                            // count as extras.
                            Intent intentDetail = new Intent(activity, OneSeriesDetailActivity.class);
                            intentDetail.putExtra("sid", info.getListid());
                            intentDetail.putExtra("albumPath", info.getPic_300());
                            intentDetail.putExtra("albumTitle", info.getTitle());
                            intentDetail.putExtra("listcount", info.getCollectnum());
                            activity.startActivity(intentDetail);
                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                        }
                    }
                });
            } else {
                ((LoadingHolder) holder).imageView.setImageResource(R.drawable.transparent);
                ((LoadingHolder) holder).messageView.setText("");
                ((LoadingHolder) holder).retryView.setVisibility(View.GONE);
                ((LoadingHolder) holder).imageView.setVisibility(View.VISIBLE);
                ((LoadingHolder) holder).messageView.setVisibility(View.VISIBLE);
                // The footer is reset first because holders are recycled. It then shows either the
                // no-network retry state or, with a network, loading versus end of list.
                if (!NetworkUtil.isNetworkAvailable(activity)) {
                    ((LoadingHolder) holder).imageView.setImageResource(R.drawable.sorry);
                    ((LoadingHolder) holder).messageView.setText("无网络，请检查您的手机能否上网");
                    ((LoadingHolder) holder).retryView.setVisibility(View.VISIBLE);
                    ((LoadingHolder) holder).retryView.setOnClickListener(new ThrottleClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            if (!NetworkUtil.isNetworkAvailable(activity)) {
                                ToastUtil.show("无网络，请检查您的手机能否上网");
                            } else {
                                resetAndLoad();
                            }
                        }
                    });
                } else {
                    // Pages are left while nextPage is below totalPages: with 3 pages, nextPage 2
                    // shows loading and nextPage 3 shows the end message.
                    if (nextPage < totalPages) {
                        ((LoadingHolder) holder).imageView.setImageResource(R.drawable.list_loading);
                        ((LoadingHolder) holder).imageView.setImageTintList(R.color.blue);
                        ((LoadingHolder) holder).messageView.setText("正在努力加载中...");
                    } else {
                        ((LoadingHolder) holder).imageView.setImageResource(R.drawable.sorry);
                        ((LoadingHolder) holder).messageView.setText("没有更多记录啦~");
                        ((LoadingHolder) holder).messageView.setTextColor(ContextCompat.getColor(activity, R.color.bottom_text_dark));
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // The extra row is the footer, so an empty list still shows one row.
            return items == null ? 0 : items.size() + 1;
        }

        /**
         * Holds the cover, title and count views of one playlist cell.
         */
        class PlaylistHolder extends RecyclerView.ViewHolder {
            //专辑封面
            private SimpleDraweeView artView;
            //专辑名称
            private TextView nameView;
            //歌曲数量
            private TextView countView;

            public PlaylistHolder(View itemView) {
                super(itemView);
                artView = (SimpleDraweeView) itemView.findViewById(R.id.playlist_art);
                nameView = (TextView) itemView.findViewById(R.id.playlist_name);
                countView = (TextView) itemView.findViewById(R.id.playlist_listen_count);
            }
        }

        /**
         * Holds the image, message and retry views of the footer row.
         */
        class LoadingHolder extends RecyclerView.ViewHolder {
            private TextView messageView, retryView;
            private TintImageView imageView;

            public LoadingHolder(View itemView) {
                super(itemView);
                messageView = (TextView) itemView.findViewById(R.id.anim_text);
                imageView = (TintImageView) itemView.findViewById(R.id.anim_image);
                retryView = (TextView) itemView.findViewById(R.id.to_try);
            }
        }
    }
}
