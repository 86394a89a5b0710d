/*
 * Shows a dialog pinned to the bottom of the screen with actions for one play-history entry:
 * delete it, add or remove it as a favorite, share it, queue it to play next, and open its album.
 * onCreateView finds the views, then reads the MusicInfo and list position from the arguments,
 * builds the menu rows and adapter, and wires the click handler. onStart then sizes the window
 * from the number of rows. The row order in buildMenu must match the click switch, because a row's
 * index selects its action and the favorite row is looked up at index 1.
 */
package com.zenvonix.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.activity.MyPlayHistoryActivity;
import com.zenvonix.activity.OneSeriesDetailActivity;
import com.zenvonix.adapter.MusicAdapter;
import com.zenvonix.adapter.ListItem;
import com.zenvonix.info.MusicInfo;
import com.zenvonix.json.ContentGson;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.net.NetworkUtil;
import com.zenvonix.provider.FavoriteProvider;
import com.zenvonix.util.StringUtil;
import com.zenvonix.util.BaseAsyncTask;
import com.zenvonix.util.AdConfig;
import com.zenvonix.util.StorageUtil;
import com.zenvonix.service.MusicPlayer;
import com.zenvonix.widget.DividerItemDecoration;
import com.zenvonix.widget.ThrottleClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlayHistoryMoreFragment extends AttachDialogFragment {
	private RecyclerView recyclerView;
	private TextView titleView;
	private LinearLayoutManager layoutManager;
	private MusicAdapter adapter;
	private List<ListItem> menuItems = new ArrayList<ListItem>();
	private MusicInfo musicInfo;
	private String musicId;
	private String musicTitle;
	private String seriesId;
	private String shareUrl;
	private String shareContent;
	private int category;
	private String albumName;
	private int flag;
	private String artist;
	/**
	 * Set only by refreshFavoriteState; it decides whether the favorite action removes or adds,
	 * and it never goes back to false because the dialog closes after either.
	 */
	private boolean favorited = false;
	private LinearLayout closeLayout;
	/**
	 * Index of this entry in the host's history list, handed back to deleteHistory.
	 */
	private int position;

	/**
	 * Must run after onCreateView has found titleView. A missing music argument is replaced by an
	 * empty MusicInfo, so the field reads below never dereference null.
	 */
	private void bindArguments() {
		if (getArguments() != null) {
			musicInfo = getArguments().getParcelable("music");
			position = getArguments().getInt("pos");
		}
		if (musicInfo == null) {
			musicInfo = new MusicInfo();
		}
		// Ids are kept as strings and turned back into numbers with StringUtil.parseLong
		// wherever they are used.
		musicId = "" + musicInfo.songId;
		seriesId = "" + musicInfo.albumId;
		albumName = musicInfo.albumName;
		musicTitle = musicInfo.title;
		shareUrl = musicInfo.path;
		shareContent = musicInfo.description;
		artist = musicInfo.artist;
		flag = musicInfo.flag;
		category = musicInfo.category;
		titleView.setText(musicTitle);
		// The adapter gets menuItems while the list is still empty; buildMenu fills it afterwards,
		// and refreshFavoriteState points adapter.items at the same list and notifies it.
		adapter = new MusicAdapter(activity, menuItems, musicInfo);
		buildMenu();
	}

	public static PlayHistoryMoreFragment newInstance(MusicInfo musicInfo,
			int pos) {
		PlayHistoryMoreFragment fragment = new PlayHistoryMoreFragment();
		Bundle args = new Bundle();
		args.putParcelable("music", musicInfo);
		args.putInt("pos", pos);
		fragment.setArguments(args);
		return fragment;
	}

	private void setupAdapter() {
		if (adapter != null) {
			adapter.setOnItemClickListener(new MusicAdapter.OnItemClickListener() {
				@Override
				public void onItemClick(View view, String i) {
					// This check stops every action, including the local delete and the favorite
					// toggle.
					if (!NetworkUtil.isNetworkAvailable(activity)) {
						Toast.makeText(activity, "无网络，请检查手机能否上网",
								Toast.LENGTH_SHORT).show();
						return;
					}
					// The string is the row position, so each case number must follow the order
					// rows are added in buildMenu.
					switch (Integer.parseInt(i)) {
					case 0:
						((MyPlayHistoryActivity) activity).deleteHistory(position);// 删除播放记录
						dismiss();
						break;
					case 1:// 收藏
						if (favorited) {
							FavoriteProvider.getInstance(activity).deleteFavorite(1,
									StringUtil.parseLong(AdConfig.getUserId()),
									StringUtil.parseLong(musicId),
									StringUtil.parseLong(seriesId));
							Intent intent = new Intent(
									"com.zenvonix.favorite_list_changed");
							// Setting the package limits delivery of the broadcast to receivers in
							// this app.
							intent.setPackage(activity.getPackageName());
							activity.sendBroadcast(intent);
							Toast.makeText(activity, "取消收藏",
									Toast.LENGTH_SHORT).show();
						} else {
							FavoriteProvider.getInstance(activity).addFavorite(1,
									StringUtil.parseLong(AdConfig.getUserId()),
									StringUtil.parseLong(musicId), musicTitle,
									StringUtil.parseLong(seriesId), albumName,
									shareUrl, shareContent, category, 0,
									artist, flag);
							Intent intent = new Intent(
									"com.zenvonix.favorite_list_changed");
							intent.setPackage(activity.getPackageName());
							activity.sendBroadcast(intent);
							Toast.makeText(activity, "收藏成功",
									Toast.LENGTH_SHORT).show();
						}

						dismiss();
						break;
					case 2:
						share();
						dismiss();
						break;
					case 3:// 添加到下一首播放位置
						// If the song is already the current track, only a toast is shown and the
						// dialog stays open.
						if (musicInfo.songId == MusicPlayer.getCurrentAudioId()) {
							Toast.makeText(activity, "已加入下一首播放",
									Toast.LENGTH_SHORT).show();
						} else {
							// playNext takes an id array plus an id-to-info map; here both hold
							// just this one song.
							HashMap<Long, MusicInfo> hashMap = new HashMap<Long, MusicInfo>();
							long[] ids = { musicInfo.songId };
							hashMap.put(musicInfo.songId, musicInfo);
							MusicPlayer.playNext(activity, hashMap, ids);
							dismiss();
						}
						break;
					case 4:
						// The album action runs only for a positive series id and, unlike the
						// other actions, does not dismiss the dialog.
						if (StringUtil.isNotEmpty(seriesId)
								&& StringUtil.parseLong(seriesId) > 0) {
							Intent intent = new Intent(activity,
									OneSeriesDetailActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("sid", seriesId);
							activity.startActivity(intent);
							activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
						}
						break;
					default:
						break;
					}
				}
			});
			recyclerView.setAdapter(adapter);
		}
	}

	private void addItemDecoration() {
		DividerItemDecoration mItemDecoration = new DividerItemDecoration(
				activity, LinearLayoutManager.VERTICAL, false);
		recyclerView.addItemDecoration(mItemDecoration);
	}

	/**
	 * The album row, index 4, is added only when an album name exists, so with four rows case 4
	 * cannot be reached.
	 */
	private void buildMenu() {
		addMenuItem("删除播放记录", R.drawable.lay_icn_delete_blue, "");
		addMenuItem("放入我的收藏", R.drawable.rcd_icn_love_blue, "");
		addMenuItem("分享给好友", R.drawable.actionbar_share_blue, "");
		addMenuItem("下一首播放", R.drawable.next_play, "");
		if (StringUtil.isNotEmpty(albumName)) {
			addMenuItem("专辑：" + albumName, R.drawable.more_menu_alb_blue, "");
		}
		refreshFavoriteState();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.CustomDatePickerDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams wlp = getDialog().getWindow()
				.getAttributes();
		wlp.gravity = Gravity.BOTTOM | Gravity.CENTER;
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setAttributes(wlp);
		View view = inflater.inflate(R.layout.more_fragment, container);
		titleView = (TextView) view.findViewById(R.id.pop_list_title);
		recyclerView = (RecyclerView) view.findViewById(R.id.pop_list);
		// 设置线性布局
		layoutManager = new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);
		closeLayout = (LinearLayout) view.findViewById(R.id.closed_layout);
		closeLayout.setOnClickListener(new ThrottleClickListener() {
			@Override
			public void onThrottledClick(View view) {
				dismiss();
			}
		});

		bindArguments();
		setupAdapter();
		addItemDecoration();
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Height is one 50dp row plus one pixel per menu item, plus one more 50dp; with five items
		// and 50dp equal to 100 px this gives 5 * 101 + 100 = 605 px.
		getDialog()
				.getWindow()
				.setLayout(
						WindowManager.LayoutParams.MATCH_PARENT,
						(int) (menuItems.size() * (StorageUtil.dpToPx(50.0F) + 1.0F))
								+ (int) StorageUtil.dpToPx(50.0F));
		getDialog().setCanceledOnTouchOutside(true); // 设置是否触摸阴影消失
	}

	/**
	 * When the song is a favorite, this switches the second row to its favorited icon and title;
	 * otherwise it leaves the rows unchanged and never reverts them.
	 */
	public void refreshFavoriteState() {
		if (FavoriteProvider.getInstance(activity).isFavorite(1,
				StringUtil.parseLong(AdConfig.getUserId()),
				StringUtil.parseLong(musicId),
				StringUtil.parseLong(seriesId))) {
			ListItem item = menuItems.get(1);
			item.setIconRes(R.drawable.rcd_icn_love_selected_blue);
			item.setTitle("取消收藏");
			favorited = true;
			if (adapter != null) {
				adapter.items = menuItems;
				adapter.notifyDataSetChanged();
			}
		}
	}

	public void addMenuItem(String title, int iconRes, String value) {
		ListItem item = new ListItem();
		item.setTitle(title);
		item.setIconRes(iconRes);
		item.setSubtitle(value);
		menuItems.add(item);
	}

	/**
	 * Fetches the song's content text off the main thread, then opens ShareFragment from
	 * onPostExecute.
	 */
	private void share() {
		new BaseAsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				JsonObject result = ApiClient
						.getJson(ApiUrls
								.getContentUrl(StringUtil.parseLong(musicId)));
				// A null response here, or a null parse result below, makes onPostExecute fall
				// back to the description from MusicInfo.
				if (result == null)
					return null;

				ContentGson contentGson = MainApplication
						.getGson().fromJson(
								result, ContentGson.class);
				return contentGson != null ? contentGson.getContent() : null;
			}

			@Override
			protected void onPostExecute(String content) {
				super.onPostExecute(content);
				String finalContent = shareContent;
				if (StringUtil.isNotEmpty(content)) {
					finalContent = Html.fromHtml(StringUtil.formatHtml(content)).toString();
				}

				// The link combines the base URL with the numeric song id; for example, id 42
				// gives the base URL followed by html/unit/42.html.
				String contentUrl = StorageUtil.getBaseUrl(MainApplication.appContext) + "html/unit/"
						+ StringUtil.parseLong(musicId) + ".html";
				// The host must be an AppCompatActivity so the support fragment manager can show
				// the share dialog.
				ShareFragment.newInstance(0, musicTitle, musicInfo.pic, shareUrl,
						contentUrl, finalContent)
						.show(((AppCompatActivity) activity)
								.getSupportFragmentManager(), "shareframent");
			}
		}.execute();
	}
}
