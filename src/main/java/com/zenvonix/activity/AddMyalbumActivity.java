/*
 * Lets the user either create a new personal album or rename an existing one, choosing the mode by
 * whether the launching intent carried an album id under "myalbumid". onCreate reads the extras,
 * titles the toolbar for that mode and prefills the name field, then loadAd fills the top banner
 * slot. Tapping the confirm menu item runs createAlbum or renameAlbum. Each validates the trimmed
 * name and sends the request on an AsyncTask. On success it sets a result code and finishes; any
 * other status shows a toast and leaves the screen open.
 */
package com.zenvonix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.NetworkUtil;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.util.StringUtil;
import com.zenvonix.util.AdConfig;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.List;

public class AddMyalbumActivity extends BaseActivity {

    /**
     * The activity itself, kept so the ad loader, the network check and the anonymous tasks can
     * reach a Context.
     */
    private Context context;
    
    private Toolbar toolbar;
    private ActionBar actionBar;
    private TextView titleView;//标题
    
    private FrameLayout topAdLayout;
    private NativeExpressAD adLoader;
    /**
     * The ad view currently placed in topAdLayout. It is destroyed and replaced on each new load,
     * and destroyed again in onDestroy.
     */
    private NativeExpressADView adView;

    private EditText nameEditText;

    /**
     * Empty or null means create mode. Otherwise it is the id of the album being renamed, passed
     * through StringUtil.encode in the rename request.
     */
    private String myAlbumId;
    private String myAlbumName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_addmyalbum);
        // Without extras both fields stay null, so the screen opens in create mode.
        if (getIntent().getExtras() != null) {
            myAlbumId = getIntent().getStringExtra("myalbumid");
            myAlbumName = getIntent().getStringExtra("myalbumname");
        }
        toolbar = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.toolbar_title);
        topAdLayout = findViewById(R.id.top_ad_layout);
        setupToolbar();
        
        nameEditText = (EditText) findViewById(R.id.name);
        nameEditText.requestFocus();
        // Only a rename prefills the name: for a new album MyAlbumActivity sends the names of all
        // the user's albums under this key.
        if (StringUtil.isNotEmpty(myAlbumId)) {
            nameEditText.setText(myAlbumName);
        }
        // Moves the cursor to the end of the text: after the prefilled name on rename, or to
        // position 0 when the field is empty.
        nameEditText.setSelection(nameEditText.getText().length());
        
        loadAd();
    }
    
    private void setupToolbar(){
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
        // Uses the same empty-id test as onOptionsItemSelected, and myAlbumId does not change
        // after onCreate, so the heading always matches the action the confirm item runs.
        if (StringUtil.isEmpty(myAlbumId)) {
            titleView.setText("新增专辑");
        } else {
            titleView.setText("更改专辑名称");
        }
        
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
    
    private void loadAd(){
        // When ads are disabled nothing is requested and topAdLayout keeps whatever visibility the
        // layout gives it; it is only made visible once an ad arrives.
        AdConfig.init(MainApplication.appContext);
        if(AdConfig.isAdEnabled()){
            //创建NativeExpressAD
            adLoader = new NativeExpressAD(context, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT), 
                    getResources().getString(R.string.gdt_appid), getResources().getString(R.string.gdt_myalbum_add), new NativeExpressAD.NativeExpressADListener() {
                        @Override
                        public void onNoAD(AdError error) {
                        }

                        @Override
                        public void onADLoaded(List<NativeExpressADView> list) {
                            // A later load replaces the earlier ad. The old view is destroyed and
                            // the container emptied before the first view of the new list is added
                            // and rendered.
                            if (adView != null) {
                                adView.destroy();
                            }
                            if(topAdLayout != null && topAdLayout.getVisibility() != View.VISIBLE){
                                topAdLayout.setVisibility(View.VISIBLE);
                            }
                            if (topAdLayout != null && topAdLayout.getChildCount() > 0) {
                                topAdLayout.removeAllViews();
                            }
                            adView = list.get(0);
                            if (topAdLayout != null) {
                                topAdLayout.addView(adView);
                            }
                            adView.render();
                        }

                        @Override
                        public void onRenderFail(NativeExpressADView nativeExpressADView) {
                        }

                        @Override
                        public void onRenderSuccess(NativeExpressADView nativeExpressADView) {

                        }

                        @Override
                        public void onADExposure(NativeExpressADView nativeExpressADView) {
                        }

                        @Override
                        public void onADClicked(NativeExpressADView nativeExpressADView) {

                        }

                        @Override
                        public void onADClosed(NativeExpressADView nativeExpressADView) {

                        }

                        @Override
                        public void onADLeftApplication(NativeExpressADView nativeExpressADView) {

                        }

                        @Override
                        public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {

                        }

                        @Override
                        public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {

                        }
                    });
            // Requests a single ad; onADLoaded uses only list.get(0).
            adLoader.loadAD(1);
        }
    }
    
    private void createAlbum(){
        // The network is checked before the name is read, so with no connection the user sees the
        // network toast even when the field is empty.
        if (!NetworkUtil.isNetworkAvailable(context)) {
            ToastUtil.show("无网络，请检查您的手机能否上网");
            return;
        }
        // Trimming first means input of only spaces counts as empty and is rejected before any
        // request is sent.
        final String albumName = StringUtil.trim(nameEditText.getText().toString());
        if (StringUtil.isEmpty(albumName)) {
            ToastUtil.show("专辑名称不能为空");
            return;
        }
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return requestCreate(params);
            }

            @Override
            protected void onPostExecute(String status) {
                handleCreateResult(status);
            }

            protected String requestCreate(Void... params) {
                // Runs on the background thread. AdConfig is initialized before getUserId is read,
                // and the reply body from ApiClient is returned as the status string.
                AdConfig.init(context);
                return ApiClient.getString(ApiUrls.addMyalbum(AdConfig.getUserId(), albumName));
            }

            protected void handleCreateResult(String status) {
                super.onPostExecute(status);
                // The reply is a short status: "s" means created, "e" means the name already
                // exists, and anything else, including null, is reported as a general failure.
                if ("s".equals(status)) {
                    // Result code 1 marks a new album; no data intent comes back with it.
                    setResult(1, null);
                    finish();
                } else if ("e".equals(status)) {
                    ToastUtil.show("专辑名称已存在");
                } else {
                    ToastUtil.show("新增专辑失败,请稍后重试.");
                }
            }

        }.execute();
    }

    private void renameAlbum() {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            ToastUtil.show("无网络，请检查您的手机能否上网");
            return;
        }
        final String albumName = StringUtil.trim(nameEditText.getText().toString());
        if (StringUtil.isEmpty(albumName)) {
            ToastUtil.show("专辑名称不能为空");
            return;
        }
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return requestRename(params);
            }

            @Override
            protected void onPostExecute(String status) {
                handleRenameResult(status);
            }

            protected String requestRename(Void... params) {
                AdConfig.init(context);
                // Unlike the create call, this request also carries the album id passed through
                // StringUtil.encode.
                return ApiClient.getString(ApiUrls.renameMyalbum(AdConfig.getUserId(), albumName, StringUtil.encode(myAlbumId)));
            }

            protected void handleRenameResult(String status) {
                super.onPostExecute(status);
                if ("s".equals(status)) {
                    // Result code 2 marks a rename. The new name goes back under "newmyalbumname",
                    // read again and trimmed from the field when the reply arrives.
                    Intent data = new Intent();
                    data.putExtra("newmyalbumname", StringUtil.trim(nameEditText.getText().toString()));
                    setResult(2, data);
                    // Each BaseActivity that still has its receiver registered routes this action
                    // to onMyAlbumCountChanged.
                    context.sendBroadcast(new Intent("com.zenvonix.myalbumcountchanged"));
                    finish();
                } else if ("e".equals(status)) {
                    ToastUtil.show("专辑名称已存在");
                } else {
                    ToastUtil.show("更改专辑名称失败，请稍后重试");
                }
            }
        }.execute();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Other items go straight to the default handling, and the confirm item also reaches it
        // after starting its request.
        if (itemId == R.id.menu_sure) {
            if (StringUtil.isEmpty(myAlbumId)) {
                createAlbum();
            } else {
                renameAlbum();
            }
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sure, menu);
        return true;
    }
    
    @Override
    public void onDestroy() {
        // A screen that never loaded an ad leaves adView null, so there is nothing to release.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
