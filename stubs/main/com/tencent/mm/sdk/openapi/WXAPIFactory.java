/*
 * Stand-in for the WeChat SDK (old com.tencent.mm.sdk package): creates the app's link to WeChat.
 * The link looks WeChat up on the device, but it cannot speak WeChat's protocol, so no request is
 * ever delivered (sendReq answers false). A response reaches the entry activity only through the
 * intent extras named in WXApiImpl.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApiImpl(context, appId);
    }
}
