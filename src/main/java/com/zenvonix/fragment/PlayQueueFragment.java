/*
 * Shows the current play queue as a frameless dialog pinned to the bottom of the screen, with a
 * header for play mode, count and clear-all, a song list, and an optional banner ad. onCreateView
 * shows a loading view first, then a background task builds musicList from the player's id-to-info
 * map in queue order. Its completion handler runs on the main thread: it installs
 * PlayQueueAdapter, swaps in the real content, sizes the window and starts the banner. The adapter
 * keeps the same list object as the fragment, so a row deleted in the adapter also changes the
 * count used by resizeDialog and the header. Rows are redrawn when the player broadcasts a track
 * or state change, or when updatePlayState is called.
 */
package com.zenvonix.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bilibili.magicasakura.widgets.TintImageView;
import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.handler.HandlerFactory;
import com.zenvonix.activity.BaseActivity;
import com.zenvonix.activity.FragmentCallback;
import com.zenvonix.util.AdConfig;
import com.zenvonix.util.StorageUtil;
import com.zenvonix.info.MusicInfo;
import com.zenvonix.provider.LocalMusicProvider;
import com.zenvonix.service.MediaService;
import com.zenvonix.service.MusicPlayer;
import com.zenvonix.widget.DividerItemDecoration;
import com.zenvonix.widget.ThrottleClickListener;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Of the FragmentCallback methods, only updatePlayState does work; the other callbacks are empty.
 */
public class PlayQueueFragment extends AttachDialogFragment implements FragmentCallback {
    private PlayQueueAdapter queueAdapter;

    private LinearLayout topAdLayout;
    private TextView playListNumber;
    private LinearLayout playingModeLayout;
    private TintImageView playingModeIcon;
    private TintImageView clearAllButton;
    private TextView cancelButton;
    /**
     * Number of queue entries shown in the header label. It is set after loading and after each
     * single-row delete, and stays 0 if the queue is empty.
     */
    private int playCount;
    private RecyclerView playList;
    private LinearLayoutManager layoutManager;
    private DividerItemDecoration itemDecoration;
    /**
     * Holds the row most recently bound by onBindViewHolder and is only read within that same
     * bind.
     */
    private MusicInfo currentMusic;

    /**
     * Both fields stay null until the background load runs, and musicList stays null when the
     * player's map is null or empty.
     */
    private HashMap<Long, MusicInfo> musicMap = null;
    private ArrayList<MusicInfo> musicList = null;

    private FrameLayout loadingContainer;
    private View fragmentView;
    private View loadingView;

    /**
     * Persisted copy of the queue, cleared or trimmed each time the player's queue is cleared or
     * trimmed here.
     */
    private LocalMusicProvider playQueueStore;

    private Handler handler;

    /**
     * The store and handler are obtained here because onCreateView and the row click listener use
     * them later.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.CustomDatePickerDialog);
        playQueueStore = LocalMusicProvider.getInstance(activity);
        handler = HandlerFactory.create(activity);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Redraws every row on a track change or play state change, so the highlighted row and its
     * playing or paused icon follow the player.
     */
    private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("com.zenvonix.change_music") || action.equals("com.zenvonix.playstatechanged")) {
                if(queueAdapter != null) {
                    queueAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * The receiver is registered here on each resume and unregistered only in onDestroy.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter playbackFilter = new IntentFilter();
        playbackFilter.addAction("com.zenvonix.change_music");
        playbackFilter.addAction("com.zenvonix.playstatechanged");
        activity.registerReceiver(playbackReceiver, playbackFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //无标题栏
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Bottom gravity together with the width set in resizeDialog makes the dialog a full-width
        // sheet along the bottom edge.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER;
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setAttributes(params);
        // 获的窗口焦点外部可以取消
        getDialog().setCanceledOnTouchOutside(true);
        // The real content is inflated but not attached yet, so only the loading view is visible
        // until the background load finishes.
        View rootView = inflater.inflate(R.layout.load_framelayout, container, false);
        loadingContainer = (FrameLayout) rootView.findViewById(R.id.loadframe);
        fragmentView = LayoutInflater.from(activity).inflate(R.layout.fragment_queue, loadingContainer, false);
        topAdLayout = (LinearLayout) fragmentView.findViewById(R.id.top_ad_layout);
        playingModeLayout = (LinearLayout) fragmentView.findViewById(R.id.playing_mode_layout);
        // Tapping the mode row cycles the player's mode, then redraws the header using the
        // existing count and broadcasts the change to other listeners.
        playingModeLayout.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {
                MusicPlayer.togglePlayMode();
                updatePlayModeText(playCount);
                activity.sendBroadcast(new Intent("com.zenvonix.playmodechanged"));
            }
        });
        playListNumber = (TextView) fragmentView.findViewById(R.id.play_list_number);
        playingModeIcon = (TintImageView) fragmentView.findViewById(R.id.playing_mode);
        clearAllButton = (TintImageView) fragmentView.findViewById(R.id.playlist_clear_all);
        clearAllButton.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // On confirm, clears the in-memory queue, stops playback, sends the service its
                // stop action, empties the persisted queue, then closes the sheet.
                AlertDialog alertDialog = new AlertDialog.Builder(activity).setTitle("确定要清空播放列表吗?").setPositiveButton(activity.getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MusicPlayer.clearQueue();
                        MusicPlayer.stop();
                        Intent intent = new Intent(activity, MediaService.class);
                        intent.setAction("com.zenvonix.stop");
                        activity.startService(intent);
                        playQueueStore.deleteAll();
                        if(queueAdapter != null) {
                            queueAdapter.notifyDataSetChanged();
                        }
                        dismiss();
                    }
                }).setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                        .show();
                // Styling must come after show(), because AlertDialog only creates its buttons
                // once the dialog is shown.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18f);
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.dialogSureBg));
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18f);
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.dialogCancelBg));
            }
        });
        cancelButton = (TextView) fragmentView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {
                dismiss();
            }
        });
        playList = (RecyclerView) fragmentView.findViewById(R.id.play_list);
        layoutManager = new LinearLayoutManager(activity);
        playList.setLayoutManager(layoutManager);
        playList.setHasFixedSize(true);
        loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, loadingContainer, false);
        loadingContainer.addView(loadingView);

        // Runs on the thread-pool executor, so the load does not wait behind other tasks on the
        // default serial executor.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return loadMusicList((Void[]) objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                applyMusicList((String) o);
            }

            // Builds the list in queue order by looking up each id. An id missing from the map
            // adds a null entry; for queue [7, 3] with only 3 in the map the list is [null,
            // info3]. The returned value is always null and is ignored.
            protected String loadMusicList(Void... voids) {
                musicMap = MusicPlayer.getPlayInfos();
                if(musicMap != null && musicMap.size() > 0) {
                    long[] musicIds = MusicPlayer.getQueue();
                    int len = musicIds.length;
                    musicList = new ArrayList<MusicInfo>();
                    for (int i = 0; i < len; i++) {
                        musicList.add(musicMap.get(musicIds[i]));
                    }
                }
                return null;
            }

            // Runs on the main thread. With an empty or missing list it skips the adapter and
            // header, but it still shows the content and sizes the window.
            protected void applyMusicList(String result) {
                //界面展示
                if(musicList != null && musicList.size() > 0) {
                    queueAdapter = new PlayQueueAdapter(musicList);
                    playList.setAdapter(queueAdapter);
                    // The divider is added only here, once per view creation, so it is never
                    // stacked twice.
                    itemDecoration = new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL, true);
                    playList.addItemDecoration(itemDecoration);
                    playCount = musicList.size();
                    updatePlayModeText(playCount);
                    // Scrolls to each row whose id matches the current track and skips null
                    // entries. If an id appears twice, the last matching row is the one left in
                    // view.
                    for (int i = 0; i < musicList.size(); i++) {
                        MusicInfo musicInfo = musicList.get(i);
                        if (musicInfo != null && MusicPlayer.getCurrentAudioId() == musicInfo.songId) {
                            playList.scrollToPosition(i);
                        }
                    }
                }
                loadingContainer.removeAllViews();
                loadingContainer.addView(fragmentView);
                // The first resize uses the no-ad height; when the banner arrives, onADReceive
                // resizes again to make room for it.
                resizeDialog();
                loadBannerAd();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

        return rootView;
    }

    /**
     * Called after loading, after a mode toggle and after a delete. The count goes inside the
     * full-width parentheses, so 12 songs in loop mode reads as the loop label followed by "（12）".
     */
    private void updatePlayModeText(int playCount) {
        // The shuffle, single and loop modes show sequential play, repeat one and list loop. Any
        // other value leaves the icon and label as they were.
        switch (MusicPlayer.getPlayMode()) {
            case MediaService.MODE_SHUFFLE:
                playingModeIcon.setImageResource(R.drawable.play_queen_shuffle);
                playingModeIcon.setImageTintList(R.color.blue);
                playListNumber.setText("顺序播放（" + playCount + "）");
                break;
            case MediaService.MODE_SINGLE:
                playingModeIcon.setImageResource(R.drawable.play_queen_one);
                playingModeIcon.setImageTintList(R.color.blue);
                playListNumber.setText("单曲循环（" + playCount + "）");
                break;
            case MediaService.MODE_LOOP:
                playingModeIcon.setImageResource(R.drawable.play_queen_loop);
                playingModeIcon.setImageTintList(R.color.blue);
                playListNumber.setText("列表循环（" + playCount + "）");
                break;
        }
    }

    private UnifiedBannerView bannerView;
    private boolean adShown;

    /**
     * Shares its list with the fragment and uses one view type for every row.
     */
    class PlayQueueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<MusicInfo> musicList;
        private Bitmap timeIcon;
        private SpannableString timePrefix;
        private Bitmap countIcon;
        private SpannableString countPrefix;
        private int viewType = 1;

        public PlayQueueAdapter(ArrayList<MusicInfo> musicList) {
            this.musicList = musicList;
            // Each prefix is the four-character text "icon" with an image span covering indices 0
            // to 4. The bound text therefore shows the icon in place of the letters, followed by
            // the appended value. Both prefixes are built once and reused by every row.
            timeIcon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.icon_show_time);
            ImageSpan imageSpan = new ImageSpan(activity, timeIcon, ImageSpan.ALIGN_BOTTOM);
            timePrefix = new SpannableString("icon");
            timePrefix.setSpan(imageSpan, 0, 4, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            countIcon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.icon_show_count);
            ImageSpan countImageSpan = new ImageSpan(activity, countIcon, ImageSpan.ALIGN_BOTTOM);
            countPrefix = new SpannableString("icon");
            countPrefix.setSpan(countImageSpan, 0, 4, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /**
         * Only swaps the list reference; the caller must notify the adapter for rows to change.
         */
        public void setMusicList(ArrayList<MusicInfo> musicList) {
            this.musicList = musicList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PlayQueueViewHolder(LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.fragment_playqueue_item, parent, false));
        }

        @Override
        public int getItemViewType(int position) {
            return this.viewType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if(holder instanceof PlayQueueViewHolder) {
                currentMusic = musicList.get(position);
                ((PlayQueueViewHolder)holder).musicNameText.setText(musicList.get(position).title);
                ((PlayQueueViewHolder)holder).durationText.setText(timePrefix);
                String duration = musicList.get(position).duration;
                ((PlayQueueViewHolder)holder).durationText.append(" " + duration);
                ((PlayQueueViewHolder)holder).listenCountText.setText(countPrefix);
                int count = musicList.get(position).playCount;
                // Counts above 10000 are shown in units of 万 using integer division, so 25678
                // becomes "2万". A count of exactly 10000 is still shown in full.
                if(count > 10000) {
                    int wanCount = count/10000;
                    ((PlayQueueViewHolder)holder).listenCountText.append(" " + wanCount + "万");
                } else {
                    ((PlayQueueViewHolder)holder).listenCountText.append(" " + musicList.get(position).playCount);
                }
                // Both branches set visibility, icon or number, and title colour, because recycled
                // holders keep whatever the previous row set. Non-current rows show a 1-based
                // number, so position 0 shows "1".
                if(MusicPlayer.getCurrentAudioId() == currentMusic.songId) {
                    ((PlayQueueViewHolder)holder).trackNumberText.setVisibility(View.GONE);
                    ((PlayQueueViewHolder)holder).playStateIcon.setVisibility(View.VISIBLE);
                    // An animated drawable is used while the track plays and a static one while it
                    // is paused.
                    if(MusicPlayer.isPlaying()) {
                        ((PlayQueueViewHolder)holder).playStateIcon.setImageResource(R.drawable.list_loading);
                    } else {
                        ((PlayQueueViewHolder)holder).playStateIcon.setImageResource(R.drawable.loading1);
                    }
                    ((PlayQueueViewHolder)holder).playStateIcon.setImageTintList(R.color.blue);
                    ((PlayQueueViewHolder)holder).musicNameText.setTextColor(ContextCompat.getColor(activity, R.color.text_color_red));
                }else{
                    ((PlayQueueViewHolder)holder).playStateIcon.setVisibility(View.GONE);
                    ((PlayQueueViewHolder)holder).trackNumberText.setVisibility(View.VISIBLE);
                    ((PlayQueueViewHolder)holder).trackNumberText.setText(position+1+"");
                    ((PlayQueueViewHolder)holder).musicNameText.setTextColor(ContextCompat.getColor(activity, R.color.text_color));
                }
            }
        }

        @Override
        public int getItemCount() {
            return null == musicList ? 0 : musicList.size();
        }

        class PlayQueueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TintImageView playStateIcon;
            TextView trackNumberText;
            ImageView deleteButton;
            ImageView moreButton;
            TextView musicNameText;
            TextView durationText;
            TextView listenCountText;

            public PlayQueueViewHolder(View itemView) {
                super(itemView);
                playStateIcon = (TintImageView) itemView.findViewById(R.id.play_state);
                trackNumberText = (TextView) itemView.findViewById(R.id.trackNumber);
                deleteButton = (ImageView) itemView.findViewById(R.id.play_list_delete);
                moreButton = (ImageView) itemView.findViewById(R.id.popup_menu);
                musicNameText = (TextView) itemView.findViewById(R.id.play_list_musicname);
                durationText = (TextView) itemView.findViewById(R.id.playlist_one_duraion_red);
                listenCountText = (TextView) itemView.findViewById(R.id.playlist_listen_count_red);
                itemView.setOnClickListener(this);
                // Deleting the only remaining row works like clear-all: it stops the player,
                // empties both queues and closes the sheet.
                deleteButton.setOnClickListener(new ThrottleClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        if(musicList.size() == 1) {
                            MusicPlayer.clearQueue();
                            MusicPlayer.stop();
                            Intent intent = new Intent(activity, MediaService.class);
                            intent.setAction("com.zenvonix.stop");
                            activity.startService(intent);
                            playQueueStore.deleteAll();
                            notifyDataSetChanged();
                            dismiss();
                        } else {
                            // The position is -1 while the row is being removed or re-laid out,
                            // and such a tap is ignored.
                            int adapterPosition = getAdapterPosition();
                            if (adapterPosition > -1) {
                                long oldPlayingMusicId = musicList.get(adapterPosition).songId;
                                musicList.remove(adapterPosition);
                                notifyItemRemoved(adapterPosition);
                                // Rows after the removed one move up, so they are rebound to
                                // refresh their numbers. Removing index 1 of 5 leaves size 4 and
                                // rebinds indices 1 to 3. Removing the last row leaves nothing
                                // after it.
                                if (adapterPosition != musicList.size()) {
                                    notifyItemRangeChanged(adapterPosition, musicList.size() - adapterPosition);
                                }
                                // The player and the persisted store are each trimmed by song id,
                                // not by position.
                                MusicPlayer.removeTrack(oldPlayingMusicId);
                                playQueueStore.delete(oldPlayingMusicId);
                                notifyDataSetChanged();
                                playCount = musicList.size();
                                updatePlayModeText(playCount);
                                // Playback skips forward only when the deleted song was the one
                                // playing, compared by the id saved before removal.
                                if (MusicPlayer.isPlaying() && MusicPlayer.getCurrentAudioId() == oldPlayingMusicId) {
                                    MusicPlayer.next();
                                }
                                // Shrinks the window once five or fewer rows remain; above five
                                // the height stays capped.
                                resizeDialog();
                            }
                        }
                    }
                });
                moreButton.setOnClickListener(new ThrottleClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        // A tap during a layout pass can report NO_POSITION, which would otherwise
                        // index the list with -1.
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        MoreFragment.newInstance(musicList.get(position), MoreFragment.SHOW_TYPE_DETAIL).show(((AppCompatActivity) activity).getSupportFragmentManager(), "morefragment");
                    }
                });
            }

            @Override
            public void onClick(View v) {
                // Playback switches 70 ms after the tap. The position is read inside the runnable,
                // so it reflects the row's place when the runnable runs.
                handler.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        int position = getAdapterPosition();
                        if(position >= 0) {
                            MusicPlayer.setQueuePosition(position);
                        }
                    }
                }, 70);
            }
        }
    }

    /**
     * Reads the ad setting on every call. An existing banner is detached and destroyed before a
     * new one is created, so at most one banner is ever attached to the header.
     */
    private void loadBannerAd() {
        AdConfig.init(MainApplication.appContext);
        if(AdConfig.isAdEnabled()) {
            if(bannerView != null) {
                topAdLayout.removeView(bannerView);
                bannerView.destroy();
            }
            bannerView = new UnifiedBannerView(activity, activity.getResources().getString(R.string.gdt_appid),
                    activity.getResources().getString(R.string.gdt_playing_queue),
                    new UnifiedBannerADListener() {
                        @Override
                        public void onNoAD(AdError error) {

                        }

                        @Override
                        public void onADReceive() {
                            // adShown switches resizeDialog to its taller fixed part, and
                            // onADClosed switches it back.
                            adShown = true;
                            topAdLayout.setVisibility(View.VISIBLE);
                            resizeDialog();
                        }

                        @Override
                        public void onADExposure() {

                        }

                        @Override
                        public void onADClosed() {
                            adShown = false;
                            topAdLayout.setVisibility(View.GONE);
                            resizeDialog();
                        }

                        @Override
                        public void onADClicked() {

                        }

                        @Override
                        public void onADLeftApplication() {

                        }

                        @Override
                        public void onADOpenOverlay() {

                        }

                        @Override
                        public void onADCloseOverlay() {

                        }
                    });
            // The cast requires the host activity to be a BaseActivity, which supplies the
            // banner's layout params.
            topAdLayout.addView(bannerView, ((BaseActivity) activity).createCoverLayoutParams());
            bannerView.loadAD();
        }
    }

    /**
     * Height is a fixed part plus one 61-unit slot per row, capped at five rows, plus 3 px. If
     * dpToPx returns 120 for 60, 192 for 96 and 312 for 156, then three rows without an ad give
     * 192 + 3×121 + 3 = 558. Eight rows with an ad give 312 + 5×121 + 3 = 920.
     */
    private void resizeDialog() {
        // A list that is still null counts as zero rows, so the window shows only the fixed part.
        int rowCount = musicList == null ? 0 : (musicList.size() <= 5 ? musicList.size() : 5);
        // The dialog or its window may not exist yet or may already be gone when a callback
        // arrives, and in that case the resize is skipped.
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window dialogWindow = getDialog().getWindow();
            int listViewHeight = (int) (rowCount * (StorageUtil.dpToPx(60.0f) + 1.0f));
            dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (int) StorageUtil.dpToPx(adShown ? 156f : 96f) + listViewHeight + 3);
        }
    }

    /**
     * Releases the receiver and the native banner before the fragment itself is torn down.
     */
    @Override
    public void onDestroy() {
        activity.unregisterReceiver(playbackReceiver);
        if(bannerView != null) {
            bannerView.destroy();
        }
        super.onDestroy();
    }

    public void onPlayQueueShow() {
    }

    public void onPlayQueueHide() {
    }

    public void onPlaybackStart() {
    }

    /**
     * Called by the host on play-state changes and redraws rows the same way the broadcast
     * receiver does.
     */
    @Override
    public void updatePlayState() {
        if(queueAdapter != null) {
            queueAdapter.notifyDataSetChanged();
        }
    }

    public void onPlaybackStop() {
    }
}
