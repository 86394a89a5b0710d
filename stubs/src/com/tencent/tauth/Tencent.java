// Stand-in for the Tencent QQ connect SDK's Tencent (com.tencent.tauth), which no registry serves:
// QQ sign-in is a service that can't be had, so login signs in at once, without the QQ app, once
// the permission is granted. Its result (an openid derived from the app id, a fresh access token
// and its lifetime) reaches the listener on the main looper through handleResultData, the path a
// login activity's result takes.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class Tencent {

    static final String KEY_RESPONSE = "key_response";
    private static final String SESSION_SECONDS = "7776000";
    private static boolean permissionGranted;

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }

    /** Hands the login response carried by data to the listener; false when data carries none. */
    public static boolean handleResultData(Intent data, IUiListener listener) {
        String response = data == null ? null : data.getStringExtra(KEY_RESPONSE);
        if (response == null) {
            return false;
        }
        try {
            listener.onComplete(new JSONObject(response));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "bad login response", e.getMessage()));
        }
        return true;
    }

    public void login(Activity activity, String scope, final IUiListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        if (!permissionGranted) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new UiError(-6, "permission not granted", null));
                }
            });
            return;
        }
        final Intent result = new Intent();
        try {
            JSONObject response = new JSONObject();
            response.put("ret", 0);
            response.put("openid", openIdFor(token.getAppId()));
            response.put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            response.put("expires_in", SESSION_SECONDS);
            result.putExtra(KEY_RESPONSE, response.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                handleResultData(result, listener);
            }
        });
    }

    private static String openIdFor(String appId) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(("openid:" + appId).getBytes("UTF-8"));
            return String.format("%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public void logout(Context context) {
        token.setOpenId(null);
        token.setAccessToken(null, "0");
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public String getOpenId() {
        return token.getOpenId();
    }

    public QQToken getQQToken() {
        return token;
    }
}
