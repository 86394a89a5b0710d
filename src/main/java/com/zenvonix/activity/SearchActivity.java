/*
 * Runs a music search screen: text typed into the SearchView is matched against hot search words
 * fetched from the server and shown in a popup list. A submitted query hides whatever fragment is
 * in search_frame and adds a results pager fragment on top of it. Text changes pass through a
 * short-lived thread and SearchHandler, so the popup is rebuilt on the UI thread. pendingQuery is
 * set around text changes the code makes itself, so they don't reopen the popup. The toolbar play
 * button builds a playlist from the player queue, the stored tracks or one fetched song, and
 * passes the chosen track through currentMusic to the playing screen. When enabled, a native
 * express ad is loaded into the top layout.
 */
package com.zenvonix.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bilibili.magicasakura.widgets.TintImageView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.net.NetworkUtil;
import com.zenvonix.util.AdConfig;
import com.zenvonix.util.SoftKeyboardHelper;
import com.zenvonix.util.StorageUtil;
import com.zenvonix.util.StringUtil;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.fragmentnet.KeywordListener;
import com.zenvonix.fragmentnet.SearchHotWordFragment;
import com.zenvonix.fragmentnet.SearchTabPagerFragment;
import com.zenvonix.info.MusicInfo;
import com.zenvonix.json.GeDanGeInfo;
import com.zenvonix.json.HotSearch;
import com.zenvonix.provider.LocalMusicProvider;
import com.zenvonix.provider.MainPlayJumpActionProvider;
import com.zenvonix.provider.PlaylistTable;
import com.zenvonix.service.MusicPlayer;
import com.zenvonix.service.MusicTrack;
import com.zenvonix.widget.ThrottleClickListener;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchActivity extends BaseActivity implements KeywordListener {

	/**
	 * Caps the suggestion popup's height at this many rows; longer lists scroll inside the popup.
	 */
	private static final int MAX_VISIBLE_SUGGESTIONS=6;
	/**
	 * Filled by loadHotWords after the request finishes. Until then it is empty, so typing shows
	 * no suggestions.
	 */
	private List<String> hotWords = new ArrayList<String>();
	/**
	 * Case-sensitive substring match that keeps the server's order. An empty q matches every word,
	 * because String.contains("") is true.
	 */
	public List<String> filterHotWords(String q) {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < hotWords.size(); i++) {
			if (hotWords.get(i).contains(q)) {
				result.add(hotWords.get(i));
			}
		}
		return result;
	}
	private ImageView backButton;
	private TintImageView playButton;
	private Toolbar toolbar;
	private ActionBar actionBar;
	private SearchView searchView;
	private EditText searchEditText;
	private LinearLayout searchEditFrame;
	private ImageView closeButton;
	private ImageView searchIcon;
	private InputMethodManager inputMethodManager;

	private RelativeLayout topAdLayout;
	private NativeExpressAD nativeExpressAD;
	private NativeExpressADView adView;

	private ListPopupWindow suggestionPopup;
	/**
	 * The adapter is built on this same list instance, so SearchHandler must clear and refill it
	 * in place rather than assign a new list.
	 */
	private List<String> suggestions = new ArrayList<String>();
	private ArrayAdapter suggestionAdapter;
	/**
	 * Holds the text being set by the code (a suggestion or a keyword click) while setText or
	 * setQuery runs. onQueryTextChange then sees matching text and skips the popup. It is reset to
	 * "" right after.
	 */
	private String pendingQuery;
	private SearchHandler handler;
	/**
	 * True once a results fragment has been added. The close button uses it to decide whether to
	 * bring back a hot-word fragment.
	 */
	private boolean showingSearchResult;
	
	private LocalMusicProvider localMusicProvider;
	private Context context;
	
	public MainPlayJumpActionProvider playJumpProvider;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		setContentView(R.layout.activity_search);

		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// SearchHandler is created here on the UI thread, so its messages are handled on the main
		// looper even when sent from worker threads.
		handler=new SearchHandler();
		localMusicProvider=LocalMusicProvider.getInstance(this);
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setupActionBar();
		initViews();
	}
	/**
	 * Shared by playMusic, loadRecommendedSong and openPlayingActivity. It holds the track the
	 * playing screen is opened with and keeps its last value between clicks.
	 */
	private MusicInfo currentMusic=null;
	
	private void setupActionBar() {
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setTitle("");
	}

	private void loadHotWords() {
		new AsyncTask<Void, Void, Void>() {
			private List<String> words;

			@Override
			protected Void doInBackground(Void... params) {
				// Runs off the UI thread. It only fills the local words list, and onPostExecute
				// copies that list into hotWords on the UI thread.
				String url = ApiUrls.getHotSearchUrl();
				JsonObject obj = ApiClient.getJson(url);
				if (obj != null) {
					JsonArray jsonArray = ApiClient.content(obj);
					if (jsonArray != null) {
						int len = jsonArray.size();
						// Words are replaced only when the response has a "content" array; a
						// failed request leaves the previous list. They are read here, off the UI
						// thread, and put in the list that filterHotWords reads on the UI thread.
						words = new ArrayList<String>();
						for (int i = 0; i < len; i++) {
							HotSearch hot = MainApplication.getGson().fromJson(
									jsonArray.get(i), HotSearch.class);
							words.add(hot.getKeyword());
						}

					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// words stays null when the request or its content array is missing, and the
				// existing hotWords are then kept.
				if (words != null) {
					hotWords.clear();
					hotWords.addAll(words);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	protected void initViews() {
		backButton = (ImageView) findViewById(R.id.back);
		backButton.setOnClickListener(new ThrottleClickListener() {
			@Override
			public void onThrottledClick(View v) {
				SearchActivity.this.onBackPressed();
			}
		});
		playButton = (TintImageView) findViewById(R.id.bofang);
		playButton.setOnClickListener(new ThrottleClickListener() {
			@Override
			public void onThrottledClick(View v) {
				if (!NetworkUtil.isNetworkAvailable(SearchActivity.this)) {
					ToastUtil.show("无网络，请检查您的手机能否上网");
				} else {
					playMusic();
				}
			}
		});

		topAdLayout = (RelativeLayout) findViewById(R.id.top_ad_layout);
		loadHotWords();
		searchView = (SearchView) findViewById(R.id.view_searcher);
		searchIcon = (ImageView) searchView
				.findViewById(R.id.search_mag_icon);
		// Gives the magnifier icon a 0x0 size so it takes no room in the search field.
		searchIcon.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		searchEditFrame = (LinearLayout) searchView
				.findViewById(R.id.search_edit_frame);
		searchEditText = (EditText) searchView
				.findViewById(R.id.search_src_text);

		//当前的键盘是什么状态
		SoftKeyboardHelper softKeyboardHelper = new SoftKeyboardHelper(searchEditText);
		softKeyboardHelper.setOnKeyboardChangeListener(new SoftKeyboardHelper.OnKeyboardChangeListener() {
			@Override
			public void onKeyboardShow(int keyboardHeight) {

			}

			@Override
			public void onKeyboardHide() {
				searchEditText.clearFocus();
			}
		});
		searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		searchEditText.setHintTextColor(Color.parseColor("#666666"));
		searchEditText.setTextColor(Color.parseColor("#000000"));
		// Queries longer than 12 characters are cut off as the user types.
		searchEditText
				.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
		searchEditText.setFocusable(true);
		searchEditText.setClickable(true);

		suggestionPopup = new ListPopupWindow(this);
		suggestionAdapter = new ArrayAdapter<String>(this,
				R.layout.popup_search_item, suggestions);
		suggestionPopup.setAdapter(suggestionAdapter);
		// Anchoring to the edit text places the popup directly below the typed text. With
		// setModal(false), the field keeps taking input while the popup is open.
		suggestionPopup.setAnchorView(searchEditText);
		suggestionPopup.setModal(false);
		suggestionPopup
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (!NetworkUtil.isNetworkAvailable(context)) {
							ToastUtil.show("无网络，请检查您的手机能否上网");
						} else {
							// The entry is read from suggestions before setText runs. The
							// pendingQuery guard keeps that setText from starting another lookup.
							String query = suggestions.get(position);
							pendingQuery = query;
							searchEditText.setText(query);
							searchEditText.setSelection(searchEditText.getText()
									.length());
							pendingQuery = "";
							inputMethodManager.hideSoftInputFromWindow(
									searchEditText.getWindowToken(), 0);
							search(query);
						}
					}
				});
		closeButton = (ImageView) searchView
				.findViewById(R.id.search_close_btn);
		closeButton.setColorFilter(Color.GRAY);
		closeButton.setOnClickListener(new ThrottleClickListener() {
			@Override
			public void onThrottledClick(View v) {
				// Clearing the text fires onQueryTextChange with an empty string, which dismisses
				// the popup.
				searchEditText.setText("");
				if (showingSearchResult) {
					showingSearchResult = false;
					SearchHotWordFragment hotWordFragment = new SearchHotWordFragment();
					hotWordFragment.setKeywordListener(SearchActivity.this);
					android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager()
							.beginTransaction();
					// Hides the results fragment currently in search_frame and adds a fresh
					// hot-word fragment above it, mirroring what search() does the other way.
					ft.hide(getSupportFragmentManager().findFragmentById(
							R.id.search_frame));
					ft.add(R.id.search_frame, hotWordFragment);
					ft.commitAllowingStateLoss();
				}
			}
		});
		searchView
				.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextSubmit(String query) {
						inputMethodManager.hideSoftInputFromWindow(
								searchEditText.getWindowToken(), 0);
						searchEditText.clearFocus();
						// search() always returns true, so the SearchView treats the submit as
						// handled.
						return search(query);
					}

					@Override
					public boolean onQueryTextChange(final String newText) {
						// A lookup starts only for non-empty text whose trimmed form differs from
						// the trimmed pendingQuery. Anything else, including cleared text, closes
						// the popup.
						if (!StringUtil.isEmpty(newText)
								&& (!StringUtil.isNotEmpty(newText)
										|| !StringUtil.trim(newText).equals(
												StringUtil.trim(pendingQuery)))) {
							// The thread only posts the trimmed text as message 1. All filtering
							// and view work happens in SearchHandler on the UI thread.
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									Message msg = new Message();
									msg.what = 1;
									msg.obj = StringUtil.trim(newText);
									handler.sendMessage(msg);
								}
							});
							thread.start();
						} else {
							suggestionPopup.dismiss();
						}
						return true;
					}
				});
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) searchEditFrame
				.getLayoutParams();

		lp.setMargins(0, 0, 0, 0);
		searchEditFrame.setLayoutParams(lp);
		// Posted so the non-iconified mode is applied after the view is attached.
		searchView.post(new Runnable() {
			@Override
			public void run() {
				searchView.setIconifiedByDefault(false);
			}
		});

		// The first fragment in search_frame, and the one that later results fragments are added
		// on top of.
		SearchHotWordFragment hotWordFragment = new SearchHotWordFragment();
		hotWordFragment.setKeywordListener(this);
		android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.add(R.id.search_frame, hotWordFragment);
		ft.commitAllowingStateLoss();

		loadAd();

	}

	/**
	 * Marks results as showing, closes the popup, then hides the current search_frame fragment and
	 * adds a new SearchTabPagerFragment for the trimmed query. The trimmed query is also stored
	 * through PlaylistTable.
	 */
	private boolean search(String query) {
		showingSearchResult = true;
		suggestionPopup.dismiss();
		android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		SearchTabPagerFragment searchFragment = SearchTabPagerFragment
				.newInstance(StringUtil.trim(query));
		ft.hide(getSupportFragmentManager().findFragmentById(
				R.id.search_frame));
		ft.add(R.id.search_frame, searchFragment);
		ft.commitAllowingStateLoss();

		PlaylistTable.getInstance(this).insert(StringUtil.trim(query));

		return true;
	}

	@Override
	public void onKeywordClick(String keyword) {
		pendingQuery = StringUtil.trim(keyword);
		// Passing true submits the query, so onQueryTextSubmit runs search(). pendingQuery stops
		// the text change from opening the popup first.
		searchView.setQuery(StringUtil.trim(keyword), true);
		pendingQuery = "";
	}

	@Override
	protected void onResume() {
		super.onResume();
		toolbar.setFocusable(true);
		toolbar.setFocusableInTouchMode(true);
		// Moves focus to the toolbar so the search field doesn't hold focus when the screen
		// returns.
		toolbar.requestFocus();

		updatePlayButton();
	}

	@Override
	protected void onDestroy() {
		// Releases the ad view before the activity is torn down.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	private void loadAd() {
		// AdConfig is initialised before isAdEnabled is read. When ads are off, no request is made
		// and topAdLayout keeps its layout visibility.
		AdConfig.init(MainApplication.appContext);
		if (AdConfig.isAdEnabled()) {
			nativeExpressAD = new NativeExpressAD(this, new ADSize(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT), getResources()
					.getString(R.string.gdt_appid), getResources().getString(
					R.string.gdt_search),
					new NativeExpressAD.NativeExpressADListener() {
						@Override
						public void onNoAD(AdError e) {
						}

						@Override
						public void onADLoaded(List<NativeExpressADView> ads) {
							// Each load replaces any earlier ad: the old view is destroyed, the
							// layout is emptied and made visible, and then the first returned ad
							// is added and rendered.
							if (adView != null) {
								adView.destroy();
							}
							if (topAdLayout != null
									&& topAdLayout.getVisibility() != View.VISIBLE) {
								topAdLayout.setVisibility(View.VISIBLE);
							}
							if (topAdLayout != null
									&& topAdLayout.getChildCount() > 0) {
								topAdLayout.removeAllViews();
							}
							adView = ads.get(0);

							if (topAdLayout != null)
								topAdLayout.addView(adView);

							adView.render();
						}

						@Override
						public void onRenderFail(NativeExpressADView adView) {
						}

						@Override
						public void onRenderSuccess(NativeExpressADView adView) {
						}

						@Override
						public void onADExposure(NativeExpressADView adView) {
						}

						@Override
						public void onADClicked(NativeExpressADView adView) {
						}

						@Override
						public void onADClosed(NativeExpressADView adView) {
						}

						@Override
						public void onADLeftApplication(
								NativeExpressADView adView) {
						}

						@Override
						public void onADOpenOverlay(NativeExpressADView adView) {
						}

						@Override
						public void onADCloseOverlay(NativeExpressADView adView) {
						}
					});
			// Requests exactly one ad, which is why onADLoaded uses only ads.get(0).
			nativeExpressAD.loadAD(1);
		}
	}

	private class SearchHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				searchEditText.setFocusableInTouchMode(true);
				searchEditText.setFocusable(true);
				searchEditText.requestFocus();
				suggestions.clear();
				// Row count sets the height as n × 36dp + 4dp. For example, 3 matches give 112dp;
				// 10 matches are capped at 6 rows, giving 220dp, and the rest scroll. Each part is
				// cast to int separately.
				suggestions.addAll(filterHotWords((String) msg.obj));
				suggestionAdapter.notifyDataSetChanged();
				if (suggestions.size() > 0) {
					if (suggestions.size() <= MAX_VISIBLE_SUGGESTIONS) {
						suggestionPopup.setHeight((int) (suggestions.size() * StorageUtil
								.dpToPx(36f)) + (int)StorageUtil.dpToPx(4f));
					} else {
						suggestionPopup
								.setHeight((int) (MAX_VISIBLE_SUGGESTIONS * StorageUtil.dpToPx(36f))+ (int)StorageUtil.dpToPx(4f));
					}
					suggestionPopup.show();
				} else {
					suggestionPopup.dismiss();
				}
				break;
			default:
				break;
			}
		}

	}
	
	/**
	 * True only when the focused view is an EditText and the touch falls outside its on-screen
	 * rectangle. For any other view, or null, it returns false.
	 */
	private boolean isOutsideEditText(View view, MotionEvent event) {
		boolean isOut = false;
		if ((view != null) && (view instanceof EditText)) { // 焦点在EditText上了
			int[] Location = {0, 0};
			view.getLocationOnScreen(Location);
			int left = Location[0], top = Location[1];
			if (event.getX() < left || event.getX() > left + view.getWidth()
						|| event.getY() < top || event.getY() > top + view.getHeight()) {
				isOut = true;
			}
		}
		return isOut;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN can hide the keyboard. It then takes the normal activity dispatch.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isOutsideEditText(v, ev)) {
				//隐藏键盘
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
			return super.dispatchTouchEvent(ev);
		}
		// Other actions go straight to the window's views. onTouchEvent runs only when no view
		// consumed them.
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	@Override
	public void onBackPressed() {
		inputMethodManager.hideSoftInputFromWindow(
				searchEditText.getWindowToken(), 0);
		finish();
	}

	private void updatePlayButton() {
		// Shows the playing icon only when the service is connected, playing, and at a position of
		// 0 or above. Any other state shows the idle icon.
		if (MusicPlayer.isServiceConnected() && MusicPlayer.isPlaying() && MusicPlayer.getPosition() >= 0) {
			playButton.setImageResource(R.drawable.navibar_playing);
		} else {
			playButton.setImageResource(R.drawable.navibar_bofang_icon_1);
		}
		playButton.setImageTintList(R.color.blue);
	}

	// Uses the player's queue, else the stored tracks, else fetches a song from the server
	private void playMusic() {
		// Order of sources: the current play queue, then tracks from LocalMusicProvider, then one
		// song from the server when both are empty.
		HashMap<Long, MusicInfo> playlist = MusicPlayer.getPlayInfos();
		if (playlist == null
				|| playlist.size() <= 0) {
			ArrayList<MusicTrack> allMusic=localMusicProvider.getMusicTracks();
			if (allMusic != null && allMusic.size() > 0) {
				HashMap<Long, MusicInfo> musicMap=new HashMap<Long, MusicInfo>();
				long[] musicIds=new long[allMusic.size()];
				int i=0;
				for(MusicTrack track : allMusic){
					MusicInfo m=new MusicInfo();
					m.songId=track.id;
					m.pic=track.pic;
					m.title=track.title;
					m.albumId=track.albumId;
					m.albumName=track.albumName;
					m.lrc=track.lrc;
					m.path=track.path;
					m.duration=track.duration;
					m.playCount=track.playCount;
					// The track whose index equals the queue position becomes currentMusic. A
					// negative position selects the first track; for example, position -1 picks
					// index 0.
					if(i==(MusicPlayer.getQueuePosition()<0?0:MusicPlayer.getQueuePosition())){
						currentMusic=m;
					}
					musicMap.put(track.id, m);
					musicIds[i]=track.id;
					i++;
				}
				MusicPlayer.setPlaylist(musicMap,musicIds);
				openPlayingActivity();
			} else {
				loadRecommendedSong();
			}
		} else {
			long[] allMusic=MusicPlayer.getQueue();
			// A position of -1 leaves currentMusic as it was before this click.
			if(allMusic.length>0&&MusicPlayer.getQueuePosition()>-1){
				currentMusic=playlist.get(allMusic[MusicPlayer.getQueuePosition()]);
			}
			
			if(currentMusic!=null){
				// The queue is reloaded into the player only when no track is loaded (id below 0),
				// or when a different positive id is loaded. For example, loaded id 42 with
				// currentMusic id 17 resets it, while id 0 leaves the player untouched.
				if (MusicPlayer.getCurrentAudioId() < 0
						|| ( MusicPlayer.getCurrentAudioId() > 0 && MusicPlayer.getCurrentAudioId() != currentMusic.songId)) {
					MusicPlayer.setPlaylist(playlist,allMusic);
				}
				openPlayingActivity();
			}else {
				loadRecommendedSong();
			}
		}

	}

	private void openPlayingActivity(){
		Intent intent = new Intent(SearchActivity.this, PlayingActivity.class);
		// Song and album ids are passed as strings; the other extras pass the MusicInfo fields
		// directly.
		intent.putExtra("gid", ""+currentMusic.songId);
		intent.putExtra("sid",""+ currentMusic.albumId);
		intent.putExtra("pic", currentMusic.pic);
		intent.putExtra("title", currentMusic.title);
		intent.putExtra("mp3path",currentMusic.path);
		intent.putExtra("durationString", currentMusic.duration);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
	}
	
	private void loadRecommendedSong() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				
				String url = ApiUrls.getSongListUrl();
				JsonObject obj = ApiClient.getJson(url);
				if (obj != null) {
					JsonArray jsonArray = ApiClient.content(obj);
					if (jsonArray != null && jsonArray.size() > 0) {
						// Only the first entry of the server's list is used. Its song id string is
						// parsed to a long.
						GeDanGeInfo song = MainApplication.getGson().fromJson(jsonArray.get(0), GeDanGeInfo.class);
						if(song!=null){
							currentMusic = new MusicInfo();
							currentMusic.pic = song.getPic();
							currentMusic.songId = Long.parseLong(song.getSong_id());
							currentMusic.title = song.getTitle();
							currentMusic.isLocal=false;
							currentMusic.albumId=0;
							currentMusic.lrc = song.getLrc();
							currentMusic.path = song.getPath();
							currentMusic.duration = song.getDuration();
							currentMusic.playCount = song.getPlaycount();
						}
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// On success the player gets a one-song playlist keyed by that id. If nothing was
				// parsed and currentMusic was null, nothing opens.
				if(currentMusic!=null){
					HashMap<Long, MusicInfo> musicMap = new HashMap<Long, MusicInfo>();
					long []ids={currentMusic.songId};
					musicMap.put(ids[0], currentMusic);
					MusicPlayer.setPlaylist(musicMap,ids);
					
					openPlayingActivity();
				}
				
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	
	/**
	 * Called from BaseActivity when playback changes, so the play button icon follows the player.
	 */
	@Override
	public void updatePlayState() {
		super.updatePlayState();
		updatePlayButton();
	}
	
}
