/*
 * Runs a paged search for the "key" argument and lists each result in a RecyclerView, followed by
 * one footer row that reports loading, the end of the list or a lost network. The list is built
 * only once the page is visible, either in onCreateView or later in setUserVisibleHint. initList
 * shows a loading view in loadFrame, and loadFirstPage then fetches page 1 of 20 items on a
 * background thread and turns each JSON item into a MusicInfo in the shared musicList. When
 * scrolling stops on the footer and pages remain, LoadMoreTask fetches the next page and appends
 * it to the same list. Tapping a row can set a one-song playlist and opens PlayingActivity, and
 * the row's menu opens MoreFragment for that item.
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
import android.widget.TextView;

import com.bilibili.magicasakura.widgets.TintImageView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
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
import com.zenvonix.util.StringUtil;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.fragment.AttachFragment;
import com.zenvonix.fragment.MoreFragment;
import com.zenvonix.info.MusicInfo;
import com.zenvonix.json.GeDanGeInfo;
import com.zenvonix.service.MusicPlayer;
import com.zenvonix.widget.DividerItemDecoration;
import com.zenvonix.widget.ThrottleClickListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 单集检索
 */
public class SearchUnitStoryFragment extends AttachFragment {

    /**
     * Created in initList; onScrolled asks it for the last visible row.
     */
    private LinearLayoutManager layoutManager;
    private StoryListAdapter adapter;
    /**
     * Refreshed on every scroll event and compared with the adapter's item count to tell when the
     * footer is on screen.
     */
    private int lastVisiblePosition;

    /**
     * Null until initList runs; setUserVisibleHint uses this to tell whether the list has been
     * built.
     */
    private View listContainer;
    /**
     * Holds exactly one child at a time: the loading view, the no-network view or listContainer.
     */
    private FrameLayout loadFrame;
    private View loadingView;
    private RecyclerView recyclerView;

    /**
     * One list shared by the first load, LoadMoreTask and the adapter, which holds this same
     * reference.
     */
    private ArrayList<MusicInfo> musicList = new ArrayList<>();
    private Handler handler;
    private TextView countText;
    private String category;
    /**
     * currentPage is the last page requested; totalPages comes from "allpage" in the first
     * response. Starting at 1 and 1, no further page is requested until a response raises
     * totalPages.
     */
    private int currentPage = 1, totalPages = 1, totalCount = 0;
    private String searchKey = null;

    public static SearchUnitStoryFragment newInstance(String key) {
        SearchUnitStoryFragment fragment = new SearchUnitStoryFragment();
        Bundle args = new Bundle();
        args.putString("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        category = "";
        handler = HandlerFactory.create(activity);

        View view = inflater.inflate(R.layout.load_framelayout, container, false);
        loadFrame = (FrameLayout) view.findViewById(R.id.loadframe);
        if (getArguments() != null) {
            searchKey = getArguments().getString("key");
        }

        // The page that is visible when its view is created builds its list at once.
        if (getUserVisibleHint()) {
            initList();
        }

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A page made while another tab showed builds its list the first time it is shown, once
        // onCreateView has set loadFrame.
        if (isVisibleToUser && listContainer == null && loadFrame != null) {
            initList();
        }
    }

    /**
     * 初始化view
     */
    private void initList() {
        // Inflated with loadFrame as the parent for layout params but not attached; onPostExecute
        // adds it once the first page arrives.
        listContainer = LayoutInflater.from(activity).inflate(R.layout.search_unitstory_list, loadFrame, false);

        recyclerView = (RecyclerView) listContainer.findViewById(R.id.unitstory_list_recyclerview);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true); // 确保尺寸固定
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The footer is always the last position, because the item count is items plus
                // one; for example, 20 items give a count of 21, and the footer sits at 20, so 20
                // + 1 == 21 means the footer is showing.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition + 1 == adapter.getItemCount()) {
                    // On the last page there is nothing to fetch; rebinding lets the footer show
                    // its end message.
                    if (currentPage >= totalPages) {
                        adapter.notifyDataSetChanged();
                    } else if (NetworkUtil.isNetworkAvailable(activity)) {
                        // currentPage is raised before the request. With totalPages 3, one stop on
                        // the footer asks for page 2 and a later one asks for page 3, after which
                        // the footer shows the end message.
                        LoadMoreTask task = new LoadMoreTask(++currentPage);
                        task.execute();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });
        countText = (TextView) listContainer.findViewById(R.id.unit_story_count);
        showLoading();
    }

    /**
     * Replaces whatever loadFrame shows with a fresh loading view and starts the first load; both
     * retry buttons come back here.
     */
    private void showLoading() {
        loadFrame.removeAllViews();
        loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, loadFrame, false);
        loadFrame.addView(loadingView);

        loadFirstPage();
    }

    private void loadFirstPage() {
        // Without a network, the loading view that showLoading just inflated is reused as an error
        // view: its image and text are swapped and its retry button is shown. It is removed and
        // re-added, so it stays loadFrame's only child.
        if (!NetworkUtil.isNetworkAvailable(activity)) {
            loadFrame.removeAllViews();
            ImageView imageView = (ImageView) loadingView.findViewById(R.id.anim_image);
            imageView.setImageResource(R.drawable.sorry);
            TextView textView = (TextView) loadingView.findViewById(R.id.anim_text);
            textView.setText("无网络，请检查您的手机能否上网");

            loadingView.findViewById(R.id.to_try).setVisibility(View.VISIBLE);
            // The retry checks the network again and only restarts through showLoading when it is
            // back, so every retry begins with a new loading view.
            loadingView.findViewById(R.id.to_try).setOnClickListener(new ThrottleClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    if(!NetworkUtil.isNetworkAvailable(activity)) {
                        ToastUtil.show("无网络，请检查您的手机能否上网");
                        return ;
                    }
                    showLoading();
                }
            });

            loadFrame.addView(loadingView);
            return;
        }

        // The list is cleared on the UI thread before the fetch, so a retry starts from empty and
        // from page 1. musicList is then filled on the background thread and read in onPostExecute.
        musicList.clear();
        currentPage = 1;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Requests page 1 at 20 items per page, the same page size that LoadMoreTask uses.
                String response = ApiClient.getString(ApiUrls.getStoryListUrl(1, 20, category, searchKey));
                if (response != null) {
                    JsonObject root = new JsonParser().parse(response).getAsJsonObject();
                    // totalPages and totalCount change only when the response has "allpage";
                    // otherwise they keep their old values and the list stays empty. "allnum" is
                    // read whenever "allpage" is present.
                    if (root != null && root.has("allpage")) {
                        totalPages = root.get("allpage").getAsInt();
                        totalCount = root.get("allnum").getAsInt();

                        JsonArray items = ApiClient.content(root);
                        if (items != null) {
                            int size = items.size();
                            for (int i = 0; i < size; i++) {
                                GeDanGeInfo info = MainApplication.getGson().fromJson(items.get(i), GeDanGeInfo.class);
                                MusicInfo music = new MusicInfo();
                                // A song id that is not a number makes Long.parseLong throw
                                // NumberFormatException on the background thread.
                                music.songId = Long.parseLong(info.getSong_id());
                                music.title = info.getTitle();
                                music.favorited = false;
                                music.albumId = StringUtil.toInt(info.getAlbum_id());
                                music.albumName = info.getAlbum_title();
                                music.lrc = info.getLrc();
                                music.pic = info.getPic();
                                music.path = info.getPath();
                                music.duration = info.getDuration();
                                music.playCount = info.getPlaycount();
                                musicList.add(music);
                            }
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The divider is added only when there are results, so an empty search shows just
                // the footer, and only once, since a retry loads into the same list.
                if (musicList.size() > 0 && recyclerView.getItemDecorationCount() == 0) {
                    DividerItemDecoration dividerItem = new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL, false);
                    recyclerView.addItemDecoration(dividerItem);
                }
                // A new adapter is built around the musicList reference itself, so the pages
                // LoadMoreTask appends later show up through the same adapter.
                adapter = new StoryListAdapter(musicList);
                recyclerView.setAdapter(adapter);
                loadFrame.removeAllViews();
                loadFrame.addView(listContainer);
                // Shows the total from "allnum", not the number of rows loaded so far.
                countText.setText("搜索 \"" + searchKey + "\"，共找到 " + totalCount + " 个单集");
            }
        }.execute();

    }

    @Override
    public void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Positions 0 to items.size() - 1 are result rows, and position items.size() is the footer.
     * The two icon spans are built once in the constructor and shared by every row.
     */
    class StoryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private int typeItem = 0, typeLoading = 1;
        private ArrayList<MusicInfo> items;
        private ImageRequest imageRequest;
        private PipelineDraweeControllerBuilder builder;
        private DraweeController controller;
        private ImageSpan timeSpan, countSpan;
        private SpannableString timeText, countLabel;
        private Bitmap timeIcon, countIcon;

        public StoryListAdapter(ArrayList<MusicInfo> items) {
            this.items = items;

            timeIcon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.icon_show_time);
            timeSpan = new ImageSpan(activity, timeIcon, ImageSpan.ALIGN_BOTTOM);
            // The four placeholder characters are fully covered by the ImageSpan, so the bitmap is
            // drawn in their place.
            timeText = new SpannableString("icon");
            timeText.setSpan(timeSpan, 0, "icon".length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

            countIcon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.icon_show_count);
            countSpan = new ImageSpan(activity, countIcon, ImageSpan.ALIGN_BOTTOM);
            countLabel = new SpannableString("icon");
            countLabel.setSpan(countSpan, 0, "icon".length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /**
         * LoadMoreTask passes in the same list it already holds, so this call amounts to a full
         * rebind after an append.
         */
        public void setItems(ArrayList<MusicInfo> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Any position past the last item maps to the footer type.
            return position >= items.size() ? typeLoading : typeItem;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return viewType == typeItem ? new StoryItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_search_unitstory_item, parent, false))
                    : new LoadingHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof StoryItemHolder) {
                MusicInfo music = items.get(position);
                // Each bind builds a new request that decodes the cover at 220 by 120, and passes
                // in the view's old controller so the drawee can reuse it.
                imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(music.pic))
                        .setResizeOptions(new ResizeOptions(220, 120)).build();
                builder = Fresco.newDraweeControllerBuilder();
                builder.setOldController(((StoryItemHolder) holder).cover.getController());
                builder.setImageRequest(imageRequest);
                controller = builder.build();
                ((StoryItemHolder) holder).cover.setController(controller);

                ((StoryItemHolder) holder).titleView.setText(music.title);

                if (StringUtil.isNotEmpty(music.albumName)) {
                    ((StoryItemHolder) holder).albumView.setText("所属专辑：" + music.albumName);
                } else {
                    ((StoryItemHolder) holder).albumView.setText("单集");
                }

                ((StoryItemHolder) holder).durationView.setText(timeText);
                String duration = music.duration;
                ((StoryItemHolder) holder).durationView.append(" " + duration);

                ((StoryItemHolder) holder).playCountView.setText(countLabel);
                int playCount = music.playCount;
                // Counts above 10000 are shown in units of 万 using integer division, so 25678
                // shows as "2万"; exactly 10000 shows as the plain number.
                if (playCount > 10000) {
                    ((StoryItemHolder) holder).playCountView.append(" " + playCount / 10000 + "万");
                } else {
                    ((StoryItemHolder) holder).playCountView.append(" " + music.playCount);
                }

                // Only the row whose songId matches the player's current audio id gets the marker,
                // with one image while playing and another while paused, both tinted blue.
                if (MusicPlayer.getCurrentAudioId() == music.songId) {
                    ((StoryItemHolder) holder).playingIcon.setVisibility(View.VISIBLE);
                    if (MusicPlayer.isPlaying()) {
                        ((StoryItemHolder) holder).playingIcon.setImageResource(R.drawable.list_loading);
                    } else {
                        ((StoryItemHolder) holder).playingIcon.setImageResource(R.drawable.loading1);
                    }
                    ((StoryItemHolder) holder).playingIcon.setImageTintList(R.color.blue);
                } else {
                    ((StoryItemHolder) holder).playingIcon.setVisibility(View.GONE);
                }
            } else {
                ((LoadingHolder) holder).statusImage.setImageResource(R.drawable.transparent);
                ((LoadingHolder) holder).messageView.setText(""); //重置，初始化
                ((LoadingHolder) holder).retryView.setVisibility(View.GONE);
                ((LoadingHolder) holder).statusImage.setVisibility(View.VISIBLE);
                ((LoadingHolder) holder).messageView.setVisibility(View.VISIBLE);

                // The no-network state is checked first; otherwise the footer shows loading while
                // pages remain, and the end message when none remain.
                if (!NetworkUtil.isNetworkAvailable(activity)) {
                    ((LoadingHolder) holder).statusImage.setImageResource(R.drawable.sorry);
                    ((LoadingHolder) holder).messageView.setText("无网络，请检查您的手机能否上网");

                    ((LoadingHolder) holder).retryView.setVisibility(View.VISIBLE);
                    ((LoadingHolder) holder).retryView.setOnClickListener(new ThrottleClickListener() {
                        @Override
                        public void onThrottledClick(View view) {
                            if(!NetworkUtil.isNetworkAvailable(activity)) {
                                ToastUtil.show("无网络，请检查您的手机能否上网");
                                return ;
                            }
                            showLoading();
                        }
                    });
                } else if (currentPage < totalPages) {
                    ((LoadingHolder) holder).statusImage.setImageResource(R.drawable.list_loading);
                    ((LoadingHolder) holder).statusImage.setImageTintList(R.color.blue);
                    ((LoadingHolder) holder).messageView.setText("正在努力加载中...");
                } else {
                    ((LoadingHolder) holder).statusImage.setImageResource(R.drawable.sorry);
                    ((LoadingHolder) holder).messageView.setText("没有更多记录啦~");
                    ((LoadingHolder) holder).messageView.setTextColor(ContextCompat.getColor(activity, R.color.bottom_text_dark));
                }
            }
        }

        @Override
        public int getItemCount() {
            // Adds one for the footer, so an empty result list still shows a footer and only a
            // null list shows nothing.
            return items == null ? 0 : items.size() + 1;
        }

        class StoryItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private SimpleDraweeView cover;
            private TextView titleView, albumView, durationView, playCountView;

            TintImageView playingIcon;
            LinearLayout menuLayout;

            public StoryItemHolder(View itemView) {
                super(itemView);
                cover = (SimpleDraweeView) itemView.findViewById(R.id.playlist_art);
                titleView = (TextView) itemView.findViewById(R.id.playlist_name);
                albumView = (TextView) itemView.findViewById(R.id.album_name);
                durationView = (TextView) itemView.findViewById(R.id.playlist_one_duraion);
                playCountView = (TextView) itemView.findViewById(R.id.playlist_listen_count);
                playingIcon = (TintImageView) itemView.findViewById(R.id.my_playing);
                menuLayout = (LinearLayout) itemView.findViewById(R.id.popup_menu_layout);
                menuLayout.setOnClickListener(new ThrottleClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        int position = getAdapterPosition();
                        // NO_POSITION means the row is no longer bound to an item, so there is
                        // nothing to show a menu for.
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // Passes the tapped MusicInfo to MoreFragment, shown as a dialog under the
                        // tag "morefragment".
                        MoreFragment dialog = MoreFragment.newInstance(items.get(position), MoreFragment.SHOW_TYPE_PLAYLIST);
                        dialog.show(((AppCompatActivity) activity).getSupportFragmentManager(), "morefragment");
                    }
                });
                itemView.setOnClickListener(this);
            }

            private void playSong() {
                // getAdapterPosition returns -1 (NO_POSITION) when the row has no item, so such
                // taps do nothing.
                if (getAdapterPosition() > -1) {
                    MusicInfo songInfo = items.get(getAdapterPosition());
                    // if we're playing nothing (never played or stopped) or the song we're playing is not in
                    // the current playlist, we set the correct playlist.
                    if((MusicPlayer.getCurrentAudioId() < 0)
                            || (MusicPlayer.getCurrentAudioId() > 0
                            && songInfo.songId != MusicPlayer.getCurrentAudioId())) {
                        // The new playlist holds just this song, keyed by its songId, with that id
                        // as the only entry in the order array.
                        HashMap<Long, MusicInfo> songMap = new HashMap<>();
                        long []gids = new long[1];
                        gids[0] = songInfo.songId;
                        // Use Song_id to represent the song
                        songMap.put(gids[0], songInfo);
                        MusicPlayer.setPlaylist(songMap, gids);
                    }

                    // Every extra is passed as a string; the two ids are turned into text by
                    // concatenating them with an empty string.
                    Intent intent = new Intent(activity, PlayingActivity.class);
                    intent.putExtra("gid", "" + songInfo.songId);// Song_id
                    intent.putExtra("sid", "" + songInfo.albumId);// Album_id
                    intent.putExtra("pic", songInfo.pic);
                    intent.putExtra("title", songInfo.title);
                    intent.putExtra("mp3path", songInfo.path);
                    intent.putExtra("durationString", songInfo.duration);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                }
            }

            @Override
            public void onClick(View view) {
                // Playback needs the network, so a tap made offline only shows a toast.
                if(!NetworkUtil.isNetworkAvailable(activity)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                    return ;
                }
                playSong();
            }
        }

        /**
         * Wraps the same loading layout that loadFrame shows, and looks up the same image, text
         * and retry ids.
         */
        class LoadingHolder extends RecyclerView.ViewHolder {
            private TextView messageView;
            private TintImageView statusImage;
            private TextView retryView;

            public LoadingHolder(View itemView) {
                super(itemView);
                messageView = (TextView) itemView.findViewById(R.id.anim_text);
                statusImage = (TintImageView) itemView.findViewById(R.id.anim_image);
                retryView = (TextView) itemView.findViewById(R.id.to_try);
            }
        }
    }

    /**
     * Reads the next page in the background, then appends it to musicList on the UI thread and
     * hands the same list back to the adapter. The raw params are unused.
     */
    class LoadMoreTask extends AsyncTask {
        /**
         * The page to fetch, fixed when the task is created; the scroll listener passes in the
         * already raised currentPage.
         */
        private int page;
        private ArrayList<MusicInfo> pageItems = new ArrayList<>();

        public LoadMoreTask(int page) {
            this.page = page;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Reads the page with getJson and does not touch totalPages or totalCount, so those
            // keep the values from the first page.
            JsonObject root = ApiClient.getJson(ApiUrls.getStoryListUrl(page, 20, category, searchKey));
            if (root != null) {
                JsonArray items = ApiClient.content(root);
                if (items != null) {
                    int size = items.size();
                    for (int i = 0; i < size; i++) {
                        GeDanGeInfo info = MainApplication.getGson().fromJson(items.get(i), GeDanGeInfo.class);
                        MusicInfo music = new MusicInfo();
                        music.songId = Long.parseLong(info.getSong_id());
                        music.title = info.getTitle();
                        music.favorited = false;
                        music.albumId = StringUtil.toInt(info.getAlbum_id());
                        music.albumName = info.getAlbum_title();
                        music.lrc = info.getLrc();
                        music.pic = info.getPic();
                        music.path = info.getPath();
                        music.duration = info.getDuration();
                        music.playCount = info.getPlaycount();
                        pageItems.add(music);
                    }
                }
            }
            // When the response is null or has no items, pageItems stays empty, nothing is
            // appended, and the rebind only refreshes the footer.
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            musicList.addAll(pageItems);
            adapter.setItems(musicList);
        }
    }
}
