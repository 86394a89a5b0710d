/*
 * Shows a paged three-column grid of album entries fetched from a playlist API, with a full-width
 * footer cell that reports loading, end of list or no network, and a rotating native ad above the
 * list. onCreateView builds the list screen once and calls refreshContent. That call shows a
 * loading view, starts loadStories for page 1 and requests ads; a class-changed broadcast runs the
 * same path through updateClass. When scrolling stops on the footer, LoadMoreTask fetches the next
 * page and appends it to gedanList, the list the adapter also holds. pageIndex, totalPages and
 * loadingMore are the shared paging state, and handler drives adRotator until onDestroy removes
 * its callbacks and clears it.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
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
import com.zenvonix.activity.OneSeriesDetailActivity;
import com.zenvonix.handler.HandlerFactory;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.net.NetworkUtil;
import com.zenvonix.util.AdConfig;
import com.zenvonix.util.StringUtil;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.fragment.AllClassFragment;
import com.zenvonix.fragment.AttachFragment;
import com.zenvonix.json.GedanInfo;
import com.zenvonix.widget.ThrottleClickListener;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class SeriesStoryFragment extends AttachFragment {
    /**
     * Three columns, vertical. Its span lookup gives the footer a whole row, and it supplies
     * lastVisiblePosition on every scroll.
     */
    private GridLayoutManager gridLayoutManager;
    private RecyclerView recyclerView;
    private FrameLayout loadFrame;
    private TextView countText;
    private TextView classButton;
    private String classCode;
    private String className;
    private AlbumAdapter adapter;
    /**
     * Refreshed in onScrolled and compared with the footer's position, adapter.getItemCount() - 1,
     * once scrolling goes idle.
     */
    private int lastVisiblePosition;
    // 总页面数
    private int totalPages = 1;
    /**
     * Inflated once in initStoryList and kept for the fragment's life. refreshContent swaps it out
     * of loadFrame for a loading view and loadStories puts it back, so the grid, its scroll
     * listener and the class button survive every refresh.
     */
    private View storyView;
    /**
     * A single list instance for the fragment's life. loadStories clears and refills it,
     * LoadMoreTask appends to it, and each AlbumAdapter built holds a reference to this same
     * object.
     */
    private ArrayList<GedanInfo> gedanList = new ArrayList<GedanInfo>();
    // 页码
    private int pageIndex = 1;
    // A further page is on its way: the footer asks for no other until it has come.
    private boolean loadingMore;
    // 广告
    private NativeExpressAD nativeExpressAD;
    /**
     * The ad view currently placed in topAdLayout. It is destroyed before the next one replaces
     * it, and again in onDestroy.
     */
    private NativeExpressADView currentAdView;
    /**
     * Null until onADLoaded delivers a list. Each later delivery replaces it.
     */
    private List<NativeExpressADView> adViews;
    /**
     * Index in adViews of the next ad to show. It only ever increments, so with three ads loaded,
     * indices 0, 1 and 2 are shown 15 seconds apart and the fourth run of adRotator returns
     * without rescheduling.
     */
    private int adIndex = 0;
    /**
     * Created in onCreateView and set to null in onDestroy. onADLoaded checks it for null before
     * posting adRotator.
     */
    private Handler handler;
    /**
     * Replaced by a fresh inflation on each refreshContent. loadStories's offline branch rewrites
     * this same instance into the no-network screen.
     */
    private View loadingView;
    /**
     * Looked up from storyView in refreshContent. adRotator makes it visible together with
     * topAdLayout when the first ad is placed.
     */
    private CollapsingToolbarLayout collapsingToolbar;
    private RelativeLayout topAdLayout;

    /**
     * Registered in onCreate and unregistered in onDestroy, so class changes are picked up while
     * the fragment exists.
     */
    private BroadcastReceiver classChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.zenvonix.albumclasschanged")) {
                // The new class code and display name travel as intent extras and go straight to
                // updateClass, which reloads from page 1.
                updateClass(intent.getStringExtra("curClassCode"), intent.getStringExtra("curClassName"));
            }
        }
    };

    /**
     * Android re-creates fragments through an empty public constructor, so all state here is set
     * up in the lifecycle methods rather than passed in.
     */
    public SeriesStoryFragment() {

    }
    /**
     * Stores the chosen class and retitles the button. An empty code shows the default label;
     * otherwise the button shows the class name followed by a down-pointing triangle.
     */
    private void updateClass(String classCode, String className) {
        this.classCode = classCode;
        this.className = className;

        if (StringUtil.isEmpty(this.classCode)) {
            classButton.setText("专辑分类 \u25BD");
        } else {
            classButton.setText(this.className + " \u25BD");
        }

        // 页码初值
        this.pageIndex = 1;

        // Reloads from page 1. Both loadStories and LoadMoreTask put the new classCode into their
        // request URLs.
        refreshContent();
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 默认是全部分类
        this.classCode = "";
        // Must exist before initStoryList runs, because the refreshContent it triggers starts ad
        // loading, and onADLoaded posts adRotator to this handler.
        handler = HandlerFactory.create(activity);

        // The returned root holds only the frame. Its content, the loading view or the list
        // screen, is swapped in later by refreshContent and loadStories.
        View root = inflater.inflate(R.layout.load_framelayout, container, false);
        loadFrame = (FrameLayout) root.findViewById(R.id.loadframe);

        initStoryList();

        return root;
    }

    /**
     * Inflates the list screen and wires the class button, the grid with its span lookup and the
     * bottom-of-list scroll listener, then starts the first load.
     */
    private void initStoryList() {

        storyView = LayoutInflater.from(activity).inflate(R.layout.story_list, loadFrame, false);

        countText = (TextView) storyView.findViewById(R.id.unit_story_count);
        classButton = (TextView) storyView.findViewById(R.id.all_class);
        countText.setText("专辑故事：多集连载的系列故事");
        if (StringUtil.isEmpty(classCode)) {
            classButton.setText("专辑分类 \u25BD");
        } else {
            classButton.setText(className + " \u25BD");
        }
        classButton.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // 检查网络，如果没有网络则提示，否则打开分类选择
                if (!NetworkUtil.isNetworkAvailable(activity)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                } else {
                    // Opens the class picker with the current class code and the kind "album",
                    // shown under the tag "allclass".
                    AllClassFragment fragment = AllClassFragment.newInstance(classCode, "album");
                    fragment.show(((AppCompatActivity)activity).getSupportFragmentManager(), "allclass");
                }
            }
        });

        recyclerView = (RecyclerView) storyView.findViewById(R.id.story_list_recyclerview);
        gridLayoutManager = new GridLayoutManager(activity, 3, GridLayoutManager.VERTICAL, false);
        // Items take one of the three spans, and the footer takes all of them. With 7 albums the
        // rows hold 3, 3 and 1 cells, and the footer at position 7 cannot fit beside the last one,
        // so it starts its own full row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // 尾部正在加载更多，占3列
                return (adapter.getItemViewType(position) == adapter.TYPE_ITEM) ? 1 : gridLayoutManager.getSpanCount();
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);
        // 到达底部，执行加载任务
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Acts only when scrolling has stopped with the footer as the last visible cell.
                // With 20 albums the count is 21 and the footer sits at 20, so lastVisiblePosition
                // 20 satisfies 20 + 1 == 21.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && lastVisiblePosition + 1 == adapter.getItemCount()) {
                    if (pageIndex >= totalPages) {
                        // Past the last page nothing is requested. The rebind only lets the footer
                        // show its end-of-list text.
                        adapter.notifyDataSetChanged();
                    } else if (NetworkUtil.isNetworkAvailable(activity) && !loadingMore) {
                        // pageIndex advances before the task runs, so after the first load (page
                        // 1) the next request is for page 2; LoadMoreTask steps it back if the
                        // page does not come. Offline, or while a page is on its way, nothing is
                        // requested, and the footer binds its own offline message.
                        loadingMore = true;
                        LoadMoreTask task = new LoadMoreTask(++pageIndex);
                        task.execute();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Taken from the layout manager after each scroll step. A cell counts even when it
                // is only partly on screen.
                lastVisiblePosition = gridLayoutManager.findLastVisibleItemPosition();
            }
        });

        refreshContent();
    }

    /**
     * AdConfig is initialised first and gates everything else. When ads are enabled, a full-width,
     * auto-height native ad is set up with the app id and slot id read from string resources. Runs
     * on every refreshContent.
     */
    private void loadAd() {
        AdConfig.init(MainApplication.appContext);
        if (AdConfig.isAdEnabled()) {
            // 创建广告对象
            nativeExpressAD = new NativeExpressAD(activity, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT),
                    getResources().getString(R.string.gdt_appid), // 广告appID
                    getResources().getString(R.string.gdt_story_album), //广告代码位id
                    new NativeExpressAD.NativeExpressADListener() {
                        @Override
                        public void onNoAD(AdError adError) {
                            // 广告加载错误
                        }

                        @Override
                        public void onADLoaded(List<NativeExpressADView> list) {
                            // 收到广告数据后运行
                            adViews = list;
                            // The loaded list is handed to adRotator, which shows its first entry
                            // right away.
                            // The screen may be gone by now: onDestroy cleared the handler.
                            if (handler != null) {
                                // Posting, rather than running directly, keeps adRotator on the
                                // handler's thread, and lets onDestroy cancel any pending run with
                                // removeCallbacks.
                                handler.post(adRotator);
                            }
                        }

                        @Override
                        public void onRenderFail(NativeExpressADView nativeExpressADView) {
                            // 广告渲染错误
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
                            // 广告被关闭后运行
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
            // Requests five ads. Whatever list comes back is what adRotator cycles through.
            nativeExpressAD.loadAD(5);
        }
    }

    /**
     * The order matters. The loading view goes in first; loadStories then either fills it with the
     * offline message or later replaces it with storyView. The ad containers are looked up before
     * loadAd, so adRotator can find them once ads arrive.
     */
    private void refreshContent() {

        // 先显示loading画面
        loadFrame.removeAllViews();

        loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, loadFrame, false);
        loadFrame.addView(loadingView);

        // 从服务器获取专辑故事列表
        loadStories();

        // Both are read by adRotator. It checks topAdLayout for null, but uses collapsingToolbar
        // as found here.
        collapsingToolbar = (CollapsingToolbarLayout) storyView.findViewById(R.id.collapsing);
        topAdLayout = (RelativeLayout) storyView.findViewById(R.id.top_ad_layout);

        // 加载广告
        loadAd();
    }

    /**
     * When offline, it turns the loading view into a no-network screen with a retry and returns.
     * When online, it fetches page 1 in the background and, on the main thread, replaces the list
     * contents and shows storyView.
     */
    private void loadStories() {

        // 检查网络，如果没有网络则提示
        if (!NetworkUtil.isNetworkAvailable(activity)) {
            // refreshContent has just added loadingView. Removing and re-adding it after it is
            // edited keeps it the frame's only child.
            loadFrame.removeAllViews();
            ((ImageView) loadingView.findViewById(R.id.anim_image)).setImageResource(R.drawable.sorry);
            ((TextView) loadingView.findViewById(R.id.anim_text)).setText("无网络，请检查您的手机能否上网");
            loadingView.findViewById(R.id.to_try).setVisibility(View.VISIBLE);
            // The retry checks the network again. Only when the network is up does it rerun
            // refreshContent, which inflates a fresh loading view and repeats this check.
            loadingView.findViewById(R.id.to_try).setOnClickListener(new ThrottleClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    if (!NetworkUtil.isNetworkAvailable(activity)) {
                        ToastUtil.show("无网络，请检查您的手机能否上网");
                    } else {
                        refreshContent();
                    }
                }
            });

            loadFrame.addView(loadingView);

            return;
        }

        // Paging starts again at page 1, for a retry as for a class change.
        pageIndex = 1;
        new AsyncTask<Void, Void, Void>() {
            // The page's rows, parsed in the background.
            private ArrayList<GedanInfo> rows = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... params) {

                // Page 1 with 20 per page for the current class. The last two arguments match the
                // call in LoadMoreTask.
                String urlAPI = ApiUrls.getPlaylistUrl(1, 20, classCode, null, 0);
                String json = ApiClient.getString(urlAPI);

                // A null response leaves rows empty and totalPages unchanged, and onPostExecute
                // still shows the list screen with just the footer.
                if (json != null) {
                    // 取得总页数
                    JsonElement root = new JsonParser().parse(json);
                    JsonObject listParserItem = root.getAsJsonObject();
                    // A response without "allpage" is treated like no response: no rows are read
                    // from it.
                    if (null != listParserItem && listParserItem.has("allpage")) {
                        // 总页数
                        totalPages = listParserItem.get("allpage").getAsInt();
                        // 专辑故事
                        JsonArray array = ApiClient.content(listParserItem);
                        if (null != array) {
                            int cnt = array.size();
                            for (int i = 0; i < cnt; i++) {
                                JsonElement je = array.get(i);
                                // Each array element is mapped by the application's Gson instance
                                // into one GedanInfo.
                                GedanInfo info = MainApplication.getGson().fromJson(je, GedanInfo.class);
                                rows.add(info);
                            }
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // gedanList is the same list the adapter holds and LoadMoreTask appends to.
                // Clearing it drops the old class's albums.
                gedanList.clear();
                gedanList.addAll(rows);
                // A fresh adapter for every full load, built on the refilled gedanList.
                // LoadMoreTask and the span lookup use whichever adapter this field holds.
                adapter = new AlbumAdapter(gedanList);
                recyclerView.setAdapter(adapter);
                // The loading view leaves and the list screen takes its place in the frame.
                loadFrame.removeAllViews();
                loadFrame.addView(storyView);
            }

        }.execute();
    }

    /**
     * Fetches one further page of 20 albums and appends it to gedanList on the main thread. A
     * null response leaves the list unchanged and steps pageIndex back, and the adapter is still
     * told to rebind.
     */
    class LoadMoreTask extends AsyncTask<Void, Void, Void> {
        private int pageNumber;
        // The page's rows; null when no page came.
        private ArrayList<GedanInfo> rows;
        
        public LoadMoreTask(int pageNumber) {
            this.pageNumber = pageNumber;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Same page size and class code as loadStories, but for the page number fixed when the
            // task was created.
            String urlAPI = ApiUrls.getPlaylistUrl(pageNumber, 20, classCode, null, 0);
            JsonObject listParserItem = ApiClient.getJson(urlAPI);

            if (null != listParserItem) {
                // 专辑故事
                JsonArray array = ApiClient.content(listParserItem);
                if (null != array) {
                    rows = new ArrayList<>();
                    int cnt = array.size();
                    for (int i = 0; i < cnt; i++) {
                        JsonElement je = array.get(i);
                        GedanInfo info = MainApplication.getGson().fromJson(je, GedanInfo.class);
                        rows.add(info);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            loadingMore = false;
            if (rows == null) {
                // Steps back only if nothing has moved pageIndex since the request. If a request
                // for page 3 fails, pageIndex goes from 3 to 2, so the next stop at the footer
                // asks for page 3 again. If a refresh has reset pageIndex to 1 in the meantime, 1
                // differs from 3 and it is left alone.
                if (pageIndex == pageNumber) {
                    pageIndex--;
                }
            } else {
                gedanList.addAll(rows);
            }
            // Passes the same list object back. The effect is a full rebind, which also redraws
            // the footer for the new paging state.
            adapter.setItems(gedanList);
        }
    }

    /**
     * Binds one cell per album plus a single footer cell. Album cells load the cover through
     * Fresco, set the title and build a count line that starts with an icon drawn from a span.
     */
    class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<GedanInfo> items;
        /**
         * Instance fields rather than constants. The grid's span lookup reads TYPE_ITEM through
         * the adapter reference.
         */
        private int TYPE_ITEM = 0;
        private int TYPE_LOADING = 1;
        /**
         * Built once per adapter in the constructor and reused as the first part of every album
         * cell's count line.
         */
        private SpannableString spannableIcon;
        private Bitmap icon;
        private ImageSpan imageSpan;
        private ImageRequest currentRequest;
        private DraweeController controller;

        public AlbumAdapter(ArrayList<GedanInfo> items) {
            this.items = items;
            // 创建spannable string
            icon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.one_series_count);
            imageSpan = new ImageSpan(activity, icon, DynamicDrawableSpan.ALIGN_BASELINE);
            spannableIcon = new SpannableString("icon");
            // The span covers all four characters of the placeholder text, so the whole word is
            // drawn as the icon bitmap, aligned to the text baseline.
            spannableIcon.setSpan(imageSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        public void setItems(ArrayList<GedanInfo> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Any position at or beyond items.size() is the footer. Since getItemCount adds
            // exactly one, only position items.size() is.
            return position >= items.size() ? TYPE_LOADING : TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_ITEM) {
                return new StoryViewHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.erge_list_item, parent, false));
            } else if (viewType == TYPE_LOADING) {
                return new LoadingViewHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.loading, parent, false));
            }

            // Reached only for a view type other than the two that getItemViewType returns.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof StoryViewHolder) {
                // The cover URL is decoded at a resize of 200 by 300. Passing the view's old
                // controller lets Fresco reuse it when the cell is recycled.
                final GedanInfo info = items.get(position);
                // 加载封面
                currentRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(info.getPic_300()))
                        .setResizeOptions(new ResizeOptions(200, 300))
                        .build();

                controller = Fresco.newDraweeControllerBuilder()
                        .setOldController(((StoryViewHolder) holder).artView.getController())
                        .setImageRequest(currentRequest)
                        .build();

                ((StoryViewHolder) holder).artView.setController(controller);

                ((StoryViewHolder) holder).nameView.setText(info.getTitle());

                ((StoryViewHolder) holder).listenCountView.setText(spannableIcon);
                ((StoryViewHolder) holder).listenCountView.append(" 共 ");
                // Counts above 10000 are shown in whole units of 10000 with the suffix 万,
                // truncated, so 25600 shows as 2万. Exactly 10000 fails the check and shows the raw
                // string.
                int num = StringUtil.toInt(info.getCollectnum());
                if (num > 10000) {
                    int wan = num / 10000;
                    ((StoryViewHolder) holder).listenCountView.append(wan + "万");
                } else {
                    ((StoryViewHolder) holder).listenCountView.append(info.getCollectnum());
                }
                ((StoryViewHolder) holder).listenCountView.append(" 集");

                ((StoryViewHolder) holder).itemView.setOnClickListener(new ThrottleClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        // 检查网络，如果没有网络则提示，否则跳转到专辑详情页
                        if (!NetworkUtil.isNetworkAvailable(activity)) {
                            ToastUtil.show("无网络，请检查您的手机能否上网");
                        } else {
                            // 跳转到专辑详情页
                            Intent intent = new Intent(activity, OneSeriesDetailActivity.class);
                            // The detail screen receives the list id, the cover URL, the title and
                            // the count under these extra keys.
                            intent.putExtra("sid", info.getListid());
                            intent.putExtra("albumPath", info.getPic_300());
                            intent.putExtra("albumTitle", info.getTitle());
                            intent.putExtra("listcount", info.getCollectnum());
                            activity.startActivity(intent);
                            // Called right after startActivity so that the new screen slides in
                            // from the right.
                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);

                        }
                    }
                });
            } else {
                ((LoadingViewHolder) holder).imageView.setImageResource(R.drawable.transparent);
                ((LoadingViewHolder) holder).messageText.setText("");
                ((LoadingViewHolder) holder).retryText.setVisibility(View.GONE);
                ((LoadingViewHolder) holder).imageView.setVisibility(View.VISIBLE);
                ((LoadingViewHolder) holder).messageText.setVisibility(View.VISIBLE);
                // When offline, the footer shows the no-network message with its own retry, which
                // reruns refreshContent from page 1 once the network is back.
                if (!NetworkUtil.isNetworkAvailable(activity)) {
                    ((LoadingViewHolder) holder).imageView.setImageResource(R.drawable.sorry);
                    ((LoadingViewHolder) holder).messageText.setText("无网络，请检查您的手机能否上网");
                    ((LoadingViewHolder) holder).retryText.setVisibility(View.VISIBLE);
                    ((LoadingViewHolder) holder).retryText.setOnClickListener(new ThrottleClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            if (!NetworkUtil.isNetworkAvailable(activity)) {
                                ToastUtil.show("无网络，请检查您的手机能否上网");
                            } else {
                                refreshContent();
                            }
                        }
                    });
                } else {
                    // pageIndex counts the pages requested so far. With totalPages 3, the loading
                    // text shows at pageIndex 2, and the end-of-list text replaces it once
                    // pageIndex reaches 3.
                    if (pageIndex < totalPages) {
                        ((LoadingViewHolder) holder).imageView.setImageResource(R.drawable.list_loading);
                        ((LoadingViewHolder) holder).imageView.setImageTintList(R.color.blue);
                        ((LoadingViewHolder) holder).messageText.setText("正在努力加载中...");                    
                    } else {
                        ((LoadingViewHolder) holder).imageView.setImageResource(R.drawable.sorry);
                        ((LoadingViewHolder) holder).messageText.setText("没有更多记录啦~");
                        ((LoadingViewHolder) holder).messageText.setTextColor(ContextCompat.getColor(activity, R.color.bottom_text_dark));                    
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // The footer is always counted, so even an empty result shows one footer cell. A null
            // list shows nothing.
            return items == null ? 0 : items.size()+1;
        }

        /**
         * Looks up the cover, title and count views once per inflated row, so binding does no view
         * lookups.
         */
        class StoryViewHolder extends RecyclerView.ViewHolder {

            private SimpleDraweeView artView;
            private TextView nameView;
            private TextView listenCountView;

            public StoryViewHolder(View itemView) {
                super(itemView);
                artView = (SimpleDraweeView) itemView.findViewById(R.id.playlist_art);
                nameView = (TextView) itemView.findViewById(R.id.playlist_name);
                listenCountView = (TextView) itemView.findViewById(R.id.playlist_listen_count);
            }
        }

        /**
         * Uses the shared loading layout's view ids. The image is cast to TintImageView so the
         * footer can tint its loading image.
         */
        class LoadingViewHolder extends RecyclerView.ViewHolder {
            private TextView messageText;
            private TintImageView imageView;
            private TextView retryText;

            public LoadingViewHolder(View itemView) {
                super(itemView);
                messageText = (TextView) itemView.findViewById(R.id.anim_text);
                imageView = (TintImageView) itemView.findViewById(R.id.anim_image);
                retryText = (TextView) itemView.findViewById(R.id.to_try);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 注册广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenvonix.albumclasschanged");
        // Registered on the hosting activity, which also unregisters it in onDestroy.
        activity.registerReceiver(classChangedReceiver, filter);
    }
    @Override
    public void onDestroy() {
        // 取消注册广播
        activity.unregisterReceiver(classChangedReceiver);
        // Pending rotations are cancelled before handler is cleared. adRotator dereferences
        // handler, and onADLoaded skips posting once it is null.
        handler.removeCallbacks(adRotator);
        handler = null;

        // 销毁广告
        if (currentAdView != null) {
            // Only the ad view currently shown is destroyed here. adRotator destroys the earlier
            // ones as it replaces them.
            currentAdView.destroy();
        }

        super.onDestroy();
    }

    /**
     * Shows adViews[adIndex] in topAdLayout, revealing the collapsing toolbar and the layout on
     * the first show, then renders it, advances the index and reposts itself after 15 seconds.
     * With five ads, they appear at 0, 15, 30, 45 and 60 seconds, and the run at 75 seconds
     * returns without reposting.
     */
    private Runnable adRotator = new Runnable() {
        @Override
        public void run() {
            // Clears any queued run before this one reposts, so a second post from a later
            // onADLoaded still leaves only one pending rotation.
            handler.removeCallbacks(adRotator);

            if ( (adIndex >= adViews.size())
                    || (adViews == null)
                    || (adViews.size() <= 0) ) {
                return;
            }

            if (currentAdView != null) {
                // The outgoing ad view is destroyed before a new one replaces it.
                currentAdView.destroy();
            }

            /**
             * 广告曝光
             * */
            if ( (topAdLayout != null)
                    && (topAdLayout.getVisibility() != View.VISIBLE) ) {
                collapsingToolbar.setVisibility(View.VISIBLE);
                topAdLayout.setVisibility(View.VISIBLE);
            }
            if ( (topAdLayout != null)
                    && (topAdLayout.getChildCount() > 0) ) {
                // Emptied so that the layout holds only the ad about to be added.
                topAdLayout.removeAllViews();
            }

            currentAdView = adViews.get(adIndex);

            if (topAdLayout != null) {
                topAdLayout.addView(currentAdView);
            }

            // 渲染广告
            currentAdView.render();

            // Advanced only after a successful placement, so the early return above ends the chain
            // once every loaded ad has been shown.
            adIndex++;

            // 15秒换一张广告
            handler.postDelayed(adRotator, 15 * 1000);
        }
    };
}
