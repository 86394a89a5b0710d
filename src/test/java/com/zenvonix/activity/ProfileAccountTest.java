/*
 * Tests UserAccountActivity. It shows and copies the user id, binds QQ, binds WeChat through the
 * SDK's response, logs out, and deletes the account. WeChat isn't installed here, so
 * weixinAuthorised hands a SendAuth response straight to WXEntryActivity, as the SDK would after
 * the user agrees. Confirmation dialogs are found with ShadowDialog, and their text is checked
 * before the confirm button is tapped. The second test covers the refusals: a mobile-only account
 * that can't log out, and a WeChat id already bound to another user.
 */
package com.zenvonix.activity;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.zenvonix.AppTest;
import com.zenvonix.R;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.provider.FavoriteProvider;
import com.zenvonix.util.AdConfig;
import com.zenvonix.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.zenvonix.activity.ProfileHomePageTest.text;
import static com.zenvonix.activity.ProfileScoreTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The account screen, started by an Intent. */
public class ProfileAccountTest extends AppTest {

    private UserAccountActivity open() {
        return start(UserAccountActivity.class, new Intent(app, UserAccountActivity.class));
    }

    /**
     * Takes the latest dialog, checks its text, and returns it so the caller can tap a button.
     */
    private Dialog dialog(String content) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(content, ((TextView) d.findViewById(R.id.tv_content)).getText().toString());
        return d;
    }

    /** What the WeChat SDK hands WXEntryActivity after the user authorises the bind in WeChat. */
    private void weixinAuthorised(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.state = "gushi_wx_bangding";
        // Calls onResp on a newly created WXEntryActivity, the path the SDK callback takes; the
        // state string marks the response as a bind.
        Robolectric.buildActivity(WXEntryActivity.class).create().get().onResp(resp);
        settle();
    }

    /** The id is shown and copied, QQ and WeChat get bound, then the user logs out. */
    @Test
    public void accountCopiesIdBindsQqAndWeixinThenLogsOut() {
        login("13800000001");
        UserAccountActivity account = open();
        assertEquals("13800000001", text(account, R.id.tv_userid));
        account.findViewById(R.id.ll_userid).performClick();
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Tapping the id row puts the id on the clipboard as the first item.
        assertEquals("13800000001", clip.getPrimaryClip().getItemAt(0).getText().toString());

        account.findViewById(R.id.qq_layout).performClick();
        settle();
        JsonObject user = ApiClient.getJson(ApiUrls.getUserInfoUrl("13800000001"));
        // After settle, the QQ label shows the name the server recorded, which starts with "QQ".
        assertEquals(user.get("qqname").getAsString(), text(account, R.id.tv_qq));
        assertTrue(text(account, R.id.tv_qq).startsWith("QQ"));

        account.findViewById(R.id.weixin_layout).performClick();
        // The tap only shows a toast, so the bind is completed by the response handed over below.
        assertEquals("您还未安装微信客户端!", ShadowToast.getTextOfLatestToast());
        weixinAuthorised("wxcode0001");
        assertEquals("微信用户0001", text(account, R.id.tv_weixin));
        // The server keeps the authorisation code as the user's openid.
        assertEquals("wxcode0001", ApiClient.getJson(ApiUrls.getUserInfoUrl("13800000001")).get("openid").getAsString());

        account.findViewById(R.id.exit_layout).performClick();
        dialog("确定要退出登录吗?").findViewById(R.id.tv_sure).performClick();
        assertFalse(AdConfig.isLoggedIn());
        // Logging out also clears the stored user id to empty.
        assertEquals("", AdConfig.getUserId());
        assertTrue(account.isFinishing());
    }

    /** A mobile-only account can't log out, a WeChat bound elsewhere is refused, and deleting the account clears only its local records. */
    @Test
    public void mobileOnlyStaysTakenWeixinRefusedAndDeleteClearsOwnRecords() {
        FavoriteProvider favorites = FavoriteProvider.getInstance(app);
        // Two favorites for the mobile-only user and one for another user, so deletion can be seen
        // to remove only its own records.
        favorites.addFavorite(1, 13800000003L, 5, "a", 0, "", "", "", 100, 0, "", 0);
        favorites.addFavorite(2, 13800000003L, 0, "b", 2, "", "", "", 100, 0, "", 0);
        favorites.addFavorite(1, 13800000001L, 5, "a", 0, "", "", "", 100, 0, "", 0);
        // The code is bound to another user beforehand, so this user's bind with it is refused.
        ApiClient.getString(ApiUrls.buildWeixinBindRequest("13800000001", "wxcode0003"));
        login("13800000003");
        UserAccountActivity account = open();

        account.findViewById(R.id.exit_layout).performClick();
        dialog("原手机登录用户请先绑定微信或QQ!").findViewById(R.id.tv_sure).performClick();
        // Confirming the mobile-only warning leaves the user logged in.
        assertTrue(AdConfig.isLoggedIn());

        weixinAuthorised("wxcode0003");
        dialog("绑定失败,此微信已被注册或绑定.");

        account.findViewById(R.id.destory_layout).performClick();
        dialog("确定要注销账号吗？一旦注销，数据将被清空，务必谨慎操作！").findViewById(R.id.tv_sure).performClick();
        assertFalse(favorites.isFavorite(1, 13800000003L, 5, 0));
        assertFalse(favorites.isFavorite(2, 13800000003L, 0, 2));
        // The other user's favorite survives the deletion.
        assertTrue(favorites.isFavorite(1, 13800000001L, 5, 0));
        assertFalse(AdConfig.isLoggedIn());
        assertTrue(account.isFinishing());
    }
}
