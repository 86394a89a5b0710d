/*
 * Builds a bottom-anchored action menu for one favorited single story, with rows to remove, share,
 * queue as next track and, when an album name exists, open its series. `newInstance` stores the
 * `MusicInfo` and list position as arguments, and `onCreateView` binds views before
 * `initFromArguments` builds the adapter and rows. `setupMenuClicks` maps each row index to an
 * action. Sharing loads the story's text in a background task and then opens `ShareFragment`.
 * `onStart` sizes the window from the row count.
 */
package com.zenvonix.fragment;

import android.content.Intent;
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
import com.zenvonix.activity.OneSeriesDetailActivity;
import com.zenvonix.adapter.MusicAdapter;
import com.zenvonix.adapter.ListItem;
import com.zenvonix.fragmentnet.MyFavoriteUnitStoryFragment;
import com.zenvonix.info.MusicInfo;
import com.zenvonix.json.ContentGson;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.net.NetworkUtil;
import com.zenvonix.service.MusicPlayer;
import com.zenvonix.util.StringUtil;
import com.zenvonix.util.BaseAsyncTask;
import com.zenvonix.util.StorageUtil;
import com.zenvonix.widget.DividerItemDecoration;
import com.zenvonix.widget.ThrottleClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FavoriteUnitStoryMoreFragment extends AttachDialogFragment {

	private MusicAdapter adapter;
	private MusicInfo musicInfo;
	private String musicId;
	private String albumName;
	private String title;
	private String description;
	private String seriesId;
	private String coverUrl;
	/**
	 * List index of this story in the host, returned through `removeCallback` on a remove tap.
	 */
	private int position;
	
	private LinearLayout closeLayout;
	private  LinearLayoutManager layoutManager;
	private RecyclerView recyclerView;
	private TextView titleView;
	private List<ListItem> menuItems = new ArrayList<ListItem>();
	/**
	 * Called directly by the remove row, so `setRemoveCallback` must be used before that row can
	 * be tapped.
	 */
	private MyFavoriteUnitStoryFragment.FavoriteRemoveCallback removeCallback;

	private void initFromArguments() {

		if (getArguments() != null) {
			musicInfo = getArguments().getParcelable("music");
			position = getArguments().getInt("pos");
		}
		// Substitutes an empty `MusicInfo` when the argument is absent, so the reads below have an
		// object.
		if(musicInfo==null) musicInfo = new MusicInfo();
		musicId = musicInfo.songId+"";
		seriesId = musicInfo.albumId + "";
		albumName = musicInfo.albumName;
		title = musicInfo.title;
		coverUrl=musicInfo.pic;
		description =musicInfo.description;
		// Unlike the series menu, the header shows the story title rather than the album name.
		titleView.setText(title);
		adapter = new MusicAdapter(activity, menuItems, musicInfo);
		// Runs after `albumName` is set above, since it decides whether the album row is added.
		addDefaultMenuItems();
	}
	
	/**
	 * The "music" and "pos" keys must match those read in `initFromArguments`.
	 */
	public static FavoriteUnitStoryMoreFragment newInstance(MusicInfo music,int position) {
		FavoriteUnitStoryMoreFragment fragment = new FavoriteUnitStoryMoreFragment();
		Bundle args = new Bundle();
		args.putParcelable("music", music);
		args.putInt("pos", position);
		fragment.setArguments(args);		
		return fragment;
	}	

	private void setupMenuClicks() {

		if (adapter != null) {
			adapter.setOnItemClickListener(new MusicAdapter.OnItemClickListener() {

				@Override
				public void onItemClick(View view, String position) {

					// Every row, including remove and play-next, is blocked while there is no
					// network, and the dialog stays open.
					if (!NetworkUtil.isNetworkAvailable(activity)) {
						Toast.makeText(activity,
								"无网络，请检查手机能否上网", Toast.LENGTH_SHORT)
								.show();
						return;
					}
					// position is the index of the menu row that was tapped
					int pos=Integer.parseInt(position);
					// Indices follow the order in `addDefaultMenuItems`; row 3 exists only when
					// `albumName` was non-empty.
					switch (pos) {
					case 0:
						removeCallback.onRemove(FavoriteUnitStoryMoreFragment.this.position);
						FavoriteUnitStoryMoreFragment.this.dismiss();
						break;
					case 1:
						shareUnit();						
						FavoriteUnitStoryMoreFragment.this.dismiss();
						break;
					case 2:
						// If this story is the current track, a toast is shown and the dialog
						// stays open; otherwise it is queued and the menu closes.
						if (musicInfo.songId == MusicPlayer.getCurrentAudioId()) {
							Toast.makeText(activity,
									"已加入下一首播放",Toast.LENGTH_SHORT).show();
							break;
						} else {
							// `playNext` takes the ids in an array plus a map from id to
							// `MusicInfo`; here both hold the single entry for this story.
							HashMap<Long, MusicInfo> music = new HashMap<Long, MusicInfo>();
							long[] pos_ids = new long[] { musicInfo.songId };
							music.put(pos_ids[0], musicInfo);
							MusicPlayer.playNext(
									activity, music, pos_ids);
							FavoriteUnitStoryMoreFragment.this.dismiss();
						}
						break;
					case 3:
						// Opens the series, and closes the menu, only when seriesId parses to a
						// number above 0; otherwise the tap does nothing and the dialog stays open.
						if (StringUtil.isNotEmpty(seriesId)) {
							if (StringUtil.parseLong(seriesId) > 0) {
								Intent intent = new Intent(activity,
										OneSeriesDetailActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("sid", seriesId);
								activity.startActivity(intent);
								activity.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_no_anim);
								FavoriteUnitStoryMoreFragment.this.dismiss();
							}
						}
						break;
					}
				}
			});
			recyclerView.setAdapter(adapter);
		}
	}
	
	private void addDivider() {

		DividerItemDecoration itemDecoration = new DividerItemDecoration(activity,
				LinearLayoutManager.VERTICAL, false);		
		recyclerView.addItemDecoration(itemDecoration);
	}

	/**
	 * The call order fixes row indices 0 to 3 used by the click switch.
	 */
	private void addDefaultMenuItems() {
	        addMenuItem("删除收藏", R.drawable.lay_icn_delete_blue, "");
	        addMenuItem("分享给好友", R.drawable.actionbar_share_blue, "");
	        addMenuItem("下一首播放", R.drawable.next_play, "");
	        if (StringUtil.isNotEmpty(albumName))
	            addMenuItem("专辑：" + albumName, R.drawable.more_menu_alb_blue,"");
	}
	
	private void shareUnit() {

		new BaseAsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... arg0) {
				// `musicId` is built from `songId`, so it is parsed back to a long for the content
				// request.
				JsonObject json = ApiClient.getJson(ApiUrls.getContentUrl(StringUtil.parseLong(musicId)));
					if(json==null)	return null;
		        // A null parse result or a null response gives null, which leads `onPostExecute`
		        // to share the stored description instead.
		        ContentGson info = MainApplication.getGson().fromJson(json, ContentGson.class);						
		        if(info!=null) return info.getContent();						
				return null;				
			}		
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);			
				// Non-empty fetched content is formatted and passed through `Html.fromHtml`, and
				// the resulting plain text is shared.
				String content  =StringUtil.isNotEmpty(result)?Html.fromHtml(StringUtil.formatHtml(result)).toString():description;
				// musicId goes through parseLong, so for id 7 this is base URL +
				// "html/unit/7.html".
				String albumUrl = StorageUtil.getBaseUrl(MainApplication.appContext)+"html/unit/"+StringUtil.parseLong(musicId)+".html";
				// Unlike the series share, this dialog opens even when the fetch failed, using id
				// 0 and the track's path.
				ShareFragment.newInstance(0, title, coverUrl, musicInfo.path, albumUrl, content)
						.show(((AppCompatActivity)activity).getSupportFragmentManager(),
								"shareframent");
			}		
		}.execute();		
	}
	
	public void addMenuItem(String menuName, int iconId, String desc) {
        ListItem menuItem = new ListItem();
        menuItem.setTitle(menuName);
        menuItem.setIconRes(iconId);
        menuItem.setSubtitle(desc);
        menuItems.add(menuItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// `setStyle` has to run before the dialog is created, hence `onCreate`.
		setStyle(STYLE_NO_FRAME, R.style.CustomDatePickerDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
		WindowManager.LayoutParams attributes = getDialog().getWindow().getAttributes();
		attributes.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setAttributes(attributes);
		 View view =inflater.inflate(R.layout.more_fragment, container);
		titleView = (TextView)view.findViewById(R.id.pop_list_title);
		recyclerView=(RecyclerView)view.findViewById(R.id.pop_list);
		layoutManager=new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);
		
		closeLayout = (LinearLayout)view.findViewById(R.id.closed_layout);
		closeLayout.setOnClickListener(new ThrottleClickListener() {
			
			@Override
			public void onThrottledClick(View v) {
				dismiss();
			}
		});
	
		// Order matters: views first, then arguments and adapter, then click wiring and the
		// divider.
		initFromArguments();
		setupMenuClicks();
		addDivider();	
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// one 50dp row plus a 1px divider per menu item, plus the 50dp title row
		getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, (int)( (menuItems.size())*(StorageUtil.dpToPx(50)+1))+(int)StorageUtil.dpToPx(50));
		getDialog().setCanceledOnTouchOutside(true);//点击外部关闭
	}

	/**
	 * Holds the host's remove handler; it is kept only on this instance, not in the arguments.
	 */
	public void setRemoveCallback(MyFavoriteUnitStoryFragment.FavoriteRemoveCallback removeCallback) {
		this.removeCallback=removeCallback;
	}
}
