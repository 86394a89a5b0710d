/*
 * Tests the SMS login screen: the phone and code form, the get-code button's countdown, and what
 * happens on server errors or when the user leaves. login is the shared form filler, also used by
 * LoginInnerTest. logins reads the user's login count from the server so that retries can be
 * counted. Codes come from SMSSDK.getSentCode, which the tests expect to be null for a phone that
 * got no code. Tests that stop the server start it again on 8765 at the end.
 */
package com.zenvonix.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import cn.smssdk.SMSSDK;

import com.zenvonix.R;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.stubserver.StubServer;
import com.zenvonix.util.AdConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginSmsTest extends LoginBase {

    /** Types the phone, asks for a code and submits the given code (null: the one sent). */
    static void login(android.app.Activity a, String phone, String code) {
        ((EditText) a.findViewById(R.id.mobile_login)).setText(phone);
        // Get-code is tapped before the code is read, because getSentCode has a value only once a
        // code was sent.
        a.findViewById(R.id.getYzcode_btn).performClick();
        ((EditText) a.findViewById(R.id.yzcode_login)).setText(code != null ? code : SMSSDK.getSentCode(phone));
        a.findViewById(R.id.ok_login).performClick();
    }

    @Test
    public void smsLoginSavesUserAndOpensMain() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        TextView getCode = login.findViewById(R.id.getYzcode_btn);
        ((EditText) login.findViewById(R.id.mobile_login)).setText(PHONE);
        getCode.performClick();
        // A second of idle time lets the button start its countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(getCode.getText().toString().startsWith("已发送"));
        // The button is not clickable while it counts down.
        assertFalse(getCode.isClickable());
        ((EditText) login.findViewById(R.id.yzcode_login)).setText(SMSSDK.getSentCode(PHONE));
        login.findViewById(R.id.ok_login).performClick();
        until(() -> login.isFinishing());
        assertTrue(AdConfig.isLoggedIn());
        assertEquals(PHONE, AdConfig.getUserId());
        assertEquals("小明妈妈", AdConfig.getNickname());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // nologincount arrives as 1 after this first login.
        assertEquals(1, next.getIntExtra("nologincount", 0));
        assertTrue(login.isFinishing());
        // After 60 seconds the countdown has ended and the button shows its idle label again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("获取验证码", getCode.getText().toString());
    }

    @Test
    public void wrongCodeIsRefusedAndTheRightOneThenWorks() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        // A code of 0 does not match the sent one, so the login is refused.
        login(login, PHONE, "0");
        settle();
        assertEquals("手机号或验证码不正确", ShadowToast.getTextOfLatestToast());
        assertFalse(AdConfig.isLoggedIn());
        // After the refusal the submit button shows its idle label again, so it can be tapped once
        // more.
        assertEquals("立即登录", ((TextView) login.findViewById(R.id.ok_login)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((EditText) login.findViewById(R.id.yzcode_login)).setText(SMSSDK.getSentCode(PHONE));
        login.findViewById(R.id.ok_login).performClick();
        until(() -> login.isFinishing());
        assertTrue(AdConfig.isLoggedIn());
    }

    @Test
    public void badPhoneOrNoNetworkSendsNoCode() {
        LoginActivity login = start(LoginActivity.class, null);
        // A seven-digit phone fails the phone check, and no code is sent.
        login(login, "1380000", null);
        assertTrue(ShadowToast.showedToast("请输入正确的手机号"));
        assertNull(SMSSDK.getSentCode("1380000"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the get-code tap only shows a toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        login(login, PHONE, null);
        assertEquals("无网络，请检查您的手机能否上网", ShadowToast.getTextOfLatestToast());
        assertNull(SMSSDK.getSentCode(PHONE));
    }

    @Test
    public void serverErrorKeepsTheUserOutEvenWhenANewCodeIsSent() throws Exception {
        // With the server stopped the login request fails and an error dialog appears.
        server.stop();
        LoginActivity login = start(LoginActivity.class, null);
        login(login, PHONE, null);
        until(() -> ShadowDialog.getLatestDialog() != null);
        assertFalse(AdConfig.isLoggedIn());
        server = StubServer.start(8765);
        // 61 seconds end the countdown so get-code can be tapped again; a new code alone must not
        // log the user in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        login.findViewById(R.id.getYzcode_btn).performClick();
        settle();
        assertFalse(AdConfig.isLoggedIn());
    }

    @Test
    public void loginFailingAfterTheUserLeftShowsNoDialog() throws Exception {
        server.stop();
        LoginActivity login = start(LoginActivity.class, null);
        login(login, PHONE, null);
        // Back is pressed before any reply arrives.
        login.onBackPressed();
        for (int i = 0; i < 3; i++) {
            settle();
        }
        assertNull(ShadowDialog.getLatestDialog());
        server = StubServer.start(8765);
    }

    /** The server's count of the user's logins. */
    static int logins() {
        // logincount in the user's server record is compared before and after a retry.
        return ApiClient.getJson(ApiUrls.getUserInfoUrl(PHONE)).get("logincount").getAsInt();
    }

    @Test
    public void retryAfterAServerErrorLogsInOnce() throws Exception {
        server.stop();
        LoginActivity login = start(LoginActivity.class, null);
        login(login, PHONE, null);
        until(() -> ShadowDialog.getLatestDialog() != null);
        server = StubServer.start(8765);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        int before = logins();
        // The retry after the restart must add exactly one login.
        login(login, PHONE, null);
        until(() -> login.isFinishing());
        settle();
        assertEquals(before + 1, logins());
    }
}
