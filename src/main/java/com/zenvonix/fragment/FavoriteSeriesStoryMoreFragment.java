/*
 * Builds a bottom-anchored action menu for one favorited story series, with a remove row and a
 * share row. `newInstance` packs a `MusicInfo` and its list position into the arguments.
 * `onCreateView` binds the views, then `initFromArguments` reads those arguments, sets the title
 * and builds the adapter and menu rows, and `setupMenuClicks` wires the taps. `onStart` sizes the
 * window to fit the rows. A remove tap reports the stored position back through the callback set
 * by `setRemoveCallback`. A share tap fetches the album details in the background before opening
 * `ShareFragment`.
 */
package com.zenvonix.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.adapter.MusicAdapter;
import com.zenvonix.adapter.ListItem;
import com.zenvonix.fragmentnet.MyFavoriteUnitStoryFragment;
import com.zenvonix.info.MusicInfo;
import com.zenvonix.json.GedanInfo;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.net.NetworkUtil;
import com.zenvonix.util.StringUtil;
import com.zenvonix.util.BaseAsyncTask;
import com.zenvonix.util.StorageUtil;
import com.zenvonix.widget.DividerItemDecoration;
import com.zenvonix.widget.ThrottleClickListener;

import java.util.ArrayList;
import java.util.List;

public class FavoriteSeriesStoryMoreFragment extends AttachDialogFragment {

	private MusicAdapter adapter;
	private String musicId;
	private String seriesId;
	private String albumName;
	private String title;
	private String coverUrl;
	private String description;
	
	private LinearLayout closeLayout;
	private  LinearLayoutManager layoutManager;
	private RecyclerView recyclerView;
	private TextView titleView;
	private List<ListItem> menuItems = new ArrayList<ListItem>();
	private MusicInfo musicInfo;
	/**
	 * Index of this item in the host's favorites list, handed back unchanged through
	 * `removeCallback` when the remove row is tapped.
	 */
	private int position;
	/**
	 * Must be set via `setRemoveCallback` before the first row can be tapped, because the click
	 * handler calls it directly.
	 */
	private MyFavoriteUnitStoryFragment.FavoriteRemoveCallback removeCallback;
	
	/**
	 * Writes to `titleView`, so it must run after `onCreateView` has looked that view up.
	 */
	private void initFromArguments() {

		if (getArguments() != null) {
			musicInfo = getArguments().getParcelable("music");
			position = getArguments().getInt("pos");
		}
		// An empty `MusicInfo` stands in when no "music" argument was given, so the field reads
		// below have an object to read from.
		if(musicInfo==null) musicInfo = new MusicInfo();
		musicId = musicInfo.songId+"";
		seriesId = musicInfo.albumId + "";
		albumName = musicInfo.albumName;		
		title = musicInfo.title;
		coverUrl=musicInfo.pic;
		description =musicInfo.description;
		titleView.setText(albumName);
		// The adapter is built with the same `menuItems` list object that `addDefaultMenuItems`
		// appends to on the next line.
		adapter = new MusicAdapter(activity, menuItems, musicInfo);
		addDefaultMenuItems();
	}
	
	/**
	 * Arguments go through the Bundle so they are reachable again in `initFromArguments`; the keys
	 * "music" and "pos" must match the ones read there.
	 */
	public static FavoriteSeriesStoryMoreFragment newInstance(MusicInfo music, int position) {
		FavoriteSeriesStoryMoreFragment fragment = new FavoriteSeriesStoryMoreFragment();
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

					// This check runs before every row, including the remove row, so with no
					// network no action happens and the dialog stays open.
					if (!NetworkUtil.isNetworkAvailable(activity)) {
						Toast.makeText(activity,
								"无网络，请检查手机能否上网", Toast.LENGTH_SHORT)
								.show();
						return;
					}
					// position is the index of the menu row that was tapped
					int pos=Integer.parseInt(position);
					// Row indices follow the order in `addDefaultMenuItems`: 0 is the first row
					// added, 1 the second; reordering those calls changes which action each row
					// runs.
					switch (pos) {
					case 0:
						// Qualified with the outer `this` because the callback's own `position`
						// parameter shadows the field.
						removeCallback.onRemove(FavoriteSeriesStoryMoreFragment.this.position);
						FavoriteSeriesStoryMoreFragment.this.dismiss();
						break;
					case 1:
						// The share request runs asynchronously, so the menu is dismissed before
						// its result arrives.
						shareSeries();
						FavoriteSeriesStoryMoreFragment.this.dismiss();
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
	
	private void addDefaultMenuItems() {
		
		// The order of these two calls fixes the indices used by the switch in `setupMenuClicks`.
		addMenuItem("删除收藏", R.drawable.lay_icn_delete_blue, "");
		addMenuItem("分享给好友", R.drawable.actionbar_share_blue, "");
	}
	
	private void shareSeries() {

		new BaseAsyncTask<Void, Void, GedanInfo>() {

			@Override
			protected GedanInfo doInBackground(Void... params) {
				// A null response, or a content array with no entries, ends the task with null,
				// and then no share dialog is shown.
				JsonObject json = ApiClient.getJson(ApiUrls.getAlbumInfoUrl(seriesId));
				if (json == null)
					return null;
				JsonArray array = ApiClient.content(json);
				if (array == null || array.size() < 1) {
					return null;
				}

				return MainApplication.getGson()
						.fromJson(array.get(0), GedanInfo.class);
			}

			@Override
			protected void onPostExecute(GedanInfo result) {
				super.onPostExecute(result);
				if (result != null) {					
					// With an empty description the text falls back to a count message; for
					// example, collectnum 12 yields the fixed prefix followed by 12 and the
					// suffix.
					String content = StringUtil.isEmpty(result
							.getDesc()) ? "故事专辑，共 " + result.getCollectnum() + " 个故事"
							: StringUtil.trim(result.getDesc());
					String iconUrl = result.getPic_300();
					// For seriesId "42" this is the base URL plus "html/series/42.html".
					String albumUrl = StorageUtil.getBaseUrl(MainApplication.appContext)+"html/series/"+seriesId+".html";
					String albumTitle = result.getTitle();
					ShareFragment.newInstance(StringUtil.toInt(seriesId), albumTitle, iconUrl,
							null, albumUrl, content).show(((AppCompatActivity)activity).getSupportFragmentManager(),
							"shareframent");
				}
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
		// `setStyle` must come before the dialog is created, which is why it sits in `onCreate`.
		setStyle(STYLE_NO_FRAME, R.style.CustomDatePickerDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
		WindowManager.LayoutParams attributes = getDialog().getWindow().getAttributes();
		// The transparent background and bottom gravity pin the menu to the bottom edge without a
		// frame.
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
	
		// Must follow the `findViewById` calls above; `setupMenuClicks` then needs the adapter
		// this creates.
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
	 * Stores the host's handler for the remove row; it is not saved in the arguments.
	 */
	public void setRemoveCallback(MyFavoriteUnitStoryFragment.FavoriteRemoveCallback removeCallback) {
		this.removeCallback=removeCallback;
	}


}
