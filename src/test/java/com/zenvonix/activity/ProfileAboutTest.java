/*
 * Tests the about page and the feedback form. The about page shows the version, shares the app for
 * a 5-point reward, opens a market to rate the app and grants 2 points when the user comes back,
 * and opens the QQ group link and the disclaimer. Each reward is checked by reading the user's
 * total back from the server. The logged-in user starts at 1200 points. The feedback form needs
 * both fields filled in and the network on.
 */
package com.zenvonix.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.zenvonix.AppTest;
import com.zenvonix.R;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.zenvonix.activity.ProfileHomePageTest.text;
import static com.zenvonix.activity.ProfileScoreTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** About and feedback. */
public class ProfileAboutTest extends AppTest {

    /**
     * Reads allscore from the server's user info, so a reward counts only once the server has
     * recorded it.
     */
    private int score(String mobile) {
        return ApiClient.getJson(ApiUrls.getUserInfoUrl(mobile)).get("allscore").getAsInt();
    }

    private ActivityController<MyAppActivity> about() {
        // The controller is returned so a test can pause and resume the page, as when the user
        // comes back from the market.
        ActivityController<MyAppActivity> c = Robolectric.buildActivity(MyAppActivity.class).setup();
        settle();
        return c;
    }

    /** Version, sharing the app, rating it and its reward, the QQ group and the disclaimer. */
    @Test
    public void aboutSharesRatesAndOpensGroupAndDisclaimer() {
        login("13800000001");
        Uri market = Uri.parse("market://details?id=" + app.getPackageName());
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "market.app";
        store.activityInfo.name = "market.app.Details";
        // Registering a handler for the market Intent lets the rating tap find a market.
        // noMarketGivesNoReward leaves it unregistered.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), store);
        ActivityController<MyAppActivity> c = about();
        MyAppActivity page = c.get();
        assertEquals("V3.3.0", text(page, R.id.version));

        page.findViewById(R.id.share_layout).performClick();
        settle();
        DialogFragment share = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("shareframent");
        share.getView().findViewById(R.id.weixin).performClick();
        settle();
        // The 1200 starting points plus 5 for sharing to WeChat.
        assertEquals(1200 + 5, score("13800000001"));

        page.findViewById(R.id.haoping_layout).performClick();
        assertEquals(market, shadowOf(page).getNextStartedActivity().getData());
        // Pausing and then resuming stands for the return from the market, when the rating reward
        // is granted.
        c.pause().resume();
        settle();
        assertEquals("感谢好评，获得 2 积分", ShadowToast.getTextOfLatestToast());
        // The shared total of 1205 plus 2 for rating.
        assertEquals(1205 + 2, score("13800000001"));

        page.findViewById(R.id.contact_layout).performClick();
        // The contact row opens a QQ scheme URI, not an activity of this app.
        assertTrue(shadowOf(page).getNextStartedActivity().getDataString().startsWith("mqqopensdkapi://bizAgent/qm/qr?"));
        page.findViewById(R.id.mianze_layout).performClick();
        Intent disclaimer = shadowOf(page).getNextStartedActivity();
        assertEquals(MianzeActivity.class.getName(), disclaimer.getComponent().getClassName());
        assertFalse(text(start(MianzeActivity.class, disclaimer), R.id.content).isEmpty());
    }

    /** With no app market, rating only says so, and coming back later earns nothing. */
    @Test
    public void noMarketGivesNoReward() {
        login("13800000001");
        ActivityController<MyAppActivity> c = about();
        c.get().findViewById(R.id.haoping_layout).performClick();
        assertEquals("无法打开应用市场", ShadowToast.getTextOfLatestToast());
        c.pause().resume();
        settle();
        // Without a market, the tap only shows a toast, and the total stays at 1200.
        assertEquals(1200, score("13800000001"));
    }

    private void submit(FeedBackActivity page, String content, String contact, String toast) {
        ((EditText) page.findViewById(R.id.et_content)).setText(content);
        ((EditText) page.findViewById(R.id.et_contact)).setText(contact);
        // A second passes before each click, so that repeated submits in one test are spaced out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        page.findViewById(R.id.bt_submit).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** Feedback needs both fields and the network. */
    @Test
    public void feedbackNeedsBothFieldsAndNetwork() {
        FeedBackActivity page = start(FeedBackActivity.class, new Intent(app, FeedBackActivity.class));
        submit(page, "", "13800000001", "问题描述和联系方式都必填");
        // A contact made only of a space counts as empty.
        submit(page, "听不了", " ", "问题描述和联系方式都必填");
        assertFalse(page.isFinishing());
        submit(page, "听不了", "13800000001", "提交成功");
        assertTrue(page.isFinishing());

        FeedBackActivity offline = start(FeedBackActivity.class, new Intent(app, FeedBackActivity.class));
        // A null active network makes the app see itself as offline, so the submit only shows a
        // toast and the page stays open.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        submit(offline, "听不了", "13800000001", "无网络，请检查手机能否上网");
        assertFalse(offline.isFinishing());
    }
}
