package com.zenvonix.util;

import android.content.Context;
import android.widget.TextView;

import com.zenvonix.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * String, number and level helpers shared by the screens.
 */
public class StringUtil {

    /**
     * Upper bound of each level's points, LV1 first. The last level has none: it starts at 20000.
     */
    private static final int[] LEVEL_MAX = {399, 999, 1999, 3499, 5499, 7999, 10999, 14999, 19999};

    private static final String[] LEVEL_TITLES = {"小萌芽", "小幼苗", "小树苗", "小书童", "故事迷",
            "故事达人", "故事能手", "故事高手", "故事大师", "故事之星"};

    /**
     * Icon index of each level: 1 to 3 for three levels each, 4 for the top level. Index 0 is the
     * column mark of the level table.
     */
    private static final int[] LEVEL_ICONS = {1, 1, 1, 2, 2, 2, 3, 3, 3, 4};

    private static final int[] ICON_RES = {R.drawable.level_icon_0, R.drawable.level_icon_1,
            R.drawable.level_icon_2, R.drawable.level_icon_3, R.drawable.level_icon_4};

    /**
     * Points for each points source: sharing the app gives 5, every other source (rating the app,
     * sharing a story or an album, a remark) gives 2.
     */
    private static final int SOURCE_SHARE_APP = 9999999;

    /**
     * True for null and for text of whitespace only.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Trimmed text; null gives "".
     */
    public static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * The number in the text, or 0 when it is null or not a number.
     */
    public static int toInt(String s) {
        return (int) parseLongOr(s, 0);
    }

    public static long parseLong(String s) {
        return parseLongOr(s, 0);
    }

    public static long parseLongOr(String s, long defaultValue) {
        if (isEmpty(s)) {
            return defaultValue;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * URL-encodes the text (UTF-8) for a request parameter; null gives "".
     */
    public static String encode(String s) {
        try {
            return URLEncoder.encode(nullToEmpty(s), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return nullToEmpty(s);
        }
    }

    /**
     * Reverses {@link #encode}; null gives "", and text that is not URL-encoded comes back as it is.
     */
    public static String decode(String s) {
        try {
            return URLDecoder.decode(nullToEmpty(s), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return nullToEmpty(s);
        }
    }

    /**
     * Turns line breaks into &lt;br&gt; so that they survive Html.fromHtml.
     */
    public static String formatHtml(String html) {
        return nullToEmpty(html).replaceAll("\r\n|\n", "<br>");
    }

    /**
     * A time in milliseconds as "mm:ss", or "h:mm:ss" from one hour.
     */
    public static String formatDuration(long millis) {
        long seconds = Math.max(0, millis / 1000);
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatDuration(Context context, long millis) {
        return formatDuration(millis);
    }

    /**
     * The day of a server time "yyyy-MM-dd HH:mm:ss" as "yyyy-MM-dd"; other text comes back as it
     * is.
     */
    public static String formatDate(String time) {
        if (time == null) {
            return "";
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time));
        } catch (ParseException e) {
            return time;
        }
    }

    /**
     * The items joined with ",".
     */
    public static String listToString(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String item : list) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(nullToEmpty(item));
        }
        return sb.toString();
    }

    /**
     * An audio path as a full URL: a path relative to the server gets the server's base URL.
     */
    public static String resolveMusicUrl(String path, Context context) {
        if (isEmpty(path) || path.startsWith("http://") || path.startsWith("https://")) {
            return nullToEmpty(path);
        }
        return StorageUtil.getBaseUrl(context) + (path.startsWith("/") ? path.substring(1) : path);
    }

    /**
     * The points that a points source earns.
     */
    public static int calcPoints(int source) {
        return source == SOURCE_SHARE_APP ? 5 : 2;
    }

    /**
     * The level (1 to 10) of a score.
     */
    public static int getLevel(float score) {
        int level = 1;
        while (level <= LEVEL_MAX.length && score > LEVEL_MAX[level - 1]) {
            level++;
        }
        return level;
    }

    /**
     * A level's icon index, title, points width of the next level (the step from this level's
     * upper bound to the next one's) and number.
     */
    public static String[] getLevelInfo(int level) {
        int i = Math.max(1, Math.min(level, LEVEL_TITLES.length)) - 1;
        int step = i + 1 < LEVEL_MAX.length ? LEVEL_MAX[i + 1] - LEVEL_MAX[i] : 1;
        return new String[]{String.valueOf(LEVEL_ICONS[i]), LEVEL_TITLES[i], String.valueOf(step),
                String.valueOf(i + 1)};
    }

    /**
     * An img tag whose src is the drawable resource id of level icon {@code index}.
     */
    public static String iconHtml(int index) {
        return "<img src=\"" + ICON_RES[Math.max(0, Math.min(index, ICON_RES.length - 1))] + "\">";
    }

    /**
     * Shows the icon of the score's level left of the view's text.
     */
    public static void setLevelIcon(TextView view, int score) {
        int icon = LEVEL_ICONS[getLevel(score) - 1];
        view.setCompoundDrawablesWithIntrinsicBounds(ICON_RES[icon], 0, 0, 0);
    }
}
