package com.zenvonix.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.zenvonix.MainApplication;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.util.AdConfig;

/**
 * WeChat's callback screen. An authorisation that UserAccountActivity asked for to bind WeChat
 * (state gushi_wx_bangding) hands its code to the content server, which binds the account; the
 * outcome goes back as userweixinbangding with the server's "result" ("s", "e" or an error) and
 * "wxname".
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.wxApi.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        MainApplication.wxApi.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    /** A cancelled or refused authorisation leaves the account as it is. */
    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK
                && "gushi_wx_bangding".equals(((SendAuth.Resp) resp).state)) {
            bind(((SendAuth.Resp) resp).code);
        }
    }

    private void bind(final String code) {
        final Context appContext = getApplicationContext();
        new AsyncTask<Void, Void, JsonObject>() {
            @Override
            protected JsonObject doInBackground(Void... params) {
                AdConfig.init(appContext);
                return ApiClient.getJson(ApiUrls.buildWeixinBindRequest(AdConfig.getUserId(), code));
            }

            @Override
            protected void onPostExecute(JsonObject reply) {
                Intent intent = new Intent("com.zenvonix.userweixinbangding");
                intent.putExtra("result", reply != null && reply.has("result") ? reply.get("result").getAsString() : "");
                intent.putExtra("wxname", reply != null && reply.has("wxname") ? reply.get("wxname").getAsString() : "");
                intent.setPackage(appContext.getPackageName());
                appContext.sendBroadcast(intent);
            }
        }.execute();
    }
}
