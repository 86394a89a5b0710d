/*
 * Tests another user's home page, opened with a mobile number and a name. The page shows the
 * profile, a blurred header, counts of favorites, plays and albums, a large-avatar dialog, and
 * links to those lists. Each link passes the same mobile and name on. A user the server doesn't
 * know gets no avatar dialog and no counts. Offline, the list links show a toast and start
 * nothing.
 */
package com.zenvonix.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvonix.AppTest;
import com.zenvonix.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The personal home page. Real bitmaps are decoded, so graphics run natively. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileHomePageTest extends AppTest {

    /**
     * Package-visible and static, so the other profile tests share it.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private PersonalHomePageActivity open(String mobile, String name) {
        return start(PersonalHomePageActivity.class, new Intent(app, PersonalHomePageActivity.class)
                .putExtra("personalmobile", mobile).putExtra("personalname", name));
    }

    /** Another user's page shows the profile, the blurred header, the counts, the big avatar and opens that user's lists. */
    @Test
    public void homePageShowsUserAndOpensHisLists() {
        // Header loading is asynchronous, so the loop settles up to 20 times until the header
        // becomes a TransitionDrawable.
        JvmFresco.init(app);
        PersonalHomePageActivity page = open("13800000001", "小明妈妈");
        for (int i = 0; i < 20 && !(((ImageView) page.findViewById(R.id.top_pic_bg)).getDrawable() instanceof TransitionDrawable); i++) {
            settle();
        }
        assertEquals("小明妈妈", text(page, R.id.user_nick));
        assertEquals("每天一个故事", text(page, R.id.qianming));
        assertEquals("LV3", text(page, R.id.level));
        // The counts come from the server, formatted as "共 N 个".
        assertEquals("共 3 个", text(page, R.id.fav_num));
        assertEquals("共 3 个", text(page, R.id.play_num));
        assertEquals("共 1 个", text(page, R.id.album_num));
        Drawable header = ((ImageView) page.findViewById(R.id.top_pic_bg)).getDrawable();
        // Layer 1 is the blurred header the transition fades to.
        Drawable blurred = ((TransitionDrawable) header).getDrawable(1);
        assertEquals(4, ((BitmapDrawable) blurred).getBitmap().getWidth());

        page.findViewById(R.id.user_img).performClick();
        // Tapping the avatar shows a dialog that holds the large image.
        Dialog big = ShadowDialog.getLatestDialog();
        assertTrue(big.isShowing());
        assertNotNull(big.findViewById(R.id.large_image));

        // The arrays are parallel: entry i opens screen i.
        int[] entries = {R.id.fav_layout, R.id.play_layout, R.id.album_layout};
        Class<?>[] screens = {MyFavoriteActivity.class, MyPlayHistoryActivity.class, MyAlbumActivity.class};
        for (int i = 0; i < 3; i++) {
            page.findViewById(entries[i]).performClick();
            Intent next = shadowOf(page).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals("13800000001", next.getStringExtra("personalmobile"));
            assertEquals("小明妈妈", next.getStringExtra("personalname"));
        }
    }

    /** A user the server doesn't know has no avatar: tapping it opens nothing. */
    @Test
    public void unknownUsersAvatarOpensNothing() {
        open("13900000000", "").findViewById(R.id.user_img).performClick();
        // With no avatar, no dialog is ever shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Offline, the lists stay closed; a user the server doesn't know leaves the counts unloaded. */
    @Test
    public void offlineListsStayClosedAndUnknownUserShowsNoCounts() {
        PersonalHomePageActivity unknown = open("13900000000", "");
        // "0", not "共 0 个", shows that the counts never loaded.
        assertEquals("0", text(unknown, R.id.fav_num));
        PersonalHomePageActivity page = open("13800000002", "豆豆爸爸");
        assertEquals("共 1 个", text(page, R.id.fav_num));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        page.findViewById(R.id.fav_layout).performClick();
        // Offline, the tap starts no activity and only shows a toast.
        assertNull(shadowOf(page).getNextStartedActivity());
        assertEquals("无网络，请检查您的手机能否上网", ShadowToast.getTextOfLatestToast());
    }
}
