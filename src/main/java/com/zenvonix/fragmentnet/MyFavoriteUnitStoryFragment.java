/*
 * Shows one user's favourites list, fetched from the server, and builds its views only once the
 * fragment is visible to the user. setupViews wires the controls and starts LoadSongsTask, which
 * fetches and parses the list off the main thread. Its updateUi then refills musicList, hands it
 * to a new MusicAdapter and swaps the loading view for the content view. The order toggle reverses
 * musicList in place. Clearing all and deleting single rows are offered only when the stored
 * mobile matches AdConfig's user id; other users get a per-row "more" menu instead. Row clicks and
 * "play all" load MusicPlayer's playlist and open PlayingActivity.
 */
package com.zenvonix.fragmentnet;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bilibili.magicasakura.widgets.TintImageView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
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
import com.zenvonix.fragment.AttachFragment;
import com.zenvonix.fragment.MoreFragment;
import com.zenvonix.info.MusicInfo;
import com.zenvonix.json.GeDanGeInfo;
import com.zenvonix.service.MusicPlayer;
import com.zenvonix.widget.DividerItemDecoration;
import com.zenvonix.widget.EmptyRecyclerView;
import com.zenvonix.widget.ThrottleClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MyFavoriteUnitStoryFragment extends AttachFragment {
    private MusicAdapter adapter;
    private LoadSongsTask loadTask;
    /**
     * Holds the last row bound by onBindViewHolder, which overwrites it on every bind, so it is
     * not tied to any one visible row.
     */
    private MusicInfo currentMusic;
    private View loadingView;
    private View contentView;
    private FrameLayout loadFrameLayout;
    private EmptyRecyclerView recyclerView;
    /**
     * Identifies whose favourites are shown. It is trimmed and compared with AdConfig.getUserId()
     * in several places to decide whether owner-only actions appear.
     */
    private String mobile = null;
    /**
     * After the first load this is the same list object the adapter displays, so reversing or
     * clearing it changes the adapter's rows too.
     */
    private ArrayList<MusicInfo> musicList=new ArrayList<MusicInfo>();
    /**
     * Written on the LoadSongsTask worker thread with the size of the server's "content" array.
     */
    private int songCount;
    private Handler handler;
    // 清空按钮,播放全部
    private TintImageView clearAllButton;
    private LinearLayout playAllLayout;
    private RelativeLayout emptyView;
    private TextView orderText;
    private TextView countText;//显示数量的文本View

    // 0顺序，1倒序
    private int sortDescending = 0;

    /**
     * Told which row a favourites menu removed.
     */
    public interface FavoriteRemoveCallback {
        void onRemove(int position);
    }

    /**
     * The mobile value goes into the arguments bundle rather than a field, so Android can hand it
     * back when it recreates the fragment. onCreateView reads it from there.
     */
    public static MyFavoriteUnitStoryFragment newInstance(String mobile) {
        MyFavoriteUnitStoryFragment fragment = new MyFavoriteUnitStoryFragment();
        Bundle args = new Bundle();
        args.putString("mobile", mobile);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        handler = HandlerFactory.create(activity);
        if (getArguments() != null) {
            mobile = getArguments().getString("mobile");
        }
        // This frame is a host that first holds the loading view and later the content view; both
        // are inflated with attachToRoot false and added to it explicitly.
        View view = inflater.inflate(R.layout.load_framelayout, container, false);
        loadFrameLayout = (FrameLayout) view.findViewById(R.id.loadframe);
        // The views are built here when the fragment is visible when its view is created, else by
        // setUserVisibleHint when it becomes visible.
        if(getUserVisibleHint())
        {
            setupViews();
        }
        return view;

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // setUserVisibleHint can be called before onCreateView, when loadFrameLayout is still
        // null. The contentView check keeps setupViews from running a second time once the views
        // exist.
        if (isVisibleToUser && loadFrameLayout != null && contentView == null) {
            setupViews();
        }
    }

    /**
     * Queues every displayed row, in the adapter's current order, and opens the player on the
     * first one. With no adapter or an empty list, size stays 0, firstSong stays null, and nothing
     * happens.
     */
    private void playAll() {
        HashMap<Long, MusicInfo> musicInfos = new HashMap<Long, MusicInfo>();
        int size = 0;
        if (adapter != null) {
            size = adapter.items.size();
        }
        long[] list = new long[size];
        MusicInfo firstSong = null;
        for (int i = 0; i < size; i++) {
            MusicInfo songInfo = adapter.items.get(i);
            list[i] = songInfo.songId;
            // The map is keyed by song id, so a repeated id keeps only its last MusicInfo, while
            // the id array still holds every occurrence.
            musicInfos.put(list[i], songInfo);
            if (i == 0) {
                firstSong = songInfo;
            }
        }
        if (firstSong != null) {
            // The playlist is set before PlayingActivity starts, so the activity finds the new
            // queue when it opens.
            MusicPlayer.setPlaylist(musicInfos, list);
            Intent intent = new Intent(activity, PlayingActivity.class);
            intent.putExtra("gid", firstSong.songId + "");
            intent.putExtra("sid", firstSong.albumId + "");
            intent.putExtra("pic", firstSong.pic);
            intent.putExtra("title", firstSong.title);
            intent.putExtra("mp3path", firstSong.path);
            intent.putExtra("durationString", firstSong.duration);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
        }

    }

    /**
     * The position comes from getAdapterPosition, which returns -1 (NO_POSITION) for a row that is
     * being removed, so -1 opens nothing.
     */
    private void playSongAt(List<MusicInfo> items, int position) {
        if (position > -1) {
            MusicInfo music = items.get(position);
            // The playlist is replaced by this one song only when nothing is loaded (id below 0),
            // or when a different positive id is loaded. If this song is already current, the
            // queue is kept and PlayingActivity just reopens it. A current id of exactly 0 matches
            // neither test, so the playlist is left as is.
            if (MusicPlayer.getCurrentAudioId() < 0 || (MusicPlayer.getCurrentAudioId() > 0 && music.songId != MusicPlayer.getCurrentAudioId())) {
                HashMap<Long, MusicInfo> musicInfos = new HashMap<Long, MusicInfo>();
                long[] list = new long[1];
                list[0] = music.songId;
                musicInfos.put(list[0], music);
                MusicPlayer.setPlaylist(musicInfos, list);
            }
            Intent intent = new Intent(activity, PlayingActivity.class);
            intent.putExtra("gid", music.songId + "");
            intent.putExtra("sid", music.albumId + "");
            intent.putExtra("pic", music.pic);
            intent.putExtra("title", music.title);
            intent.putExtra("mp3path", music.path);
            intent.putExtra("durationString", music.duration);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_no_anim);
        }

    }

    private void setupViews() {
        // contentView is not attached here. updateUi adds it to loadFrameLayout only after the
        // load finishes.
        contentView = LayoutInflater.from(activity).inflate(R.layout.fragment_myfavorite, loadFrameLayout, false);

        orderText = (TextView) contentView.findViewById(R.id.order);
        orderText.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Each tap flips the 0/1 flag and reverses the list in place, so two taps restore
                // the original order. Before the first load finishes the adapter is null, so only
                // the label and the flag change.
                if (sortDescending == 0) {
                    orderText.setText("倒序⬇");
                    sortDescending = 1;
                } else {
                    orderText.setText("顺序⬆");
                    sortDescending = 0;
                }
                if (adapter != null) {
                    Collections.reverse(musicList);
                    // setItems is passed the same list the adapter already holds, so the call
                    // mainly forces a full rebind after the reversal.
                    adapter.setItems(musicList);
                }
            }
        });
        countText = (TextView) contentView.findViewById(R.id.play_all_number);
        playAllLayout = (LinearLayout) contentView.findViewById(R.id.play_all_layout);
        playAllLayout.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (!NetworkUtil.isNetworkAvailable(activity)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                } else {
                    playAll();
                }
            }
        });
        clearAllButton = (TintImageView) contentView.findViewById(R.id.clear_all);
        String t_user;
        // Rows belong to the viewer only when the trimmed mobile equals the id AdConfig reports
        // after init. Otherwise the clear button is hidden, though its listener below is still
        // attached.
        t_user = StringUtil.trim(mobile);
        AdConfig.init(MainApplication.appContext);
        if (!t_user.equals(AdConfig.getUserId())) {
            clearAllButton.setVisibility(View.GONE);
        }
        clearAllButton.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (!NetworkUtil.isNetworkAvailable(activity)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                } else {
                    // Asks for confirmation, then sends the clear request off the main thread. The
                    // dialog is dismissed right after the task starts, without waiting for the
                    // reply.
                    AlertDialog confirmDialog = new AlertDialog.Builder(activity)
                            .setTitle("确定要清空吗?")
                            .setPositiveButton(activity.getString(R.string.sure), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int which) {
                                    new AsyncTask<Void, Object, String>() {
                                        @Override
                                        protected String doInBackground(Void... voids) {
                                            String url = ApiUrls.clearFavoritesUrl(mobile,0);
                                            return ApiClient.getString(url);
                                        }
                                        @Override
                                        protected void onPostExecute(String resultStr) {
                                            super.onPostExecute(resultStr);
                                            // Only a body of exactly "s" counts as success.
                                            // Clearing adapter.items first also empties musicList
                                            // while the two are the same object, and only then
                                            // does the adapter get a fresh empty list.
                                            if ("s".equals(resultStr)){
                                                if (adapter!=null){
                                                    if (adapter.items!=null) {
                                                        adapter.items.clear();
                                                    }
                                                    adapter.setItems(new ArrayList<MusicInfo>());
                                                }
                                                countText.setText("(共 0 个)");
                                            }
                                        }

                                    }.execute();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    // AlertDialog creates its buttons when it is shown, so getButton is styled
                    // after show(); before that it returns null.
                    confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
                    confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.dialogSureBg));
                    confirmDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18);
                    confirmDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.dialogCancelBg));
                }
            }
        });
        recyclerView = (EmptyRecyclerView) contentView.findViewById(R.id.my_recyclerview);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL, true);
        recyclerView.addItemDecoration(itemDecoration);
        emptyView = (RelativeLayout) contentView.findViewById(R.id.empty);
        // The empty placeholder is given to EmptyRecyclerView together with the list it belongs
        // to.
        recyclerView.setEmptyView(emptyView);
        loadSongs();
    }

    /**
     * Each call puts a new loading view on top of the frame and starts a new task, keeping only
     * the latest in loadTask. updateUi's removeAllViews clears all of them. Without a network only
     * a toast is shown, and no task runs to attach contentView.
     */
    private void loadSongs() {
        if (NetworkUtil.isNetworkAvailable(activity)) {
            loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, loadFrameLayout, false);
            loadFrameLayout.addView(loadingView);
            loadTask = new LoadSongsTask();
            loadTask.execute();
        } else {
            ToastUtil.show("无网络，请检查您的手机能否上网");
        }
    }
    @Override
      public void refreshList() {
          if (adapter != null) {
              adapter.notifyDataSetChanged();
          }
      }
      @Override
      public void reloadData() {
          String t_user="";
          t_user = StringUtil.trim(mobile);
          AdConfig.init(MainApplication.appContext);
          if (t_user.equals(AdConfig.getUserId())) {
              loadSongs();
          }
      }
    class LoadSongsTask extends AsyncTask<Void, Object, Boolean> {
        // The rows parsed off the main thread; updateUi puts them into musicList.
        private ArrayList<MusicInfo> rows;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            try {
                String url = ApiUrls.favoritesUrl(mobile);
                JsonObject jsonObject = ApiClient.getJson(url);
                // A missing "content" field, a null response or a non-numeric song id throws. The
                // exception is caught, so success stays false and rows keeps whatever rows were
                // added before the failure.
                JsonArray content = ApiClient.content(jsonObject);
                songCount = content.size();
                // A new list is filled on the worker thread, so the list the current adapter
                // displays is not touched; updateUi replaces musicList's items with it.
                rows = new ArrayList<MusicInfo>();
                for (int i = 0; i < songCount; i++) {
                    // Each array element goes through Gson into GeDanGeInfo and is then copied
                    // field by field into a MusicInfo. Song ids must parse as a long, while album
                    // ids are converted with StringUtil.toInt.
                    GeDanGeInfo geDanGeInfo = MainApplication.getGson().fromJson(content.get(i), GeDanGeInfo.class);
                    MusicInfo music = new MusicInfo();
                    music.songId = Long.parseLong(geDanGeInfo.getSong_id());
                    music.title = geDanGeInfo.getTitle();
                    music.albumName = geDanGeInfo.getAlbum_title();
                    music.isLocal = false;
                    music.albumId = StringUtil.toInt(geDanGeInfo.getAlbum_id());
                    music.lrc = geDanGeInfo.getLrc();
                    music.pic = geDanGeInfo.getPic();
                    music.path = geDanGeInfo.getPath();
                    music.duration = geDanGeInfo.getDuration();
                    music.playCount = geDanGeInfo.getPlaycount();
                    music.oprTime=geDanGeInfo.getOprtime();
                    rows.add(music);
                }
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return success;
        }

        /**
         * The success flag is not consulted. If rows was created, even partly filled after a parse
         * failure, it replaces musicList. If the failure came before rows was created, the old
         * contents stay. Either way the count, the new adapter and the content view are shown.
         */
        protected void updateUi(Boolean success) {
            if (rows != null) {
                // Clearing and refilling keeps the same list object that the order toggle and the
                // clear action work on, instead of swapping in a new reference.
                musicList.clear();
                musicList.addAll(rows);
            }
            countText.setText("(共 " + musicList.size() + " 个)");
            adapter = new MusicAdapter(activity, musicList);
            recyclerView.setAdapter(adapter);
            // Removing all children first drops every loading view and keeps contentView from
            // being added twice when data is reloaded.
            loadFrameLayout.removeAllViews();
            loadFrameLayout.addView(contentView);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            updateUi(success);
        }
    }

    class MusicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Activity activity;

        private Bitmap bitmap;
        private ImageSpan img;
        private SpannableString spanStr;
        private Bitmap bitMapPlayCount;
        private ImageSpan imgPlayCount;
        private SpannableString spanStrPlayCount;

        public ArrayList<MusicInfo> items;

        /**
         * The items list is kept by reference, not copied. Both icons are decoded once here, and
         * their spans are reused for every row.
         */
        public MusicAdapter(Activity activity, ArrayList<MusicInfo> items) {
            this.items = items;
            this.activity = activity;
            //   时长前面的图标
            bitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.mipmap.icon_show_time);
            img = new ImageSpan(this.activity, bitmap, ImageSpan.ALIGN_BOTTOM);
            String s = "icon";
            spanStr = new SpannableString(s);
            // The ImageSpan covers all four characters of the placeholder "icon", so the whole
            // placeholder is drawn as the icon and the duration text is appended after it.
            spanStr.setSpan(img, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            //  收听量前面的图标
            bitMapPlayCount = BitmapFactory.decodeResource(this.activity.getResources(), R.mipmap.icon_show_count);
            imgPlayCount = new ImageSpan(this.activity, bitMapPlayCount, ImageSpan.ALIGN_BOTTOM);
            spanStrPlayCount = new SpannableString(s);
            spanStrPlayCount.setSpan(imgPlayCount, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View contentView =  LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_my_detail_item, parent, false);
            return new MusicViewHolder(contentView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Shares the fragment's currentMusic field instead of a local variable, so each bind
            // overwrites it.
            currentMusic = items.get(position);
            ((MusicViewHolder) viewHolder).titleText.setText(currentMusic.title);
            if (StringUtil.isNotEmpty(currentMusic.albumName)) {
                ((MusicViewHolder) viewHolder).albumText.setText("所属专辑：" + currentMusic.albumName);
            } else {
                ((MusicViewHolder) viewHolder).albumText.setText("单集");
            }
            ((MusicViewHolder) viewHolder).durationText.setText(spanStr);
            ((MusicViewHolder) viewHolder).durationText.append(" " + currentMusic.duration);
            ((MusicViewHolder) viewHolder).playCountText.setText(spanStrPlayCount);
            // 超过一万时以万为单位显示
            int playCount=currentMusic.playCount;
            // Counts above 10000 are shown in units of 万 using integer division: 25999 gives "2万".
            // Exactly 10000 is not above the limit, so it is shown as "10000".
            if (playCount>10000){
                int wanCount=playCount/10000;
                ((MusicViewHolder) viewHolder).playCountText.append(" " + wanCount+"万");
            }else {
                ((MusicViewHolder) viewHolder).playCountText.append(" " + currentMusic.playCount);
            }
            ((MusicViewHolder) viewHolder).orderTimeText.setText(StringUtil.formatDate(currentMusic.oprTime));
            ((MusicViewHolder) viewHolder).coverImage.setImageURI(Uri.parse(currentMusic.pic));
            // The playing icon shows only on the row whose id matches the player's current audio
            // id. Its drawable depends on whether playback is running, and it is tinted blue.
            if (MusicPlayer.getCurrentAudioId() == currentMusic.songId) {
                ((MusicViewHolder) viewHolder).playingIcon.setVisibility(View.VISIBLE);
                if (MusicPlayer.isPlaying()) {
                    ((MusicViewHolder) viewHolder).playingIcon.setImageResource(R.drawable.list_loading);
                } else {
                    ((MusicViewHolder) viewHolder).playingIcon.setImageResource(R.drawable.loading1);
                }
                ((MusicViewHolder) viewHolder).playingIcon.setImageTintList(R.color.blue);
            } else {
                ((MusicViewHolder) viewHolder).playingIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        /**
         * The list is taken by reference, so later changes by the caller to it show up after the
         * next notify.
         */
        public void setItems(ArrayList<MusicInfo> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        public  class MusicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            protected TextView titleText;
            protected TextView albumText;
            TintImageView deleteButton;
            SimpleDraweeView coverImage;
            protected TextView durationText;
            protected TextView playCountText;
            TintImageView playingIcon;
            protected TextView orderTimeText;

            /**
             * Each holder chooses its button behaviour once, when it is created, by comparing the
             * trimmed mobile with AdConfig's user id. Non-owners get a "more" icon, and owners get
             * a delete action on the layout's own icon.
             */
            public MusicViewHolder(View itemView) {
                super(itemView);
                titleText = (TextView) itemView.findViewById(R.id.song_title);
                albumText = (TextView) itemView.findViewById(R.id.album_name);
                deleteButton = (TintImageView) itemView.findViewById(R.id.my_delete);
                String t_user="";
                t_user = StringUtil.trim(mobile);
                AdConfig.init(MainApplication.appContext);
                if (!t_user.equals(AdConfig.getUserId())){
                    deleteButton.setImageResource(R.drawable.list_icn_more);
                    deleteButton.setOnClickListener(new ThrottleClickListener() {
                        @Override
                        public void onThrottledClick(View view) {
                            // NO_POSITION is returned while the row is being removed or laid out,
                            // so a click in that window is ignored.
                            int position = getAdapterPosition();
                            if (position == RecyclerView.NO_POSITION) {
                                return;
                            }
                            // Opens the bottom "more" menu for this row's song in playlist mode.
                            // The activity must be an AppCompatActivity, since its support
                            // fragment manager hosts the menu.
                            MoreFragment.newInstance(items.get(position),MoreFragment.SHOW_TYPE_PLAYLIST).show(((AppCompatActivity)activity).getSupportFragmentManager(), "morefragment");
                        }
                    });
                }else {
                    deleteButton.setOnClickListener(new ThrottleClickListener() {
                        @Override
                        public void onThrottledClick(View view) {
                            if (!NetworkUtil.isNetworkAvailable(activity)) {
                                ToastUtil.show("无网络，请检查您的手机能否上网");
                            } else {
                                final int position = getAdapterPosition();
                                if (position > -1) {
                                    // The MusicInfo itself is captured, not just the position, so
                                    // the response handler can find the row again after other rows
                                    // have moved.
                                    final MusicInfo removed = items.get(position);
                                    final long songId = removed.songId;
                                    new AsyncTask<Void, Object, String>() {
                                        @Override
                                        protected String doInBackground(Void... voids) {
                                            // The song id is cast to int for the cancel URL.
                                            String url = ApiUrls.getFavoriteCancelUrl(mobile, (int) songId,0);
                                            return ApiClient.getString(url);
                                        }

                                        @Override
                                        protected void onPostExecute(String resultStr) {
                                            super.onPostExecute(resultStr);
                                            // Only a response body of exactly "s" counts as
                                            // success. A null or any other reply leaves the row
                                            // and the count unchanged.
                                            // The song is looked up again when the response
                                            // arrives, since an earlier delete may have moved it.
                                            int position = items.indexOf(removed);
                                            if ("s".equals(resultStr) && position > -1){
                                                items.remove(position);
                                                notifyItemRemoved(position);
                                                // Rows after the removed one shift up, so they are
                                                // rebound. Example: with 5 rows, deleting position 2
                                                // leaves 4, and since 2 is not 4, rows 2 and 3 are
                                                // notified. Deleting the last row skips this.
                                                if (position != items.size()) {
                                                    notifyItemRangeChanged(position, items.size() - position);
                                                }
                                                // update UI
                                                notifyDataSetChanged();
                                                // The count is taken from items after removal, so it
                                                // matches the rows left in the adapter.
                                                countText.setText("(共 " + items.size() + " 个)");
                                            }
                                        }

                                    }.execute();
                                }
                            }
                        }
                    });
                }

                coverImage = (SimpleDraweeView) itemView.findViewById(R.id.play_state);
                durationText = (TextView) itemView.findViewById(R.id.playlist_one_duraion_red);
                playCountText = (TextView) itemView.findViewById(R.id.playlist_listen_count_red);
                playingIcon = (TintImageView) itemView.findViewById(R.id.my_playing);
                orderTimeText = (TextView) itemView.findViewById(R.id.oprtime);
                // Forces the favourited-time field on, whatever visibility the shared item layout
                // gives it.
                orderTimeText.setVisibility(View.VISIBLE);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (!NetworkUtil.isNetworkAvailable(activity)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                } else {
                    // The position can be -1 while the row is being removed; playSongAt ignores
                    // that case.
                    playSongAt(items, getAdapterPosition());
                }
            }
        }


    }
}
