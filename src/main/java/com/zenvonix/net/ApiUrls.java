package com.zenvonix.net;

import com.zenvonix.MainApplication;
import com.zenvonix.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the content server's URLs. The base URL is the string resource server_url; every
 * parameter is URL-encoded. A story is named by gsid, an album (series) by sid; a favourite of a
 * story passes sid 0, one of an album gsid 0; a remark of a story passes its album's sid too, and an
 * album's remarks are those with gsid 0. Lists are paged from 1.
 */
public class ApiUrls {

    private static String url(String path, Object... params) {
        StringBuilder sb = new StringBuilder(MainApplication.appContext.getString(R.string.server_url)).append(path);
        for (int i = 0; i + 1 < params.length; i += 2) {
            sb.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(encode(params[i + 1]));
        }
        return sb.toString();
    }

    private static String encode(Object value) {
        try {
            return value == null ? "" : URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // Catalogue

    /** Albums of a class ("" = all) matching keyword; order 0 = newest, 1 = most played. */
    public static String getPlaylistUrl(int page, int size, String classCode, String keyword, int order) {
        return url("album/list", "page", page, "size", size, "classcode", classCode, "keyword", keyword, "order", order);
    }

    /** Stories of a class ("" = all) matching keyword, newest first. */
    public static String getStoryListUrl(int page, int size, String classCode, String keyword) {
        return url("story/list", "page", page, "size", size, "classcode", classCode, "keyword", keyword);
    }

    /** Stories ordered by play count. */
    public static String hotListUrl(int page, int size, String classCode, String keyword) {
        return url("story/hot", "page", page, "size", size, "classcode", classCode, "keyword", keyword);
    }

    /** The first page of all stories. */
    public static String getSongListUrl() {
        return getStoryListUrl(1, 20, "", null);
    }

    /** The story classes ("unit") or album classes ("album") with their counts. */
    public static String getClassListUrl(String kind) {
        return url("class/list", "kind", kind);
    }

    public static String getAlbumInfoUrl(String sid) {
        return url("album/info", "sid", sid);
    }

    public static String seriesSongsUrl(String sid) {
        return url("album/songs", "sid", sid);
    }

    /** The text of a story. */
    public static String getContentUrl(long gsid) {
        return url("story/content", "gsid", gsid);
    }

    public static String getHotSearchUrl() {
        return url("hotword/list");
    }

    public static String updateUrl(long versionCode) {
        return url("app/update", "version", versionCode);
    }

    // Users

    /** Signs the mobile in (an unknown one is registered) and gives its profile. */
    public static String loginUrl(String mobile) {
        return url("user/login", "mobile", mobile);
    }

    public static String getUserInfoUrl(String mobile) {
        return url("user/info", "mobile", mobile);
    }

    /** "favourites;plays;albums" of the user. */
    public static String countsUrl(String mobile) {
        return url("user/counts", "mobile", mobile);
    }

    public static String getUserScoreBangUrl() {
        return url("user/rank");
    }

    public static String buildAddPointsUrl(String mobile, int points) {
        return url("user/points", "mobile", mobile, "score", points);
    }

    public static String getShareUrl(String mobile, int sid) {
        return url("user/share", "mobile", mobile, "sid", sid);
    }

    public static String updateNicknameUrl(String mobile, String nickname) {
        return url("user/nickname", "mobile", mobile, "nickname", nickname);
    }

    public static String updateSignatureUrl(String mobile, String signature) {
        return url("user/signature", "mobile", mobile, "signature", signature);
    }

    /** Takes a multipart POST of the avatar (parts file and filename). */
    public static String uploadHeadImageUrl(String mobile) {
        return url("user/headimg", "mobile", mobile);
    }

    /** Binds a QQ account to the user; sent with ApiClient.post. */
    public static String buildBindRequest(String mobile, String openId, String nickName) {
        return url("user/bindqq", "mobile", mobile, "openid", openId, "nickname", nickName);
    }

    /** Binds the WeChat account of an authorisation code; the reply carries result and wxname. */
    public static String buildWeixinBindRequest(String mobile, String code) {
        return url("user/bindweixin", "mobile", mobile, "code", code);
    }

    // Favourites and play history

    public static String getFavoriteStatusUrl(String mobile, long gsid, long sid) {
        return url("favorite/state", "mobile", mobile, "gsid", gsid, "sid", sid);
    }

    public static String getFavoriteAddUrl(String mobile, long gsid, long sid) {
        return url("favorite/add", "mobile", mobile, "gsid", gsid, "sid", sid);
    }

    public static String getFavoriteCancelUrl(String mobile, long gsid, long sid) {
        return url("favorite/cancel", "mobile", mobile, "gsid", gsid, "sid", sid);
    }

    /** The user's favourite stories. */
    public static String favoritesUrl(String mobile) {
        return url("favorite/list", "mobile", mobile);
    }

    /** Clears the user's favourite stories (sid 0) or albums. */
    public static String clearFavoritesUrl(String mobile, int sid) {
        return url("favorite/clear", "mobile", mobile, "sid", sid);
    }

    public static String playHistoryUrl(String mobile) {
        return url("history/list", "mobile", mobile);
    }

    public static String clearPlayHistoryUrl(String mobile) {
        return url("history/clear", "mobile", mobile);
    }

    public static String deletePlayHistoryUrl(String mobile, long gsid) {
        return url("history/delete", "mobile", mobile, "gsid", gsid);
    }

    // The user's own albums

    public static String albumListUrl(String mobile) {
        return url("myalbum/list", "mobile", mobile);
    }

    public static String addMyalbum(String mobile, String name) {
        return url("myalbum/add", "mobile", mobile, "name", name);
    }

    public static String renameMyalbum(String mobile, String name, String myalbumId) {
        return url("myalbum/rename", "mobile", mobile, "name", name, "id", myalbumId);
    }

    public static String deleteAlbumUrl(String mobile, long myalbumId) {
        return url("myalbum/delete", "mobile", mobile, "id", myalbumId);
    }

    /** Adds a story to one of the user's albums. */
    public static String collectUrl(String mobile, long myalbumId, String gsid) {
        return url("myalbum/collect", "mobile", mobile, "id", myalbumId, "gsid", gsid);
    }

    public static String getMyalbumStoriesUrl(String myalbumId) {
        return url("myalbum/stories", "id", myalbumId);
    }

    public static String getClearMyalbumUrl(String mobile, long myalbumId) {
        return url("myalbum/clear", "mobile", mobile, "id", myalbumId);
    }

    public static String getDeleteMyalbumStoryUrl(String mobile, long id, long gsid, long myalbumId) {
        return url("myalbum/deletestory", "mobile", mobile, "id", id, "gsid", gsid, "myalbumid", myalbumId);
    }

    // Remarks

    public static String getRemarkCountUrl(long gsid, long sid) {
        return url("remark/count", "gsid", gsid, "sid", sid);
    }

    public static String buildRemarkListUrl(long gsid, long sid) {
        return url("remark/list", "gsid", gsid, "sid", sid);
    }

    /** Posts a remark, or a reply when rootId is above 0; the reply is the new remark. */
    public static String buildRemarkUrl(String mobile, long gsid, long sid, String content, long rootId,
                                        String toMobile, String time) {
        return url("remark/add", "mobile", mobile, "gsid", gsid, "sid", sid, "content", content,
                "rootid", rootId, "tomobile", toMobile, "time", time);
    }

    public static String deleteRemarkUrl(String mobile, long id) {
        return url("remark/delete", "mobile", mobile, "id", id);
    }
}
