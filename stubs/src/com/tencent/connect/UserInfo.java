// Stand-in for the Tencent QQ connect SDK's UserInfo (com.tencent.connect), which no registry
// serves: getUserInfo reports, on the main looper, a profile whose nickname is made from the
// session's openid, or an error when the session is not valid.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        final boolean valid = token.isSessionValid();
        final String openId = token.getOpenId();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!valid) {
                    listener.onError(new UiError(100030, "session not valid", null));
                    return;
                }
                try {
                    JSONObject profile = new JSONObject();
                    profile.put("ret", 0);
                    profile.put("nickname", "QQ" + openId.substring(0, 6));
                    listener.onComplete(profile);
                } catch (JSONException e) {
                    listener.onError(new UiError(-4, "bad profile", e.getMessage()));
                }
            }
        });
    }
}
