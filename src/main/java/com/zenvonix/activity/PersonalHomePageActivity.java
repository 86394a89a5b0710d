/*
 * Shows one user's profile page: avatar, nickname, signature, level, and counts of favorites, play
 * history and albums. Each count row opens the matching list screen. The target user's mobile and
 * name come from the launching intent and go to every API call and child screen. Loading runs as a
 * chain: loadUserInfo fetches the profile in the background and, on success, fills the header,
 * posts loadImageTask to blur the avatar into the header background, and calls loadCounts, which
 * then sets up the banner ad. The collapsing app bar switches the toolbar between a white,
 * untitled look and a blue-tinted look titled with the nickname.
 */
package com.zenvonix.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.JsonObject;
import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.handler.HandlerFactory;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.net.NetworkUtil;
import com.zenvonix.util.AdConfig;
import com.zenvonix.util.BitmapBlur;
import com.zenvonix.util.StringUtil;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.json.UserGson;
import com.zenvonix.provider.MainPlayJumpActionProvider;
import com.zenvonix.widget.ThrottleClickListener;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;

public class PersonalHomePageActivity extends BaseActivity {
	private Context context;
	private Handler handler;
	private Toolbar toolbar;
	private ActionBar actionBar;
	private TextView toolbarTitle;
	private LinearLayout favLayout, playLayout, albumLayout;
	private LinearLayout topAdLayout;
	private UnifiedBannerView bannerView;
	/**
	 * Created in onCreateOptionsMenu, so it can still be null when the app bar listener fires;
	 * every use in this class checks for null first.
	 */
	public MainPlayJumpActionProvider playJumpProvider;
	/**
	 * Read from the launch intent; both stay null when the intent has no extras.
	 */
	private String personalMobile, personalName;
	/**
	 * Both are filled only by a successful loadUserInfo; the avatar dialog, loadImageTask and the
	 * collapsed toolbar title read them.
	 */
	private String headImageUrl, nickname;
	private SimpleDraweeView userImage;
	private TextView levelIconView, levelView;
	private TextView userNickView, signatureView;
	private TextView favNumView, playNumView, albumNumView;
	private ImageView topPicBg;
    /**
     * Reassigned each time loadImageTask runs.
     */
    private ImageRequest imageRequest;
    private AppBarLayout appBarLayout;// 垂直LinearLayout
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
		setContentView(R.layout.activity_personalhomepage);
		
		// Keys missing from the extras also leave the fields null.
		if (getIntent().getExtras() != null) {
			personalMobile = getIntent().getStringExtra("personalmobile");
			personalName = getIntent().getStringExtra("personalname");
		}
		
		// Used later to post loadImageTask and to remove it again in onDestroy.
		handler = HandlerFactory.create(this);
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Must run after the toolbar is found, because setupToolbar installs it as the support
        // action bar.
        setupToolbar();
		
    	topAdLayout = (LinearLayout) findViewById(R.id.top_ad_layout);
    	toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
    	levelIconView = (TextView) findViewById(R.id.level_ico);
		levelView = (TextView) findViewById(R.id.level);
		
		favLayout = (LinearLayout) findViewById(R.id.fav_layout);
		favLayout.setOnClickListener(new ThrottleClickListener() {
		    @Override
		    public void onThrottledClick(View v) {
				// Each count row checks connectivity first and only shows a toast when offline,
				// without navigating.
				if (!NetworkUtil.isNetworkAvailable(context)) {
					ToastUtil.show("无网络，请检查您的手机能否上网");
				} else {
					Intent intent = new Intent(context, MyFavoriteActivity.class);
					// The same user's mobile and name are forwarded so the list screen shows this
					// profile's data.
					intent.putExtra("personalmobile", personalMobile);
					intent.putExtra("personalname", personalName);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
				}
		    }
		});
		playLayout = (LinearLayout) findViewById(R.id.play_layout);
		playLayout.setOnClickListener(new ThrottleClickListener() {
		    @Override
		    public void onThrottledClick(View v) {
				if (!NetworkUtil.isNetworkAvailable(context)) {
					ToastUtil.show("无网络，请检查您的手机能否上网");
				} else {
					Intent intent = new Intent(context, MyPlayHistoryActivity.class);
					intent.putExtra("personalmobile", personalMobile);
					intent.putExtra("personalname", personalName);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
				}
		    }
		});
		albumLayout = (LinearLayout) findViewById(R.id.album_layout);
		albumLayout.setOnClickListener(new ThrottleClickListener() {
		    @Override
		    public void onThrottledClick(View v) {
				if (!NetworkUtil.isNetworkAvailable(context)) {
					ToastUtil.show("无网络，请检查您的手机能否上网");
				} else {
					Intent intent = new Intent(context, MyAlbumActivity.class);
					intent.putExtra("personalmobile", personalMobile);
					intent.putExtra("personalname", personalName);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
				}
		    }
		});
		favNumView = (TextView) findViewById(R.id.fav_num);
		playNumView = (TextView) findViewById(R.id.play_num);
		albumNumView = (TextView) findViewById(R.id.album_num);
		
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        appBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
            	// Expanded and any in-between state share the white back icon and empty title;
            	// only a fully collapsed bar shows the nickname with the blue tint.
            	if (state == State.EXPANDED) {
        			if (toolbar != null) toolbar.setNavigationIcon(R.drawable.actionbar_back_white);
        			if (playJumpProvider != null) playJumpProvider.setContextAndTint(PersonalHomePageActivity.this, R.color.white);
        			toolbarTitle.setText("");
            	} else if (state == State.COLLAPSED) {
        			if (toolbar != null) toolbar.setNavigationIcon(R.drawable.actionbar_back);
        			if (playJumpProvider != null) playJumpProvider.setContextAndTint(PersonalHomePageActivity.this, R.color.blue);
        			// nickname is null until loadUserInfo succeeds, in which case the title shows
        			// nothing.
        			toolbarTitle.setText(nickname);
            	} else {
        			if (toolbar != null) toolbar.setNavigationIcon(R.drawable.actionbar_back_white);
        			if (playJumpProvider != null) playJumpProvider.setContextAndTint(PersonalHomePageActivity.this, R.color.white);
        			toolbarTitle.setText("");
            	}
            }
        });
        topPicBg = (ImageView) findViewById(R.id.top_pic_bg);
		userImage = (SimpleDraweeView) findViewById(R.id.user_img);
        userImage.setOnClickListener(new ThrottleClickListener() {
		    @Override
		    public void onThrottledClick(View v) {
		    	// Shows headImageUrl, as set by loadUserInfo, in a dialog; tapping the image
		    	// layout closes it. Until user info has loaded there is nothing to show.
		    	if (headImageUrl == null) return;
		    	// A new dialog and layout are built on every tap.
		    	final View layout = LayoutInflater.from(context).inflate(R.layout.show_bigpic, null);
		    	final AlertDialog dialog = new AlertDialog.Builder(context).create();
		    	SimpleDraweeView largeImage = (SimpleDraweeView) layout.findViewById(R.id.large_image);
		    	largeImage.setImageURI(Uri.parse(headImageUrl));
		    	dialog.setView(layout);
		    	dialog.show();
		    	layout.setOnClickListener(new ThrottleClickListener() {
				    @Override
				    public void onThrottledClick(View v) {
				    	dialog.cancel();
				    }
				});
		    }
		});
		userNickView = (TextView) findViewById(R.id.user_nick);
		signatureView = (TextView) findViewById(R.id.qianming);
		
		// Starts the load chain; the image, counts and banner all depend on it succeeding.
		loadUserInfo();
	}
    
    /**
     * Posted only from loadUserInfo after headImageUrl is assigned, so the URL read here is the
     * loaded avatar.
     */
    private Runnable loadImageTask = new Runnable() {
		@Override
		public void run() {
			String imageUrl = headImageUrl;
            imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))
                    .setProgressiveRenderingEnabled(true).build();
            // The activity is passed as the caller context, and results are delivered through
            // UiThreadImmediateExecutorService, so the blur and the view update below run on the
            // main thread.
            Fresco.getImagePipeline().fetchDecodedImage(imageRequest, PersonalHomePageActivity.this)
            .subscribe(new BaseBitmapDataSubscriber() {
                        @Override
                        public void onNewResultImpl(@Nullable Bitmap bitmap) {
                            // A null bitmap leaves the current header background unchanged;
                            // onFailureImpl is empty, so a failed fetch does the same.
                            if (bitmap == null) {
                                return;
                            }
                            // 高斯模糊
                			Drawable blurred = BitmapBlur.blur(bitmap, getApplication(), 8);
                			setBackgroundWithFade(blurred);
                        }
                        @Override
                        public void onFailureImpl(DataSource dataSource) {
                        }
                    }, UiThreadImmediateExecutorService.getInstance());
		}
	};
    
    /**
     * Called after every loadCounts result. A banner from an earlier call is removed from the
     * layout and destroyed first, so repeated calls leave only one banner in topAdLayout.
     */
    private void setupBannerAd() {
    	// When ads are disabled nothing is added and topAdLayout keeps whatever visibility the
    	// layout gave it.
    	AdConfig.init(MainApplication.appContext);
    	if (AdConfig.isAdEnabled()) {
			if (bannerView != null) {
				topAdLayout.removeView(bannerView);
				bannerView.destroy();
			}
			bannerView = new UnifiedBannerView(this, getResources().getString(R.string.gdt_appid), 
					getResources().getString(R.string.gdt_personalhome_banner), new UnifiedBannerADListener() {
                @Override
                public void onNoAD(AdError error) {
                }
                @Override
                public void onADReceive() {
                    // The container becomes visible only once an ad arrives; onNoAD leaves it as
                    // it was.
                    topAdLayout.setVisibility(View.VISIBLE);
                }
                @Override
                public void onADExposure() {
                }
                @Override
                public void onADClosed() {
					// 点击了关闭按钮
					topAdLayout.setVisibility(View.GONE);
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
            topAdLayout.addView(bannerView, createCoverLayoutParams());
            bannerView.loadAD();
		}
    }
    
    /**
     * Cross-fades the header from its current picture to newImage over 800 ms. If the view already
     * holds a TransitionDrawable from an earlier call, its layer 1, the last target image, becomes
     * the start layer, so transitions never nest: after fades A to B and then B to C, the view
     * holds a two-layer drawable of B and C, not one that still contains A. An empty view fades in
     * from transparent.
     */
    private void setBackgroundWithFade(Drawable newImage) {
        if (newImage != null) {
            Drawable oldImage = topPicBg.getDrawable();
            if (oldImage == null) {
                oldImage = new ColorDrawable(Color.TRANSPARENT);
            } else if (oldImage instanceof TransitionDrawable) {
                oldImage = ((TransitionDrawable) oldImage).getDrawable(1);
            }
            TransitionDrawable transitionDrawable = new TransitionDrawable(
                    new Drawable[] { oldImage, newImage });
            // With cross-fade on, the old layer fades out as the new one fades in, instead of
            // staying drawn underneath it.
            transitionDrawable.setCrossFadeEnabled(true);
            transitionDrawable.startTransition(800);
            topPicBg.setImageDrawable(transitionDrawable);
        }
    }
    
    /**
     * Fetches the profile off the main thread on the shared thread pool rather than the default
     * serial executor. A null JSON response yields null, and onPostExecute then does nothing: no
     * avatar, no counts and no banner ad.
     */
    private void loadUserInfo() {
		new AsyncTask<Void, Void, UserGson>() {
			@Override
			protected UserGson doInBackground(Void... params) {
				UserGson userGson = null;
				JsonObject json = ApiClient.getJson(ApiUrls.getUserInfoUrl(personalMobile));
				if (json == null) {
					return null;
				} else {
					userGson = MainApplication.getGson().fromJson(json, UserGson.class);
				}
				return userGson;
			}
			
			@Override
			protected void onPostExecute(UserGson result) {
				super.onPostExecute(result);
				if (result != null) {
					userImage.setImageURI(Uri.parse(result.getHeadimg()));
					userNickView.setText(result.getNickname());
					// headImageUrl must be set before loadImageTask is posted below, since the
					// task reads it when it runs.
					nickname = result.getNickname();
					headImageUrl = result.getHeadimg();
					// The signature is replaced only when it is non-empty, so an empty one keeps
					// the layout's default text.
					if (StringUtil.isNotEmpty(result.getQianming())) {
						signatureView.setText(StringUtil.nullToEmpty(result.getQianming()));
					}
			        
			        handler.post(loadImageTask);
		            
					//显示听众等级等
					StringUtil.setLevelIcon(levelIconView, result.getAllscore());
					levelView.setVisibility(View.VISIBLE);
					// Built from the same total score as the icon; if getLevel returns 3, the text
					// reads LV3.
					levelView.setText("LV" + StringUtil.getLevel(result.getAllscore()));
					
					// Counts load only after the profile has loaded successfully.
					loadCounts();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
    
    /**
     * Expects a semicolon-separated string with the favorite, play and album counts in that order;
     * for example "4;12;1" shows 共 4 个, 共 12 个 and 共 1 个. When StringUtil.isEmpty reports the
     * response as empty, all three show zero. The banner is set up after either outcome.
     */
    private void loadCounts(){
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return ApiClient.getString(ApiUrls.countsUrl(personalMobile));
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (!StringUtil.isEmpty(result)) {
		    		String[] strs = result.split(";");
	    			favNumView.setText("共 " + strs[0] + " 个");
	    			playNumView.setText("共 " + strs[1] + " 个");
	    			albumNumView.setText("共 " + strs[2] + " 个");
				} else {
	    			favNumView.setText("共 0 个");
	    			playNumView.setText("共 0 个");
	    			albumNumView.setText("共 0 个");
				}
				// 设置广告
				setupBannerAd();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
    
    /**
     * Hides the built-in title because the custom toolbarTitle view shows the nickname when the
     * bar is collapsed; the white back arrow matches the expanded header shown first.
     */
    private void setupToolbar() {
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back_white);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
        // Navigation taps go through onBackPressed, so they act like the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
    
    // Menu
 	@Override
 	public boolean onCreateOptionsMenu(Menu menu) {
 		// The inflated menu supplies the play-jump provider, which is tinted white to match the
 		// initially expanded header and then passed to setPlaybackController.
 		getMenuInflater().inflate(R.menu.menu_playjump, menu);
 		final MenuItem playJumpItem = menu.findItem(R.id.main_play_audio_jump);
 		playJumpProvider = (MainPlayJumpActionProvider) MenuItemCompat
 				.getActionProvider(playJumpItem);
 		playJumpProvider.setContextAndTint(PersonalHomePageActivity.this, R.color.white);
 		setPlaybackController(playJumpProvider);
 		return true;
 	}

	@Override
	public void onDestroy() {
		// The banner is destroyed and any queued loadImageTask is removed before the base
		// teardown, so a still-pending blur task does not start after the activity is gone.
		if (bannerView != null) bannerView.destroy();
		handler.removeCallbacks(loadImageTask);
		super.onDestroy();
	}
}
