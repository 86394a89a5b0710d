package com.zenvonix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.zenvonix.MainApplication;
import com.zenvonix.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The session of the logged-in user, kept in SharedPreferences (login flag, mobile number, avatar,
 * nickname, signature, scores), and the ad switch (R.bool.ad_enabled). The user's key is the
 * mobile number: getUserId() is empty while nobody is logged in.
 */
public class AdConfig {

    private static final String PREFS = "user_session";
    private static final String KEY_LOGIN = "login";
    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_HEADIMG = "headimg";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_QIANMING = "qianming";
    private static final String KEY_ADDSCORE = "addscore";
    private static final String KEY_ALLSCORE = "allscore";

    private static Context appContext;

    /** Binds the session to the application context; any context will do. */
    public static void init(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    private static Context context() {
        return appContext != null ? appContext : MainApplication.appContext;
    }

    private static SharedPreferences prefs() {
        return context().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String get(String key, String def) {
        return prefs().getString(key, def);
    }

    private static void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void saveUserInfo(boolean loggedIn, String mobile, String headimg, String nickname,
                                    String qianming, String addscore, String allscore) {
        prefs().edit()
                .putBoolean(KEY_LOGIN, loggedIn)
                .putString(KEY_MOBILE, mobile)
                .putString(KEY_HEADIMG, headimg)
                .putString(KEY_NICKNAME, nickname)
                .putString(KEY_QIANMING, qianming)
                .putString(KEY_ADDSCORE, addscore)
                .putString(KEY_ALLSCORE, allscore)
                .apply();
    }

    public static boolean isLoggedIn() {
        return prefs().getBoolean(KEY_LOGIN, false);
    }

    public static void setLoggedIn(boolean loggedIn) {
        prefs().edit().putBoolean(KEY_LOGIN, loggedIn).apply();
    }

    /** The logged-in user's mobile number, "" when there is none. */
    public static String getUserId() {
        return get(KEY_MOBILE, "");
    }

    public static void setUserId(String mobile) {
        put(KEY_MOBILE, mobile);
    }

    public static String getHeadImg() {
        return get(KEY_HEADIMG, "");
    }

    public static void setHeadImg(String headimg) {
        put(KEY_HEADIMG, headimg);
    }

    public static String getNickname() {
        return get(KEY_NICKNAME, "");
    }

    public static void setNickname(String nickname) {
        put(KEY_NICKNAME, nickname);
    }

    public static String getSignature() {
        return get(KEY_QIANMING, "");
    }

    public static void setSignature(String qianming) {
        put(KEY_QIANMING, qianming);
    }

    /** The user's whole score (allscore), as the server sent it. */
    public static String getScore() {
        return get(KEY_ALLSCORE, "0");
    }

    public static boolean isAdEnabled() {
        return context().getResources().getBoolean(R.bool.ad_enabled);
    }

    /**
     * Writes the new avatar as a PNG file named fileName into dir (made if missing); returns the
     * file, or null when it could not be written.
     */
    public static File saveHeadImage(Bitmap bitmap, File dir, String fileName) {
        if (bitmap == null || (!dir.exists() && !dir.mkdirs())) {
            return null;
        }
        File file = new File(dir, fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return null;
            }
            out.flush();
            return file;
        } catch (IOException e) {
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
