/*
 * Shows the favorites of a user identified by a mobile string, taken from the launching intent or,
 * failing that, from AdConfig's stored user id. onCreate resolves that id first, then builds the
 * toolbar and views, which both read it. With an id it attaches MyFavoriteTabFragment and loads an
 * ad; without one it shows the login prompt and loads only the ad. onUserLoginChanged later fills
 * in the id and attaches the fragment. At most one native ad view is held at a time; it is
 * destroyed when replaced and in onDestroy.
 */
package com.zenvonix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.util.AdConfig;
import com.zenvonix.util.StringUtil;
import com.zenvonix.fragmentnet.MyFavoriteTabFragment;
import com.zenvonix.provider.MainPlayJumpActionProvider;
import com.zenvonix.widget.ThrottleClickListener;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.List;

/**
 * 我的收藏
 */
public class MyFavoriteActivity extends BaseActivity {

    /**
     * Holds this activity; the ad request and the menu's action provider both use it.
     */
    private Context context;
    private Toolbar toolbar;
    private ActionBar actionBar;
    /**
     * Assigned only in onCreateOptionsMenu, so it stays null until the menu is built.
     */
    public MainPlayJumpActionProvider actionProvider;

    private TextView toolbarTitle;

    private RelativeLayout topAdLayout;
    private NativeExpressAD nativeExpressAD;
    private NativeExpressADView nativeExpressADView;

    private RelativeLayout mainLayout;
    private RelativeLayout noLoginLayout;
    private TextView loginButton;

    /**
     * The id whose favorites are listed; empty or null means no user, which selects the login
     * layout instead of the list.
     */
    private String personalMobile;
    private String personalName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.activity_myfavorite);

        //取出我的收藏订阅号
        if(getIntent().getExtras() != null) {
            personalMobile = getIntent().getStringExtra("personalmobile");
            personalName = getIntent().getStringExtra("personalname");
        }
        // Runs when there were no extras or the extra was empty; AdConfig is initialised before
        // every getUserId call in this class.
        if(StringUtil.isEmpty(personalMobile)) {
            AdConfig.init(MainApplication.appContext);
            personalMobile = AdConfig.getUserId();
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        initToolbar();

        initViews();

        // Both branches load the ad; only the branch with an id also adds the favorites fragment.
        if(StringUtil.isNotEmpty(personalMobile)) {
            loadFavoriteFragment();
        }else{
            loadAd();
        }
    }

    /**
     * Must run after personalMobile is resolved, since the visibility choice at its end depends on
     * it.
     */
    private void initViews() {
        topAdLayout = findViewById(R.id.top_ad_layout);
        mainLayout = findViewById(R.id.main_layout);
        noLoginLayout = findViewById(R.id.nologin_layout);
        loginButton = findViewById(R.id.login);
        // ThrottleClickListener routes clicks through onThrottledClick, which starts
        // LoginInnerActivity with a slide-in animation.
        loginButton.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {
                //启动登录页面
                Intent loginIntent = new Intent(MyFavoriteActivity.this, LoginInnerActivity.class);
                startActivity(loginIntent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
            }
        });

        if(StringUtil.isNotEmpty(personalMobile)) {
            mainLayout.setVisibility(View.VISIBLE);
            noLoginLayout.setVisibility(View.GONE);
        }else{
            mainLayout.setVisibility(View.GONE);
            noLoginLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passes the current personalMobile to the fragment, so the id must be set before this is
     * called.
     */
    private void loadFavoriteFragment() {
        MyFavoriteTabFragment fragment =
                MyFavoriteTabFragment.newInstance(personalMobile);
        FragmentTransaction transaction =
                getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.myfavorite_frame, fragment);
        // Unlike commit(), this does not throw if the activity state has already been saved, for
        // example when called from a login callback.
        transaction.commitAllowingStateLoss();

        loadAd();
    }

    /**
     * Keeps an id that came from the intent; only an empty id is replaced by the newly stored user
     * id before the list is shown.
     */
    @Override
    public void onUserLoginChanged(Intent data) {
        //刷新手机号
        if(StringUtil.isEmpty(personalMobile)) {
            AdConfig.init(MainApplication.appContext);
            personalMobile = AdConfig.getUserId();
        }

        mainLayout.setVisibility(View.VISIBLE);
        noLoginLayout.setVisibility(View.GONE);

        loadFavoriteFragment();
    }

    /**
     * Hides the default title and wires the back arrow to onBackPressed.
     */
    private void initToolbar() {
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //只处理别人的订阅号的
        String decodePersonMobie = StringUtil.decode(personalMobile);
        AdConfig.init(MainApplication.appContext);
        // Changes the title only when the decoded id differs from the current user's id, e.g.
        // viewing another user named A gives "A 收藏的故事"; for the user's own favorites the layout's
        // title is kept.
        if(!decodePersonMobie.equals(AdConfig.getUserId()))
            toolbarTitle.setText(personalName + " 收藏的故事");
    }


    /**
     * Does nothing unless AdConfig reports ads enabled; the app id and slot id come from string
     * resources and the ad fills the width with automatic height.
     */
    private void loadAd() {
        AdConfig.init(MainApplication.appContext);
        if(AdConfig.isAdEnabled()) {
            nativeExpressAD = new NativeExpressAD(context, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT),
                    getResources().getString(R.string.gdt_appid), getResources().getString(R.string.gdt_myfavitory),
                    new NativeExpressAD.NativeExpressADListener() {
                        @Override
                        public void onNoAD(AdError adError) {
                        }

                        @Override
                        public void onADLoaded(List<NativeExpressADView> adList) {
                            // Destroys the previous ad view before it is replaced, so only one
                            // stays alive.
                            if (nativeExpressADView != null) {
                                nativeExpressADView.destroy();
                            }
                            // Makes the layout visible and clears old children so the new ad is
                            // its only child.
                            if (topAdLayout != null && topAdLayout.getVisibility() != View.VISIBLE) {
                                topAdLayout.setVisibility(View.VISIBLE);
                            }
                            if (topAdLayout != null && topAdLayout.getChildCount() > 0) {
                                topAdLayout.removeAllViews();
                            }
                            // loadAD(1) asks for a single ad, so the first element is the one
                            // used.
                            nativeExpressADView = adList.get(0);

                            if (topAdLayout != null) {
                                topAdLayout.addView(nativeExpressADView);
                            }

                            // Rendering is started only after the view is attached to the layout.
                            nativeExpressADView.render();

                        }

                        @Override
                        public void onRenderFail(NativeExpressADView nativeExpressADView) {
                        }

                        @Override
                        public void onRenderSuccess(NativeExpressADView nativeExpressADView) {
                        }

                        @Override
                        public void onADExposure(NativeExpressADView nativeExpressADView) {
                        }

                        @Override
                        public void onADClicked(NativeExpressADView nativeExpressADView) {

                        }

                        @Override
                        public void onADClosed(NativeExpressADView nativeExpressADView) {
                        }

                        @Override
                        public void onADLeftApplication(NativeExpressADView nativeExpressADView) {
                        }

                        @Override
                        public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {
                        }

                        @Override
                        public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {
                        }
                    });
            nativeExpressAD.loadAD(1);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu's play-jump item carries a MainPlayJumpActionProvider that gets this context
        // and is registered through setPlaybackController.
        getMenuInflater().inflate(R.menu.menu_playjump, menu);

        MenuItem item = menu.findItem(R.id.main_play_audio_jump);
        actionProvider = (MainPlayJumpActionProvider) MenuItemCompat.getActionProvider(item);
        actionProvider.setContext(context);
        setPlaybackController(actionProvider);

        return true;
    }

    @Override
    public void onDestroy() {
        // Releases the ad view before the base class tears down the activity.
        if(nativeExpressADView != null) {
            nativeExpressADView.destroy();
        }
        super.onDestroy();
    }
}
