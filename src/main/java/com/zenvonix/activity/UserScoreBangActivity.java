/*
 * Shows a score ranking: a background task fetches a JSON array of users and fills the shared
 * scores list, then on the UI thread installs a RankAdapter. The adapter shows a header row built
 * from the user in the "myself" intent extra above one row per ranked user. onCreate wires the
 * toolbar, reads the extra and sets up the list, which starts the load at once. Creating the
 * header's view holder records its ad container in topAdLayout and requests one native ad, which
 * onADLoaded places there. onDestroy cancels the task and destroys the ad view, and the options
 * menu hands a playback-jump provider to setPlaybackController.
 */
package com.zenvonix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.net.NetworkUtil;
import com.zenvonix.util.AdConfig;
import com.zenvonix.util.StorageUtil;
import com.zenvonix.util.StringUtil;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.json.UserGson;
import com.zenvonix.provider.MainPlayJumpActionProvider;
import com.zenvonix.widget.DividerItemDecoration;
import com.zenvonix.widget.EmptyRecyclerView;
import com.zenvonix.widget.ThrottleClickListener;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class UserScoreBangActivity extends BaseActivity
{
  private Context context;
  public MainPlayJumpActionProvider playJumpProvider;

  private FrameLayout loadingFrame;
  private View loadingView;
  private LoadScoresTask loadTask;

  private Toolbar toolbar;
  private ActionBar actionBar;
  /**
   * One list is shared: the background task clears and refills it, and the same reference is
   * handed to RankAdapter, so list index 0 is adapter position 1, shown as rank 1.
   */
  private ArrayList<UserGson> scores = new ArrayList<UserGson>();

  private EmptyRecyclerView recyclerView;
  private RelativeLayout emptyView;
  private RankAdapter adapter;

  /**
   * Set only when the intent carries extras; every header bind reads its fields.
   */
  private UserGson myself;

  /**
   * Stays null until RankAdapter creates a HeaderViewHolder, whose constructor assigns it;
   * onADLoaded checks for null before using it.
   */
  private RelativeLayout topAdLayout;
  /**
   * Holds the ad view currently shown; the old one is destroyed when a new ad arrives and again in
   * onDestroy.
   */
  private NativeExpressADView nativeAdView;
  private NativeExpressAD nativeExpressAD;

  /**
   * Written on the background thread as the size of the fetched "content" array, and bounds the
   * parsing loop.
   */
  private int rankCount;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    context = this;
    setContentView(R.layout.activity_userscorebang);

    loadingFrame = (FrameLayout) findViewById(R.id.loading_frame);

    toolbar = (Toolbar) findViewById(R.id.toolbar);

    initToolbar();

    // getParcelableExtra is only reached when extras exist; otherwise myself keeps its null
    // default.
    if(getIntent().getExtras()!=null){
      myself= getIntent().getParcelableExtra("myself");
    }

    // Also starts the network load, so fetching begins during onCreate.
    initRecyclerView();
  }

  private void initNativeAd()
  {
    // Initialised before isAdEnabled is read, so the check sees the current configuration.
    AdConfig.init(MainApplication.appContext);
    if(AdConfig.isAdEnabled())
    {
      //广点通原生模板广告
      int adNum = 1;
      // Requests a full-width ad whose height follows its content; only onADLoaded in this
      // listener does anything.
      nativeExpressAD = new NativeExpressAD(context, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT), getResources().getString(R.string.gdt_appid), getResources().getString(R.string.gdt_score_bang), new NativeExpressAD.NativeExpressADListener()
      {
        @Override
        public void onNoAD(AdError adError)
        {
        }

        @Override
        public void onRenderFail(NativeExpressADView adView)
        {
        }

        @Override
        public void onRenderSuccess(NativeExpressADView adView)
        {
        }

        @Override
        public void onADLoaded(List<NativeExpressADView> adViewList)
        {
          // Destroys the previous ad before replacing it, so a second load does not leave an old
          // view alive.
          if(nativeAdView!=null){
            nativeAdView.destroy();
          }
          if(topAdLayout!=null&&topAdLayout.getVisibility()!=View.VISIBLE)
            topAdLayout.setVisibility(View.VISIBLE);
          // Clears the container so the new ad ends up its only child.
          if(topAdLayout!=null&&topAdLayout.getChildCount()>0){
            topAdLayout.removeAllViews();
          }
          // loadAD asks for one ad (adNum is 1), so the first element is taken.
          nativeAdView = adViewList.get(0);
          if(topAdLayout!=null)
            topAdLayout.addView(nativeAdView);
          // Rendering is started after the view is attached to the container.
          nativeAdView.render();
        }

        @Override
        public void onADExposure(NativeExpressADView adView)
        {
        }

        @Override
        public void onADClicked(NativeExpressADView adView)
        {
        }

        @Override
        public void onADClosed(NativeExpressADView adView)
        {
        }

        @Override
        public void onADLeftApplication(NativeExpressADView adView)
        {
        }

        @Override
        public void onADOpenOverlay(NativeExpressADView adView)
        {
        }

        @Override
        public void onADCloseOverlay(NativeExpressADView adView)
        {
        }
      });
      nativeExpressAD.loadAD(adNum);
    }
  }

  private void initToolbar(){
    setSupportActionBar(toolbar);

    // After setSupportActionBar this returns the toolbar-backed bar, which is configured to show
    // only the back icon.
    actionBar = getSupportActionBar();
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle("");
    // The navigation icon behaves like the system back key.
    toolbar.setNavigationOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        onBackPressed();
      }
    });
  }

  private void initRecyclerView(){
    recyclerView = (EmptyRecyclerView) findViewById(R.id.my_recyclerview);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setHasFixedSize(true);
    RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(this,LinearLayoutManager.VERTICAL, true);
    recyclerView.addItemDecoration(itemDecoration);
    emptyView = (RelativeLayout) findViewById(R.id.empty);
    recyclerView.setEmptyView(emptyView);
    recyclerView.setHasHeader(true);
    loadData();
  }

  private void loadData()
  {
    // Offline, only a toast is shown: no task starts and no adapter is installed.
    if (NetworkUtil.isNetworkAvailable(this))
    {
      // Inflated without attaching, then added by hand; onScoresLoaded removes it with
      // removeAllViews.
      loadingView = LayoutInflater.from(this).inflate(R.layout.loading, loadingFrame, false);
      loadingFrame.addView(loadingView);
      loadTask = new LoadScoresTask();
      loadTask.execute();
    }
    else
    {
      ToastUtil.show("无网络，请检查您的手机能否上网");
    }
  }

  /**
   * Fetches and parses the ranking off the UI thread, returning true only when every element
   * parsed.
   */
  class LoadScoresTask extends AsyncTask<Void, Void, Boolean>
  {

    @Override
    protected Boolean doInBackground(Void... params)
    {
      Boolean ret = false;
      try
      {
        // Any exception from the fetch, the content lookup or parsing is caught below and becomes
        // false.
        JsonObject json = ApiClient.getJson(ApiUrls.getUserScoreBangUrl());
        // The response must carry a "content" array of users; without one (null) the size call
        // throws and yields false.
        JsonArray jsonArray = ApiClient.content(json);
        rankCount = jsonArray.size();
        // Cleared before refilling, so a repeated load replaces the rows instead of appending to
        // them.
        scores.clear();
        for (int i =0;i<rankCount;i++)
        {
          // Elements are parsed in array order with the shared Gson, and that order becomes the
          // displayed rank.
          UserGson user = MainApplication.getGson().fromJson(jsonArray.get(i),UserGson.class);
          scores.add(user);
        }
        ret = true;
      }
      catch (Exception e)
      {
        ret = false;
        e.printStackTrace();
      }

      return ret;
    }

    /**
     * Runs on the UI thread after doInBackground, so touching views here is allowed.
     */
    protected void onPostExecute(Boolean result)
    {
      onScoresLoaded(result);
    }

    /**
     * The adapter is installed whatever the result, so a failed load still shows the header plus
     * whatever scores holds, and a toast tells of the failure.
     */
    protected void onScoresLoaded(Boolean result)
    {
      // Drops the loading view and anything else in the frame.
      loadingFrame.removeAllViews();
      if (!result)
        ToastUtil.show("加载失败，请稍后再试");

      adapter = new RankAdapter(UserScoreBangActivity.this,scores);
      // A fresh adapter is set on every load; its header holder creation triggers another ad
      // request.
      recyclerView.setAdapter(adapter);
    }

    public void cancelTask()
    {
      // cancel(true) may interrupt the fetch, and a cancelled AsyncTask skips onPostExecute, so no
      // views are touched after destruction.
      cancel(true);
    }
  }

  /**
   * Position 0 is the header; positions 1 to n map to scores[position - 1].
   */
  class RankAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
  {
    private int TYPE_HEADER = 0;  //说明是带有Header的
    private int TYPE_ITEM = 1; //说明是不带有header和footer的
    private ArrayList<UserGson> scores;
    private Activity activity;
    private ImageSpan cup1Span;
    private SpannableString cup1Text;
    private Bitmap cup1Bitmap;
    private ImageSpan cup2Span;
    private SpannableString cup2Text;
    private Bitmap cup2Bitmap;
    private ImageSpan cup3Span;
    private SpannableString cup3Text;
    private Bitmap cup3Bitmap;

    /**
     * Decodes the three cup bitmaps once per adapter and wraps each in an ImageSpan over the whole
     * four-character placeholder (0 to 4), so the TextView draws the image instead of the word.
     */
    public RankAdapter(Activity activity, ArrayList<UserGson> scores)
    {
      this.scores=scores;
      this.activity=activity;
      cup1Bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.cup_no_1);
      cup1Span = new ImageSpan(this.activity, cup1Bitmap, ImageSpan.ALIGN_BOTTOM);
      cup1Text = new SpannableString("icon");
      cup1Text.setSpan(cup1Span, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      cup2Bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.cup_no_2);
      cup2Span = new ImageSpan(this.activity, cup2Bitmap, ImageSpan.ALIGN_BOTTOM);
      cup2Text = new SpannableString("icon");
      cup2Text.setSpan(cup2Span, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      cup3Bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.cup_no_3);
      cup3Span = new ImageSpan(this.activity, cup3Bitmap, ImageSpan.ALIGN_BOTTOM);
      cup3Text = new SpannableString("icon");
      cup3Text.setSpan(cup3Span, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public int getItemViewType(int position)
    {
      // Only position 0 is the header; every later position is a ranked row.
      if(position < 1)
      {
        return TYPE_HEADER;
      }
      return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      if(viewType == TYPE_HEADER)
      {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.userscorebang_header,parent,false);
        return new HeaderViewHolder(view);
      }
      else if(viewType == TYPE_ITEM)
      {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.userscorebang_item, parent, false);
        return new ScoreViewHolder(view);//这里加载的是正常的ItemView
      }else{
        // getItemViewType yields only the two types above, so this branch is not reached by this
        // adapter.
        return null;
      }
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,final int position)
    {
      if(holder instanceof ScoreViewHolder)
      {
        ScoreViewHolder viewHolder = (ScoreViewHolder) holder;
        // Header offset: position 5 reads scores[4] and, unless it matches the id, shows "5".
        final UserGson user = scores.get(position-1);
        // Ranks above 3 show the number, or "我" when the row's mobile equals AdConfig.getUserId();
        // ranks 1 to 3 show a cup.
        if(position>3){
          if(user.getMobile().equals(AdConfig.getUserId())){
            viewHolder.rankText.setText("我");
          }else{
            viewHolder.rankText.setText(position+"");
          }
        }else{
          // Here position is 1, 2 or 3, so exactly one of these checks matches.
          if (position == 1)
          {
            viewHolder.rankText.setText(cup1Text);
          }
          if (position == 2)
          {
            viewHolder.rankText.setText(cup2Text);
          }
          if (position == 3)
          {
            viewHolder.rankText.setText(cup3Text);
          }
        }
        viewHolder.headImage.setImageURI(Uri.parse(user.getHeadimg()));
        // Re-set on every bind, so the listener captures the user of the row currently bound.
        viewHolder.scoreLayout.setOnClickListener(new ThrottleClickListener()
        {
          @Override
          public void onThrottledClick(View v)
          {
            if(!NetworkUtil.isNetworkAvailable(activity)){
              ToastUtil.show("无网络，请检查您的手机能否上网");
            }else{
              // The target page is given this row's mobile and nickname under the "personalmobile"
              // and "personalname" keys.
              Intent intent = new Intent(activity, PersonalHomePageActivity.class);
              intent.putExtra("personalmobile", user.getMobile());
              intent.putExtra("personalname", user.getNickname());
              activity.startActivity(intent);
              // The transition must be set right after startActivity to apply to that launch.
              activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
            }
          }
        });

        // Shows the nickname followed by the mobile as formatted by StorageUtil, in parentheses.
        viewHolder.nickText.setText(user.getNickname()+" ("+StorageUtil.formatMobile(user.getMobile())+")");
        // Icon and "LV" label are both derived from allscore.
        StringUtil.setLevelIcon(viewHolder.levelIcon,user.getAllscore());
        viewHolder.levelText.setText("LV" + StringUtil.getLevel(user.getAllscore()));
        viewHolder.loginCountText.setText("登录次数："+user.getLogincount());
        viewHolder.loginDayCountText.setText("最近30天登录天数："+user.getLogindaycount());
        viewHolder.playCountText.setText("播放个数："+user.getPlaycount());
        viewHolder.playTimeText.setText("播放时长："+StringUtil.formatDuration(user.getPlaytimecount()));
        // Concatenating with "" passes a String; an int given to setText would be taken as a
        // resource id.
        viewHolder.scoreText.setText(""+user.getAllscore());
      }else if(holder instanceof HeaderViewHolder){
        HeaderViewHolder viewHolder = (HeaderViewHolder) holder;

        // The header always binds from myself, whatever the fetched list contains.
        viewHolder.myHead.setImageURI(Uri.parse(myself.getHeadimg()));
        viewHolder.headerLayout.setOnClickListener(new ThrottleClickListener()
        {
          @Override
          public void onThrottledClick(View view)
          {
            if(!NetworkUtil.isNetworkAvailable(activity)){
              ToastUtil.show("无网络，请检查您的手机能否上网");
            }else{
              //我的页面
              Intent intent = new Intent(activity, PersonalHomePageActivity.class);
              intent.putExtra("personalmobile", myself.getMobile());
              intent.putExtra("personalname", myself.getNickname());
              activity.startActivity(intent);
              activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
            }
          }
        });

        viewHolder.myNick.setText(myself.getNickname());
        StringUtil.setLevelIcon(viewHolder.myLevelIcon,myself.getAllscore());
        viewHolder.myLevel.setText("LV" + StringUtil.getLevel(myself.getAllscore()));
        viewHolder.myLoginCount.setText("登录次数："+myself.getLogincount());
        viewHolder.myLoginDayCount.setText("最近30天登录天数："+myself.getLogindaycount());
        viewHolder.myPlayCount.setText("播放个数："+myself.getPlaycount());
        viewHolder.myPlayTime.setText("播放时长："+StringUtil.formatDuration(myself.getPlaytimecount()));
        String mybang = myself.getUserposition();
        // "打败 " is three characters, so the colour span starts at 3 and covers mybang exactly: for
        // "80%" the text is "打败 80% 的人" and characters 3 to 6 are coloured.
        SpannableString styledText = new SpannableString("打败 " + mybang + " 的人");
        styledText.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFF9800")), 3, mybang.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        viewHolder.myBang.setText(styledText);
        viewHolder.myScore.setText(""+myself.getAllscore());
      }
    }

    @Override
    public int getItemCount()
    {
      // One extra slot is kept for the header: an empty list still gives 1, a null list gives 0.
      return scores == null ? 0 : (scores.size()+1);
    }

    /**
     * Binds the header views and, as a side effect, publishes its ad container to the activity and
     * starts an ad request.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder
    {
      private RelativeLayout headerLayout;
      private SimpleDraweeView myHead;
      private TextView myNick;
      private TextView myLevelIcon;
      private TextView myLevel;
      private TextView myLoginCount;
      private TextView myLoginDayCount;
      private TextView myPlayCount;
      private TextView myPlayTime;
      private TextView myBang;
      private TextView myScore;

      public HeaderViewHolder(View itemView)
      {
        super(itemView);

        // Each header holder overwrites the activity's field, so ads go into the most recently
        // created header.
        topAdLayout = (RelativeLayout) itemView.findViewById(R.id.top_ad_layout);
        headerLayout = (RelativeLayout) itemView.findViewById(R.id.header_layout);
        myHead = (SimpleDraweeView) itemView.findViewById(R.id.myhead);
        myNick = (TextView) itemView.findViewById(R.id.mynick);
        myLevelIcon = (TextView) itemView.findViewById(R.id.mylevel_ico);
        myLevel = (TextView) itemView.findViewById(R.id.mylevel);
        myLoginCount = (TextView) itemView.findViewById(R.id.mylogincount);
        myLoginDayCount = (TextView) itemView.findViewById(R.id.mylogindaycount);
        myPlayCount = (TextView) itemView.findViewById(R.id.myplaycount);
        myPlayTime = (TextView) itemView.findViewById(R.id.myplaytimecount);
        myBang = (TextView) itemView.findViewById(R.id.mybang);
        myScore = (TextView) itemView.findViewById(R.id.myscore);

        // Called after topAdLayout is set, so a loaded ad has a container to attach to.
        initNativeAd();
      }
    }

    /**
     * Looks up the ranked row's views once; onBindViewHolder fills them per position.
     */
    public class ScoreViewHolder extends RecyclerView.ViewHolder
    {
      TextView rankText;
      private RelativeLayout scoreLayout;
      SimpleDraweeView headImage;
      TextView nickText;
      TextView levelIcon;
      TextView levelText;
      TextView loginCountText;
      TextView loginDayCountText;
      TextView playCountText;
      TextView playTimeText;
      TextView scoreText;

      public ScoreViewHolder(View itemView)
      {
        super(itemView);

        scoreLayout = (RelativeLayout)itemView.findViewById(R.id.score_layout);
        rankText = (TextView) itemView.findViewById(R.id.sn);
        headImage = (SimpleDraweeView) itemView.findViewById(R.id.head);
        nickText = (TextView) itemView.findViewById(R.id.nick);
        levelIcon = (TextView) itemView.findViewById(R.id.level_ico);
        levelText = (TextView) itemView.findViewById(R.id.level);
        loginCountText = (TextView) itemView.findViewById(R.id.logincount);
        loginDayCountText = (TextView) itemView.findViewById(R.id.logindaycount);
        playCountText = (TextView) itemView.findViewById(R.id.playcount);
        playTimeText = (TextView) itemView.findViewById(R.id.playtimecount);
        scoreText = (TextView) itemView.findViewById(R.id.score);
      }
    }
  }

  @Override
  protected void onDestroy()
  {
    // Cancelling keeps a late result from touching this activity's destroyed views.
    if(loadTask!=null)
      loadTask.cancelTask();
    // The ad view is released here because the layout holding it goes away with the activity.
    if(nativeAdView!=null){
      nativeAdView.destroy();
    }
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // 使用menu_playjump中定义的menu资源
    getMenuInflater().inflate(R.menu.menu_playjump, menu);

    // 获取播放跳转操作条目
    MenuItem playJumpItem = menu.findItem(R.id.main_play_audio_jump);
    // 获取操作条目的操作提供者
    playJumpProvider = (MainPlayJumpActionProvider) MenuItemCompat.getActionProvider(playJumpItem);

    // The context is given to the provider before it is passed on to setPlaybackController.
    playJumpProvider.setContext(context);

    setPlaybackController(playJumpProvider);

    // Returning true makes the inflated menu show.
    return true;
  }

}
