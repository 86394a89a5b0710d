// Stand-in for MagicaSakura's ThemeUtils (com.bilibili.magicasakura.utils), which no registry
// serves in a support-library build: the app installs a switchColor that maps colours to the
// current theme, and tinting reads colours through it.
package com.bilibili.magicasakura.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;

public class ThemeUtils {

    public interface switchColor {
        @ColorInt
        int replaceColorById(Context context, @ColorRes int colorId);

        @ColorInt
        int replaceColor(Context context, @ColorInt int color);
    }

    private static switchColor switchColor;

    public static void setSwitchColor(switchColor switchColor) {
        ThemeUtils.switchColor = switchColor;
    }

    /** The colour resource as the current theme maps it; as it is when no switchColor is set. */
    public static ColorStateList getThemeColorStateList(Context context, @ColorRes int colorId) {
        if (switchColor == null) {
            return ContextCompat.getColorStateList(context, colorId);
        }
        return ColorStateList.valueOf(switchColor.replaceColorById(context, colorId));
    }
}
