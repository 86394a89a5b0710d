/*
 * Shows the remarks for one story or one album, picked by the "gsid" and "sid" extras, and lets a
 * logged-in user post a remark or reply to one. The list loads in a background task; only when it
 * finishes is the RemarkAdapter built over the shared remarks list, and only then is an ad
 * requested. Adapter callbacks store the reply target in hidden views. The submit task reads those
 * views, merges the server's answer into the same list and clears them again. A broadcast receiver
 * removes deleted replies from that list, and a countdown timer hides the ad after it has been
 * shown.
 */
package com.zenvonix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.adapter.RemarkAdapter;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.net.NetworkUtil;
import com.zenvonix.util.AdConfig;
import com.zenvonix.util.SoftKeyboardHelper;
import com.zenvonix.util.StringUtil;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.fragment.DeleteRemarkReplyFragment;
import com.zenvonix.json.Remark;
import com.zenvonix.json.RemarkReply;
import com.zenvonix.provider.MainPlayJumpActionProvider;
import com.zenvonix.widget.DividerItemDecoration;
import com.zenvonix.widget.EmptyRecyclerView;
import com.zenvonix.widget.ThrottleClickListener;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * All list changes and view updates here run on the main thread, in onPostExecute callbacks, click
 * listeners and the receiver, so the shared remarks list needs no locking.
 */
public class RemarkActivity extends BaseActivity {

    private Toolbar toolbar;
    private ActionBar actionBar;
    public MainPlayJumpActionProvider actionProvider;
    private Context context;
    private FrameLayout loadingFrame;
    private View loadingView;
    /**
     * These hold the raw intent extras and stay null when the intent has none. The code reads gsid
     * and sid through StringUtil.toInt each time: gsid above zero means single-story mode, and sid
     * above zero with gsid zero means album mode.
     */
    private String gsid, sid, picUrl, title, listCount, albumName, duration;
    private SimpleDraweeView topPic;
    private TextView titleView;
    private TextView durationView;
    private TextView albumNameView;
    private EmptyRecyclerView remarkListView;
    private LinearLayoutManager layoutManager;
    private RelativeLayout emptyView;
    /**
     * The adapter is given this same list object, so the submit merge and removeReply change what
     * the adapter shows and then only need to notify it.
     */
    private List<Remark> remarks = new ArrayList<>();
    /**
     * Stays null until loadRemarks finishes, and is never built when the screen opens offline.
     */
    private RemarkAdapter adapter;
    private EditText remarkInput;
    private TextView submitView;
    // Hidden views holding the target of a reply (root remark id, recipient mobile, gsid)
    private TextView hideRootIdView;
    private TextView hideToMobileView;
    private TextView hideGsidView;
    private LinearLayout remarkLayout;
    private InputMethodManager inputMethodManager;

    private NativeExpressAD nativeExpressAD;
    private NativeExpressADView nativeExpressADView;
    private LinearLayout adContainer;
    private LinearLayout adTipsLayout;
    private TextView adTipsText;
    /**
     * A new timer is created on each ad exposure; the tip tap and onDestroy cancel whichever one
     * is current.
     */
    private AdCountDownTimer adTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        setContentView(R.layout.activity_remark);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        initToolbar();

        // Registered once for the screen's life, as onDestroy unregisters it once
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenvonix.remarkreplylistchanged");
        registerReceiver(replyReceiver, filter);

        // Must follow setContentView, because loadExtras ends by calling initViews, which looks up
        // the views.
        loadExtras();
    }

    private void loadExtras() {
        if (getIntent().getExtras() != null) {
            gsid = getIntent().getStringExtra("gsid");
            sid = getIntent().getStringExtra("sid");
            picUrl = getIntent().getStringExtra("pic");
            title = getIntent().getStringExtra("title");
            listCount = getIntent().getStringExtra("listcount");
            albumName = getIntent().getStringExtra("sname");
            duration = getIntent().getStringExtra("duration");
        }

        // Fetched before initViews, because the listeners set up there use it to show and hide the
        // keyboard.
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        initViews();
    }

    private void initViews() {
        loadingFrame = (FrameLayout) findViewById(R.id.loading_frame);

        adContainer = (LinearLayout) findViewById(R.id.ad_view);
        adTipsLayout = (LinearLayout) findViewById(R.id.ad_tips_layout);
        adTipsText = (TextView) findViewById(R.id.ad_tips);
        // Tapping the tip closes the ad early. It does the same work as AdCountDownTimer.onFinish,
        // and it cancels the timer first so that onFinish does not later run over an ad that is
        // already gone.
        adTipsLayout.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (adTimer != null) {
                    adTimer.cancel();
                }
                if (adTipsLayout != null) {
                    adTipsLayout.setVisibility(View.GONE);
                }
                if (adContainer != null) {
                    if (adContainer.getChildCount() > 0) {
                        adContainer.removeAllViews();
                    }
                    adContainer.setAnimation(AnimationUtils.makeOutAnimation(RemarkActivity.this, true));
                    adContainer.setVisibility(View.GONE);
                }
            }
        });

        topPic = (SimpleDraweeView) findViewById(R.id.top_pic);
        // nullToEmpty keeps Uri.parse from getting a null when the "pic" extra is missing.
        Uri uri = Uri.parse(StringUtil.nullToEmpty(picUrl));
        topPic.setImageURI(uri);

        titleView = (TextView) findViewById(R.id.top_title);
        titleView.setText(title);

        durationView = (TextView) findViewById(R.id.duration_string);
        albumNameView = (TextView) findViewById(R.id.album_name);

        // Picks the header mode. For example, gsid "12" shows the duration and, if present, the
        // album name; gsid "0" with sid "5" shows the story count taken from listCount and clears
        // the album line. If both are zero, the two views keep their layout text.
        if (StringUtil.toInt(gsid) > 0) {
            durationView.setText(duration);
            if (StringUtil.isNotEmpty(albumName)) {
                albumNameView.setText("所属专辑：" + albumName);
            }
        } else if (StringUtil.toInt(sid) > 0 && StringUtil.toInt(gsid) == 0) {
            durationView.setText("[专辑]" + "共有 " + listCount + " 个故事");
            albumNameView.setText("");
        }

        remarkLayout = (LinearLayout) findViewById(R.id.remark_layout);
        SoftKeyboardHelper keyboardHelper = new SoftKeyboardHelper(remarkLayout);
        // This listener reads remarkInput and the hidden views, which are assigned a few lines
        // below; that works because it only runs later, on a keyboard change.
        keyboardHelper.setOnKeyboardChangeListener(new SoftKeyboardHelper.OnKeyboardChangeListener() {
            @Override
            public void onKeyboardShow(int keyboardHeight) {

            }

            @Override
            public void onKeyboardHide() {
                // When the keyboard closes with nothing typed, the reply target is dropped, so an
                // abandoned reply falls back to a plain remark.
                if (remarkInput.getText().toString().equals("")) {
                    remarkInput.setText("");
                    remarkInput.setHint("写留言赚积分");
                    hideRootIdView.setText("");
                    hideToMobileView.setText("");
                    hideGsidView.setText("");
                }
            }
        });

        hideRootIdView = (TextView) findViewById(R.id.hide_rootid);
        hideToMobileView = (TextView) findViewById(R.id.hide_tomobile);
        hideGsidView = (TextView) findViewById(R.id.hide_gsid);

        remarkInput = (EditText) findViewById(R.id.remark_content);
        // On touch-down a logged-out user is sent to the login screen. Returning false lets the
        // EditText still handle the touch, so it gains focus and places the cursor as usual.
        remarkInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    AdConfig.init(MainApplication.appContext);
                    if (!AdConfig.isLoggedIn()) {
                        Intent loginInnerIntent = new Intent(context, LoginInnerActivity.class);
                        startActivity(loginInnerIntent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                    }
                }
                return false;
            }
        });

        submitView = (TextView) findViewById(R.id.remark_content_submit);
        submitView.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The guards run in order: network, then login, then non-empty text. Each one
                // returns before the button is disabled, so a rejected tap never leaves it
                // disabled.
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                    return;
                }
                AdConfig.init(MainApplication.appContext);
                if (!AdConfig.isLoggedIn()) {
                    Intent loginInnerIntent = new Intent(context, LoginInnerActivity.class);
                    startActivity(loginInnerIntent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);

                    return;
                }

                if (StringUtil.isEmpty(remarkInput.getText().toString())) {
                    return;
                }

                // Disabled until onPostExecute runs, so a second tap cannot send the same remark
                // twice.
                submitView.setEnabled(false);

                // The reply target is read from the hidden views before the task starts. For a
                // plain remark these were cleared to empty text.
                final int rootId = StringUtil.toInt(hideRootIdView.getText().toString());
                final String toMobile = StringUtil.trim(hideToMobileView.getText().toString());
                final int gsidValue = StringUtil.toInt(hideGsidView.getText().toString());
                // Curly braces become full-width brackets before encoding; for example "a{b}" is
                // sent as "a【b】".
                final String content = StringUtil.encode(remarkInput.getText().toString().replaceAll("\\{", "【").replaceAll("\\}", "】"));

                // Four S letters pad the milliseconds to four digits, so millisecond 7 is written
                // as "0007".
                final String curDateTime = new SimpleDateFormat("yyyyMMddHHmmssSSSS").format(new Date());

                new AsyncTask<Void, Void, Remark>() {

                    @Override
                    protected Remark doInBackground(Void... params) {
                        String url = "";

                        if (StringUtil.toInt(gsid) > 0) {
                            AdConfig.init(MainApplication.appContext);
                            url = ApiUrls.buildRemarkUrl(AdConfig.getUserId(), StringUtil.toInt(gsid), StringUtil.toInt(sid), content, rootId, toMobile, curDateTime);
                        }

                        if (StringUtil.toInt(sid) > 0 && StringUtil.toInt(gsid) == 0) {
                            AdConfig.init(MainApplication.appContext);
                            url = ApiUrls.buildRemarkUrl(AdConfig.getUserId(), gsidValue, StringUtil.toInt(sid), content, rootId, toMobile, curDateTime);
                        }

                        Remark remark = null;

                        JsonObject obj = ApiClient.getJson(url);

                        // A null response leaves remark null, so onPostExecute does nothing but
                        // re-enable the button.
                        if (obj != null) {
                            remark = MainApplication.getGson().fromJson(obj, Remark.class);

                            if (remark == null) {
                                return null;
                            }
                        }

                        return remark;
                    }

                    @Override
                    protected void onPostExecute(Remark remark) {
                        super.onPostExecute(remark);

                        if (remark != null) {
                            // Points are awarded before the merge; addPoints checks the login
                            // itself and shows its own toast.
                            addPoints(9999997);

                            // A root id above zero marks a reply. It is copied into a RemarkReply
                            // with decoded content and appended to every loaded remark whose id
                            // matches, so no new row is added for it.
                            if (remark.getRootid() > 0) {
                                // A reply: attach it to its root remark
                                for (Remark r : remarks) {
                                    if (r.getId() == remark.getRootid()) {
                                        List<RemarkReply> replys = r.getReplys();
                                        RemarkReply reply = new RemarkReply();
                                        reply.setFromname(remark.getNick());
                                        reply.setToname(remark.getToname());
                                        reply.setId(remark.getId());
                                        reply.setFrommobile(remark.getMobile());
                                        reply.setReplycontent(StringUtil.decode(remark.getContent()));
                                        reply.setRootid(remark.getRootid());
                                        reply.setGid(remark.getGid());
                                        replys.add(reply);
                                    }
                                }
                            } else {
                                // A top-level remark is decoded and put first. The range change
                                // refreshes the positions of the rows below it, which the item
                                // click listeners use.
                                remark.setContent(StringUtil.decode(remark.getContent()));
                                remarks.add(0, remark);
                                if (adapter != null) {
                                    adapter.notifyItemInserted(0);
                                    adapter.notifyItemRangeChanged(0, remarks.size());
                                }
                            }

                            // No adapter yet when the list never loaded (opened offline)
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                            // Resets the input and the reply target so that the next submit is a
                            // plain remark again.
                            remarkInput.setText("");
                            remarkInput.setHint("写留言赚积分");
                            hideRootIdView.setText("");
                            hideToMobileView.setText("");
                            hideGsidView.setText("");

                            inputMethodManager.hideSoftInputFromWindow(remarkInput.getWindowToken(), 0);
                            // Tells other listeners in the app that the remark count changed, for
                            // replies as well as top-level remarks.
                            context.sendBroadcast(new Intent("com.zenvonix.remarkcountchanged"));

                            // Only a top-level remark scrolls to the top, since that is where it
                            // was inserted; a reply stays under its root.
                            if (remark.getRootid() == 0) {
                                layoutManager.scrollToPositionWithOffset(0, 0);
                            }
                        }

                        // Runs whether the post succeeded or not, so a failed post can be retried.
                        submitView.setEnabled(true);
                    }
                }.execute();
            }
        });

        remarkListView = (EmptyRecyclerView) findViewById(R.id.pop_list);
        layoutManager = new LinearLayoutManager(context);
        remarkListView.setLayoutManager(layoutManager);
        remarkListView.setHasFixedSize(true);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                this, LinearLayoutManager.VERTICAL, true);
        remarkListView.addItemDecoration(dividerItemDecoration);

        emptyView = (RelativeLayout) findViewById(R.id.empty);
        remarkListView.setEmptyView(emptyView);

        // Offline, neither the loading view nor the list request nor the ad request happens, so
        // the adapter stays null until the screen is opened again.
        if (NetworkUtil.isNetworkAvailable(this)) {
            loadingView = LayoutInflater.from(this).inflate(R.layout.loading, loadingFrame, false);
            loadingFrame.addView(loadingView);
            loadRemarks();
        } else {
            ToastUtil.show("无网络，请检查您的手机能否上网");
        }
    }

    /**
     * Loads the whole list in one request. The background step returns null for a missing
     * response, text that is not JSON, a missing content array or an empty array. onPostExecute
     * treats all of these the same way and still builds the adapter, so the empty view shows.
     */
    private void loadRemarks() {
        new AsyncTask<Void, Void, List<Remark>>() {

            @Override
            protected List<Remark> doInBackground(Void... params) {
                List<Remark> list = new ArrayList<>();

                String url = "";

                // Uses the same mode choice as the submit task. If neither mode applies, url stays
                // empty.
                if (StringUtil.toInt(gsid) > 0) {
                    url = ApiUrls.buildRemarkListUrl(StringUtil.toInt(gsid), 0);
                }

                if (StringUtil.toInt(sid) > 0 && StringUtil.toInt(gsid) == 0) {
                    url = ApiUrls.buildRemarkListUrl(0, StringUtil.toInt(sid));
                }

                String content = ApiClient.getString(url);

                if (content == null) {
                    return null;
                } else {
                    JsonObject obj;
                    try {
                        obj = new JsonParser().parse(content).getAsJsonObject();
                    } catch (RuntimeException e) {
                        // Text that is no JSON object takes the null branch below.
                        obj = null;
                    }

                    if (obj == null) {
                        return null;
                    }

                    // ApiClient.content pulls the remark array out of the response object.
                    JsonArray jsonArray = ApiClient.content(obj);

                    if (jsonArray == null) {
                        return null;
                    }

                    int size = jsonArray.size();

                    for (int i = 0; i < size; i++) {
                        JsonElement item = jsonArray.get(i);
                        // Each remark's content is decoded here, once, so the adapter gets
                        // readable text, and the server's order is kept.
                        Remark remark = MainApplication.getGson().fromJson(item, Remark.class);
                        remark.setContent(StringUtil.decode(remark.getContent()));
                        list.add(remark);
                    }

                    if (list.size() > 0) {
                        return list;
                    } else {
                        return null;
                    }
                }
            }

            @Override
            protected void onPostExecute(List<Remark> list) {
                super.onPostExecute(list);

                if (list != null) {
                    // Appended rather than replacing, so nothing already in the shared list is
                    // lost.
                    for (Remark r : list) {
                        remarks.add(r);
                    }
                }

                AdConfig.init(MainApplication.appContext);
                // The current user id goes to the adapter here; onUserLoginChanged later replaces
                // it when the login changes.
                adapter = new RemarkAdapter(context, remarks, AdConfig.getUserId());

                adapter.setOnRemarkActionListener(new RemarkAdapter.OnRemarkActionListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Makes this remark the reply target. When the remark is the user's own,
                        // the recipient is left empty; otherwise it is the remark author's mobile.
                        Remark remark = remarks.get(position);
                        hideRootIdView.setText(remark.getId() + "");
                        hideGsidView.setText(remark.getGid() + "");
                        AdConfig.init(MainApplication.appContext);
                        if (AdConfig.getUserId().equals(remark.getMobile())) {
                            hideToMobileView.setText("");
                        } else {
                            hideToMobileView.setText(remark.getMobile());
                        }
                        remarkInput.setHint("回复" + remark.getNick() + "：");
                        remarkInput.setText("");
                        remarkInput.requestFocus();

                        // Forces the keyboard open and scrolls the chosen remark to the top so it
                        // stays visible above the input.
                        inputMethodManager.showSoftInput(remarkInput, InputMethodManager.SHOW_FORCED);
                        layoutManager.scrollToPositionWithOffset(position, 0);
                    }

                    @Override
                    public void onDeleteRequested() {
                        remarkInput.setHint("写留言赚积分");
                        remarkInput.setText("");
                        hideRootIdView.setText("");
                        hideToMobileView.setText("");
                        hideGsidView.setText("");
                        inputMethodManager.hideSoftInputFromWindow(remarkInput.getWindowToken(), 0);
                    }
                });

                adapter.setOnReplyListener(new RemarkAdapter.OnReplyListener() {
                    @Override
                    public void onReplyClick(View view, RemarkReply reply, int replyPosition, int rootPosition) {
                        AdConfig.init(MainApplication.appContext);
                        // Own reply: offer deletion; otherwise reply to its author
                        if (AdConfig.getUserId().equals(reply.getFrommobile())) {
                            DeleteRemarkReplyFragment.newInstance(reply.getId(), reply.getRootid(), replyPosition).show(((AppCompatActivity) context).getSupportFragmentManager(), "deleteRemarkReplyFragment");
                        } else {
                            hideRootIdView.setText(reply.getRootid() + "");
                            hideToMobileView.setText(reply.getFrommobile());
                            hideGsidView.setText(reply.getGid() + "");
                            remarkInput.setHint("回复" + reply.getFromname() + "：");
                            remarkInput.setText("");
                            remarkInput.requestFocus();

                            inputMethodManager.showSoftInput(remarkInput, InputMethodManager.SHOW_FORCED);
                            layoutManager.scrollToPositionWithOffset(rootPosition, 0);
                        }
                    }
                });

                remarkListView.setAdapter(adapter);

                // The loading view is removed only after the adapter is set, and the ad is
                // requested only after the list has loaded.
                loadingFrame.removeAllViews();

                loadAd();
            }
        }.execute();
    }

    /**
     * Does nothing for a logged-out user. Otherwise it turns the source value into points with
     * StringUtil.calcPoints and sends them in a background request, showing the toast only when
     * the response is exactly "success".
     */
    private void addPoints(int source) {
        AdConfig.init(context);
        if (!AdConfig.isLoggedIn()) {
            return;
        }

        final int points = StringUtil.calcPoints(source);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                AdConfig.init(context);
                String url = ApiUrls.buildAddPointsUrl(AdConfig.getUserId(), points);
                return ApiClient.getString(url);
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if ("success".equals(result)) {
                    ToastUtil.show("留言成功，获得 " + points + " 积分");
                }
            }
        }.execute();
    }

    private void loadAd() {
        AdConfig.init(MainApplication.appContext);
        // Skipped when ads are off in AdConfig. Otherwise it asks for one full-width ad with
        // automatic height, using the app and placement ids from string resources.
        if (AdConfig.isAdEnabled()) {
            nativeExpressAD = new NativeExpressAD(context, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT), getResources().getString(R.string.gdt_appid), getResources().getString(R.string.gdt_remark), new NativeExpressAD.NativeExpressADListener() {
                @Override
                public void onNoAD(AdError adError) {
                }

                @Override
                public void onADLoaded(List<NativeExpressADView> adList) {
                    // Destroys any earlier ad view before it is replaced, and makes sure the
                    // container is visible and empty before the new one goes in.
                    if (nativeExpressADView != null) {
                        nativeExpressADView.destroy();
                    }
                    if (adContainer != null) {
                        if (adContainer.getVisibility() != View.VISIBLE) {
                            adContainer.setVisibility(View.VISIBLE);
                        }
                        if (adContainer.getChildCount() > 0) {
                            adContainer.removeAllViews();
                        }
                    }
                    // loadAD(1) asks for one ad, and only the first view in the list is used.
                    nativeExpressADView = adList.get(0);

                    if (adContainer != null) {
                        adContainer.setAnimation(AnimationUtils.makeInAnimation(RemarkActivity.this, true));
                        adContainer.addView(nativeExpressADView);
                    }

                    // Rendering is started after the view is attached to the container.
                    nativeExpressADView.render();

                    if (adTipsLayout != null) {
                        adTipsLayout.setVisibility(View.VISIBLE);
                        adTipsLayout.setAnimation(AnimationUtils.makeInAnimation(RemarkActivity.this, true));
                    }
                }

                @Override
                public void onRenderFail(NativeExpressADView adView) {

                }

                @Override
                public void onRenderSuccess(NativeExpressADView adView) {

                }

                @Override
                public void onADExposure(NativeExpressADView adView) {
                    // Each exposure starts a nine-second countdown that ticks once a second and
                    // then hides the ad through onFinish.
                    adTimer = new AdCountDownTimer(9000, 1000);
                    adTimer.start();
                }

                @Override
                public void onADClicked(NativeExpressADView adView) {

                }

                @Override
                public void onADClosed(NativeExpressADView adView) {

                }

                @Override
                public void onADLeftApplication(NativeExpressADView adView) {

                }

                @Override
                public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {

                }

                @Override
                public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {

                }
            });
            nativeExpressAD.loadAD(1);
        }
    }

    // Counts down the ad's close tip and hides the ad when done
    class AdCountDownTimer extends CountDownTimer {
        public AdCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (adTipsText != null) {
                adTipsText.setText("关闭 " + millisUntilFinished / 1000);
            }
        }

        @Override
        public void onFinish() {
            if (adTipsLayout != null) {
                adTipsLayout.setVisibility(View.GONE);
            }
            if (adContainer != null) {
                if (adContainer.getChildCount() > 0) {
                    adContainer.removeAllViews();
                }
                adContainer.setAnimation(AnimationUtils.makeOutAnimation(RemarkActivity.this, true));
                adContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the toolbar title, shows the back icon, and sends the navigation tap to onBackPressed.
     */
    private void initToolbar() {
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_playjump, menu);
        MenuItem menuPlayJump = menu.findItem(R.id.main_play_audio_jump);
        actionProvider = (MainPlayJumpActionProvider) MenuItemCompat
                .getActionProvider(menuPlayJump);
        actionProvider.setContext(context);
        setPlaybackController(actionProvider);

        return true;
    }

    @Override
    public void onUserLoginChanged(Intent intent) {
        AdConfig.init(MainApplication.appContext);
        if (adapter != null) {
            adapter.setCurrentMobile(AdConfig.getUserId());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes the reply at the given index under each matching root remark, but only when the
     * index is inside that root's reply list. A root id of 0 removes nothing, yet the adapter is
     * still redrawn and the count broadcast is still sent.
     */
    private void removeReply(int rootId, int position) {
        if (rootId > 0) {
            for (Remark r : remarks) {
                if (r.getId() == rootId) {
                    List<RemarkReply> replys = r.getReplys();
                    if (replys != null && position >= 0 && position < replys.size()) {
                        replys.remove(position);
                    }
                }
            }
        }

        adapter.notifyDataSetChanged();
        sendBroadcast(new Intent("com.zenvonix.remarkcountchanged"));
    }

    private BroadcastReceiver replyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both extras default to 0, so a broadcast without "rootid" removes nothing.
            if (intent.getAction().equals("com.zenvonix.remarkreplylistchanged")) {
                int rootId = intent.getIntExtra("rootid", 0);
                int pos = intent.getIntExtra("pos", 0);
                removeReply(rootId, pos);
            }
        }
    };

    @Override
    public void onDestroy() {
        // Cancelling the timer stops later ticks from updating views after the screen is gone. The
        // receiver registered in onCreate is unregistered here, and the ad view is released before
        // the super call.
        if (adTimer != null) {
            adTimer.cancel();
        }
        unregisterReceiver(replyReceiver);
        if (nativeExpressADView != null) {
            nativeExpressADView.destroy();
        }
        super.onDestroy();
    }
}
