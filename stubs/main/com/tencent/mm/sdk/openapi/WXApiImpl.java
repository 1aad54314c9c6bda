/*
 * Stand-in for the WeChat SDK (old com.tencent.mm.sdk package): the IWXAPI that WXAPIFactory
 * creates. See WXAPIFactory.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

class WXApiImpl implements IWXAPI {

    static final String WECHAT_PACKAGE = "com.tencent.mm";

    /** Extras of an intent that carries a response to the entry activity. */
    static final String EXTRA_ERR_CODE = "wxapi_resp_errcode";
    static final String EXTRA_ERR_STR = "wxapi_resp_errstr";
    static final String EXTRA_TRANSACTION = "wxapi_resp_transaction";

    private final Context context;
    private String appId;
    private boolean registered;

    WXApiImpl(Context context, String appId) {
        this.context = context == null ? null : context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        this.appId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        if (appId != null) {
            this.appId = appId;
        }
        registered = this.appId != null && this.appId.length() > 0;
        return registered;
    }

    @Override
    public void unregisterApp() {
        registered = false;
    }

    @Override
    public boolean isWXAppInstalled() {
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean isWXAppSupportAPI() {
        // Checks only that WeChat is installed, whereas the WeChat SDK also checks WeChat's
        // supported API level.
        return isWXAppInstalled();
    }

    @Override
    public boolean sendReq(BaseReq req) {
        // Always false, so no request is delivered, whereas the WeChat SDK passes the request on
        // to WeChat and answers true once it is sent.
        return false;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || handler == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
            return false;
        }
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, SendMessageToWX.Resp.ErrCode.ERR_COMM);
        resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
        resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
        handler.onResp(resp);
        return true;
    }
}
