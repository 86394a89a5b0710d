/*
 * Builds the profile tab: it shows the stored login state (avatar, nickname, level), opens other
 * screens from its rows after a network check, rotates native express ads in a collapsing header,
 * and runs an in-app upgrade. The upgrade path runs from checkVersionTask to showUpdateDialog,
 * then through the runtime permission checks to startDownload, which binds DownloadService; that
 * service's progress callbacks drive the dialog. Once the download is done, installApk compares
 * the archive's package name and signatures with the installed app before handing it to the system
 * installer. The handler, the update flags and the dialog views are state shared across these
 * steps, and the dialog views exist only after showUpdateDialog has run.
 */
package com.zenvonix.fragmentnet;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.handler.HandlerFactory;
import com.zenvonix.activity.LoginInnerActivity;
import com.zenvonix.activity.ModifyUserInfoActivity;
import com.zenvonix.activity.MyAlbumActivity;
import com.zenvonix.activity.MyAppActivity;
import com.zenvonix.activity.MyBabyScoreActivity;
import com.zenvonix.activity.MyFavoriteActivity;
import com.zenvonix.activity.MyPlayHistoryActivity;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.NetworkUtil;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.util.StorageUtil;
import com.zenvonix.util.StringUtil;
import com.zenvonix.util.AdConfig;
import com.zenvonix.fragment.AttachFragment;
import com.zenvonix.service.DownloadService;
import com.zenvonix.widget.NumberProgressBar;
import com.zenvonix.widget.ThrottleClickListener;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Every context need goes through the inherited activity field. Login and profile changes reach
 * this screen through the onLoginChanged and onUserInfoChanged overrides.
 */
public class MyFragment extends AttachFragment
{
    private View rootView;
    private LinearLayout headerLayout;
    private LinearLayout myScoreLayout;
    private LinearLayout myFavoriteLayout;
    private LinearLayout playHistoryLayout;
    private LinearLayout myAlbumLayout;
    private LinearLayout versionLayout;
    private TextView versionText;
    private LinearLayout aboutLayout;
    private LinearLayout exitLayout;
    private SimpleDraweeView headImage;
    private TextView nickText;
    private TextView levelIcon;
    private TextView levelText;
    private TextView editNickText;
    /**
     * Created in onCreateView and used to post checkVersionTask and adRotator. onDestroy sets it
     * to null, which is why onADLoaded checks it before posting.
     */
    private Handler handle;

    /**
     * True from a successful bindService until the progress listener unbinds. The completion
     * branch requires it, so the finish steps run at most once per binding.
     */
    private boolean bound;
    private AlertDialog tipsDialog;//升级对话框
    /**
     * These four views come from the upgrade dialog's own layout and are assigned only in
     * showUpdateDialog. startDownload and the progress listener write to them, so neither may run
     * before that dialog has been shown.
     */
    private NumberProgressBar progressBar;
    private TextView contentText;
    private TextView sureText;
    private TextView cancelText;
    /**
     * Holds the download address returned by the version check, or an empty string when no update
     * was found.
     */
    private String latestUrl;
    /**
     * Decides whether showUpdateDialog opens the dialog or only shows the "already latest" toast.
     */
    private boolean hasUpdate = false;
    /**
     * When true, the dialog's confirm button installs instead of downloading. installApk sets it
     * back to false if the archive fails verification.
     */
    private boolean downloaded = false;

    private NativeExpressAD nativeExpressAd;
    private NativeExpressADView expressAdView;
    /**
     * Holds the views from the latest onADLoaded. adIndex is the next position to show and is only
     * ever incremented, so rotation stops once it reaches the list size.
     */
    private List<NativeExpressADView> adViews;
    private int adIndex = 0;

    private LinearLayout topAdLayout;
    private CollapsingToolbarLayout collapsingToolbar;

    /**
     * The numeric form of the stored score string, set only by updateLevelDisplay.
     */
    private int level = 0;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_my, container, false);
        handle = HandlerFactory.create(activity);

        collapsingToolbar = (CollapsingToolbarLayout)rootView.findViewById(R.id.collapsing);

        topAdLayout = (LinearLayout)rootView.findViewById(R.id.top_ad_layout);

        levelIcon = (TextView)rootView.findViewById(R.id.level_ico);
        levelText = (TextView)rootView.findViewById(R.id.level);
        headImage = (SimpleDraweeView)rootView.findViewById(R.id.headimg);
        nickText = (TextView)rootView.findViewById(R.id.nick);
        editNickText = (TextView)rootView.findViewById(R.id.edit_nick);

        // Called for its side effect, so the static isLoggedIn() below reads from an initialized
        // config.
        AdConfig.init(activity);
        // A logged-in user gets the stored avatar and nickname in a larger, darker style, plus the
        // edit hint and level badge. Otherwise the level views and the edit hint are hidden.
        if(AdConfig.isLoggedIn())
        {
            headImage.setImageURI(Uri.parse(AdConfig.getHeadImg()));
            nickText.setText(AdConfig.getNickname());
            nickText.setTextSize(18);
            nickText.setTextColor(ContextCompat.getColor(activity, R.color.material_blue_grey_800));
            editNickText.setVisibility(View.VISIBLE);
            updateLevelDisplay();
        }
        else
        {
            levelIcon.setVisibility(View.GONE);
            levelText.setVisibility(View.GONE);
            editNickText.setVisibility(View.GONE);
        }

        headerLayout = (LinearLayout)rootView.findViewById(R.id.header_layout);
        // The login state is read when the click happens, not when the view is created. So the
        // same row opens the login screen before sign-in and the profile editor after it. With no
        // network it only shows a toast.
        headerLayout.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {

                if(!NetworkUtil.isNetworkAvailable(activity))
                {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                    return;
                }

                boolean isUserLogined = AdConfig.isLoggedIn();
                if(!isUserLogined)
                {
                    Intent intent = new Intent(activity, LoginInnerActivity.class);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                }
                else
                {
                    Intent intent = new Intent(activity, ModifyUserInfoActivity.class);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                }
            }
        });

        myScoreLayout = (LinearLayout)rootView.findViewById(R.id.myscore_layout);
        // The score, favorite, history and album rows all use the same pattern: a toast and return
        // when offline, otherwise start the activity with a slide-in-from-right transition.
        myScoreLayout.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {

                if(!NetworkUtil.isNetworkAvailable(activity))
                {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                    return;
                }

                Intent intent = new Intent(activity, MyBabyScoreActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
            }
        });

        myFavoriteLayout = (LinearLayout)rootView.findViewById(R.id.myfavorite_layout);
        myFavoriteLayout.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {

                if(!NetworkUtil.isNetworkAvailable(activity))
                {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                    return;
                }

                Intent intent = new Intent(activity, MyFavoriteActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
            }
        });

        playHistoryLayout = (LinearLayout)rootView.findViewById(R.id.playhistory_layout);
        playHistoryLayout.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {

                if(!NetworkUtil.isNetworkAvailable(activity))
                {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                    return;
                }

                Intent intent = new Intent(activity, MyPlayHistoryActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);

            }
        });

        myAlbumLayout = (LinearLayout)rootView.findViewById(R.id.myalbum_layout);
        myAlbumLayout.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {

                if(!NetworkUtil.isNetworkAvailable(activity))
                {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                    return;
                }

                Intent intent = new Intent(activity, MyAlbumActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
            }
        });

        versionLayout = (LinearLayout)rootView.findViewById(R.id.version_layout);
        // Needs only a network check. showUpdateDialog itself decides, from hasUpdate, whether
        // there is anything to offer.
        versionLayout.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {

                if(!NetworkUtil.isNetworkAvailable(activity))
                {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                    return;
                }

                showUpdateDialog();
            }
        });
        versionText = (TextView)rootView.findViewById(R.id.version);
        versionText.setTextColor(ContextCompat.getColor(activity, R.color.bottom_text));
        // Shows the plain version name until checkVersionTask replaces this text with its result.
        versionText.setText("版本 " + StorageUtil.getVersionName(activity));

        // Posting with a 10 ms delay runs the check after onCreateView has returned, not inline.
        // onDestroy removes it if it has not started yet.
        handle.postDelayed(checkVersionTask, 10);

        aboutLayout = (LinearLayout)rootView.findViewById(R.id.about_layout);
        // Unlike the other rows, this one opens its screen without a network check.
        aboutLayout.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Intent intent = new Intent(activity, MyAppActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
            }
        });

        exitLayout = (LinearLayout)rootView.findViewById(R.id.exit_layout);
        exitLayout.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // On confirm, the stored profile is overwritten with empty strings and "0" values
                // and the login-changed action is broadcast. This listener does not change the
                // header views; they are reset only when onLoginChanged runs.
                final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(activity)
                        .setTitle("确定要退出登录吗?")
                        .setPositiveButton(activity.getString(R.string.sure), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The first argument false marks the user as logged out, so
                                // AdConfig.isLoggedIn reads false from then on.
                                AdConfig.saveUserInfo(false, "", "", "", "", "0", "0");

                                Intent intent = new Intent("com.zenvonix.userloginchanged");
                                activity.sendBroadcast(intent);

                                dialog.dismiss();
                            }
                        }).setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        }).show();
                // The buttons are restyled only after show(), because AlertDialog creates its
                // buttons during show and getButton has nothing to return before that.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.material_blue_grey_800));
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.dialogCancelBg));
            }
        });

        // The exit row is shown only to a logged-in user, matching what onLoginChanged does later.
        AdConfig.init(activity);
        if(AdConfig.isLoggedIn())
            exitLayout.setVisibility(View.VISIBLE);
        else
            exitLayout.setVisibility(View.GONE);

        // Ads are requested only when a connection exists. Offline, the header stays hidden and a
        // toast is shown.
        if(!NetworkUtil.isNetworkAvailable(activity))
        {
            ToastUtil.show("无网络，请检查您的手机能否上网");
        }
        else
        {
            loadAd();
        }

        return rootView;
    }

    /**
     * Parses the stored score with StringUtil.toInt, then passes the resulting number both to the
     * icon setter and to getLevel for the "LV" label. It is called only from logged-in branches,
     * which is why it always makes both views visible.
     */
    private void updateLevelDisplay()
    {
        String levelScore = AdConfig.getScore();
        level = StringUtil.toInt(levelScore);

        StringUtil.setLevelIcon(levelIcon, level);
        levelIcon.setVisibility(View.VISIBLE);
        levelText.setText("LV" + StringUtil.getLevel(level));
        levelText.setVisibility(View.VISIBLE);
    }

    /**
     * Takes the avatar and nickname from the broadcast extras instead of AdConfig, and does
     * nothing when the intent has no extras. An empty avatar URL keeps the current image. The
     * level and exit row are left unchanged.
     */
    @Override
    public void onUserInfoChanged(Intent i)
    {
        if(i.getExtras()!= null)
        {
            String headimgUrl = i.getStringExtra("headimg");
            String nickname = i.getStringExtra("nickname");

            if(!headimgUrl.equals(""))
                headImage.setImageURI(Uri.parse(headimgUrl));

            nickText.setText(nickname);
            nickText.setTextSize(18);
            nickText.setTextColor(ContextCompat.getColor(activity, R.color.material_blue_grey_800));
            editNickText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rereads everything from AdConfig, and both branches toggle the same set of views, so the
     * screen matches the stored state whichever way it changed.
     */
    @Override
    public void onLoginChanged(Intent intent)
    {
        if(AdConfig.isLoggedIn())
        {
            String headimgUrl = AdConfig.getHeadImg();
            String nickname = AdConfig.getNickname();

            if(!headimgUrl.equals(""))
                headImage.setImageURI(Uri.parse(headimgUrl));

            nickText.setText(nickname);
            nickText.setTextSize(18);
            nickText.setTextColor(ContextCompat.getColor(activity, R.color.material_blue_grey_800));
            editNickText.setVisibility(View.VISIBLE);
            exitLayout.setVisibility(View.VISIBLE);

            updateLevelDisplay();
        }
        else
        {
            // The logged-out state falls back to the bundled gray avatar and a smaller red prompt
            // asking the user to log in.
            headImage.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.userhome_gray));
            nickText.setText("未登录，点击登录享更多功能");
            nickText.setTextSize(16);
            nickText.setTextColor(ContextCompat.getColor(activity, R.color.text_color_red));
            editNickText.setVisibility(View.GONE);
            exitLayout.setVisibility(View.GONE);

            levelIcon.setVisibility(View.GONE);
            levelText.setVisibility(View.GONE);
        }
    }

    /**
     * Removes any pending copy of itself first, so a second onADLoaded does not start a parallel
     * rotation chain. While adIndex is in range, it destroys the previous ad view, shows the
     * header, swaps in the next ad, renders it and reposts itself after 15000 ms. For example,
     * with 3 ads loaded it shows indices 0, 1 and 2 at 15 s intervals, and the third ad stays on
     * screen.
     */
    private Runnable adRotator = new Runnable() {
        @Override
        public void run() {
            handle.removeCallbacks(adRotator);

            if(adIndex < adViews.size() && adViews != null && adViews.size() > 0)
            {
                if (expressAdView != null) {
                    expressAdView.destroy();
                }

                // The collapsing header and the ad container stay hidden until the first ad is
                // placed.
                if(topAdLayout != null && topAdLayout.getVisibility() != View.VISIBLE)
                {
                    collapsingToolbar.setVisibility(View.VISIBLE);
                    topAdLayout.setVisibility(View.VISIBLE);
                }

                // Clearing the container first keeps exactly one ad view in it at a time.
                if(topAdLayout != null && topAdLayout.getChildCount() > 0)
                    topAdLayout.removeAllViews();

                expressAdView = adViews.get(adIndex);
                if(topAdLayout != null)
                    topAdLayout.addView(expressAdView);

                // Rendering is triggered only after the view has been added to the container.
                expressAdView.render();
                adIndex++;

                handle.postDelayed(adRotator, 15000);
            }
        }
    };

    /**
     * Builds a full-width, auto-height native express ad request, reading the app id and placement
     * id from string resources. This happens only when AdConfig reports ads as enabled. Only
     * onADLoaded acts; a failure or empty result leaves the header hidden.
     */
    private void loadAd()
    {
        AdConfig.init(MainApplication.appContext);
        if(AdConfig.isAdEnabled())
        {
            nativeExpressAd = new NativeExpressAD(activity, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT), getResources().getString(R.string.gdt_appid), getResources().getString(R.string.gdt_my_top), new NativeExpressAD.NativeExpressADListener() {
                @Override
                public void onNoAD(AdError adError) {

                }

                @Override
                public void onADLoaded(List<NativeExpressADView> list) {
                    // Replaces the list, and the rotation continues through it from the current
                    // adIndex, posted on the main handler, which onDestroy drops.
                    adViews = list;

                    if (handle != null)
                        handle.post(adRotator);
                }

                @Override
                public void onRenderFail(NativeExpressADView adView)
                {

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
                public void onADCloseOverlay(NativeExpressADView adView) {
                }
            });
            // Asks for up to 5 ads in one batch; these become the rotation list.
            nativeExpressAd.loadAD(5);
        }
    }

    /**
     * Passes the download address as an extra on the bind intent. BIND_AUTO_CREATE starts the
     * service if it is not running, and bound records whether binding succeeded.
     */
    public void bindDownloadService(String url)
    {
        Intent intent = new Intent(activity, DownloadService.class);
        intent.putExtra("url", url);
        bound = activity.bindService(intent, downloadConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Reads the installed version code on the main thread, queries the update endpoint on a pool
     * thread, and applies the result on the main thread. A non-empty response is taken as the
     * download address; an empty one means the app is up to date.
     */
    private Runnable checkVersionTask = new Runnable(){

        @Override
        public void run()
        {
            // Declared final so the anonymous task can capture it.
            final long versionId = StorageUtil.getVersionCode(activity);
            // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of
            // queuing behind them on the default serial executor.
            new AsyncTask<Void, Void, String>()
            {
                @Override
                protected String doInBackground(Void... params)
                {
                    return this.fetchLatestVersion(params);
                }

                @Override
                protected void onPostExecute(String s)
                {
                    this.handleResult(s);
                }

                protected String fetchLatestVersion(Void... params)
                {
                    return ApiClient.getString(ApiUrls.updateUrl(versionId));
                }

                protected void handleResult(String result)
                {
                    super.onPostExecute(result);

                    if(!StringUtil.isEmpty(result))
                    {
                        // Storing the address and setting hasUpdate here is what makes the version
                        // row open the upgrade dialog later.
                        latestUrl = result;
                        hasUpdate = true;
                        versionText.setTextColor(ContextCompat.getColor(activity, R.color.text_color_red));
                        versionText.setText("发现新版本 • 点击升级");
                    }
                    else
                    {
                        hasUpdate = false;
                        latestUrl = "";
                        versionText.setTextColor(ContextCompat.getColor(activity, R.color.bottom_text));
                        versionText.setText("版本 " + StorageUtil.getVersionName(activity) + " 已经是最新版");
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    /**
     * Once connected, it casts the binder to the service's own binder type and registers a
     * progress listener. From then on, the download reports its progress straight into the upgrade
     * dialog's views.
     */
    private ServiceConnection downloadConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service;
            DownloadService mService = binder.getService();
            mService.setOnProgressListener(new DownloadService.OnProgressListener() {
                @Override
                public void onProgress(int percent)
                {
                    // The bar is set even for -1, before the failure branch below runs.
                    progressBar.setProgress(percent);

                    // A value of -1 signals failure. Both buttons are re-enabled, the confirm text
                    // is restored and the service is unbound, while downloaded stays false, so the
                    // next confirm tap starts the whole flow again.
                    if(percent == -1)
                    {
                        contentText.setText("下载出现问题，请到应用市场更新");
                        cancelText.setVisibility(View.VISIBLE);
                        cancelText.setEnabled(true);
                        sureText.setEnabled(true);
                        sureText.setText("立即升级");

                        activity.unbindService(downloadConnection);
                        bound = false;
                    }

                    // Requiring bound means only the first report of 100 or more is acted on. If
                    // 100 arrives twice, the second call finds bound false and changes nothing,
                    // which avoids a second unbindService.
                    if(percent >= 100 && bound)
                    {
                        contentText.setText("新版本的安装包下载完成！");
                        activity.unbindService(downloadConnection);
                        bound = false;

                        cancelText.setVisibility(View.VISIBLE);
                        cancelText.setEnabled(true);

                        downloaded = true;
                        sureText.setEnabled(true);
                        sureText.setText("点击安装");
                    }
                }
            });
        }

        // bound is not reset here; only the progress listener clears it.
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    /**
     * Opens the dialog only when the version check has found an update. The dialog cannot be
     * dismissed by back or an outside tap, so the user must choose a button.
     */
    public void showUpdateDialog()
    {
        if(hasUpdate)
        {
            tipsDialog = new AlertDialog.Builder(activity).create(); //先得到构造器
            tipsDialog.setCancelable(false);
            tipsDialog.show();

            Window window = tipsDialog.getWindow();
            // The custom layout is set on the dialog window after show(), replacing the standard
            // alert content. The findViewById calls below therefore search that window.
            window.setContentView(R.layout.alertdialog_update_app);

            progressBar = (NumberProgressBar)window.findViewById(R.id.number_bar);
            // Kept invisible until startDownload reveals it.
            progressBar.setVisibility(View.INVISIBLE);

            contentText = (TextView)window.findViewById(R.id.tv_content);
            contentText.setText("发现新版本，要升级吗？");

            sureText = (TextView)window.findViewById(R.id.tv_sure);
            cancelText = (TextView)window.findViewById(R.id.tv_cancle);
            cancelText.setText("下次再说");
            cancelText.setVisibility(View.VISIBLE);
            cancelText.setOnClickListener(new ThrottleClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    tipsDialog.cancel();
                }
            });

            sureText.setText("立即升级");
            // Works offline only for the toast. Once the file is downloaded it installs.
            // Otherwise, on Android 6.0 and later it goes through the runtime permission checks
            // first; older versions grant permissions at install time, so they download directly.
            sureText.setOnClickListener(new ThrottleClickListener() {
                @Override
                public void onThrottledClick(View v) {

                    if(!NetworkUtil.isNetworkAvailable(activity))
                    {
                        ToastUtil.show("无网络，请检查您的手机能否上网");
                        return;
                    }

                    if(downloaded)
                    {
                        installApk();
                    }
                    else
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            checkPermissionsThenInstall();
                        }
                        else
                            startDownload();
                    }
                }
            });
        }
        else
        {
            ToastUtil.show("已经是最新版本");
        }
    }
    /**
     * Binds the download service and locks both buttons until the progress listener reports -1 or
     * completion. The dialog views must already exist.
     */
    private void startDownload()
    {
        bindDownloadService(latestUrl);

        cancelText.setEnabled(false);
        sureText.setEnabled(false);
        sureText.setText("下载中...");
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the download whenever any activity result arrives, without looking at requestCode or
     * resultCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        startDownload();
    }

    /**
     * Runs in two stages. If storage write access is missing, it requests it with code 1024, and a
     * grant calls this method again. On Android 8.0 and later it then checks whether this app may
     * install packages; if not, it requests that with code 1023. For example, on Android 7 with
     * storage already granted, it goes straight to startDownload.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissionsThenInstall()
    {
        List<String> permsList = new ArrayList<>();
        if(ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            permsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // An empty list means every permission this method checks is already held.
        if(permsList.size() == 0)
        {

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {   //判断是否拥有Android 8.0+安装权限
                boolean flag = getActivity().getPackageManager().canRequestPackageInstalls();
                if (!flag) {
                    String[] perms = new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES};
                    requestPermissions(perms, 1023);
                } else {
                    //读写存储检查完成后进入下载流程
                    startDownload();
                }
            }
            else
                startDownload();
        }
        else
        {
            String[] perms = new String[permsList.size()];
            permsList.toArray(perms);
            requestPermissions(perms, 1024);
        }
    }

    /**
     * Returns false at the first DENIED entry and true otherwise, including for an empty array.
     * For example, [GRANTED, DENIED] gives false.
     */
    private boolean allGranted(int[] grants){

        boolean result = true;
        for(int grant : grants)
        {
            if(grant == PackageManager.PERMISSION_DENIED)
            {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Code 1023 is the install-permission request: a grant starts the download, and a denial
     * offers this app's unknown-sources settings page. Code 1024 is the storage request: a grant
     * re-enters checkPermissionsThenInstall so the install-permission stage still runs, and a
     * denial offers the app details settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        //未知来源
        if(requestCode == 1023)
        {
            if(allGranted(grantResults))
                startDownload();
            else
            {
                final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(activity)
                        .setTitle("权限申请")
                        .setMessage("需要开启【未知来源-允许安装来自未知来源的应用】权限，程序才能完成升级.")
                        .setCancelable(false)
                        .setPositiveButton(activity.getString(R.string.go2open), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The package: URI points the settings screen at this app's own
                                // entry.
                                Uri packageURI = Uri.parse("package:" + getActivity().getPackageName());
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                                getActivity().startActivity(intent);
                            }
                        }).setNegativeButton(activity.getString(R.string.next_time_notify), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        }).show();

                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.menu_item_blue_dark));
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
            }
        }

        //读写手机存储
        if(requestCode == 1024)
        {
            if(allGranted(grantResults))
                checkPermissionsThenInstall();
            else
            {

                final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(activity)
                        .setTitle("权限申请")
                        .setMessage("需要获取【读写手机存储】的权限，请在 设置->权限管理 中开启，以保证程序正常运行.")
                        .setCancelable(false)
                        .setPositiveButton(activity.getString(R.string.go2open), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                                startActivity(intent);
                            }
                        }).setNegativeButton(activity.getString(R.string.next_time_notify), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        }).show();

                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.menu_item_blue_dark));
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);

            }
        }
    }

    /**
     * Looks for the APK at DownloadService.DOWNLOAD_DIR joined directly to APK_NAME, and does
     * nothing if the file is absent. A failed verification clears downloaded and restores the
     * button text, so the next tap downloads again.
     */
    private void installApk()
    {
        File file = new File(DownloadService.DOWNLOAD_DIR + DownloadService.APK_NAME);
        if(file.exists())
        {
            if(!matchesInstalledPackage(file))
            {
                downloaded = false;
                sureText.setText("立即升级");
                ToastUtil.show("安装包校验失败，请重新下载或到应用市场更新");
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK lets the system installer run in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uri = FileProvider.getUriForFile(activity.getApplicationContext(), "com.zenvonix.provider", file);
            }
            else
            {
                uri = Uri.fromFile(file);
            }

            // The APK MIME type routes this intent to the system package installer.
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            activity.startActivity(intent);
        }
    }

    /**
     * Returns true only when the archive parses, carries at least one signature, has this app's
     * package name, and its signatures equal the installed app's. Both signature lists are
     * compared as sets, so order is ignored and duplicates collapse. Any lookup failure returns
     * false.
     */
    private boolean matchesInstalledPackage(File file)
    {
        PackageManager pm = activity.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if(archive == null || archive.signatures == null || archive.signatures.length == 0
                || !activity.getPackageName().equals(archive.packageName))
            return false;
        try
        {
            PackageInfo own = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            if(own.signatures == null)
                return false;
            return new HashSet<Signature>(Arrays.asList(own.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Removes pending version-check and rotation posts, then sets handle to null so a late
     * onADLoaded does not post. It also destroys the ad view on screen before the superclass
     * teardown.
     */
    @Override
    public void onDestroy()
    {
        handle.removeCallbacks(checkVersionTask);
        handle.removeCallbacks(adRotator);
        handle = null;

        if(expressAdView != null)
            expressAdView.destroy();

        super.onDestroy();
    }
}
