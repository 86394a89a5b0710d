/*
 * Robolectric tests that reach the remark screen as a user does, from the player or the album
 * screen, and check its rows, replies, posting, deleting and counts against the stub server. Each
 * test opens the screen through a helper, acts on views, calls settle() before asserting, and
 * compares the screen with the server's own count fetched by count(). The player kept in the
 * player field shows whether remark changes reach the screen underneath. Most tests log in before
 * opening the screen; two log in afterwards and send the login-changed broadcast instead.
 */
package com.zenvonix.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvonix.AppTest;
import com.zenvonix.R;
import com.zenvonix.fragment.DeleteRemarkReplyFragment;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.util.AdConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The remarks of a story or an album, from the player and the album screen. */
public class RemarkTest extends AppTest {

    /**
     * Set by fromPlayer and kept so that tests can read the player's remark count after acting in
     * RemarkActivity; it is null in tests that never call fromPlayer.
     */
    private PlayingActivity player;

    /**
     * AdConfig.init runs before saveUserInfo. The stored mobile becomes the current user, and the
     * remark screen reads it when it opens or when it gets the login-changed broadcast.
     */
    private void login(String mobile) {
        AdConfig.init(app);
        AdConfig.saveUserInfo(true, mobile, "", "", "", "0", "0");
    }

    /** The remarks of story 1 (album 1), opened from the player as the user does. */
    private RemarkActivity fromPlayer() {
        // The extras match those the player gets when a story is opened: gid is the story, sid its
        // album, and the picture and audio URLs point at the stub server on port 8765.
        // durationString is passed on and checked on the remark screen.
        Intent i = new Intent(app, PlayingActivity.class);
        i.putExtra("gid", "1");
        i.putExtra("sid", "1");
        i.putExtra("pic", "http://127.0.0.1:8765/img/story/1.png");
        i.putExtra("title", "t");
        i.putExtra("mp3path", "http://127.0.0.1:8765/audio/1.wav");
        i.putExtra("durationString", "05:20");
        player = start(PlayingActivity.class, i);
        // The click only records the intent under Robolectric; start() then launches it, so
        // RemarkActivity gets exactly the extras the player put in.
        player.findViewById(R.id.playing_remark_layout).performClick();
        return start(RemarkActivity.class, shadowOf(player).getNextStartedActivity());
    }

    private View row(RemarkActivity r, int position) {
        // Under Robolectric a RecyclerView has no child views until it is measured and laid out.
        // An exact 1000 by 4000 size lays out every seeded row. getChildAt returns null past the
        // last row, and tests use that to assert that a list is empty.
        RecyclerView list = r.findViewById(R.id.pop_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list.getChildAt(position);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The input under the list (rows also hold a view with its id). */
    private static EditText input(RemarkActivity r) {
        // A plain findViewById could return a row's view with the same id. Starting from the
        // submit button's parent finds the input at the bottom instead.
        return ((View) r.findViewById(R.id.remark_content_submit).getParent()).findViewById(R.id.remark_content);
    }

    private void post(RemarkActivity r, String content) {
        input(r).setText(content);
        r.findViewById(R.id.remark_content_submit).performClick();
        settle();
    }

    /** Taps the first reply of the first remark (an own one) and its menu's delete row. */
    private void deleteFirstReply(RemarkActivity r) {
        // getView with a null convertView builds a fresh reply view outside the ListView; its
        // click runs only because the adapter sets the listener there.
        ListView replies = row(r, 0).findViewById(R.id.replyList);
        replies.getAdapter().getView(0, null, replies).performClick();
        settle();
        // The tag must equal the one RemarkActivity shows the menu under; if the menu is not
        // shown, menu is null and the next line throws.
        DeleteRemarkReplyFragment menu = (DeleteRemarkReplyFragment) r.getSupportFragmentManager().findFragmentByTag("deleteRemarkReplyFragment");
        RecyclerView items = menu.getView().findViewById(R.id.pop_list);
        // measure(0, 0) is an UNSPECIFIED spec of size 0. Measuring and then laying out is what
        // creates the menu's first row, the delete row, so it can be clicked.
        items.measure(0, 0);
        items.layout(0, 0, 1000, 1000);
        items.getChildAt(0).performClick();
        settle();
    }

    /**
     * Reads the count straight from the server, independent of the UI. The first argument is a
     * story and the second an album, with 0 for the other: count(1, 0) is story 1 and count(0, 4)
     * is album 4.
     */
    private String count(long gsid, long sid) {
        return ApiClient.getString(ApiUrls.getRemarkCountUrl(gsid, sid));
    }

    @Test
    public void listWithRepliesFromPlayer() {
        RemarkActivity r = fromPlayer();
        // The seed gives story 1 one remark with one reply, and the count of 2 includes both.
        // Deleting the reply leaves 1, and deleting the remark leaves 0, so a remark's replies are
        // counted with it.
        assertEquals("2", text(player.getWindow().getDecorView(), R.id.playing_remark_count_number));
        assertEquals("所属专辑：小兔子的故事", text(r.getWindow().getDecorView(), R.id.album_name));
        assertEquals("05:20", text(r.getWindow().getDecorView(), R.id.duration_string));
        View row = row(r, 0);
        assertEquals("豆豆爸爸", text(row, R.id.nick));
        assertEquals("孩子很喜欢这个故事", text(row, R.id.remark_content));
        ListView replies = row.findViewById(R.id.replyList);
        assertEquals(View.VISIBLE, replies.getVisibility());
        View reply = replies.getAdapter().getView(0, null, replies);
        assertEquals("小明妈妈 回复 豆豆爸爸：我家也是", text(reply, R.id.reply_content));
        // With no one logged in, the delete control stays hidden even on the author's remark.
        assertEquals(View.GONE, row.findViewById(R.id.remark_content_delte).getVisibility());
    }

    @Test
    public void postShowsAsTypedAndRewards() {
        login("13800000003");
        RemarkActivity r = fromPlayer();
        post(r, "宝宝 很喜欢 a+b&c 100% {好}");
        assertEquals("宝宝 很喜欢 a+b&c 100% 【好】", text(row(r, 0), R.id.remark_content));
        assertEquals("留言成功，获得 2 积分", ShadowToast.getTextOfLatestToast());
        assertEquals("3", count(1, 0));
        assertEquals("3", text(player.getWindow().getDecorView(), R.id.playing_remark_count_number));
        // The stored score reaches 302, which includes the 2 points the toast names.
        assertTrue(ApiClient.getString(ApiUrls.getUserInfoUrl("13800000003")).contains("\"allscore\":302"));
        // A second screen opened from the same intent loads the list again from the server, so the
        // remark was stored and not only added locally.
        RemarkActivity again = start(RemarkActivity.class, r.getIntent());
        assertEquals("宝宝 很喜欢 a+b&c 100% 【好】", text(row(again, 0), R.id.remark_content));
    }

    @Test
    public void postNeedsLogin() {
        RemarkActivity r = fromPlayer();
        // Without a login the submit opens the login screen instead of posting, so the server
        // count stays 2; the reply button on the next lines behaves the same.
        post(r, "你好");
        assertEquals(LoginInnerActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
        assertEquals("2", count(1, 0));
        row(r, 0).findViewById(R.id.to_reply).performClick();
        assertEquals(LoginInnerActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
        // Back from logging in as the remark's author: its delete shows
        login("13800000002");
        // The action string must equal the one RemarkActivity registers for. On receiving it the
        // screen applies the new user, here the remark's author, so its delete control appears.
        app.sendBroadcast(new Intent("com.zenvonix.userloginchanged"));
        settle();
        assertEquals(View.VISIBLE, row(r, 0).findViewById(R.id.remark_content_delte).getVisibility());
    }

    @Test
    public void replyToRemarkAndToReply() {
        login("13800000003");
        RemarkActivity r = fromPlayer();
        // to_reply aims the next post at the remark: the hint names its author, and the post adds
        // a second reply instead of a new row, bringing the count to 3.
        row(r, 0).findViewById(R.id.to_reply).performClick();
        assertEquals("回复豆豆爸爸：", input(r).getHint().toString());
        post(r, "谢谢 分享");
        ListView replies = row(r, 0).findViewById(R.id.replyList);
        assertEquals(2, replies.getAdapter().getCount());
        assertEquals("乐乐 回复 豆豆爸爸：谢谢 分享", text(replies.getAdapter().getView(1, null, replies), R.id.reply_content));
        assertEquals("3", count(1, 0));
        // Someone else's reply: the next post answers its author
        replies.getAdapter().getView(0, null, replies).performClick();
        assertEquals("回复小明妈妈：", input(r).getHint().toString());
        // hide_tomobile holds the mobile of the user the next reply answers, here the author of
        // the tapped reply.
        assertEquals("13800000001", text(r.getWindow().getDecorView(), R.id.hide_tomobile));
    }

    @Test
    public void deleteMyRemark() {
        login("13800000002");
        RemarkActivity r = fromPlayer();
        View delete = row(r, 0).findViewById(R.id.remark_content_delte);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // The delete asks for confirmation first. Only the positive button removes the row, and
        // the player's count falls to 0 as well, with the remark's reply counted out.
        delete.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(row(r, 0));
        assertEquals("0", count(1, 0));
        assertEquals("0", text(player.getWindow().getDecorView(), R.id.playing_remark_count_number));
    }

    @Test
    public void deleteMyReply() {
        // 13800000001 is the author of the seeded reply, so the reply menu offers delete.
        // Afterwards the remark keeps its row with no replies.
        login("13800000001");
        RemarkActivity r = fromPlayer();
        deleteFirstReply(r);
        assertEquals(0, ((ListView) row(r, 0).findViewById(R.id.replyList)).getAdapter().getCount());
        assertEquals("1", count(1, 0));
        assertEquals("1", text(player.getWindow().getDecorView(), R.id.playing_remark_count_number));
    }

    @Test
    public void deleteReplyAfterLeavingAndComingBackRemovesOnlyIt() {
        login("13800000001");
        Intent remarks = fromPlayer().getIntent();
        ActivityController<RemarkActivity> c = Robolectric.buildActivity(RemarkActivity.class, remarks).setup();
        settle();
        RemarkActivity r = c.get();
        row(r, 0).findViewById(R.id.to_reply).performClick();
        post(r, "再来一条");
        c.pause().resume();
        // After the pause and resume, deleting the first reply must leave the newly posted one:
        // the count goes from 3 to 2 and one reply remains.
        deleteFirstReply(r);
        assertEquals("2", count(1, 0));
        assertEquals(1, ((ListView) row(r, 0).findViewById(R.id.replyList)).getAdapter().getCount());
    }

    @Test
    public void openCommenterHomePage() {
        RemarkActivity r = fromPlayer();
        row(r, 0).findViewById(R.id.headimg).performClick();
        Intent home = shadowOf(r).getNextStartedActivity();
        assertEquals(PersonalHomePageActivity.class.getName(), home.getComponent().getClassName());
        // The home page is opened with the remark author's mobile and nick.
        assertEquals("13800000002", home.getStringExtra("personalmobile"));
        assertEquals("豆豆爸爸", home.getStringExtra("personalname"));
    }

    @Test
    public void albumRemarksBeforeTheAlbumLoaded() {
        Intent i = new Intent(app, OneSeriesDetailActivity.class);
        i.putExtra("sid", "4");
        // Only create() runs, so the album screen has not loaded its album. The remarks intent it
        // starts therefore carries no picture, yet its remark count and the posted remark still
        // show.
        OneSeriesDetailActivity album = Robolectric.buildActivity(OneSeriesDetailActivity.class, i).create().get();
        album.findViewById(R.id.remark_layout).performClick();
        Intent remarks = shadowOf(album).getNextStartedActivity();
        assertNull(remarks.getStringExtra("pic"));
        RemarkActivity r = start(RemarkActivity.class, remarks);
        assertEquals("1", text(album.getWindow().getDecorView(), R.id.remark_count_number));
        assertEquals("儿歌很好听", text(row(r, 0), R.id.remark_content));
        login("13800000001");
        post(r, "好");
        // A post from the album's remark screen counts against album 4 both on the server and on
        // the album screen that is still open.
        assertEquals("2", count(0, 4));
        assertEquals("2", text(album.getWindow().getDecorView(), R.id.remark_count_number));
    }

    @Test
    public void aStoryRemarkIsNoRemarkOfItsAlbum() {
        login("13800000003");
        // The remark goes to story 1. Album 1 then shows a count of 0 and an empty list, because
        // album remarks are kept apart from the remarks of its stories.
        post(fromPlayer(), "蜗牛慢慢爬");
        OneSeriesDetailActivity album = start(OneSeriesDetailActivity.class, new Intent(app, OneSeriesDetailActivity.class).putExtra("sid", "1"));
        assertEquals("0", text(album.getWindow().getDecorView(), R.id.remark_count_number));
        album.findViewById(R.id.remark_layout).performClick();
        assertNull(row(start(RemarkActivity.class, shadowOf(album).getNextStartedActivity()), 0));
    }

    @Test
    public void avatarTapOnTheRemarkBeingRemovedOpensNothing() {
        login("13800000002");
        RemarkActivity r = fromPlayer();
        // The avatar view is captured before its remark is deleted; after the delete, a tap on
        // that stale view starts no activity.
        View avatar = row(r, 0).findViewById(R.id.headimg);
        row(r, 0).findViewById(R.id.remark_content_delte).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        avatar.performClick();
        assertNull(shadowOf(r).getNextStartedActivity());
    }

    @Test
    public void deleteWhilePostingRemovesTheDeletedRemark() {
        login("13800000002");
        RemarkActivity r = fromPlayer();
        View delete = row(r, 0).findViewById(R.id.remark_content_delte);
        input(r).setText("再听一遍");
        // The submit is clicked without settle(), so the post is still pending while the delete is
        // confirmed. The seeded remark and its reply go, count 2 to 0, and the new remark then
        // makes 1, alone in the list.
        r.findViewById(R.id.remark_content_submit).performClick();
        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("再听一遍", text(row(r, 0), R.id.remark_content));
        assertNull(row(r, 1));
        assertEquals("1", count(1, 0));
    }

    @Test
    public void openedOfflineThenLoginAndPostGoThrough() {
        // The intent is taken from an online run, and the screen is then opened offline. The login
        // broadcast also arrives offline, and once back online the post must still succeed and
        // award its points.
        Intent remarks = fromPlayer().getIntent();
        offline();
        RemarkActivity r = start(RemarkActivity.class, remarks);
        login("13800000003");
        app.sendBroadcast(new Intent("com.zenvonix.userloginchanged"));
        settle();
        online();
        post(r, "你好");
        assertEquals("3", count(1, 0));
        assertEquals("留言成功，获得 2 积分", ShadowToast.getTextOfLatestToast());
    }
}
