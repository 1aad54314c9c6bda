/*
 * Stand-in for the WeChat SDK (old com.tencent.mm.sdk package): receives what WeChat hands back to
 * the app's entry activity.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
