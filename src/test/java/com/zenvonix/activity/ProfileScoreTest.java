/*
 * Tests the score page and the score ranking. login saves a server profile into AdConfig, as the
 * login screen does. The score page then shows the level, the total, the rank percentage and the
 * counts, and opens dialogs that explain the levels and how the total is made up. Logged out, the
 * page asks for login and fills in after the login broadcast. The ranking puts the user's own
 * header row first, then users by score, with cup images on the top three and a plain rank or "我"
 * below them.
 */
package com.zenvonix.activity;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.zenvonix.AppTest;
import com.zenvonix.R;
import com.zenvonix.json.UserGson;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.util.AdConfig;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static com.zenvonix.activity.ProfileHomePageTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My score and the score ranking. */
public class ProfileScoreTest extends AppTest {

    /** Logs in as LoginActivity does, with the profile the server gives. */
    static void login(String mobile) {
        // Parses the server's user info into UserGson. AdConfig must be initialised before
        // saveUserInfo, which takes the scores as strings.
        UserGson u = com.zenvonix.MainApplication.getGson().fromJson(ApiClient.getJson(ApiUrls.getUserInfoUrl(mobile)), UserGson.class);
        AdConfig.init(com.zenvonix.MainApplication.appContext);
        AdConfig.saveUserInfo(true, u.getMobile(), u.getHeadimg(), u.getNickname(), u.getQianming(),
                u.getAddscore() + "", u.getAllscore() + "");
    }

    /**
     * Opens a dialog by tapping its row, reads its desc text, then cancels it, so the next lookup
     * by tag doesn't find this one.
     */
    private String dialogText(MyBabyScoreActivity page, int layout, String tag) {
        page.findViewById(layout).performClick();
        settle();
        DialogFragment dialog = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag(tag);
        String desc = ((TextView) dialog.getView().findViewById(R.id.desc)).getText().toString();
        dialog.getView().findViewById(R.id.cancel).performClick();
        settle();
        return desc;
    }

    /**
     * Returns "" when no line matches, so a missing line fails the assertion instead of throwing.
     */
    private String line(String text, String start) {
        for (String l : text.split("\n")) {
            if (l.startsWith(start)) return l;
        }
        return "";
    }

    /** The logged-in user's level, score, rank and figures, and the level and score explanations. */
    @Test
    public void myScoreShowsFiguresAndExplanations() {
        login("13800000001");
        MyBabyScoreActivity page = start(MyBabyScoreActivity.class, null);
        assertEquals(View.VISIBLE, page.findViewById(R.id.main_layout).getVisibility());
        assertEquals("1200", text(page, R.id.score));
        assertEquals("LV3", text(page, R.id.level));
        // The top scorer beats 100%.
        assertEquals("打败 100% 的人", text(page, R.id.position));
        assertEquals("40", text(page, R.id.logincount));
        assertEquals("20", text(page, R.id.logindaycount));
        assertEquals("150", text(page, R.id.playcount));

        // The level table the dialog lists is the one the level shown is reckoned by.
        String levels = dialogText(page, R.id.level_layout, "userLevelDescFragment");
        // The non-breaking space stops "LV1" from matching the LV10 line.
        assertTrue(line(levels, "LV1\u00a0").contains("小萌芽") && line(levels, "LV1\u00a0").endsWith("0~399 积分"));
        assertTrue(line(levels, "LV3").endsWith("1000~1999 积分"));
        assertTrue(line(levels, "LV9").endsWith("15000~19999 积分"));
        assertTrue(line(levels, "LV10").contains("故事之星") && line(levels, "LV10").endsWith(">= 20000 积分"));
        // Splitting on "\nLV" gives the text before the first level plus ten levels, so 11 parts.
        assertEquals(1 + 10, levels.split("\nLV").length);

        String score = dialogText(page, R.id.score_layout, "userScoreDescFragment");
        // The total of 1200 is 1195 contributed plus 5 added.
        assertTrue(score, score.contains("总积分1200 = 贡献积分1195 + 附加积分5"));
    }

    /** Not logged in, the page asks for login; the login broadcast then fills it. */
    @Test
    public void myScoreAsksForLoginThenLoadsAfterLogin() {
        MyBabyScoreActivity page = start(MyBabyScoreActivity.class, null);
        assertEquals(View.GONE, page.findViewById(R.id.main_layout).getVisibility());
        page.findViewById(R.id.login).performClick();
        assertEquals(LoginInnerActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        login("13800000003");
        // The login-changed broadcast, limited to the app's package, makes the open page reload.
        app.sendBroadcast(new Intent("com.zenvonix.userloginchanged").setPackage(app.getPackageName()));
        settle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.main_layout).getVisibility());
        assertEquals("300", text(page, R.id.score));
        assertEquals("LV1", text(page, R.id.level));
        // The lowest scorer beats 0%.
        assertEquals("打败 0% 的人", text(page, R.id.position));
    }

    /**
     * A view holder exists only for a row that has been laid out, so the ranking tests use a
     * 2000dp-high screen that fits the rows checked.
     */
    private View row(UserScoreBangActivity bang, int position) {
        return ((RecyclerView) bang.findViewById(R.id.my_recyclerview)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The ranking opened from my score puts me first, then the users by score with cups; a row opens that user's page. */
    @Test
    @Config(qualifiers = "h2000dp")
    public void rankingShowsMeThenUsersAndOpensTheirPages() {
        login("13800000002");
        MyBabyScoreActivity page = start(MyBabyScoreActivity.class, null);
        page.findViewById(R.id.position_layout).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        UserScoreBangActivity bang = start(UserScoreBangActivity.class, intent);
        assertEquals("豆豆爸爸", text(bang, R.id.mynick));
        // 800 points lies between the other two users, so this user beats 50%.
        assertEquals("打败 50% 的人", text(bang, R.id.mybang));
        assertEquals("800", text(bang, R.id.myscore));
        // Rows 1 to 3 are the users in score order, each nickname followed by a masked mobile. Row
        // 0 is the user's own header.
        String[] nicks = {"小明妈妈 (138****0001)", "豆豆爸爸 (138****0002)", "乐乐 (138****0003)"};
        for (int i = 1; i <= 3; i++) {
            TextView rank = (TextView) row(bang, i).findViewById(R.id.sn);
            // The cup is an ImageSpan within the first four characters of the rank.
            assertEquals(1, ((Spanned) rank.getText()).getSpans(0, 4, ImageSpan.class).length);
            assertEquals(nicks[i - 1], ((TextView) row(bang, i).findViewById(R.id.nick)).getText().toString());
        }
        // Tapping row 3 opens the third user's home page, and tapping the header opens the user's
        // own page.
        row(bang, 3).findViewById(R.id.score_layout).performClick();
        Intent home = shadowOf(bang).getNextStartedActivity();
        assertEquals(PersonalHomePageActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("13800000003", home.getStringExtra("personalmobile"));
        bang.findViewById(R.id.header_layout).performClick();
        assertEquals("13800000002", shadowOf(bang).getNextStartedActivity().getStringExtra("personalmobile"));
    }

    /** Past the cups a row shows its rank, or "我" for the logged-in user. */
    @Test
    @Config(qualifiers = "h2000dp")
    public void rankingMarksMeBelowTheCups() {
        // Calling the login URL registers two more users, which fills positions 4 and 5.
        ApiClient.getString(ApiUrls.loginUrl("13900000004"));
        ApiClient.getString(ApiUrls.loginUrl("13900000005"));
        login("13900000005");
        UserGson me = com.zenvonix.MainApplication.getGson().fromJson(ApiClient.getJson(ApiUrls.getUserInfoUrl("13900000005")), UserGson.class);
        UserScoreBangActivity bang = start(UserScoreBangActivity.class, new Intent(app, UserScoreBangActivity.class).putExtra("myself", me));
        // Below the cups, position 4 shows its number and position 5, the logged-in user, shows
        // "我".
        assertEquals("4", ((TextView) row(bang, 4).findViewById(R.id.sn)).getText().toString());
        assertEquals("我", ((TextView) row(bang, 5).findViewById(R.id.sn)).getText().toString());
    }
}
