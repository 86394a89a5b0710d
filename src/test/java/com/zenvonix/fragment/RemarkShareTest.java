/*
 * Checks the share sheet, ShareFragment under the tag "shareframent", opened from the player menu,
 * the about screen, an album header, a story's more menu and a user-built album. It reads the
 * title, picture, url and text arguments that each screen passes to the sheet. After platform
 * taps, the test reads the user's allscore from the local server's user-info reply. This pins how
 * many points each share adds, and that a logged-out share adds none. Offline, the sheet stays
 * open with a toast, and a disabled QQ platform yields an error toast.
 */
package com.zenvonix.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenvonix.AppTest;
import com.zenvonix.R;
import com.zenvonix.activity.MyAppActivity;
import com.zenvonix.activity.OneSeriesDetailActivity;
import com.zenvonix.activity.PlayingActivity;
import com.zenvonix.activity.StoryofmyalbumActivity;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.util.AdConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The share sheet from each screen that opens it, and the share-points report. */
public class RemarkShareTest extends AppTest {

    /**
     * Every picture, audio and share url in the assertions is built on the local test server at
     * this base.
     */
    private static final String BASE = "http://127.0.0.1:8765/";

    /**
     * Uses the same phone number that score() queries, so the share report and the score read
     * concern one account.
     */
    private void login(boolean in) {
        AdConfig.init(app);
        AdConfig.saveUserInfo(in, "13800000001", "", "", "", "0", "0");
    }

    private String score() {
        String info = ApiClient.getString(ApiUrls.getUserInfoUrl("13800000001"));
        // Keeps only the digits of the allscore field from the raw reply, so {"allscore":1202,...}
        // gives "1202". If the field is absent, replaceAll returns the whole reply unchanged and
        // the score assertions fail.
        return info.replaceAll(".*\"allscore\":(\\d+).*", "$1");
    }

    private ShareFragment sheet(FragmentActivity a) {
        // Settling first lets a sheet shown by the previous click be committed before the lookup
        // by tag; a null result means that no sheet is showing.
        settle();
        return (ShareFragment) a.getSupportFragmentManager().findFragmentByTag("shareframent");
    }

    private void tap(ShareFragment sheet, int id) {
        sheet.getView().findViewById(id).performClick();
        settle();
    }

    /**
     * Opens the player directly with the extras for story 1 of album 1, the values the share
     * arguments are expected to echo.
     */
    private PlayingActivity player() {
        Intent i = new Intent(app, PlayingActivity.class);
        i.putExtra("gid", "1");
        i.putExtra("sid", "1");
        i.putExtra("pic", BASE + "img/story/1.png");
        i.putExtra("title", "小兔子找萝卜");
        i.putExtra("mp3path", BASE + "audio/1.wav");
        i.putExtra("durationString", "03:17");
        return start(PlayingActivity.class, i);
    }

    private static void assertShares(ShareFragment sheet, String title, String pic, String url, String text) {
        Bundle args = sheet.getArguments();
        assertEquals(title, args.getString("title"));
        assertEquals(pic, args.getString("pic"));
        assertEquals(url, args.getString("url"));
        assertEquals(text, args.getString("text"));
    }

    @Test
    public void shareFromPlayerAndAboutEarnsPoints() {
        login(true);
        PlayingActivity p = player();
        shadowOf(p).clickMenuItem(R.id.menu_share);
        ShareFragment sheet = sheet(p);
        // The player shares the story page url built from gsid=1 and uses the duration as the
        // text.
        assertShares(sheet, "小兔子找萝卜", BASE + "img/story/1.png", BASE + "action/viewGushiIndex?gsid=1", "03:17");
        tap(sheet, R.id.weixin);
        assertFalse(sheet.isAdded());
        // Starting from the seeded score, 1200 as the logged-out test shows, each story share adds
        // 2 points: 1202 after one share, 1208 after three more. The app share from the about
        // screen adds 5, for 1213.
        assertEquals("1202", score());
        for (int platform : new int[] {R.id.weixinquan, R.id.qq, R.id.qzone}) {
            shadowOf(p).clickMenuItem(R.id.menu_share);
            tap(sheet(p), platform);
        }
        assertEquals("1208", score());
        assertNull(ShadowToast.getTextOfLatestToast());

        MyAppActivity about = start(MyAppActivity.class, null);
        about.findViewById(R.id.share_layout).performClick();
        sheet = sheet(about);
        assertShares(sheet, "儿童故事盒APP(安卓版) - 听故事必备神器!", BASE + "images/app/share_app_logo.png", BASE + "html/app",
                "大量经典的儿童故事在线免费听,带给孩子一个听的童话世界.");
        tap(sheet, R.id.qq);
        assertEquals("1213", score());
    }

    @Test
    public void shareFromAlbumMyAlbumAndMoreMenu() {
        Intent i = new Intent(app, OneSeriesDetailActivity.class);
        i.putExtra("sid", "1");
        OneSeriesDetailActivity album = start(OneSeriesDetailActivity.class, i);
        album.findViewById(R.id.share_layout).performClick();
        assertShares(sheet(album), "小兔子的故事", BASE + "img/album/1.png", BASE + "action/seriesGushiListIndex?sid=1",
                "小兔子和森林朋友们的温暖故事。");
        // Dismissed so that the next lookup under the same tag finds the sheet opened from the
        // more menu.
        sheet(album).dismiss();

        // The more menu of the album's first story
        RecyclerView songs = album.findViewById(R.id.recyclerview);
        // Row 1, the first story, is created and bound directly through the adapter, so its menu
        // button can be clicked without laying out the album list.
        RecyclerView.ViewHolder row = songs.getAdapter().createViewHolder(songs, songs.getAdapter().getItemViewType(1));
        songs.getAdapter().bindViewHolder(row, 1);
        row.itemView.findViewById(R.id.popup_menu).performClick();
        settle();
        MoreFragment more = (MoreFragment) album.getSupportFragmentManager().findFragmentByTag("morefragment");
        RecyclerView items = more.getView().findViewById(R.id.pop_list);
        // The menu's list is measured and laid out on a 1000 by 2000 area so that getChildAt
        // returns real rows; child 3 is the share entry.
        items.measure(0, 0);
        items.layout(0, 0, 1000, 2000);
        items.getChildAt(3).performClick();
        ShareFragment sheet = sheet(album);
        assertShares(sheet, "小兔子找萝卜", BASE + "img/story/1.png", BASE + "action/viewGushiIndex?gsid=1", "03:17");
        // The more-menu sheet also carries the story's audio url.
        assertEquals(BASE + "audio/1.wav", sheet.getArguments().getString("mp3url"));
        sheet.dismiss();

        login(true);
        Intent mine = new Intent(app, StoryofmyalbumActivity.class);
        mine.putExtra("myalbumId", "1");
        mine.putExtra("myalbumName", "宝宝最爱");
        StoryofmyalbumActivity myAlbum = start(StoryofmyalbumActivity.class, mine);
        myAlbum.findViewById(R.id.share).performClick();
        sheet = sheet(myAlbum);
        // The url percent-encodes the album name as UTF-8, and the text reports two episodes for
        // this user album.
        assertShares(sheet, "[专辑] 宝宝最爱", BASE + "images/new_logo.jpg",
                BASE + "action/viewMyalbumIndex?myalbumId=1&myalbumName=%E5%AE%9D%E5%AE%9D%E6%9C%80%E7%88%B1", "自建专辑，共 2 集");
        tap(sheet, R.id.weixin);
        // Sharing a user-built album also adds 2 points to the seeded score.
        assertEquals("1202", score());
    }

    @Test
    public void reportOnlyWhenLoggedInAndOnline() {
        login(false);
        PlayingActivity p = player();
        shadowOf(p).clickMenuItem(R.id.menu_share);
        tap(sheet(p), R.id.weixin);
        assertNull(sheet(p));
        // Logged out, the share still completes and closes the sheet, but the score stays at its
        // seeded 1200.
        assertEquals("1200", score());

        login(true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(p).clickMenuItem(R.id.menu_share);
        ShareFragment sheet = sheet(p);
        tap(sheet, R.id.qq);
        assertEquals("无网络，请检查您的手机能否上网", ShadowToast.getTextOfLatestToast());
        // After the no-network toast the sheet stays open.
        assertTrue(sheet.isAdded());
    }

    @Test
    public void platformErrorShowsToast() {
        HashMap<String, Object> off = new HashMap<String, Object>();
        off.put("Enable", "false");
        // Setting QQ's Enable entry to false through ShareSDK makes the QQ share fail, which the
        // sheet reports with an error toast.
        ShareSDK.setPlatformDevInfo(QQ.NAME, off);
        PlayingActivity p = player();
        shadowOf(p).clickMenuItem(R.id.menu_share);
        tap(sheet(p), R.id.qq);
        assertEquals("分享出错，请稍后重试", ShadowToast.getTextOfLatestToast());
    }
}
