/*
 * Shows a fixed HTML notice under a toolbar with a back arrow and, when AdConfig enables ads,
 * loads one native express ad into the top layout. onCreate sets the text, wires the toolbar, then
 * starts the ad request. The ad callback replaces any earlier ad view, and onDestroy releases the
 * last one. The options menu hosts a play-jump action provider that is registered as this screen's
 * playback controller.
 */
package com.zenvonix.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.util.AdConfig;
import com.zenvonix.provider.MainPlayJumpActionProvider;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.List;

public class MianzeActivity extends BaseActivity {
    /**
     * This activity itself, passed to the ad loader and the action provider.
     */
    private Context context;
    private LinearLayout adLayout;
    public MainPlayJumpActionProvider playJumpProvider;
    private TextView contentView;
    /**
     * Html.fromHtml turns each pair of <br/> tags into a blank line between paragraphs.
     */
    private static final String disclaimerText =
            "本APP收录的所有内容，包括文字、图片、音频等均来自互联网。版权归权利人持有，此处只做学习交流分享所用，不做任何商业用途。<br/><br/>" +
                    "访问者可将本APP提供的内容或服务用于个人学习、研究或欣赏，但同时应遵守着作权法及其他相关法律的规定，不得侵犯相关权利人的合法权利。如果用于商业用途，须得相关权利人的书面授权，并按有关法律的有关规定向相关权利人支付版税。<br/><br/>" +
                    "如作者不愿意在本APP展示，或者如有侵犯到您的权益，请来信告之，本APP将根据核实情况进行相应的处理。<br/><br/>" +
                    "联系邮箱：contact@mail.example <br/><br/>";
    private Toolbar toolbar;
    private ActionBar actionBar;
    private NativeExpressAD adExpressAD;
    private NativeExpressADView adView;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_mianze);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        adLayout = (LinearLayout) findViewById(R.id.top_ad_layout);
        contentView = (TextView) findViewById(R.id.content);
        contentView.setText(Html.fromHtml(disclaimerText));
        setupToolbar();
        loadAd();
    }

    private void loadAd() {
        // When ads are off, nothing is requested and the top layout keeps the visibility set in
        // the layout file.
        AdConfig.init(MainApplication.appContext);
        if (AdConfig.isAdEnabled()) {
            // Full width with automatic height lets the ad size itself to the layout. The app id
            // and placement id come from string resources.
            adExpressAD = new NativeExpressAD(context, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT),
                    getResources().getString(R.string.gdt_appid),
                    getResources().getString(R.string.gdt_mianze), new NativeExpressAD.NativeExpressADListener() {
                @Override public void onNoAD(AdError adError) {

                }

                @Override public void onADLoaded(List<NativeExpressADView> list) {
                    // The previous ad view is destroyed before it is replaced, so repeated loads
                    // leave only one ad in the layout.
                    if (adView != null) {
                        adView.destroy();
                    }
                    if (adLayout != null && adLayout.getVisibility() != View.VISIBLE) {
                        adLayout.setVisibility(View.VISIBLE);
                    }
                    if (adLayout != null && adLayout.getChildCount() > 0) {
                        adLayout.removeAllViews();
                    }
                    // Only the first ad is used, matching the count of 1 requested below. render()
                    // is called after addView.
                    adView = list.get(0);
                    if (adLayout != null) {
                        adLayout.addView(adView);
                    }
                    adView.render();
                }

                @Override public void onRenderFail(NativeExpressADView nativeExpressADView) {

                }

                @Override public void onRenderSuccess(NativeExpressADView nativeExpressADView) {

                }

                @Override public void onADExposure(NativeExpressADView nativeExpressADView) {

                }

                @Override public void onADClicked(NativeExpressADView nativeExpressADView) {

                }

                @Override public void onADClosed(NativeExpressADView nativeExpressADView) {

                }

                @Override public void onADLeftApplication(NativeExpressADView nativeExpressADView) {

                }

                @Override public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {

                }

                @Override public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {

                }
            });
            // Requests one ad; the result arrives through the listener above.
            adExpressAD.loadAD(1);
        }
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        // The title is hidden and emptied, leaving only the back arrow, which acts like the Back
        // key.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_playjump, menu);
        // The provider is taken from the menu item and given a context before it is registered
        // through setPlaybackController.
        playJumpProvider = (MainPlayJumpActionProvider) MenuItemCompat.getActionProvider(
                menu.findItem(R.id.main_play_audio_jump));
        playJumpProvider.setContext(context);
        this.setPlaybackController(playJumpProvider);
        return true;
    }

    @Override public void onDestroy() {
        // Releases the ad view kept from the last load; when no ad arrived there is nothing to
        // release.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
