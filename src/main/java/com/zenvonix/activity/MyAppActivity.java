/*
 * Builds the app's about screen. It shows the version name, wires four throttled rows to sharing,
 * a market rating page, a group-join link and a disclaimer screen, and shows one native ad when
 * ads are enabled. A rating visit sets returnedFromMarket just before leaving for the market; the
 * next onResume sees the flag, requests a points reward through submitReviewReward, and clears it.
 * The ad runs loadAd, then onADLoaded puts the view in adContainer, then onADExposure starts a
 * nine-second AdCloseTimer. Either the timer's end or a tap on the tips row hides the container,
 * and onDestroy cancels the timer and destroys the ad view.
 */
package com.zenvonix.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.util.AdConfig;
import com.zenvonix.util.StorageUtil;
import com.zenvonix.util.StringUtil;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.fragment.ShareFragment;
import com.zenvonix.provider.MainPlayJumpActionProvider;
import com.zenvonix.widget.ThrottleClickListener;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.List;

public class MyAppActivity extends BaseActivity {

    /**
     * Created in onCreateOptionsMenu and handed to setPlaybackController, so it stays null until
     * the menu is built.
     */
    public MainPlayJumpActionProvider playJumpProvider;
    private Context context;
    private Toolbar toolbar;
    private ActionBar actionBar;
    private TextView versionText;
    private LinearLayout adContainer;
    private LinearLayout adTipsLayout;
    private TextView adTipsText;
    private NativeExpressAD nativeExpressAD;
    private NativeExpressADView adView;
    /**
     * Stays null until the first ad exposure, which is why every use checks for null.
     */
    private AdCloseTimer adCloseTimer;

    private LinearLayout shareLayout, haopingLayout, contactLayout, mianzeLayout;
    /**
     * Set only by openAppMarket when a market activity actually resolves, and read and cleared in
     * onResume.
     */
    private boolean returnedFromMarket;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = MyAppActivity.this;

        setContentView(R.layout.activity_myapp);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        versionText = (TextView) findViewById(R.id.version);
        // getVersionName returns an empty string when the package lookup throws, which leaves just
        // "V" on screen.
        versionText.setText("V"+getVersionName(MyAppActivity.this));

        shareLayout = (LinearLayout) findViewById(R.id.share_layout);
        shareLayout.setOnClickListener(new ThrottleClickListener(){
            @Override
            public void onThrottledClick(View v) {
                showShareDialog();
            }
        });

        haopingLayout = (LinearLayout) findViewById(R.id.haoping_layout);
        haopingLayout.setOnClickListener(new ThrottleClickListener(){
            @Override
            public void onThrottledClick(View v) {
                openAppMarket(MyAppActivity.this);
            }
        });

        contactLayout = (LinearLayout) findViewById(R.id.contact_layout);
        contactLayout.setOnClickListener(new ThrottleClickListener(){
            @Override
            public void onThrottledClick(View v) {
                Intent intent = new Intent();
                // FLAG_ACTIVITY_NEW_TASK starts the target in its own task, and the custom scheme
                // only resolves if a matching external app is installed.
                intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + "YOUR_QQ_GROUP_KEY"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // startActivity throws ActivityNotFoundException when nothing handles the URI, so
                // the catch turns that into a toast instead of a crash.
                try{
                    startActivity(intent);
                } catch(Exception e) {
                    ToastUtil.show("未安装手机QQ或版本不支持");
                }
            }
        });

        mianzeLayout = (LinearLayout) findViewById(R.id.mianze_layout);
        mianzeLayout.setOnClickListener(new ThrottleClickListener(){
            @Override
            public void onThrottledClick(View v) {
                Intent intent = new Intent(MyAppActivity.this, MianzeActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
            }
        });

        adContainer = (LinearLayout) findViewById(R.id.ad_view);
        adTipsLayout = (LinearLayout) findViewById(R.id.ad_tips_layout);
        adTipsText = (TextView) findViewById(R.id.ad_tips);
        // Tapping the tips row closes the ad early. It cancels the countdown first so that its
        // onFinish does not later repeat the hide on an already hidden container.
        adTipsLayout.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (adCloseTimer != null) {
                    adCloseTimer.cancel();
                }
                if (adTipsLayout != null) {
                    adTipsLayout.setVisibility(View.GONE);
                }
                if (adContainer != null) {
                    if (adContainer.getChildCount() > 0) {
                        adContainer.removeAllViews();
                    }
                    adContainer.setAnimation(AnimationUtils.makeOutAnimation(MyAppActivity.this, true));
                    adContainer.setVisibility(View.GONE);
                }
            }
        });

        setupToolbar();
        loadAd();
    }

    /**
     * Finds this process's name by matching its pid against the running-process list, and returns
     * an empty string if no entry matches. For an app's default process the name is the package
     * name, which openAppMarket relies on when building the market id.
     */
    public String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        assert mActivityManager != null;
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return "";
    }

    /**
     * True when at least one activity resolves an ACTION_VIEW intent for the URI. No match flags
     * are passed (0), so the query is unfiltered.
     */
    public boolean canHandleUri(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, 0);
        return list.size() > 0;
    }

    /**
     * Works only for a logged-in user. The raw score is converted by StringUtil.calcPoints, sent
     * in a background GET, and a toast appears only if the response body is exactly "success". Any
     * other reply, including null, is ignored silently.
     */
    private void submitReviewReward(int score) {
        AdConfig.init(context);
        if (AdConfig.isLoggedIn()) {
            final int finalScore = StringUtil.calcPoints(score);
            new AsyncTask<Void,Void,String>() {
                @Override
                protected String doInBackground(Void... params) {
                    // Initialises AdConfig again on the worker thread before reading the user id
                    // used in the request URL.
                    AdConfig.init(context);
                    return ApiClient.getString(ApiUrls.buildAddPointsUrl(AdConfig.getUserId(), finalScore));
                }
                @Override
                protected void onPostExecute(String result) {
                    onSubmitResult(result);
                }
                protected void onSubmitResult(String result) {
                    // Calls AsyncTask's own onPostExecute from inside the helper, after which the
                    // toast runs on the main thread.
                    super.onPostExecute(result);
                    if ("success".equals(result)) {
                        ToastUtil.show("感谢好评，获得 " + finalScore +" 积分");
                    }
                }
            }.execute();
        }
    }

    /**
     * The flag is set only in the branch that actually launches the market, so returning from a
     * failed attempt never triggers the reward request in onResume.
     */
    public void openAppMarket(Activity activity) {
        String packageName = this.getCurrentProcessName(activity);
        Uri uri = Uri.parse(String.format("market://details?id=%s", packageName));
        if (this.canHandleUri(activity, uri)) {
            returnedFromMarket = true;
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } else {
            ToastUtil.show("无法打开应用市场");
        }
    }

    /**
     * Requests a single full-width, auto-height native ad, and only when AdConfig reports ads
     * enabled. Otherwise the container keeps whatever visibility the layout gives it.
     */
    private void loadAd() {
        AdConfig.init(MainApplication.appContext);
        if (AdConfig.isAdEnabled()) {
            nativeExpressAD = new NativeExpressAD(context, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT), getResources().getString(R.string.gdt_appid), getResources().getString(R.string.gdt_myapp), new NativeExpressAD.NativeExpressADListener() {

                @Override
                public void onADLoaded(List<NativeExpressADView> adList) {
                    // Destroys any earlier ad view before replacing it, so a repeated load does
                    // not keep the old one alive.
                    if (adView != null) {
                        adView.destroy();
                    }
                    if (adContainer != null) {
                        if (adContainer.getVisibility() != View.VISIBLE) {
                            adContainer.setVisibility(View.VISIBLE);
                        }
                        if (adContainer.getChildCount() > 0) {
                            adContainer.removeAllViews();
                        }
                    }
                    // Takes the first entry, which relies on the SDK delivering at least one ad
                    // for the loadAD(1) request.
                    adView = adList.get(0);
                    if (adContainer != null) {
                        adContainer.setAnimation(AnimationUtils.makeInAnimation(MyAppActivity.this, true));
                        adContainer.addView(adView);
                    }
                    // Rendering happens after the view is attached to the container.
                    adView.render();
                    if (adTipsLayout != null) {
                        adTipsLayout.setVisibility(View.VISIBLE);
                        adTipsLayout.setAnimation(AnimationUtils.makeInAnimation(MyAppActivity.this, true));
                    }
                }

                @Override
                public void onRenderFail(NativeExpressADView adView) {
                }

                @Override
                public void onRenderSuccess(NativeExpressADView adView) {
                }

                @Override
                public void onADExposure(NativeExpressADView adView) {
                    // Counts down 9000 ms in 1000 ms ticks, updating the tips label each second
                    // and hiding the ad at the end.
                    adCloseTimer = new AdCloseTimer(9000,1000);
                    adCloseTimer.start();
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

    /**
     * Reads versionName from this package's PackageInfo and falls back to an empty string if the
     * lookup throws.
     */
    private String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Hides the title, shows a custom back arrow, and routes the navigation icon to onBackPressed.
     */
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

    private void showShareDialog() {
        // The share link and the logo URL are both built from the stored base URL, so they follow
        // whatever server StorageUtil returns.
        String webUrl = StorageUtil.getBaseUrl(MainApplication.appContext) + "html/app";
        ShareFragment shareFragment = ShareFragment.newInstance(9999999,
                "儿童故事盒APP(安卓版) - 听故事必备神器!",
                StorageUtil.getBaseUrl(MainApplication.appContext) + "images/app/share_app_logo.png",
                null,
                webUrl,
                "大量经典的儿童故事在线免费听,带给孩子一个听的童话世界.");
        shareFragment.show(getSupportFragmentManager(), "shareframent");
    }

    /**
     * Drives the auto-close of the ad. onTick shows the whole seconds left and onFinish performs
     * the same hide as tapping the tips row.
     */
    class AdCloseTimer extends CountDownTimer {

        public AdCloseTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (adTipsText != null) {
                // Integer division drops the fraction, so 8400 ms left shows 8 and the last tick
                // before finishing can show 0.
                adTipsText.setText("关闭 " + (millisUntilFinished / 1000));
            }
        }

        @Override
        public void onFinish() {
            if (adTipsLayout != null) {
                adTipsLayout.setVisibility(View.GONE);
            }
            if (adContainer != null) {
                if (adContainer.getChildCount() > 0) {
                    adContainer.removeAllViews();
                }
                adContainer.setAnimation(AnimationUtils.makeOutAnimation(MyAppActivity.this, true));
                adContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_playjump, menu);
        MenuItem item = menu.findItem(R.id.main_play_audio_jump);
        // The cast assumes the menu resource declares a MainPlayJumpActionProvider on that item;
        // the provider gets the context before it is registered.
        playJumpProvider = (MainPlayJumpActionProvider) MenuItemCompat.getActionProvider(item);
        playJumpProvider.setContext(context);
        setPlaybackController(playJumpProvider);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the app market after asking for a rating
        if (returnedFromMarket) {
            submitReviewReward(9999998);
            // Clearing after the request means each market visit asks for the reward once, not on
            // every later resume.
            returnedFromMarket = false;
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling stops onFinish from touching views after the activity is gone, and destroying
        // releases the ad view before the superclass teardown.
        if (adCloseTimer != null) {
            adCloseTimer.cancel();
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

}
