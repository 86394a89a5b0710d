package com.zenvonix.utils;

import android.content.Context;

/**
 * The stored theme colour: an index 1 to 12 (1 pink, 2 purple, 3 blue, 4 green, 5 light green,
 * 6 yellow, 7 orange, 8 red, 9 cyan, 10 black, 11 lilac, 12 smalt). Blue, the colour of the app's
 * own resources, is the default theme, whose colours are used as they are.
 */
public class ThemeHelper {

    private static final String PREFS = "theme";
    private static final String KEY_THEME_INDEX = "theme_index";
    public static final int DEFAULT_THEME = 3;

    public static int getThemeIndex(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_THEME_INDEX, DEFAULT_THEME);
    }

    public static boolean isDefaultTheme(Context context) {
        return getThemeIndex(context) == DEFAULT_THEME;
    }
}
