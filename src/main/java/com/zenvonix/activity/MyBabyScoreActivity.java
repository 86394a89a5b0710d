/*
 * Shows the signed-in user's points profile (level, total score, ranking, login and play
 * statistics) with one native ad at the top. onCreate lets initViews pick the logged-in or
 * logged-out layout, fetches the profile with loadUserScore only when logged in, and starts
 * loadAd. The fetched UserGson is kept in userInfo, and its totals go into allScore, addScore and
 * baseScore. The score dialog and the ranking screen read those later, so before the fetch
 * completes the dialog shows zeros and the ranking row does nothing. A login change arriving
 * through onUserLoginChanged switches to the main layout and fetches again.
 */
package com.zenvonix.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.net.NetworkUtil;
import com.zenvonix.util.AdConfig;
import com.zenvonix.util.StringUtil;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.fragment.UserLevelDescFragment;
import com.zenvonix.fragment.UserScoreDescFragment;
import com.zenvonix.json.UserGson;
import com.zenvonix.provider.MainPlayJumpActionProvider;
import com.zenvonix.widget.ThrottleClickListener;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.List;

public class MyBabyScoreActivity extends BaseActivity {

    public MainPlayJumpActionProvider playJumpProvider;
    private Context context;
    private Toolbar toolbar;
    private ActionBar actionBar;
    private LinearLayout topAdLayout;
    private NativeExpressAD nativeExpressAD;
    private NativeExpressADView adView;

    private RelativeLayout mainLayout, noLoginLayout;
    private TextView loginButton;

    private LinearLayout levelLayout, scoreLayout, positionLayout;
    private TextView levelIcon, levelText;
    private TextView scoreText;
    private TextView positionText;
    /**
     * Rebuilt on every successful fetch, coloring only the ranking value inside the sentence.
     */
    private SpannableString positionSpan;
    private TextView loginCountText, loginDayCountText, playTimeText, playCountText;

    private UserGson userInfo;

    /**
     * Total points as last reported by the server, and 0 until the first fetch succeeds.
     */
    private int allScore;
    private int addScore;
    /**
     * Derived as allScore minus addScore; for a total of 120 with 20 added, it holds 100.
     */
    private int baseScore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = MyBabyScoreActivity.this;

        setContentView(R.layout.activity_mybabyscore);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        topAdLayout = (LinearLayout) findViewById(R.id.top_ad_layout);
        setupToolbar();
        initViews();

        AdConfig.init(this);
        if (AdConfig.isLoggedIn()) {
            loadUserScore();
        }

        loadAd();

    }

    /**
     * Without a network it only toasts. Otherwise it fetches the user's JSON off the main thread
     * and parses it with the shared Gson, and a null response produces a null UserGson.
     */
    private void loadUserScore() {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            ToastUtil.show("无网络，请检查您的手机能否上网");
        } else {
            AdConfig.init(context);
            final String userId = AdConfig.getUserId();
            new AsyncTask<Void,Void,UserGson>() {
                @Override
                protected UserGson doInBackground(Void... params) {
                    JsonObject result = ApiClient.getJson(ApiUrls.getUserInfoUrl(userId));
                    if (result == null) {
                        return null;
                    } else {
                        return MainApplication.getGson().fromJson(result, UserGson.class);
                    }
                }
                @Override
                protected void onPostExecute(UserGson result) {
                    showUserInfo(result);
                }

                protected void showUserInfo(UserGson result) {
                    super.onPostExecute(result);
                    // Stored even when null, so a failed fetch also disables the ranking row's
                    // navigation, while the views keep their previous values.
                    userInfo = result;
                    if (result != null) {
                        StringUtil.setLevelIcon(levelIcon, result.getAllscore());
                        levelText.setVisibility(View.VISIBLE);
                        levelText.setText("LV" + StringUtil.getLevel(result.getAllscore()));
                        scoreText.setText(result.getAllscore() + "");
                        allScore = result.getAllscore();
                        addScore = result.getAddscore();
                        // The base score is whatever part of the total was not added, matching the
                        // three figures passed to the score dialog.
                        baseScore = allScore - addScore;
                        loginCountText.setText(result.getLogincount() + "");
                        loginDayCountText.setText(result.getLogindaycount() + "");
                        playTimeText.setText(StringUtil.formatDuration(result.getPlaytimecount()));
                        playCountText.setText(result.getPlaycount() + "");
                        String position = result.getUserposition();
                        positionSpan = new SpannableString("打败 " + position + " 的人");
                        // The prefix "打败 " is three characters (two characters and a space), so
                        // the span starts at index 3 and covers exactly the position text. For
                        // "85%" it colors indices 3 to 6 in opaque orange.
                        positionSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFF9800")), 3, 3 + position.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        positionText.setText(positionSpan);
                    }
                }
            }.execute();
        }
    }

    private void setupToolbar() {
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
    }

    private void showLevelDescDialog() {
        // Opens the level explanation dialog with an empty argument.
        UserLevelDescFragment userLevelDescFragment = UserLevelDescFragment.newInstance("");
        userLevelDescFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "userLevelDescFragment");
    }

    private void showScoreDescDialog() {
        // Passes the three totals as strings; before a fetch they are all "0".
        UserScoreDescFragment userScoreDescFragment = UserScoreDescFragment.newInstance(allScore + "", baseScore + "", addScore + "");
        userScoreDescFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "userScoreDescFragment");
    }

    /**
     * Called on a login change. It shows the main layout without re-checking login state and
     * refetches the profile, which replaces values loaded for any earlier user.
     */
    @Override
    public void onUserLoginChanged(Intent intent) {
        mainLayout.setVisibility(View.VISIBLE);
        noLoginLayout.setVisibility(View.GONE);
        loadUserScore();
    }

    /**
     * Wires the login button and the three info rows, then picks which of the two layouts is
     * visible from AdConfig's login state at the time it runs.
     */
    private void initViews() {
        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        noLoginLayout = (RelativeLayout) findViewById(R.id.nologin_layout);
        loginButton = (TextView) findViewById(R.id.login);
        loginButton.setOnClickListener(new ThrottleClickListener(){
            @Override
            public void onThrottledClick(View v) {
                Intent intent = new Intent(MyBabyScoreActivity.this, LoginInnerActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
            }
        });

        AdConfig.init(this);
        if (AdConfig.isLoggedIn()) {
            mainLayout.setVisibility(View.VISIBLE);
            noLoginLayout.setVisibility(View.GONE);
        } else {
            mainLayout.setVisibility(View.GONE);
            noLoginLayout.setVisibility(View.VISIBLE);
        }


        levelLayout = (LinearLayout) findViewById(R.id.level_layout);
        levelLayout.setOnClickListener(new ThrottleClickListener(){
            @Override
            public void onThrottledClick(View v) {
                showLevelDescDialog();
            }
        });
        scoreLayout = (LinearLayout) findViewById(R.id.score_layout);
        scoreLayout.setOnClickListener(new ThrottleClickListener(){
            @Override
            public void onThrottledClick(View v) {
                showScoreDescDialog();
            }
        });
        positionLayout = (LinearLayout) findViewById(R.id.position_layout);
        positionLayout.setOnClickListener(new ThrottleClickListener(){
            @Override
            public void onThrottledClick(View v) {
                // Opening the ranking screen needs both a network and a loaded profile, which is
                // passed along as the "myself" extra.
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                } else {
                    if (userInfo != null) {
                        Intent intent = new Intent(MyBabyScoreActivity.this, UserScoreBangActivity.class);
                        intent.putExtra("myself", userInfo);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                    }
                }
            }
        });
        levelIcon = (TextView) findViewById(R.id.level_ico);
        levelText = (TextView) findViewById(R.id.level);
        scoreText = (TextView) findViewById(R.id.score);
        positionText = (TextView) findViewById(R.id.position);
        loginCountText = (TextView) findViewById(R.id.logincount);
        loginDayCountText = (TextView) findViewById(R.id.logindaycount);
        playTimeText = (TextView) findViewById(R.id.playtimecount);
        playCountText = (TextView) findViewById(R.id.playcount);
    }

    /**
     * Requests one native ad for the top slot when ads are enabled. Unlike the about screen there
     * is no auto-close timer, so the ad stays until the activity is destroyed.
     */
    private void loadAd() {
        AdConfig.init(MainApplication.appContext);
        if (AdConfig.isAdEnabled()) {
            nativeExpressAD = new NativeExpressAD(context, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT), getResources().getString(R.string.gdt_appid), getResources().getString(R.string.gdt_mybabyscore), new NativeExpressAD.NativeExpressADListener() {

                @Override
                public void onADLoaded(List<NativeExpressADView> adList) {
                    // Releases a previously shown ad view before the new one replaces it in
                    // topAdLayout.
                    if (adView != null) {
                        adView.destroy();
                    }
                    if (topAdLayout != null && topAdLayout.getVisibility() != View.VISIBLE) {
                        topAdLayout.setVisibility(View.VISIBLE);
                    }
                    if (topAdLayout != null && topAdLayout.getChildCount() > 0) {
                        topAdLayout.removeAllViews();
                    }
                    // Takes the first ad of the single-ad request, then attaches it before calling
                    // render.
                    adView = adList.get(0);
                    if (topAdLayout != null) {
                        topAdLayout.addView(adView);
                    }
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
                public void onADLeftApplication(NativeExpressADView adView) {
                }

                @Override
                public void onADOpenOverlay(NativeExpressADView adView) {
                }

                @Override
                public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {
                }

                @Override
                public void onNoAD(AdError adError) {
                }

            });
            nativeExpressAD.loadAD(1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_playjump, menu);
        MenuItem item = menu.findItem(R.id.main_play_audio_jump);
        // The cast depends on the menu item declaring this provider class; it is given the context
        // and then registered as the playback controller.
        playJumpProvider = (MainPlayJumpActionProvider) MenuItemCompat.getActionProvider(item);
        playJumpProvider.setContext(context);
        setPlaybackController(playJumpProvider);
        return true;
    }

    @Override
    public void onDestroy() {
        // Destroys the ad view before the superclass teardown so the SDK view is released with the
        // activity.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
