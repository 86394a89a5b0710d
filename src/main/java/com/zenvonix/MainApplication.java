/*
 * Sets up the app process: in the main process only, onCreate initializes the login and share
 * SDKs, the Fresco image pipeline, the theme and toast helpers and the crash handler, then starts
 * MediaService. Fresco's memory cache is sized from the device memory class through a supplier,
 * and is cleared again on low memory. The class also acts as the theme library's color switcher,
 * mapping a few known color resources and one ARGB value to variants named after the current theme
 * index. Every resource lookup passes through the getResources override, which pins font scale to
 * 1.
 */
package com.zenvonix;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.bilibili.magicasakura.utils.ThemeUtils;
import com.facebook.common.internal.Supplier;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.google.gson.Gson;
import com.zenvonix.crash.CrashHandler;
import com.zenvonix.utils.ThemeHelper;
import com.zenvonix.util.ui.InitListener;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.service.MediaService;
import com.mob.MobSDK;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.umeng.commonsdk.UMConfigure;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

/**
 * Main client App
 * Perform global app configuration and stuff
 */
public class MainApplication extends Application implements ThemeUtils.switchColor {
    /**
     * Created lazily by getGson and reused by every later caller.
     */
    private static Gson gson;
    /**
     * Assigned at the very start of onCreate, before the process check, so it is set in every
     * process of the app.
     */
    public static Context appContext;
    /**
     * Replaced on each activity resume and never cleared, so it can refer to a paused activity or
     * return null from get() once collected; callers must check.
     */
    public static WeakReference<Activity> currentActivity;
    /**
     * QQ connect and WeChat entry points, created once in onCreate and used by the account screen
     * to bind QQ and WeChat.
     */
    public static Tencent tencent;
    public static IWXAPI wxApi;

    /**
     * Helper to quick get the singleton to be used in Gson parsing
     *
     * @return return the singleton
     */
    public static Gson getGson() {
        // The first call creates the instance and later calls return the same one.
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    /**
     * Bitmap memory cache size derived from the app's memory class
     */
    private int getMemoryCacheSize() {
        final int ONE_MB = 1024 * 1024;
        // getMemoryClass is the per-app heap limit in megabytes and is converted to bytes here.
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = Math.min(am.getMemoryClass() * ONE_MB, Integer.MAX_VALUE);
        // Tiers by heap size: under 32 MB gives 4 MB, under 64 MB gives 6 MB, Gingerbread or older
        // gives 8 MB, and anything else gives a quarter of the heap; a 192 MB memory class yields
        // 48 MB.
        if (memoryClass < 4 * ONE_MB * 8) {
            memoryClass = 4 * ONE_MB;
        } else if (memoryClass < 4 * ONE_MB * 16) {
            memoryClass = 4 * ONE_MB * 3 / 2;
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
            memoryClass = 4 * ONE_MB * 2;
        } else {
            memoryClass /= 4;
        }
        return memoryClass;
    }


    private ImagePipelineConfig buildImagePipelineConfig(Context context) {
        // Fresco reads the bitmap cache limits through this supplier rather than taking a fixed
        // object.
        Supplier<MemoryCacheParams> mSupplierMemoryCacheParams = new Supplier<MemoryCacheParams>() {
            @Override
            public MemoryCacheParams get() {
                return getMemoryCacheParams();
            }

            /**
             * Configure ImagePipeline Memory Cache Params
             */
            public MemoryCacheParams getMemoryCacheParams() {
                final int DEFAULT_MAX_CACHE_ENTRIES = 256;
                final int MAX_EVICTION_QUEUE_SIZE = Integer.MAX_VALUE;
                final int MAX_EVICTION_QUEUE_ENTRIES = Integer.MAX_VALUE;
                final int MAX_CACHE_SIZE = Integer.MAX_VALUE;
                // Lollipop and newer caps the cache at 56 entries; older releases allow 256. Both
                // use getMemoryCacheSize for the byte limit and leave the eviction queue and
                // per-entry size unbounded.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    int size = getMemoryCacheSize();
                    final int MAX_EVICTION_MAX_ENTRIES = 56;
                    return new MemoryCacheParams(
                            size,  // Max total size of elements in the cache
                            MAX_EVICTION_MAX_ENTRIES,  // Max entries in the cache
                            MAX_EVICTION_QUEUE_SIZE,  // Max total size of elements in eviction queue
                            MAX_EVICTION_QUEUE_ENTRIES,  // Max cache entries in eviction queue
                            MAX_CACHE_SIZE           // Max cache entry size
                    );
                } else {
                    return new MemoryCacheParams(getMemoryCacheSize(),
                            DEFAULT_MAX_CACHE_ENTRIES,
                            MAX_EVICTION_QUEUE_SIZE,
                            MAX_EVICTION_QUEUE_ENTRIES,
                            MAX_CACHE_SIZE);
                }

            }
        };
        // Downsampling lets Fresco decode large images at a reduced size instead of full
        // resolution.
        ImagePipelineConfig.Builder builder = ImagePipelineConfig.newBuilder(context).setDownsampleEnabled(true);
        builder.setBitmapMemoryCacheParamsSupplier(mSupplierMemoryCacheParams);
        return builder.build();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Frees only the in-memory bitmap caches; disk caches are kept.
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    private void initFresco() {
        ImagePipelineConfig config = buildImagePipelineConfig(this);
        Fresco.initialize(this, config);
    }

    /**
     * Install Crash Handler
     */
    public void installCrashHandler() {
        // Installed after the SDK setup in onCreate, so it replaces any default handler set
        // earlier in that method.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    }

    /**
     * Scans the running processes for the given pid; returns null when the system gives no list or
     * no entry matches.
     */
    public String getProcessName(Context cxt, int pid) {
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = this;

        // Initialization should only be done in the main process
        // Skip initialization when the process name is different
        String processName = getProcessName(this, android.os.Process.myPid());
        // Helper processes run the name check and return here, so SDKs, Fresco, the crash handler
        // and MediaService are set up only in the process named after the package; a null name
        // also skips setup.
        if (processName == null || !processName.equalsIgnoreCase(getPackageName())) {
            return;
        }
        registerActivityCallbacks();
        // init SDK:mob
        MobSDK.init(this, getResources().getString(R.string.mobsdk_appkey),
                getResources().getString(R.string.mobsdk_appsecret));
        // Must run after appContext is assigned, because initShareSdk reads resources through it.
        initShareSdk();
        tencent = Tencent.createInstance(getResources().getString(R.string.qq_appid), this);
        // Both the factory and registerApp take the same app id resource; registering is required
        // before the API is used to talk to WeChat.
        wxApi = WXAPIFactory.createWXAPI(this, getResources().getString(R.string.wx_appid), true);
        wxApi.registerApp(getResources().getString(R.string.wx_appid));
        // Umeng
        UMConfigure.init(this,UMConfigure.DEVICE_TYPE_PHONE,"");

        // Fresco has to be initialized before the clearCaches call below.
        initFresco();

        // Registers this object with the theme library, which is how replaceColorById and
        // replaceColor get called.
        ThemeUtils.setSwitchColor(this);

        ToastUtil.init(this,new InitListener());

        installCrashHandler();
        // Clears both memory and disk image caches on every start of the main process.
        Fresco.getImagePipeline().clearCaches();

        startService(new Intent(this, MediaService.class));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
    }

    /**
     * Registers four share platforms, each a map of settings keyed by platform NAME; Id and SortId
     * run 1 to 4 in the order WeChat, Moments, QQ, QZone.
     */
    private void initShareSdk() {
        HashMap<String, Object> weixin = new HashMap<String, Object>();
        HashMap<String, Object> wxMoments = new HashMap<String, Object>();
        HashMap<String, Object> qq = new HashMap<String, Object>();
        HashMap<String, Object> qzone = new HashMap<String, Object>();

        // 添加微信平台
        weixin.put("Id", "1");
        weixin.put("SortId", "1");
        weixin.put("AppId", appContext.getResources().getString(R.string.wx_appid));
        // Both WeChat entries read their secret from the same wx_circle_appsecret resource, while
        // their app ids come from different resources.
        weixin.put("AppSecret", appContext.getResources().getString(R.string.wx_circle_appsecret));
        weixin.put("BypassApproval", "false");
        // WithShareTicket is set only for the WeChat platform.
        weixin.put("WithShareTicket", "true");
        weixin.put("Enable", "true");
        ShareSDK.setPlatformDevInfo(Wechat.NAME, weixin);

        // 添加微信朋友圈平台
        wxMoments.put("Id", "2");
        wxMoments.put("SortId", "2");
        wxMoments.put("AppId", appContext.getResources().getString(R.string.wx_circle_appid));
        wxMoments.put("AppSecret", appContext.getResources().getString(R.string.wx_circle_appsecret));
        wxMoments.put("BypassApproval", "false");
        wxMoments.put("Enable", "true");
        ShareSDK.setPlatformDevInfo(WechatMoments.NAME, wxMoments);

        // 添加QQ平台
        qq.put("Id", "3");
        qq.put("SortId", "3");
        qq.put("AppId", appContext.getResources().getString(R.string.qq_appid));
        qq.put("AppKey", appContext.getResources().getString(R.string.qq_appkey));
        qq.put("BypassApproval", "false");
        // ShareByAppClient is set for QQ and QZone only.
        qq.put("ShareByAppClient", "true");
        qq.put("Enable", "true");
        ShareSDK.setPlatformDevInfo(QQ.NAME, qq);

        // 添加QQ空间平台
        qzone.put("Id", "4");
        qzone.put("SortId", "4");
        qzone.put("AppId", appContext.getResources().getString(R.string.qzone_appid));
        qzone.put("AppKey", appContext.getResources().getString(R.string.qzone_appkey));
        qzone.put("BypassApproval", "false");
        qzone.put("ShareByAppClient", "true");
        qzone.put("Enable", "true");
        ShareSDK.setPlatformDevInfo(QZone.NAME, qzone);

    }


    private void registerActivityCallbacks() {
        // Lifecycle callbacks exist only from Ice Cream Sandwich on; on older releases
        // currentActivity stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity activity) {
                    currentActivity = new WeakReference<Activity>(activity);
                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }
            });
        }
    }

    @Override
    public int replaceColorById(Context context, @ColorRes int colorId) {
        // On the default theme the requested color is returned unchanged.
        if(ThemeHelper.isDefaultTheme(context)){
            return context.getResources().getColor(colorId);
        }
        String colorName = getThemeColorName(context);
        int color = colorId;
        if(colorName != null){
            // Only three resource ids are remapped; for any other id the original id is kept.
            color = resolveThemeColorId(context,colorId,colorName);
        }
        return context.getResources().getColor(color);
    }

    @Override
    public int replaceColor(Context context, @ColorInt int originColor) {
        if(ThemeHelper.isDefaultTheme(context)){
            return originColor;
        }
        String colorName = getThemeColorName(context);
        // -1 marks no match, so the original color is returned whenever no theme color name or
        // mapping applies.
        int color = -1;
        if(colorName != null){
            color = findColorResId(context,originColor,colorName);
        }
        // Resolved through this application's resources, not the passed context's.
        return color != -1 ? getResources().getColor(color) : originColor;
    }

    /**
     * Maps theme indexes 1 to 12 to color-name prefixes; any other index gives null, which leaves
     * colors unchanged.
     */
    private String getThemeColorName(Context context){
        if(ThemeHelper.getThemeIndex(context) == 3){
            return "blue";
        }
        if(ThemeHelper.getThemeIndex(context) == 2){
            return "purple";
        }
        if(ThemeHelper.getThemeIndex(context) == 4){
            return "green";
        }
        if(ThemeHelper.getThemeIndex(context) == 5){
            return "green_light";
        }
        if(ThemeHelper.getThemeIndex(context) == 6){
            return "yellow";
        }
        if(ThemeHelper.getThemeIndex(context) == 7){
            return "orange";
        }
        if(ThemeHelper.getThemeIndex(context) == 8){
            return "red";
        }
        if(ThemeHelper.getThemeIndex(context) == 1){
            return "pink";
        }
        if(ThemeHelper.getThemeIndex(context) == 9){
            return "cyan";
        }
        if(ThemeHelper.getThemeIndex(context) == 10){
            return "black";
        }
        if(ThemeHelper.getThemeIndex(context) == 11){
            return "lilac";
        }
        if(ThemeHelper.getThemeIndex(context) == 12){
            return "smalt";
        }
        return null;
    }

    @ColorRes
    private int resolveThemeColorId(Context context,int color,String colorName){
        // For theme index 3 the prefix is blue, so the primary dark color resolves to the resource
        // named blue_dark. getIdentifier returns 0 when no color with that name exists.
        switch (color){
            case R.color.theme_color_primary:
                return context.getResources().getIdentifier(colorName,"color",getPackageName());
            case R.color.theme_color_primary_dark:
                return context.getResources().getIdentifier(colorName+"_dark","color",getPackageName());
            case R.color.playbarProgressColor:
                return context.getResources().getIdentifier(colorName+"_trans","color",getPackageName());
        }
        return color;
    }

    @ColorRes
    private int findColorResId(Context context,int color,String colorName){
        switch (color){
            // Only this single ARGB value is swapped for the theme's base color; every other color
            // gives -1.
            case 0xFF2196F3:
                return context.getResources().getIdentifier(colorName,"color",getPackageName());
        }
        return -1;
    }

    @Override
    public Resources getResources() {
        final Resources res = super.getResources();
        // Forces fontScale back to 1 so the system font size setting does not scale this app's
        // text; the configuration is only updated when the scale differs.
        if (res != null && res.getConfiguration().fontScale != 1) {
            Configuration newConfig = res.getConfiguration();
            newConfig.fontScale = 1;
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }
}
