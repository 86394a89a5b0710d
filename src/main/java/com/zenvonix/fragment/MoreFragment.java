/*
 * Shows a bottom-anchored list dialog of actions for one story track passed in as a MusicInfo:
 * favoriting, adding to a self-built album, queuing in the playlist, sharing and opening its
 * album. onCreateView reads the arguments, builds the menu rows in a fixed order and wires one
 * click listener that maps the clicked row position back to an action, so the row order in
 * addMenuItems and the case numbers in bindAdapter must change together. A background request
 * marks the favorite row when the server reports the track as already favorited, and that flag
 * decides whether tapping the row adds or cancels. Actions that need an account send the user to
 * the login screen first, and every tap first requires a network connection.
 */
package com.zenvonix.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.handler.HandlerFactory;
import com.zenvonix.activity.LoginInnerActivity;
import com.zenvonix.activity.MyAlbumActivity;
import com.zenvonix.activity.OneSeriesDetailActivity;
import com.zenvonix.adapter.ListItem;
import com.zenvonix.adapter.MusicAdapter;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.net.NetworkUtil;
import com.zenvonix.util.AdConfig;
import com.zenvonix.util.StorageUtil;
import com.zenvonix.util.StringUtil;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.info.MusicInfo;
import com.zenvonix.service.MusicPlayer;
import com.zenvonix.widget.DividerItemDecoration;
import com.zenvonix.widget.ThrottleClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MoreFragment extends AttachDialogFragment {

    /**
     * Passed as the showType argument; only playlist mode adds the extra "add to playlist" row,
     * which shifts every later row down by one position.
     */
    public static final int SHOW_TYPE_PLAYLIST = 0;
    public static final int SHOW_TYPE_DETAIL = 1;

    private List<ListItem> menuItems = new ArrayList<>();

    private RecyclerView listView;
    private MusicAdapter adapter;
    private TextView titleView;
    private TextView cancelView;
    private LinearLayoutManager layoutManager;
    private String title;
    private String gsid;
    private String seriesId;
    private String albumTitle;
    private String shareText;
    private String shareImage;
    private MusicInfo musicInfo;
    private Handler handler;
    private int showType;

    /**
     * Set only by the favorite-status check; when true, tapping row 0 cancels the favorite instead
     * of adding it.
     */
    private boolean favorited = false;

    /**
     * Arguments go through a Bundle so they survive the fragment being recreated; loadArguments
     * reads them back under the same "music" and "showType" keys.
     */
    public static MoreFragment newInstance(MusicInfo info, int type) {
        MoreFragment frag = new MoreFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("music", info);
        bundle.putInt("showType", type);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        handler = HandlerFactory.create(context);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams params =
                getDialog().getWindow().getAttributes();
        // Anchors the dialog window at the bottom center of the screen; the width and height are
        // set later in onStart.
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setAttributes(params);
        View view = inflater.inflate(R.layout.more_fragment, container);
        titleView = (TextView) view.findViewById(R.id.pop_list_title);
        listView = (RecyclerView) view.findViewById(R.id.pop_list);
        layoutManager = new LinearLayoutManager(context);
        listView.setLayoutManager(layoutManager);
        listView.setHasFixedSize(true);
        cancelView = (TextView) view.findViewById(R.id.cancel);
        cancelView.setOnClickListener(new ThrottleClickListener() {
            @Override public void onThrottledClick(View v) {
                dismiss();
            }
        });
        // loadArguments must run after titleView is found because it sets the title text, and it
        // creates the adapter, so bindAdapter has to come after it.
        loadArguments();
        bindAdapter();
        addDivider();
        return view;
    }

    private void addDivider() {
        DividerItemDecoration divider = new DividerItemDecoration(
                context, LinearLayoutManager.VERTICAL, false);
        listView.addItemDecoration(divider);
    }

    /**
     * Falls back to an empty MusicInfo when no arguments were given, so the fields below are read
     * without null checks; ids become strings by concatenation, so an id of 0 gives "0", which
     * fails the "> 0" checks before an album or series screen is opened.
     */
    private void loadArguments() {
        if (getArguments() != null) {
            musicInfo = getArguments().getParcelable("music");
            showType = getArguments().getInt("showType");
        }
        if (musicInfo == null) {
            musicInfo = new MusicInfo();
        }
        gsid = musicInfo.songId + "";
        seriesId = musicInfo.albumId + "";
        albumTitle = musicInfo.albumName;
        title = musicInfo.title;
        // The same text, cover and audio as the player's share.
        shareText = musicInfo.duration;
        shareImage = musicInfo.pic;
        titleView.setText(title);
        // This starts the favorite-status request whose onPostExecute touches adapter; that
        // callback runs on the main thread and so cannot run before onCreateView returns, by which
        // time the adapter created on the next line is set.
        addMenuItems();
        adapter = new MusicAdapter(context, menuItems, musicInfo);
    }

    private void bindAdapter() {
        if (adapter != null) {
            adapter.setOnItemClickListener(new MusicAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, String position) {
                    // Checked before any row, including the local playlist add, so an offline tap
                    // only shows a toast and leaves the dialog open.
                    if (!NetworkUtil.isNetworkAvailable(context)) {
                        ToastUtil.show("无网络，请检查您的手机能否上网");
                        return;
                    }
                    // Positions follow the rows addMenuItems added: in detail mode 2 is share and
                    // 3 the album; in playlist mode 2 is the playlist, 3 share and 4 the album.
                    // When albumTitle is empty there is no album row, so that case is never
                    // reached.
                    switch (Integer.parseInt(position)) {
                        case 0:
                            // AdConfig.init runs before reading login state, here and in each
                            // background task; when not logged in, the login screen opens and this
                            // dialog stays open.
                            AdConfig.init(MainApplication.appContext);
                            if (!AdConfig.isLoggedIn()) {
                                Intent loginIntent = new Intent(context, LoginInnerActivity.class);
                                context.startActivity(loginIntent);
                                context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                            } else {
                                // The dialog is dismissed right after the task starts, so the
                                // toast and broadcast come from onPostExecute after the dialog is
                                // gone.
                                if (favorited) {
                                    new AsyncTask<Void, Integer, String>() {
                                        @Override
                                        protected String doInBackground(Void... voids) {
                                            AdConfig.init(MainApplication.appContext);
                                            return ApiClient.getString(ApiUrls.getFavoriteCancelUrl(AdConfig.getUserId(), StringUtil.parseLong(gsid), 0));
                                        }

                                        @Override
                                        protected void onPostExecute(String result) {
                                            onToggled(result);
                                        }

                                        protected void onToggled(String result) {
                                            super.onPostExecute(result);
                                            // Only the exact reply "s" counts as success; any
                                            // other reply, null included, ends without a toast or
                                            // broadcast.
                                            if ("s".equals(result)) {
                                                context.sendBroadcast(new Intent("com.zenvonix.favorite_list_changed"));
                                                ToastUtil.show("取消收藏");
                                            }
                                        }
                                    }.execute();
                                } else {
                                    // Same flow as the cancel task but with the add URL; success
                                    // is again the reply "s".
                                    new AsyncTask<Void, Integer, String>() {
                                        @Override
                                        protected String doInBackground(Void... voids) {
                                            AdConfig.init(MainApplication.appContext);
                                            return ApiClient.getString(ApiUrls.getFavoriteAddUrl(AdConfig.getUserId(), StringUtil.parseLong(gsid), 0));
                                        }

                                        @Override
                                        protected void onPostExecute(String result) {
                                            onToggled(result);
                                        }

                                        protected void onToggled(String result) {
                                            super.onPostExecute(result);
                                            if ("s".equals(result)) {
                                                context.sendBroadcast(new Intent("com.zenvonix.favorite_list_changed"));
                                                ToastUtil.show("收藏成功");
                                            }
                                        }
                                    }.execute();
                                }
                                dismiss();
                            }
                            break;
                        case 1:
                            AdConfig.init(MainApplication.appContext);
                            if (!AdConfig.isLoggedIn()) {
                                Intent loginIntent = new Intent(context, LoginInnerActivity.class);
                                context.startActivity(loginIntent);
                                context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                            } else {
                                // Requires a positive track id; otherwise the tap does nothing and
                                // the dialog stays open.
                                if (StringUtil.isNotEmpty(gsid) && StringUtil.parseLong(gsid) > 0l) {
                                    Intent intent = new Intent(context, MyAlbumActivity.class);
                                    intent.putExtra("gsid", gsid);
                                    context.startActivity(intent);
                                    context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                                    dismiss();
                                }
                            }
                            break;
                        case 2:
                            // The player takes an id array plus an id-to-info map, so a
                            // one-element array and map add just this track; going by the toasts,
                            // 1 means added, 2 already queued and anything else an error.
                            if (showType == SHOW_TYPE_PLAYLIST) {
                                HashMap<Long, MusicInfo> map = new HashMap<>();
                                long[] gsIds = new long[]{musicInfo.songId};
                                map.put(gsIds[0], musicInfo);
                                int resutl = MusicPlayer.addToPlaylist(map, gsIds);
                                if (resutl == 1) {
                                    ToastUtil.show("加入播放列表,成功");
                                } else if (resutl == 2) {
                                    ToastUtil.show("已在播放列表中");
                                } else {
                                    ToastUtil.show("出现错误,稍后重试");
                                }
                            } else {
                                // The share link is the stored base URL plus the story page path
                                // with gsid as the query, e.g. gsid "42" appends
                                // "action/viewGushiIndex?gsid=42".
                                String url = StorageUtil.getBaseUrl(MainApplication.appContext) + "action/viewGushiIndex?gsid=" + gsid;
                                // context is cast to AppCompatActivity to reach its fragment
                                // manager, so this dialog has to be attached to one or the cast
                                // throws ClassCastException.
                                ShareFragment.newInstance(0, title,
                                        shareImage, musicInfo.path, url, shareText)
                                        .show(((AppCompatActivity) context).getSupportFragmentManager(), "shareframent");
                            }
                            // Dismisses in both branches, including after a failed playlist add.
                            dismiss();
                            break;
                        case 3:
                            if (showType == SHOW_TYPE_PLAYLIST) {
                                String url = StorageUtil.getBaseUrl(MainApplication.appContext) + "action/viewGushiIndex?gsid=" + gsid;
                                ShareFragment.newInstance(0, title,
                                        shareImage, musicInfo.path, url, shareText)
                                        .show(((AppCompatActivity) context).getSupportFragmentManager(), "shareframent");
                            } else if (StringUtil.isNotEmpty(seriesId) && StringUtil.parseLong(seriesId) > 0l) {
                                Intent intent = new Intent(context, OneSeriesDetailActivity.class);
                                // With CLEAR_TOP, any activities above an existing series screen
                                // in the task are closed, so Back does not return through them.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("sid", seriesId);
                                context.startActivity(intent);
                                context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                            }
                            dismiss();
                            break;
                        case 4:
                            // Only playlist mode reaches this case; unlike case 3 it leaves the
                            // dialog open after opening the series.
                            if (StringUtil.isNotEmpty(seriesId) && StringUtil.parseLong(seriesId) > 0l) {
                                Intent intent = new Intent(context, OneSeriesDetailActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("sid", seriesId);
                                context.startActivity(intent);
                                context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                            }
                            break;
                    }
                }
            });
            // The listener is attached before the adapter is set, so every row is clickable as
            // soon as it is shown.
            listView.setAdapter(adapter);
        }
    }

    /**
     * The row order here defines the positions the click switch uses; the favorite row must stay
     * first because the status check updates menuItems.get(0).
     */
    private void addMenuItems() {
        addMenuItem("放入我的收藏", R.drawable.rcd_icn_love, "");
        addMenuItem("收录到自建专辑", R.drawable.more_menu_add, "");
        if (showType == SHOW_TYPE_PLAYLIST) {
            addMenuItem("加入播放列表", R.drawable.addto_playqueen, "");
        }
        addMenuItem("分享给好朋友", R.drawable.actionbar_share,"分享赚积分");
        if (StringUtil.isNotEmpty(albumTitle)) {
            addMenuItem("所属专辑：" + albumTitle, R.drawable.more_menu_alb, "");
        }
        // Ask the server whether this story is already a favorite ("y")
        new AsyncTask<Void, Integer, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                AdConfig.init(MainApplication.appContext);
                return ApiClient.getString(ApiUrls.getFavoriteStatusUrl(AdConfig.getUserId(), StringUtil.parseLong(gsid), 0));
            }
            @Override
            protected void onPostExecute(String result) {
                onFavoriteChecked(result);
            }

            protected void onFavoriteChecked(String result) {
                super.onPostExecute(result);
                // On "y" the favorite row gets the selected icon and the flag flips; any other
                // reply keeps the default add behaviour. The adapter is pointed at menuItems again
                // before notifying so it redraws the changed icon.
                if ("y".equals(result)) {
                    menuItems.get(0).setIconRes(R.drawable.rcd_icn_love_selected);
                    favorited = true;
                    adapter.items = menuItems;
                    adapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate, before the dialog is built, so STYLE_NO_FRAME and the
        // theme apply to it.
        setStyle(STYLE_NO_FRAME, R.style.CustomDatePickerDialog);
    }

    @Override
    public void onStart() {
        // The window is sized after super.onStart, once the dialog window exists; e.g. if
        // dpToPx(50) gives 100 and dpToPx(95) gives 190, five rows give 5 * 101 + 190 + 2 = 697 px
        // of height.
        super.onStart();
        // One row per menu item plus the title and cancel bars
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                (int) (menuItems.size() * (StorageUtil.dpToPx(50.0F) + 1.0F)) + (int) StorageUtil.dpToPx(95.0F) + 2);
        // A tap outside the dialog dismisses it, just like the cancel bar.
        getDialog().setCanceledOnTouchOutside(true);
    }

    /**
     * Appends in call order, so each call takes the next click position; the subtitle is empty for
     * every row except share.
     */
    public void addMenuItem( String title, int resId, String subtitle) {
        ListItem item = new ListItem();
        item.setTitle(title);
        item.setIconRes(resId);
        item.setSubtitle(subtitle);
        menuItems.add(item);
    }
}
