/*
 * Shows a bottom-anchored sheet that shares one item to WeChat, WeChat Moments, QQ or QZone
 * through ShareSDK, then reports the share to the server for points. newInstance packs six values
 * into the fragment arguments. onCreateView unpacks them into fields and wires the buttons, and
 * each button builds Platform.ShareParams from those fields in its own share method. A tap checks
 * the network, starts the share, closes the sheet and calls submitShare with shareId. Share
 * failures show up only as a toast from the shared platformListener.
 */
package com.zenvonix.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.NetworkUtil;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.util.StorageUtil;
import com.zenvonix.util.StringUtil;
import com.zenvonix.util.AdConfig;
import com.zenvonix.widget.ThrottleClickListener;

import java.util.HashMap;

public class ShareFragment extends AttachDialogFragment {


    /**
     * shareId decides the share shape in the share methods: above zero shares a web page,
     * otherwise music. It is also the source passed to submitShare, and it stays 0 when no
     * arguments were set.
     */
    private int shareId = 0;
    private String shareTitle = null;
    private String imageUrl = null;
    private String musicUrl = null;
    private String shareUrl = null;
    private String shareText = null;

    private TextView titleView;
    private LinearLayout wechatButton;
    private LinearLayout wechatMomentsButton;
    private LinearLayout qqButton;
    private LinearLayout qzoneButton;
    private TextView cancelButton;

    /**
     * Reports a share to the server, but only while a user is logged in; otherwise nothing
     * is sent. The GET runs on an AsyncTask to keep the network call off the main thread. It is
     * sent once per tap and never retried.
     */
    private void submitShare(int source) {

        AdConfig.init(activity);
        if (AdConfig.isLoggedIn()) {

            // Points are worked out from the source (the tapped shareId) on the calling thread
            // before the task starts, so the worker only builds the URL and fetches it.
            final int points = StringUtil.calcPoints(source);

            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    return runInBackground(params);
                }

                protected String runInBackground(Void... params) {
                    AdConfig.init(activity);
                    // The user id is read again on the worker thread after another init, and the
                    // URL carries it together with the points computed earlier.
                    final String _url = ApiUrls.getShareUrl(AdConfig.getUserId(), points);
                    // Whatever string the server returns is handed to onPostExecute on the main
                    // thread.
                    return ApiClient.getString(_url);
                }

                @Override
                protected void onPostExecute(String result) {
                    handleResult(result);
                }

                protected void handleResult(String result) {
                    super.onPostExecute(result);
                    if ("success".equals(result)) {

                    }
                }
            }.execute();
        }
    }

    /**
     * These argument keys must match the ones read in onCreateView; a renamed key would leave that
     * field null or 0.
     */
    public static ShareFragment newInstance(int sid, String shareTitle, String pic, String mp3url, String shareurl, String shareText) {
        ShareFragment fragment = new ShareFragment();
        Bundle args = new Bundle();
        args.putInt("sid", sid);
        args.putString("title", shareTitle);
        args.putString("pic", pic);
        args.putString("mp3url", mp3url);
        args.putString("url", shareurl);
        args.putString("text", shareText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run in onCreate, before DialogFragment builds the dialog, for the
        // frameless style to take effect.
        setStyle(STYLE_NO_FRAME, R.style.CustomDatePickerDialog);
    }

    /**
     * One listener is shared by all four platforms. Only onError reacts, with a try-again-later
     * toast, while complete and cancel do nothing, so the points report does not depend on any of
     * them.
     */
    private PlatformActionListener platformListener = new PlatformActionListener() {
        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        }

        @Override
        public void onError(Platform platform, int i, Throwable throwable) {
            ToastUtil.show("分享出错，请稍后重试");
        }

        @Override
        public void onCancel(Platform platform, int i) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No-title is requested on both the dialog and its window before any content is set, since
        // Android rejects feature requests once content has been added.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // Bottom plus horizontal-center gravity anchors the dialog at the foot of the screen, and
        // onStart then stretches it to full width.
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setAttributes(params);
        View v = inflater.inflate(R.layout.fragment_share, container);
        // Without arguments every field keeps its default: shareId 0, which means music mode, and
        // null strings.
        if (getArguments() != null) {
            shareId = getArguments().getInt("sid");
            shareTitle = getArguments().getString("title");
            imageUrl = getArguments().getString("pic");
            musicUrl = getArguments().getString("mp3url");
            shareUrl = getArguments().getString("url");
            shareText = getArguments().getString("text");
        }

        titleView = (TextView) v.findViewById(R.id.pop_list_title);
        wechatButton = (LinearLayout) v.findViewById(R.id.weixin);
        wechatMomentsButton = (LinearLayout) v.findViewById(R.id.weixinquan);
        qqButton = (LinearLayout) v.findViewById(R.id.qq);
        qzoneButton = (LinearLayout) v.findViewById(R.id.qzone);
        cancelButton = (TextView) v.findViewById(R.id.cancel);

        titleView.setText("分享赚积分");

        wechatButton.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View thisButton) {
                // With no connection the sheet stays open and nothing is shared or reported.
                if (!NetworkUtil.isNetworkAvailable(activity)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                    return;
                }
                shareToWechat();
                // The sheet closes right after the share is started, so the share's result arrives
                // only through platformListener.
                dismiss();

                //通知服务端更新赚积分的次数
                submitShare(shareId);
            }
        });
        wechatMomentsButton.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View arg0) {
                if (!NetworkUtil.isNetworkAvailable(activity)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                    return;
                }
                shareToWechatMoments();
                dismiss();

                //通知服务端更新赚积分的次数
                submitShare(shareId);
            }
        });
        qqButton.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View arg0) {
                if (!NetworkUtil.isNetworkAvailable(activity)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                    return;
                }
                shareToQq();
                dismiss();

                //通知服务端更新赚积分的次数
                submitShare(shareId);
            }
        });

        qzoneButton.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View arg0) {
                if (!NetworkUtil.isNetworkAvailable(activity)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                    return;
                }
                shareToQzone();
                dismiss();

                //通知服务端更新赚积分的次数
                submitShare(shareId);
            }
        });

        cancelButton.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View arg0) {
                dismiss();
            }
        });

        return v;
    }

    /**
     * Example: shareId 12 gives SHARE_WEBPAGE with no music URL, and shareId 0 gives SHARE_MUSIC
     * with musicUrl passed through StringUtil.resolveMusicUrl. A negative shareId takes the music
     * type but skips the music URL, because the two checks test different conditions.
     */
    private void shareToWechat() {
        Platform.ShareParams sp = new Platform.ShareParams();
        if (shareId > 0) {
            sp.setShareType(Platform.SHARE_WEBPAGE);
        } else {
            sp.setShareType(Platform.SHARE_MUSIC);
        }

        if (shareId == 0) {
            sp.setMusicUrl(StringUtil.resolveMusicUrl(musicUrl, MainApplication.appContext));
        }

        sp.setTitle(shareTitle);  //分享标题
        sp.setText(shareText);   //分享文本
        sp.setImageUrl(imageUrl);//网络图片url
        sp.setUrl(shareUrl);   //网友点进链接后，可以看到分享的详情
        Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
        wechat.setPlatformActionListener(platformListener);
        wechat.share(sp);
    }

    /**
     * The type and music rules are the same as in shareToWechat, but no text is set for the
     * Moments post.
     */
    private void shareToWechatMoments() {


        Platform.ShareParams sp = new Platform.ShareParams();
        if (shareId > 0) {
            sp.setShareType(Platform.SHARE_WEBPAGE);
        } else {
            sp.setShareType(Platform.SHARE_MUSIC);
        }

        if (shareId == 0) {
            sp.setMusicUrl(StringUtil.resolveMusicUrl(musicUrl, MainApplication.appContext));
        }

        sp.setTitle(shareTitle);
        sp.setImageUrl(imageUrl);
        sp.setUrl(shareUrl);
        Platform wxMoments = ShareSDK.getPlatform(WechatMoments.NAME);
        wxMoments.setPlatformActionListener(platformListener);
        wxMoments.share(sp);
    }

    /**
     * QQ takes the link through setTitleUrl instead of setUrl, so the title carries the link. The
     * type and music rules match shareToWechat.
     */
    private void shareToQq() {


        Platform.ShareParams sp = new Platform.ShareParams();
        if (shareId > 0) {
            sp.setShareType(Platform.SHARE_WEBPAGE);
        } else {
            sp.setShareType(Platform.SHARE_MUSIC);
        }

        if (shareId == 0) {
            sp.setMusicUrl(StringUtil.resolveMusicUrl(musicUrl, MainApplication.appContext));
        }

        sp.setTitle(shareTitle);
        sp.setTitleUrl(shareUrl); // 标题的超链接
        sp.setText(shareText);   //分享文本
        sp.setImageUrl(imageUrl);
        Platform qq = ShareSDK.getPlatform(QQ.NAME);
        qq.setPlatformActionListener(platformListener);
        qq.share(sp);
    }

    /**
     * QZone always shares a web page whatever shareId is. It also sets a site name and uses the
     * base URL from StorageUtil as the site link.
     */
    private void shareToQzone() {


        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setTitle(shareTitle);
        sp.setTitleUrl(shareUrl); // 标题的超链接
        sp.setText(shareText);   //分享文本
        sp.setImageUrl(imageUrl);
        // site是分享此内容的网站名称
        sp.setSite("儿童故事盒");
        // site是分享此内容的网站地址
        sp.setSiteUrl(StorageUtil.getBaseUrl(MainApplication.appContext));

        Platform qzone = ShareSDK.getPlatform(QZone.NAME);
        qzone.setPlatformActionListener(platformListener);
        qzone.share(sp);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The size is set in onStart, after super has shown the dialog, so it overrides the
        // layout's own size: full width, with height fitting the content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Touching outside the sheet closes it without sharing anything.
        getDialog().setCanceledOnTouchOutside(true);
    }
}
