/*
 * Lists albums (GedanInfo) matching a search keyword in a three-column grid, loading 20 per page
 * from the playlist search API and adding further pages as the user scrolls to the end. The
 * keyword comes from the "key" argument written by newInstance. The grid is built lazily the first
 * time the fragment becomes visible, which calls showLoading and loadStories to fetch page 1 and
 * read the page and item totals. A scroll listener starts a PageLoadTask when scrolling stops with
 * the trailing footer row in view, and that task appends to the shared storyList. The footer row
 * shows loading, end of results, or no network with a retry that reloads from page 1.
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
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.util.StringUtil;
import com.zenvonix.fragment.AttachFragment;
import com.zenvonix.json.GedanInfo;
import com.zenvonix.widget.ThrottleClickListener;

import java.util.ArrayList;

//专辑
public class SearchSeriesStoryFragment extends AttachFragment {

    /**
     * Container that switches between the loading view and the list view.
     */
    private FrameLayout frameLayout;
    /**
     * listView stays null until the grid is first built; setUserVisibleHint uses this as its
     * build-once guard.
     */
    private View loadingView, listView;

    private TextView countText;
    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private StoryAdapter storyAdapter;

    /**
     * One list shared with the adapter: a full load clears and refills it, and each page load
     * appends to it.
     */
    private ArrayList<GedanInfo> storyList = new ArrayList<GedanInfo>();

    /**
     * currentPage is the last page requested. totalPages and totalCount come from the first page's
     * "allpage" and "allnum" fields. lastVisibleIndex is updated on every scroll.
     */
    private int lastVisibleIndex, currentPage = 1, totalPages = 1, totalCount = 0;

    /**
     * sortKey is set to empty in onCreateView and sent with every request; keyword stays null when
     * the fragment has no arguments.
     */
    private String sortKey, keyword = null;

    private Handler handler;

    /**
     * Stores the search keyword under "key"; onCreateView reads it back from there.
     */
    public static SearchSeriesStoryFragment newInstance(String key) {
        SearchSeriesStoryFragment storyFragment = new SearchSeriesStoryFragment();
        Bundle args = new Bundle();
        args.putString("key", key);
        storyFragment.setArguments(args);
        return storyFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        sortKey = "";
        handler = HandlerFactory.create(activity);
        View rootView = inflater.inflate(R.layout.load_framelayout, container, false);
        frameLayout = (FrameLayout) rootView.findViewById(R.id.loadframe);

        if(getArguments() != null) {
            keyword = getArguments().getString("key");
        }
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs only the first time the fragment is visible with no list view built yet. It uses
        // frameLayout and activity, which must already be set, frameLayout by onCreateView.
        if(isVisibleToUser && listView == null) {
            listView = LayoutInflater.from(activity).inflate(R.layout.search_seriesstory_list, frameLayout, false);
            recyclerView = (RecyclerView) listView.findViewById(R.id.seriesstory_list_recyclerview);
            // Three columns, scrolling vertically.
            gridLayoutManager = new GridLayoutManager(activity, 3, LinearLayoutManager.VERTICAL, false);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // the loading footer takes the whole row
                    return storyAdapter.getItemViewType(position) == storyAdapter.itemViewType ? 1 : gridLayoutManager.getSpanCount();
                }
            });
            countText = (TextView) listView.findViewById(R.id.series_story_count);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setHasFixedSize(true);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    // Worked case: 20 stories give 21 rows, with the footer at index 20, so when
                    // scrolling stops with row 20 in view, 20 + 1 == 21 triggers. If the last page
                    // is already loaded, notifyDataSetChanged rebinds the footer to show the end
                    // message. Otherwise currentPage is pre-incremented, for example from 1 to 2,
                    // and the task is given that new number.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleIndex + 1 == storyAdapter.getItemCount()) {
                        if(currentPage >= totalPages) {
                            storyAdapter.notifyDataSetChanged();
                        } else {
                            //加载更多
                            if(NetworkUtil.isNetworkAvailable(activity)) {
                                // Offline, no request is made; the footer shows its no-network
                                // state when it is bound.
                                new PageLoadTask(++currentPage).execute();
                            }
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    lastVisibleIndex = gridLayoutManager.findLastVisibleItemPosition();
                }
            });

            showLoading();
        }
    }

    /**
     * Clears the frame, shows a new loading view, then loads page 1; it is also the target of both
     * retry buttons.
     */
    private void showLoading() {
        frameLayout.removeAllViews();
        loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, frameLayout, false);
        frameLayout.addView(loadingView);
        loadStories();
    }

    private void loadStories() {
        if(NetworkUtil.isNetworkAvailable(activity)) {
            // Every full load starts again from page 1 with 20 items per page, so the earlier
            // results are discarded first and the page count starts again too.
            storyList.clear();
            currentPage = 1;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Requests page 1 with 20 per page, the current sortKey and keyword, and 0 as
                    // the last argument.
                    String resultJson = ApiClient.getString(ApiUrls.getPlaylistUrl(1, 20, sortKey, keyword, 0));
                    if(resultJson != null) {
                        JsonObject resultObject = new JsonParser().parse(resultJson).getAsJsonObject();
                        // Totals and items are read only when "allpage" is present, and "allnum"
                        // is read with it. Otherwise storyList stays empty and the totals keep
                        // their earlier values, which start at 1 and 0.
                        if(resultObject != null && resultObject.has("allpage")) {
                            totalPages = resultObject.get("allpage").getAsInt();
                            totalCount = resultObject.get("allnum").getAsInt();
                            JsonArray categories = ApiClient.content(resultObject);
                            if(categories != null) {
                                int size = categories.size();
                                for(int i=0; i<size; i++){
                                    GedanInfo category = MainApplication.getGson().fromJson(categories.get(i), GedanInfo.class);
                                    storyList.add(category);
                                }
                            }
                        }
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // Runs on the UI thread. Every full load builds a new adapter over the same
                    // storyList, then puts the list view in place of the loading view.
                    storyAdapter = new StoryAdapter(storyList);
                    recyclerView.setAdapter(storyAdapter);

                    frameLayout.removeAllViews();
                    frameLayout.addView(listView);

                    countText.setText("搜索 \""+keyword+"\"，共找到 "+totalCount+" 个专辑");
                }
            }.execute();
        } else {
            // Offline, the loading view just inflated by showLoading is reused as the error
            // screen, with a sorry image and a retry button.
            frameLayout.removeAllViews();

            ((ImageView) loadingView.findViewById(R.id.anim_image)).setImageResource(R.drawable.sorry);
            ((TextView) loadingView.findViewById(R.id.anim_text)).setText("无网络，请检查您的手机能否上网");
            loadingView.findViewById(R.id.to_try).setVisibility(View.VISIBLE);
            loadingView.findViewById(R.id.to_try).setOnClickListener(new ThrottleClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    if(!NetworkUtil.isNetworkAvailable(activity)) {
                        ToastUtil.show("无网络，请检查您的手机能否上网");
                    } else {
                        showLoading();
                    }
                }
            });

            frameLayout.addView(loadingView);
        }
    }

    class StoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        private ArrayList<GedanInfo> stories;
        private ImageRequest imageRequest;
        private DraweeController controller;
        /**
         * Type 0 is an album cell and type 1 is the footer; the grid's span lookup compares
         * against itemViewType to give cells one span and the footer the full row.
         */
        private int itemViewType = 0, loadingViewType = 1;
        private Bitmap icon;
        private ImageSpan iconSpan;
        private SpannableString countText;

        /**
         * The count icon is built once per adapter: the four characters of "icon" are covered by
         * an ImageSpan over 0..4, and this one SpannableString is set on every row before the
         * count text is appended.
         */
        public StoryAdapter(ArrayList<GedanInfo> stories){
            this.stories = stories;
            icon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.one_series_count);
            iconSpan = new ImageSpan(activity, icon, ImageSpan.ALIGN_BASELINE);
            countText = new SpannableString("icon");
            countText.setSpan(iconSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        public void setStories(ArrayList<GedanInfo> stories){
            this.stories = stories;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Positions from stories.size() on get the footer type; in practice only the single
            // extra row counted by getItemCount.
            return position >= stories.size() ? loadingViewType : itemViewType;
        }

        @Override
        public int getItemCount(){
            // Adds one row for the footer, so an empty result still shows the footer on its own.
            return stories == null ? 0 : stories.size()+1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == itemViewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.erge_list_item, parent, false);
                return new StoryViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
                return new LoadingViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if(holder instanceof StoryViewHolder) {
                final GedanInfo info = stories.get(position);
                // ResizeOptions(200, 300) asks Fresco to decode a scaled-down image, and
                // setOldController lets the recycled holder's controller be reused.
                imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(info.getPic_300()))
                        .setResizeOptions(new ResizeOptions(200, 300))
                        .build();
                controller = Fresco.newDraweeControllerBuilder()
                        .setOldController(((StoryViewHolder) holder).coverView.getController())
                        .setImageRequest(imageRequest).build();
                ((StoryViewHolder) holder).coverView.setController(controller);
                ((StoryViewHolder) holder).titleView.setText(info.getTitle());

                ((StoryViewHolder) holder).countView.setText(countText);
                ((StoryViewHolder) holder).countView.append(" 共 ");

                // Counts above 10000 are shown in units of 万 with integer division, for example
                // 23456 gives 2 and is shown as "2万"; 10000 or less shows the original string.
                int collectCount = StringUtil.toInt(info.getCollectnum());
                if(collectCount > 10000) {
                    int tmp = collectCount/10000;
                    ((StoryViewHolder) holder).countView.append(tmp+"万");
                } else {
                    ((StoryViewHolder) holder).countView.append(info.getCollectnum());
                }
                ((StoryViewHolder) holder).countView.append(" 个");
                ((StoryViewHolder) holder).itemView.setOnClickListener(new ThrottleClickListener() {
                    @Override
                    public void onThrottledClick(View view) {
                        // Opens the album detail screen with the list id, cover, title and count
                        // passed as extras, using a slide-in transition.
                        if(!NetworkUtil.isNetworkAvailable(activity)) {
                            ToastUtil.show("无网络，请检查您的手机能否上网");
                        } else {
                            Intent intent = new Intent(activity, OneSeriesDetailActivity.class);
                            intent.putExtra("sid", info.getListid());
                            intent.putExtra("albumPath", info.getPic_300());
                            intent.putExtra("albumTitle", info.getTitle());
                            intent.putExtra("listcount", info.getCollectnum());
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                        }
                    }
                });
            } else {
                ((LoadingViewHolder) holder).animImage.setImageResource(R.drawable.transparent);
                ((LoadingViewHolder) holder).emptyText.setText("");
                ((LoadingViewHolder) holder).retryButton.setVisibility(View.GONE);
                ((LoadingViewHolder) holder).animImage.setVisibility(View.VISIBLE);
                ((LoadingViewHolder) holder).emptyText.setVisibility(View.VISIBLE);

                // The footer holder is recycled, so its image, text and retry state are reset
                // above before one of three states is applied here.
                if(!NetworkUtil.isNetworkAvailable(activity)) {
                    ((LoadingViewHolder) holder).animImage.setImageResource(R.drawable.sorry);
                    ((LoadingViewHolder) holder).emptyText.setText("无网络，请检查您的手机能否上网");
                    ((LoadingViewHolder) holder).retryButton.setVisibility(View.VISIBLE);
                    ((LoadingViewHolder) holder).retryButton.setOnClickListener(new ThrottleClickListener() {
                        @Override
                        public void onThrottledClick(View view) {
                            if(!NetworkUtil.isNetworkAvailable(activity)) {
                                ToastUtil.show("无网络，请检查您的手机能否上网");
                            } else {
                                showLoading();
                            }
                        }
                    });
                } else {
                    // With totalPages 3, a currentPage of 2 shows the loading text and 3 shows the
                    // end text. Because currentPage is incremented before the last page's task
                    // runs, the end text can show while that page is still loading.
                    if(currentPage < totalPages) {
                        ((LoadingViewHolder) holder).animImage.setImageResource(R.drawable.list_loading);
                        ((LoadingViewHolder) holder).animImage.setImageTintList(R.color.blue);
                        ((LoadingViewHolder) holder).emptyText.setText("正在努力加载中...");
                    } else {
                        ((LoadingViewHolder) holder).animImage.setImageResource(R.drawable.sorry);
                        ((LoadingViewHolder) holder).emptyText.setText("没有更多记录啦~");
                        ((LoadingViewHolder) holder).emptyText.setTextColor(ContextCompat.getColor(activity, R.color.bottom_text_dark));
                    }
                }
            }
        }

        /**
         * Holds the cover, title and collect-count views of one album cell from erge_list_item.
         */
        class StoryViewHolder extends RecyclerView.ViewHolder{
            private SimpleDraweeView coverView;
            private TextView titleView;
            private TextView countView;

            public StoryViewHolder(View itemView) {
                super(itemView);

                coverView = (SimpleDraweeView) itemView.findViewById(R.id.playlist_art);
                titleView = (TextView) itemView.findViewById(R.id.playlist_name);
                countView = (TextView) itemView.findViewById(R.id.playlist_listen_count);
            }
        }

        /**
         * Holds the image, text and retry button of the footer, reusing the loading layout.
         */
        class LoadingViewHolder extends RecyclerView.ViewHolder {
            private TextView emptyText;
            private TintImageView animImage;
            private TextView retryButton;

            public LoadingViewHolder(View itemView) {
                super(itemView);

                emptyText = (TextView) itemView.findViewById(R.id.anim_text);
                animImage = (TintImageView) itemView.findViewById(R.id.anim_image);
                retryButton = (TextView) itemView.findViewById(R.id.to_try);
            }
        }
    }

    /**
     * Fetches one further page of 20 and appends it to storyList on the UI thread. The totals and
     * currentPage are left unchanged.
     */
    class PageLoadTask extends AsyncTask<Void, Void, Void>{
        /**
         * The page number requested, given by the scroll listener after it increments currentPage.
         */
        private int page;
        private ArrayList<GedanInfo> pageStories = new ArrayList<GedanInfo>();

        public PageLoadTask(int page) {
            this.page =page;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Uses getJson directly and reads no "allpage" or "allnum", so only the items of this
            // page are taken.
            JsonObject resultObject = ApiClient.getJson(ApiUrls.getPlaylistUrl(page, 20, sortKey, keyword,0));
            if(resultObject != null) {
                JsonArray categories = ApiClient.content(resultObject);
                if(categories != null) {
                    int size = categories.size();
                    for(int i=0; i<size; i++){
                        GedanInfo category = MainApplication.getGson().fromJson(categories.get(i), GedanInfo.class);
                        pageStories.add(category);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Appends on the UI thread, then setStories with the same list calls
            // notifyDataSetChanged, which also rebinds the footer.
            storyList.addAll(pageStories);
            storyAdapter.setStories(storyList);
        }
    }
}
