package com.zenvonix.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import com.zenvonix.R;

/**
 * Server address, device and package helpers.
 */
public class StorageUtil {

    /**
     * The content server's base URL, ending in "/" (R.string.server_url).
     */
    public static String getBaseUrl(Context context) {
        return context.getString(R.string.server_url);
    }

    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * True for a mainland mobile number: 11 digits starting with 1.
     */
    public static boolean isValidPhone(String mobile) {
        return mobile != null && mobile.matches("1\\d{10}");
    }

    /**
     * An 11-digit mobile with its middle four digits hidden; other text as it is.
     */
    public static String formatMobile(String mobile) {
        if (mobile == null || mobile.length() != 11) {
            return StringUtil.nullToEmpty(mobile);
        }
        return mobile.substring(0, 3) + "****" + mobile.substring(7);
    }

    /**
     * True where dangerous permissions are granted at run time (Android 6.0 and later).
     */
    public static boolean needsPermissionCheck() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
