/*
 * Shows a three-column grid of recommended playlists fetched page by page from a JSON API, with a
 * rotating native ad above it. onCreateView inflates a frame, initStoryList builds the list view,
 * and initViews shows a loading view while loadPlaylists fetches page 1 in the background and
 * swaps in the list. When scrolling stops on the footer row, PlaylistPageLoader fetches the next
 * page and appends it. currentPage, totalPages and loadingMore are shared by the scroll listener,
 * both loaders and the footer binding. Ads handed over by the loader are placed in the top layout
 * by adRotator, which reposts itself on handler every 15 seconds until onDestroy stops it.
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
import com.zenvonix.handler.HandlerFactory;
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

public class ErgeNewFragment extends AttachFragment {
    /**
     * The one list the grid shows. The first-page load clears and refills it, and page loads
     * append to it; the adapter holds this same list object.
     */
    private ArrayList<GedanInfo> gedanList = new ArrayList<GedanInfo>();
    /**
     * Page number last asked for. It is reset to 1 by loadPlaylists, advanced by the scroll
     * listener, and stepped back by PlaylistPageLoader when a page does not arrive.
     */
    private int currentPage = 1;
    // A further page is on its way: the footer asks for no other until it has come.
    private boolean loadingMore;
    /**
     * Created in onCreateView and set to null in onDestroy; the ad callback checks for null before
     * posting to it.
     */
    private Handler handler;
    private FrameLayout contentFrame;
    private View loadingView, storyListView;
    /**
     * Read from "allpage" of the first page's reply. Until then it stays 1, so the scroll listener
     * asks for no further page.
     */
    private int totalPages = 1;
    private RecyclerView recyclerView;
    private PlaylistAdapter playlistAdapter;
    /**
     * Refreshed on every scroll event and read once scrolling stops, to tell whether the footer
     * row is on screen.
     */
    private int lastVisiblePosition;
    private GridLayoutManager gridLayoutManager;
    private CollapsingToolbarLayout collapsingToolbar;
    private TextView titleText, countText;
    /**
     * Ads delivered by the loader, read by adRotator in order.
     */
    private List<NativeExpressADView> adViews;
    private NativeExpressADView currentAdView;
    private NativeExpressAD nativeExpressAD;
    private RelativeLayout topAdLayout;
    /**
     * Index of the next ad to show. It grows by one per rotation and is never reset, so rotation
     * stops after the last ad.
     */
    private int adIndex = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Must exist before initStoryList runs, because it leads to loadNativeAd, whose callback
        // posts adRotator to this handler.
        handler = HandlerFactory.create(activity);
        View rootView = inflater.inflate(R.layout.load_framelayout, container, false);
        contentFrame = (FrameLayout) rootView.findViewById(R.id.loadframe);
        // Builds the list view and then, through initViews, starts the first load, so the frame
        // shows the loading view first.
        initStoryList();
        return rootView;
    }

    private void initStoryList() {
        storyListView = LayoutInflater.from(activity).inflate(R.layout.story_list, contentFrame, false);
        titleText = (TextView) storyListView.findViewById(R.id.all_class);
        titleText.setText("最新推荐");
        countText = (TextView) storyListView.findViewById(R.id.unit_story_count);
        countText.setText("推荐大家最近正在听的儿歌");
        recyclerView = (RecyclerView) storyListView.findViewById(R.id.story_list_recyclerview);
        // Three columns; span sizes come from the lookup below.
        gridLayoutManager = new GridLayoutManager(activity, 3, GridLayoutManager.VERTICAL, false);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A playlist cell takes one of the three spans, and the footer takes the whole
                // row. With 20 rows, positions 0 to 19 fill seven rows and the footer at position
                // 20 sits alone on the last row.
                return playlistAdapter.getItemViewType(position) == playlistAdapter.itemViewType ? 1 : gridLayoutManager.getSpanCount();
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 当不滚动时
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The footer is always the last item, at index playlists.size(). With 20 rows
                    // the item count is 21, so the footer is visible when the last visible
                    // position is 20.
                    if (lastVisiblePosition + 1 == playlistAdapter.getItemCount()) {// 到达底部了
                        if (currentPage >= totalPages) {
                            // All pages are in, so nothing is fetched; rebinding lets the footer
                            // show the no-more-records state.
                            playlistAdapter.notifyDataSetChanged();
                        } else {
                            if (NetworkUtil.isNetworkAvailable(activity) && !loadingMore) {
                                // currentPage is incremented before the task starts, so the loader
                                // fetches the next page, and footer binds from then on compare
                                // against the new value; the loader steps it back if the page does
                                // not come. Without a network, or while a page is on its way,
                                // nothing is loaded and the page number is left unchanged.
                                loadingMore = true;
                                new PlaylistPageLoader(++currentPage).execute();
                            }
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The last visible position is recorded on every scroll step, so the idle check
                // above sees the final position.
                lastVisiblePosition = gridLayoutManager.findLastVisibleItemPosition();
            }
        });
        initViews();
    }

    private void loadNativeAd(){
        // Ad settings are initialised before the check; when ads are disabled, nothing is
        // requested and the top layout is left as inflated.
        AdConfig.init(MainApplication.appContext);
        if (AdConfig.isAdEnabled()) {
            // The ad fills the full width and sizes its own height. The app and slot ids come from
            // string resources.
            nativeExpressAD = new NativeExpressAD(activity, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT), getResources().getString(R.string.gdt_appid), getResources().getString(R.string.gdt_erge_new), new NativeExpressAD.NativeExpressADListener() {
                @Override
                public void onNoAD(AdError adError) {

                }

                @Override
                public void onADLoaded(List<NativeExpressADView> list) {
                    // Kept so adRotator can read the list in order.
                    adViews = list;
                    // The screen may be gone by now: onDestroy cleared the handler.
                    if (handler != null) {
                        handler.post(adRotator);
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
            // Requests five ads; onADLoaded then receives whatever list the SDK returns.
            nativeExpressAD.loadAD(5);
        }
    }

    private void initViews() {
        // Serves as both the first entry point and the retry path. It replaces whatever the frame
        // held, whether list or error view, with a fresh loading view, and each call requests ads
        // again.
        contentFrame.removeAllViews();
        loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, contentFrame, false);
        contentFrame.addView(loadingView);
        loadPlaylists();
        // Looked up from storyListView, which initStoryList has already inflated.
        collapsingToolbar = (CollapsingToolbarLayout) storyListView.findViewById(R.id.collapsing);
        topAdLayout = (RelativeLayout) storyListView.findViewById(R.id.top_ad_layout);
        loadNativeAd();
    }

    /**
     * 加载歌单
     */
    private void loadPlaylists() {
        // When offline, the branch below reuses the loadingView inflated by initViews and turns it
        // into an error screen.
        if (NetworkUtil.isNetworkAvailable(activity)) {
            // A retry through initViews starts again at page 1.
            currentPage = 1;
            AsyncTask<Void, Void, Void> loadTask = new AsyncTask<Void, Void, Void>() {
                // The page's rows, parsed in the background.
                private ArrayList<GedanInfo> rows = new ArrayList<>();

                @Override
                protected Void doInBackground(Void... params) {
                    // Always asks for page 1 with 20 rows per page; the other arguments are passed
                    // as they stand.
                    String jsonString = ApiClient.getString(ApiUrls.getPlaylistUrl(1, 20, "200", null, 0));
                    if (jsonString != null) {
                        JsonObject jsonObject = new JsonParser().parse(jsonString).getAsJsonObject();
                        // Only a reply that has "allpage" fills rows. Otherwise rows stays empty
                        // and the grid shows the footer alone.
                        if (jsonObject != null && jsonObject.has("allpage")) {
                            // Written on the background thread, then read on the main thread by
                            // the scroll listener and the footer binding.
                            totalPages = jsonObject.get("allpage").getAsInt();
                            JsonArray jsonResults = ApiClient.content(jsonObject);
                            if (jsonResults != null) {
                                int size = jsonResults.size();
                                for (int i = 0; i < size; i++) {
                                    GedanInfo gedanInfo = MainApplication.getGson().fromJson(jsonResults.get(i), GedanInfo.class);
                                    rows.add(gedanInfo);
                                }
                            }
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // Cleared so a retry starts from an empty list instead of appending to earlier
                    // results.
                    gedanList.clear();
                    gedanList.addAll(rows);
                    // A new adapter is built for each first-page load, always wrapping the same
                    // gedanList.
                    playlistAdapter = new PlaylistAdapter(gedanList);
                    recyclerView.setAdapter(playlistAdapter);
                    // Swaps the loading view for the list only once data, or an empty result, has
                    // arrived.
                    contentFrame.removeAllViews();
                    contentFrame.addView(storyListView);
                }
            };
            loadTask.execute();
        } else {
            contentFrame.removeAllViews();
            // Turns the loading view into a no-network screen with a visible retry button.
            ImageView animImageView = (ImageView) loadingView.findViewById(R.id.anim_image);
            animImageView.setImageResource(R.drawable.sorry);
            TextView messageTextView = (TextView) loadingView.findViewById(R.id.anim_text);
            messageTextView.setText("无网络，请检查您的手机能否上网");
            loadingView.findViewById(R.id.to_try).setVisibility(View.VISIBLE);
            loadingView.findViewById(R.id.to_try).setOnClickListener(new ThrottleClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // The retry checks the network again. When still offline it only shows a
                    // toast; otherwise it goes through initViews, reloading page 1 and the ads.
                    if (!NetworkUtil.isNetworkAvailable(activity)) {
                        ToastUtil.show("无网络，请检查您的手机能否上网");
                    } else {
                        initViews();
                    }
                }
            });
            contentFrame.addView(loadingView);
        }
    }

    // 每15秒轮换一次顶部广告
    private Runnable adRotator = new Runnable() {
        @Override
        public void run(){
            // Clears any pending run first, so only one rotation stays queued, even when this is
            // posted both by the ad callback and by itself.
            handler.removeCallbacks(adRotator);
            // Once adIndex reaches the list size, the run neither changes the layout nor reposts.
            // With five ads, they appear at 0, 15, 30, 45 and 60 seconds, and the fifth stays
            // shown.
            if (adIndex<adViews.size() && adViews!=null && adViews.size()>0) {
                if (currentAdView!=null){
                    // The ad being replaced is destroyed before the next one is added.
                    currentAdView.destroy();
                }
                if (topAdLayout != null) {
                    // The first ad shown reveals both the collapsing toolbar and the ad layout.
                    if (topAdLayout.getVisibility() != View.VISIBLE){
                        collapsingToolbar.setVisibility(View.VISIBLE);
                        topAdLayout.setVisibility(View.VISIBLE);
                    }
                }
                if (topAdLayout != null && topAdLayout.getChildCount() > 0) {
                    // The layout holds only one ad at a time.
                    topAdLayout.removeAllViews();
                }
                currentAdView = adViews.get(adIndex);
                if (topAdLayout != null) {
                    topAdLayout.addView(currentAdView);
                }
                // The ad is rendered after it has been added to the layout.
                currentAdView.render();
                adIndex=adIndex+1;
                // Repeats every 15 seconds on the same handler; onDestroy removes the pending run.
                handler.postDelayed(this,15*1000);
            }
        }
    };


    /**
     * 歌单分页加载
     */
    class PlaylistPageLoader extends AsyncTask<Void, Void, Void> {
        /**
         * The page this task fetches, fixed when the task is created.
         */
        private int pageNumber;
        // The page's rows, parsed in the background; null when no page came.
        private ArrayList<GedanInfo> rows;

        public PlaylistPageLoader(int pageNumber) {
            this.pageNumber = pageNumber;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Same query as the first page except for the page number. totalPages is not updated
            // from this reply.
            JsonObject jsonObject = ApiClient.getJson(ApiUrls.getPlaylistUrl(pageNumber, 20, "200", null, 0));
            if (jsonObject != null) {
                JsonArray jsonResults = ApiClient.content(jsonObject);
                if (jsonResults != null) {
                    rows = new ArrayList<>();
                    int size = jsonResults.size();
                    for (int i = 0; i < size; i++) {
                        GedanInfo gedanInfo = MainApplication.getGson().fromJson(jsonResults.get(i), GedanInfo.class);
                        rows.add(gedanInfo);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Cleared whether or not the page came, so the next time the footer is reached another
            // load may start.
            loadingMore = false;
            if (rows == null) {
                // The step back happens only if no retry has reset currentPage in the meantime.
                // For example, if page 3 fails, currentPage returns to 2, and the next time the
                // footer is reached page 3 is asked for again.
                if (currentPage == pageNumber) {
                    currentPage--;
                }
            } else {
                gedanList.addAll(rows);
            }
            // Passes the same list again so the grid and footer rebind, whether rows were added or
            // not.
            playlistAdapter.updatePlaylists(gedanList);
        }
    }

    class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The same list object as gedanList, so appends made by the page loader are visible here.
         */
        private ArrayList<GedanInfo> playlists;

        public PlaylistAdapter(ArrayList<GedanInfo> playlists) {
            this.playlists = playlists;
            // Decoded once per adapter. The span replaces all four characters of the "icon" text
            // with the bitmap, and every cell's count line reuses that text.
            icon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.one_series_count);
            iconSpan = new ImageSpan(activity, icon, ImageSpan.ALIGN_BASELINE);
            iconText = new SpannableString("icon");
            iconText.setSpan(iconSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        public void updatePlaylists(ArrayList<GedanInfo> playlists) {
            this.playlists = playlists;
            this.notifyDataSetChanged();
        }

        /**
         * The lookup in initStoryList gives one span to itemViewType and a full row to every other
         * type.
         */
        private int itemViewType = 0;
        private int loadingViewType = 1;
        private Bitmap icon;
        private ImageSpan iconSpan;
        private SpannableString iconText;
        /**
         * These fields hold only the values built by the latest bind; each bind builds new ones.
         */
        private ImageRequest imageRequest;
        private DraweeController draweeController;

        @Override
        public int getItemViewType(int position) {
            // Positions 0 to size-1 are playlists, and position size is the footer.
            return position >= playlists.size() ? loadingViewType : itemViewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Only the two types returned by getItemViewType occur; any other type would give
            // null.
            return viewType == itemViewType ?
                    new PlaylistViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.erge_list_item, parent, false)) :
                    viewType == loadingViewType ?
                            new LoadingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false)) : null;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof PlaylistViewHolder) {
                final GedanInfo gedanInfo = playlists.get(position);
                //加载图片
                imageRequest = ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(gedanInfo.getPic_300()))
                        .setResizeOptions(new ResizeOptions(200, 300))
                        .build();
                draweeController = Fresco.newDraweeControllerBuilder()
                        .setOldController(((PlaylistViewHolder) holder).coverImage.getController())//设置旧的DraweeController
                        .setImageRequest(imageRequest)
                        .build();
                ((PlaylistViewHolder) holder).coverImage.setController(draweeController);
                ((PlaylistViewHolder) holder).nameText.setText(gedanInfo.getTitle());
                ((PlaylistViewHolder) holder).listenCountText.setText(iconText);
                ((PlaylistViewHolder) holder).listenCountText.append(" 共 ");
                int collectCount = StringUtil.toInt(gedanInfo.getCollectnum());
                // Counts above 10000 are shown in whole ten-thousands: 25300 gives 2 and the
                // suffix 万. Exactly 10000 is shown as the raw string.
                if (collectCount > 10000) {
                    int number = collectCount / 10000;
                    ((PlaylistViewHolder) holder).listenCountText.append(number + "万");
                } else {
                    ((PlaylistViewHolder) holder).listenCountText.append(gedanInfo.getCollectnum());
                }
                ((PlaylistViewHolder) holder).listenCountText.append(" 首");
                ((PlaylistViewHolder) holder).itemView.setOnClickListener(new ThrottleClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        if (!NetworkUtil.isNetworkAvailable(activity)) {
                            ToastUtil.show("无网络，请检查您的手机能否上网");
                        } else {
                            // Hands the list id, cover URL, title and count to the detail screen.
                            Intent intent = new Intent(activity, OneSeriesDetailActivity.class);
                            intent.putExtra("sid", gedanInfo.getListid());
                            intent.putExtra("albumPath", gedanInfo.getPic_300());
                            intent.putExtra("albumTitle", gedanInfo.getTitle());
                            intent.putExtra("listcount", gedanInfo.getCollectnum());
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                        }
                    }
                });
            } else {
                ((LoadingViewHolder) holder).statusImage.setImageResource(R.drawable.transparent);
                ((LoadingViewHolder) holder).messageText.setText("");
                ((LoadingViewHolder) holder).retryText.setVisibility(View.GONE);
                ((LoadingViewHolder) holder).statusImage.setVisibility(View.VISIBLE);
                ((LoadingViewHolder) holder).messageText.setVisibility(View.VISIBLE);
                // When offline, the footer offers a retry that goes through initViews, reloading
                // from page 1.
                if (!NetworkUtil.isNetworkAvailable(activity)) {
                    ((LoadingViewHolder) holder).statusImage.setImageResource(R.drawable.sorry);
                    ((LoadingViewHolder) holder).messageText.setText("无网络，请检查您的手机能否上网");
                    ((LoadingViewHolder) holder).retryText.setVisibility(View.VISIBLE);
                    ((LoadingViewHolder) holder).retryText.setOnClickListener(new ThrottleClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            if (!NetworkUtil.isNetworkAvailable(activity)) {
                                ToastUtil.show("无网络，请检查您的手机能否上网");
                            } else {
                                initViews();
                            }
                        }
                    });
                } else {
                    // currentPage has already been advanced by the scroll listener before its page
                    // arrives. With three pages, once page 3 has been asked for, the footer shows
                    // the no-more-records state.
                    if (currentPage < totalPages) {
                        ((LoadingViewHolder) holder).statusImage.setImageResource(R.drawable.list_loading);
                        ((LoadingViewHolder) holder).statusImage.setImageTintList(R.color.blue);
                        ((LoadingViewHolder) holder).messageText.setText("正在努力加载中...");
                    } else {
                        ((LoadingViewHolder) holder).statusImage.setImageResource(R.drawable.sorry);
                        ((LoadingViewHolder) holder).messageText.setText("没有更多记录啦~");
                        ((LoadingViewHolder) holder).messageText.setTextColor(ContextCompat.getColor(activity,R.color.bottom_text_dark));
                    }
                }
            }

        }

        @Override
        public int getItemCount() {
            // One extra item for the footer, so an empty list still shows the footer.
            return playlists == null ? 0 : (playlists.size() + 1);
        }

        class PlaylistViewHolder extends RecyclerView.ViewHolder {
            private TextView nameText, listenCountText;
            private SimpleDraweeView coverImage;

            public PlaylistViewHolder(View itemView) {
                super(itemView);
                coverImage = (SimpleDraweeView) itemView.findViewById(R.id.playlist_art);
                nameText = (TextView) itemView.findViewById(R.id.playlist_name);
                listenCountText = (TextView) itemView.findViewById(R.id.playlist_listen_count);
            }
        }

        class LoadingViewHolder extends RecyclerView.ViewHolder {
            private TextView messageText;
            private TintImageView statusImage;
            private TextView retryText;

            public LoadingViewHolder(View itemView) {
                super(itemView);
                messageText = (TextView) itemView.findViewById(R.id.anim_text);
                statusImage = (TintImageView) itemView.findViewById(R.id.anim_image);
                retryText = (TextView) itemView.findViewById(R.id.to_try);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The pending rotation is removed before the handler is cleared. The ad callback then sees
        // null and posts nothing.
        handler.removeCallbacks(adRotator);
        handler = null;
        // Frees the ad view currently shown, if any.
        if (currentAdView!=null){
            currentAdView.destroy();
        }
        super.onDestroy();
    }

}
