/*
 * Robolectric tests of the ad slots: the playing screen shows a banner in top_ad_layout and a
 * native ad in ad_view with a close tip, and the about screen shows a native ad that its tip
 * closes. Time passes by idling the main looper.
 */
package com.zenvonix.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.zenvonix.AppTest;
import com.zenvonix.R;
import com.zenvonix.util.AdConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartAdTest extends AppTest {

    /** The playing screen, opened from the play bar, shows a banner and a native ad that closes after 9 s. */
    @Test
    public void playingScreenShowsBannerAndNativeAdThatClosesAfterNineSeconds() {
        // The switch is the setting R.bool.ad_enabled.
        assertEquals(app.getResources().getBoolean(R.bool.ad_enabled), AdConfig.isAdEnabled());
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        // The play-bar click only records the intent; start() then launches the player with it.
        main.findViewById(R.id.playing).performClick();
        settle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayingActivity.class.getName(), next.getComponent().getClassName());
        PlayingActivity playing = start(PlayingActivity.class, next);

        ViewGroup banner = (ViewGroup) playing.findViewById(R.id.top_ad_layout);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getChildAt(0) instanceof UnifiedBannerView);
        ViewGroup slot = (ViewGroup) playing.findViewById(R.id.ad_view);
        assertEquals(View.VISIBLE, slot.getVisibility());
        assertTrue(slot.getChildAt(0) instanceof NativeExpressADView);

        // After 8 s the native ad still shows, with its countdown tip. By 10 s the slot is hidden
        // and emptied and the tip is gone, so it closes between the two, while the banner stays.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, slot.getVisibility());
        assertTrue(((TextView) playing.findViewById(R.id.ad_tips)).getText().toString().startsWith("关闭 "));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, slot.getVisibility());
        assertEquals(0, slot.getChildCount());
        assertEquals(View.GONE, playing.findViewById(R.id.ad_tips_layout).getVisibility());
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void closeTipClosesTheNativeAdAtOnce() {
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        ((RadioButton) main.findViewById(R.id.main_bottom_rb_me)).performClick();
        settle();
        main.findViewById(R.id.about_layout).performClick();
        MyAppActivity about = start(MyAppActivity.class, shadowOf(main).getNextStartedActivity());
        ViewGroup slot = (ViewGroup) about.findViewById(R.id.ad_view);
        assertTrue(slot.getChildAt(0) instanceof NativeExpressADView);
        View tip = about.findViewById(R.id.ad_tips_layout);
        assertEquals(View.VISIBLE, tip.getVisibility());

        // The tip closes the ad on the click itself, with no looper time needed.
        tip.performClick();
        assertEquals(View.GONE, slot.getVisibility());
        assertEquals(0, slot.getChildCount());
        assertEquals(View.GONE, tip.getVisibility());
    }
}
